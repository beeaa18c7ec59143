// PlatformInfo - Detects phone platform and finds correct softkey codes
final class PlatformInfo {
    String platformName;
    private GameCanvas canvas;
    /**
     * Set once in the constructor; 0 means no probe matched, which makes the soft-key lookups scan
     * key names.
     */
    byte platformId;

    PlatformInfo(GameCanvas canvas) {
        this.canvas = canvas;
        this.platformId = this.detectPlatform();
    }

    /**
     * Classifies the device from the platform system property first, then from optional classes
     * and soft-key names; the first match wins, so probe order settles overlaps.
     */
    private byte detectPlatform() {
        try {
            String platformProp = System.getProperty("microedition.platform");
            platformName = platformProp;
            String platform = platformProp;

            // A null property makes indexOf throw, which is caught below; a non-null property
            // matching none of these names falls through to the class probes instead.
            if (platformProp.indexOf("Nokia") != -1) {
                return 2;
            }
            if (platform.equals("MAUI")) {
                return 9;
            }
            if (platform.indexOf("SonyEricsson") != -1) {
                return 3;
            }
            if (platform.indexOf("SunMicrosystems") != -1
                    || platform.indexOf("j2me") != -1) {
                return 8;
            }
            if (platform.indexOf("intent") != -1) {
                return 7;
            }
            if (platform.equals("TCL")) {
                return 10;
            }
        } catch (Throwable ex) {
            try {
                // Only reached when the property lookup threw; this probe is not repeated for
                // unmatched property values.
                Class.forName("com.nokia.mid.ui.FullCanvas");
                return 2;
            } catch (Throwable ignored) {
            }
        }

        try {
            // Class.forName throws when the class is absent, so each failed probe simply moves on
            // to the next check.
            Class.forName("com.samsung.util.Vibration");
            return 5;
        } catch (Throwable ex) {
        }

        try {
            Class.forName("com.motorola.multimedia.Vibrator");
            return 1;
        } catch (Throwable ex) {
        }

        try {
            Class.forName("com.motorola.graphics.j3d.Effect3D");
            return 1;
        } catch (Throwable ex) {
        }

        try {
            Class.forName("com.motorola.multimedia.Lighting");
            return 1;
        } catch (Throwable ex) {
        }

        try {
            Class.forName("com.motorola.multimedia.FunLight");
            return 1;
        } catch (Throwable ex) {
        }

        // The next key code is only tried when the previous lookup failed
        try {
            // getKeyName throws for a key code the device lacks; a name containing SOFT gives id
            // 1.
            if (this.canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                return 1;
            }
        } catch (Throwable ex) {
            try {
                if (this.canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                    return 1;
                }
            } catch (Throwable ex2) {
                try {
                    if (this.canvas.getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0) {
                        return 1;
                    }
                } catch (Throwable ex3) {
                }
            }
        }

        try {
            Class.forName("com.siemens.mp.io.File");
            return 4;
        } catch (Throwable ex) {
        }

        try {
            Class.forName("mmpp.media.MediaPlayer");
            return 6;
        } catch (Throwable ex) {
        }

        try {
            Class.forName("mmpp.phone.Phone");
            return 6;
        } catch (Throwable ex) {
        }

        try {
            Class.forName("mmpp.lang.MathFP");
            return 6;
        } catch (Throwable ex) {
        }

        try {
            Class.forName("mmpp.media.BackLight");
            return 6;
        } catch (Throwable ex) {
            // When the last probe fails as well, the id is 0.
            return 0;
        }
    }

    /**
     * A key counts as left soft when its upper-cased name contains SOFT and either 1 or LEFT; a
     * code that makes getKeyName throw yields false.
     */
    private boolean isSoftLeftKey(int keyCode) {
        try {
            String keyName = this.canvas.getKeyName(keyCode);
            String upper = keyName.toUpperCase();

            if (upper.indexOf("SOFT") >= 0
                    && (upper.indexOf("1") >= 0
                            || upper.indexOf("LEFT") >= 0)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    final int getLeftSoftKey() {
        switch (this.platformId) {
            case 0:
                // Id 0 scans codes -125 to 31 and returns the first left-soft name; 0 is stepped
                // over to 1.
                for (int i = -125; i < 32; i++) {
                    if (i == 0) {
                        ++i;
                    }
                    if (this.isSoftLeftKey(i)) {
                        return i;
                    }
                }
                break;

            case 1:
                // Id 1 tries -21, 21, then -20: the candidate is replaced after each test, with i
                // = 0 moving to 21 and i = 1 to -20.
                int candidate = -21;
                for (int i = 0; i < 3; i++) {
                    if (this.isSoftLeftKey(candidate)) {
                        return candidate;
                    }
                    candidate = i == 0 ? 21 : -20;
                }
                break;

            case 4:
                if (this.isSoftLeftKey(-1)) {
                    return -1;
                }
                break;
            case 7:
                // Id 7 uses a fixed code without checking names.
                return 57345;
        }
        // Every other id, and any scan or probe that found nothing, falls back to -6.
        return -6;
    }

    private boolean isSoftRightKey(int keyCode) {
        try {
            String keyName = this.canvas.getKeyName(keyCode);
            String upper = keyName.toUpperCase();

            // Right soft names need SOFT together with 2, 4 or RIGHT.
            if (upper.indexOf("SOFT") >= 0
                    && (upper.indexOf("2") >= 0
                            || upper.indexOf("4") >= 0
                            || upper.indexOf("RIGHT") >= 0)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    final int getRightSoftKey() {
        switch (this.platformId) {
            case 0:
                for (int i = -125; i < 32; i++) {
                    if (i == 0) {
                        ++i;
                    }
                    if (this.isSoftRightKey(i)) {
                        return i;
                    }
                }
                break;

            case 1:
                // Id 1 tries 21, -22, then 22, in the same way as the left lookup.
                int candidate = 21;
                for (int i = 0; i < 3; i++) {
                    if (this.isSoftRightKey(candidate)) {
                        return candidate;
                    }
                    candidate = i == 0 ? -22 : 22;
                }
                break;

            case 4:
                if (this.isSoftRightKey(-4)) {
                    return -4;
                }
                break;
            case 7:
                return 57346;
        }
        // Every other id, and any failed lookup, falls back to -7.
        return -7;
    }

    final boolean isNumericOnly() {
        // Ids 9 and 10 always count as numeric-only; otherwise the result is true only when none
        // of the key codes 48 to 57, the characters 0 to 9, maps to a game action.
        if (this.platformId == 9 || this.platformId == 10) {
            return true;
        }

        for (int i = 48; i <= 57; i++) {
            if (this.canvas.getGameAction(i) != 0) {
                return false;
            }
        }
        return true;
    }
}
