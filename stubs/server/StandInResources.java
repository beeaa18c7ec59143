/*
 * Stand-in for the program's bundled resources and the game server's data files: it writes the
 * plain placeholder files the program and the stand-in server read. Run it from the project root
 * (java -cp target/classes StandInResources); its output is committed, so a build never needs it.
 *
 *   src/main/resources/c.ion            settings and name tables (MainScreen's constructor)
 *   src/main/resources/fnt/normal.hana  UI font, a PNG strip drawn from DejaVu Sans
 *   src/main/resources/img/*.png        plain-colour placeholder images
 *   stubs/data/...                      files the stand-in server sends as c70 replies
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public final class StandInResources {
    /** /c.ion config tokens: server address, address-list URL, hotline, client id, client version. */
    static final String CONFIG = "localhost:19451;http://localhost:19452/ip;19001234;1;1.0.0";
    static final int COMMANDS = 102, ATTRIBUTES = 123, NAME_ATTRIBUTE = 72;
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final float FONT_SIZE = 12f;

    private static File root;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        root = new File(args.length > 0 ? args[0] : ".");
        writeConfig();
        writeFont();
        writeImages();
        writeServerData();
    }

    // ---- /c.ion ------------------------------------------------------------------------------

    static void writeConfig() throws IOException {
        write("src/main/resources/c.ion", configFile(CONFIG));
    }

    /** The /c.ion bytes for the given config tokens (the tests point the program at their ports). */
    static byte[] configFile(String config) {
        StringBuffer commands = new StringBuffer(), attributes = new StringBuffer();
        for (int i = 0; i < COMMANDS; i++) {
            commands.append(i == 0 ? "" : ";").append('c').append(i);
        }
        for (int i = 0; i < ATTRIBUTES; i++) {
            attributes.append(i == 0 ? "" : ";").append(i == NAME_ATTRIBUTE ? "name" : "a" + i);
        }
        ByteBuffer b = new ByteBuffer(2048);
        b.writeString(config, (byte) 1);
        b.writeShort((short) COMMANDS);
        b.writeString(commands.toString(), (byte) 1);
        b.writeShort((short) ATTRIBUTES);
        b.writeString(attributes.toString(), (byte) 1);
        // Cipher hands bytes on unchanged, so only the XteaCipher layer under the zero key remains.
        return new XteaCipher(new byte[16]).encrypt(b.data, 0, b.getPosition());
    }

    // ---- /fnt/normal.hana --------------------------------------------------------------------

    /**
     * Type byte 1 (PNG strip), an ignored byte, the charset (u16 + UTF-8; its first character only
     * reserves the fallback slot 0), one width byte per slot, then a PNG of all glyphs side by side
     * in slot order. White glyphs with a dark shadow, since BitmapFont draws them untinted.
     */
    static void writeFont() throws Exception {
        File ttf = new File(FONT_FILE);
        if (!ttf.isFile()) {
            throw new IOException(FONT_FILE + " is missing: install the Debian package fonts-dejavu-core");
        }
        java.awt.Font font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, ttf).deriveFont(FONT_SIZE);
        TreeSet<Character> chars = new TreeSet<Character>();
        for (char c = ' '; c < 127; c++) {
            chars.add(c);
        }
        scanLiterals(new File(root, "src/main/java"), chars);
        scanLiterals(new File(root, "stubs/server"), chars);
        StringBuffer charset = new StringBuffer("?");
        for (char c : chars) {
            if (font.canDisplay(c)) {
                charset.append(c);
            } else {
                System.out.println("no glyph in DejaVu Sans for U+" + Integer.toHexString(c));
            }
        }
        FontRenderContext frc = new FontRenderContext(null, true, true);
        int n = charset.length();
        byte[] widths = new byte[n];
        double top = 0, bottom = 0;
        int total = 0;
        for (int i = 0; i < n; i++) {
            GlyphVector gv = font.createGlyphVector(frc, String.valueOf(charset.charAt(i)));
            Rectangle2D box = gv.getVisualBounds();
            top = Math.min(top, box.getMinY());
            bottom = Math.max(bottom, box.getMaxY());
            int advance = (int) Math.round(gv.getGlyphMetrics(0).getAdvance());
            widths[i] = (byte) Math.max(1, charset.charAt(i) == ' ' ? advance : advance + 1);
            total += widths[i];
        }
        int baseline = (int) Math.ceil(-top);
        int height = baseline + (int) Math.ceil(bottom) + 1;
        BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setFont(font);
        for (int i = 0, x = 0; i < n; x += widths[i++]) {
            String s = String.valueOf(charset.charAt(i));
            g.setClip(x, 0, widths[i], height);
            g.setColor(new Color(0, 0, 0, 160));
            g.drawString(s, x + 1, baseline + 1);
            g.setColor(Color.WHITE);
            g.drawString(s, x, baseline);
        }
        g.dispose();
        ByteBuffer b = new ByteBuffer(4096);
        b.writeByte((byte) 1);
        b.writeByte((byte) 0);
        b.writeString(charset.toString(), (byte) 0);
        b.writeBytes(widths);
        b.writeBytes(png(strip));
        write("src/main/resources/fnt/normal.hana", slice(b));
        System.out.println("normal.hana: " + n + " slots, line height " + height);
    }

    /** Adds every character of the string and char literals in dir/*.java (comments skipped). */
    static void scanLiterals(File dir, TreeSet<Character> out) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.getName().endsWith(".java")) {
                continue;
            }
            String s = unicodeEscapes(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '/' && s.startsWith("//", i)) {
                    i = s.indexOf('\n', i);
                    if (i < 0) break;
                } else if (c == '/' && s.startsWith("/*", i)) {
                    i = s.indexOf("*/", i + 2) + 1;
                    if (i <= 0) break;
                } else if (c == '"' || c == '\'') {
                    for (i++; i < s.length() && s.charAt(i) != c; i++) {
                        char ch = s.charAt(i);
                        if (ch == '\\') {
                            ch = s.charAt(++i);
                            ch = ch == 'n' || ch == 'r' || ch == 't' || ch == 'b' || ch == 'f' || (ch >= '0' && ch <= '7') ? 0 : ch;
                        }
                        if (ch >= ' ' && ch != 127 && !Character.isSurrogate(ch)) {
                            out.add(ch);
                        }
                    }
                }
            }
        }
    }

    static String unicodeEscapes(String s) {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && (i == 0 || s.charAt(i - 1) != '\\') && i + 6 <= s.length()) {
                int j = i + 2;
                while (s.charAt(j) == 'u') j++;
                b.append((char) Integer.parseInt(s.substring(j, j + 4), 16));
                i = j + 3;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    // ---- /img/*.png --------------------------------------------------------------------------

    /** name, width, height, colour; sizes fit the drawing code for a 176..240 px wide screen. */
    static final Object[][] IMAGES = {
        {"bottom", 8, 8, 0xEB1C24}, {"center", 48, 48, 0x7A0A00}, {"sdot", 4, 4, 0xCCCCCC},
        {"bdot", 6, 6, 0xFFFFFF}, {"loading_khomtre", 176, 48, 0xC8501E}, {"b", 16, 16, 0xE02020},
        {"g", 16, 16, 0xF0C020}, {"loading_logo", 120, 40, 0xFFD200}, {"notify", 16, 16, 0xFFFF00},
        {"abc", 16, 16, 0xFFFFFF}, {"danhtinh", 120, 30, 0xD07030}, {"choque", 120, 30, 0x30A050},
        {"leaf", 20, 30, 0x40A040}, {"repeat", 16, 6, 0xE0C080}, {"arrow", 10, 10, 0xFFFF00},
        {"level", 16, 16, 0x40C0FF}, {"boss", 16, 16, 0xFF8000}, {"ready", 16, 16, 0x00C000},
        {"money", 16, 16, 0xF0C020}, {"msg", 16, 16, 0xFFFFFF}, {"xam", 16, 16, 0xA000A0},
        {"on", 16, 16, 0x00C000}, {"off", 16, 16, 0x808080}, {"in", 16, 16, 0x4080FF},
        {"out", 16, 16, 0xFF4040}, {"typing", 16, 8, 0xFFFFFF}, {"chieu", 40, 24, 0x2E8B57},
        {"den", 12, 12, 0xFFFF80}, {"lock", 10, 12, 0xC0C0C0}, {"1", 6, 6, 0xFFFFFF},
        {"2", 6, 6, 0xFFFFFF}, {"3", 6, 6, 0xFFFFFF}, {"4", 6, 6, 0xFFFFFF},
    };

    static void writeImages() throws IOException {
        for (Object[] i : IMAGES) {
            write("src/main/resources/img/" + i[0] + ".png", png(fill((Integer) i[1], (Integer) i[2], (Integer) i[3])));
        }
        // Selection marks are drawn over the icon, so they are frames with a clear middle.
        write("src/main/resources/img/focus.png", png(frame(48, 48, 0xFFFF00)));
        write("src/main/resources/img/b_focus.png", png(frame(48, 62, 0xFFFF00)));
        // checkbox: 4 frames of 12x12 (unchecked, checked, then the same focused).
        BufferedImage box = new BufferedImage(48, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = box.createGraphics();
        for (int f = 0; f < 4; f++) {
            g.setColor(new Color(f >= 2 ? 0xFFFF00 : 0xFFFFFF));
            g.drawRect(f * 12, 0, 11, 11);
            if ((f & 1) != 0) {
                g.fillRect(f * 12 + 3, 3, 6, 6);
            }
        }
        g.dispose();
        write("src/main/resources/img/checkbox.png", png(box));
    }

    // ---- stubs/data: files the stand-in server sends as c70 replies -------------------------

    static void writeServerData() throws IOException {
        String[] tags = {"tlmn", "phom", "xam", "maubinh", "xito", "xidach", "cao", "tamcuc", "games", "choque",
            "danhtinh", "tinthu", "trochuyen", "chiencong", "loalang", "banghoi", "naptien", "vatpham", "avatar",
            "theme", "thongtin", "taisan", "banghuu", "chiencong", "tanggame"};
        // Icons asked for by the service grid (8..15), the game grid (0..7), Chợ quê (16..19) and
        // Danh tính (20, 21, 23, 24).
        for (int i = 0; i < 25; i++) {
            String dir = i < 8 ? "games/" : i < 16 ? "" : i < 20 ? "choque/" : "danhtinh/";
            if (i != 22) {
                write("stubs/data/services/" + dir + tags[i] + ".png", png(fill(40, 40, Color.HSBtoRGB(i / 25f, 0.6f, 0.9f))));
            }
        }
        // config/chat.t: one width byte per smiley (40), then the strip of all smileys.
        ByteBuffer b = new ByteBuffer(1024);
        for (int i = 0; i < 40; i++) {
            b.writeByte((byte) 14);
        }
        b.writeBytes(png(fill(40 * 14, 14, 0xFFD200)));
        write("stubs/data/config/chat.t", slice(b));
        // config/ionline.cf: int count, then per entry u16 key, s16 length, bytes (RMS entries).
        byte[] xam = png(fill(16, 16, 0xA000A0));
        b = new ByteBuffer(256);
        b.writeInt(1);
        b.writeString("xam", (byte) 1);
        b.writeShort((short) xam.length);
        b.writeBytes(xam);
        write("stubs/data/config/ionline.cf", slice(b));
        writeCardArt();
        writeGameConfigs();
    }

    /**
     * config/pocker.hn: 1 ignored byte, 10 x (int length + PNG) = back, blink, selected, normal,
     * chips (4 frames), suits (4 frames), rank tiles (26 frames: 13 black then 13 red), coin,
     * table, bg; then 7 layout bytes (originY, originX, label gap, priceX, priceY, countY, countX).
     */
    static void writeCardArt() throws IOException {
        int[] suits = {0xD00000, 0xD00000, 0x000000, 0x000000};
        int[] ranks = new int[26];
        for (int i = 13; i < 26; i++) {
            ranks[i] = 0xD00000;
        }
        BufferedImage[] art = {
            fill(25, 34, 0x3050A0), fill(25, 34, 0xFFFF80), fill(25, 34, 0xE0E0A0), fill(25, 34, 0xFFFFFF),
            strip(10, 10, suits), strip(8, 8, suits), strip(8, 10, ranks),
            fill(12, 12, 0xF0C020), fill(12, 12, 0x2E8B57), fill(12, 12, 0x8B4513)};
        ByteBuffer b = new ByteBuffer(4096);
        b.writeByte((byte) 0);
        for (BufferedImage i : art) {
            byte[] p = png(i);
            b.writeInt(p.length);
            b.writeBytes(p);
        }
        b.writeBytes(new byte[] {2, 2, 1, 2, 2, 2, 2});
        write("stubs/data/config/pocker.hn", slice(b));
    }

    /**
     * config/games/N.xml, stored plain: one tag per card, v = card id, name = rank character
     * (1-9, m = 10, j, q, k) and suit character (r, c, b, t). The table code reads a card's rank
     * as id / 10 (ListLayout: pairs share id / 10, runs step it by one), so id = 10 * order + suit,
     * where order follows the game's ranking and suit is 1 b, 2 t, 3 r, 4 c:
     * games 0 and 2 (Tiến lên, Sâm) 3..K = 3..13, A = 14, 2 = 15; games 3 and 4 A = 14;
     * games 1, 5, 6 A = 1. Game 7 (Tam cúc) has 32 pieces, 16 red (r) and 16 black (b), ranks
     * 1-7 with counts 1, 2, 2, 2, 2, 2, 5 per colour: id = 10 * rank + n, n counting the pieces of
     * that rank (red first). The stand-in server deals the ids it finds in these files.
     */
    static void writeGameConfigs() throws IOException {
        String rankChars = "123456789mjqk", suitChars = "btrc";
        for (int game = 0; game < 7; game++) {
            StringBuffer deck = new StringBuffer("<cards>\n");
            for (int rank = 1; rank <= 13; rank++) {
                int order = rank;
                if (game == 0 || game == 2) {
                    order = rank == 1 ? 14 : rank == 2 ? 15 : rank;
                } else if (game == 3 || game == 4) {
                    order = rank == 1 ? 14 : rank;
                }
                for (int suit = 1; suit <= 4; suit++) {
                    deck.append("<c v=\"").append(10 * order + suit).append("\" name=\"")
                        .append(rankChars.charAt(rank - 1)).append(suitChars.charAt(suit - 1)).append("\"/>\n");
                }
            }
            deck.append("</cards>\n");
            write("stubs/data/config/games/" + game + ".xml", deck.toString().getBytes(StandardCharsets.UTF_8));
        }
        StringBuffer pieces = new StringBuffer("<cards>\n");
        int[] counts = {1, 2, 2, 2, 2, 2, 5};
        for (int rank = 0; rank < 7; rank++) {
            int n = 0;
            for (int colour = 0; colour < 2; colour++) {
                for (int k = 0; k < counts[rank]; k++) {
                    pieces.append("<c v=\"").append(10 * (rank + 1) + n++).append("\" name=\"").append(rank + 1)
                        .append(colour == 0 ? 'r' : 'b').append("\"/>\n");
                }
            }
        }
        pieces.append("</cards>\n");
        write("stubs/data/config/games/7.xml", pieces.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers -----------------------------------------------------------------------------

    static BufferedImage fill(int w, int h, int rgb) {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = i.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return i;
    }

    static BufferedImage frame(int w, int h, int rgb) {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = i.createGraphics();
        g.setColor(new Color(rgb));
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawRect(1, 1, w - 3, h - 3);
        g.dispose();
        return i;
    }

    /** Frames of w x h side by side, each filled with its colour. */
    static BufferedImage strip(int w, int h, int[] colours) {
        BufferedImage i = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = i.createGraphics();
        for (int f = 0; f < colours.length; f++) {
            g.setColor(new Color(colours[f]));
            g.fillRect(f * w, 0, w, h);
        }
        g.dispose();
        return i;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] slice(ByteBuffer b) {
        byte[] out = new byte[b.getPosition()];
        System.arraycopy(b.data, 0, out, 0, out.length);
        return out;
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
