/*
 * Runs the login and registration screen: it builds the input form, paints the background with a
 * bouncing logo, turns soft-key commands into server requests and reacts to the replies.
 * resetLoginForm (login) or the -18 command (registration) refill the form and menu, and
 * layoutForm then places the form and the line the logo lands on. Requests go through sendRequest,
 * which parks one command until a -3 reply installs the codec. A successful login either enters
 * the game menu at once or first fetches up to four resources, tracked as bits in loadedFlags,
 * while the static credentials persist through saveCredentials.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 登录/注册屏幕
 * 支持登录、注册两种模式切换，包含Logo弹跳动画
 */
public final class LoginScreen extends GameView {
   /**
    * Top edge of the form and the line the logo's bottom comes to rest on; set by layoutForm.
    */
   private int logoTargetY;
   private int logoAnimStep = 10;
   /**
    * Added to by logoAnimStep each animation step, and subtracted from logoOffsetY, the logo's
    * height above its resting line.
    */
   private int logoVelocity = 0;
   private int logoOffsetY = 0;
   private boolean logoAnimating = true;
   private ListPanel form;
   private Image rightDecor;
   private Image leftDecor;
   public static String savedUsername;
   public static String savedPassword;
   private static boolean rememberLogin = true;
   private Image loadingImage;
   private Image logoImage;
   /**
    * Fetched-resource bits: 1 normal font, 2 number font, 4 chat data, 8 config; 15 means all
    * four.
    */
   private static int loadedFlags = 0;
   public static String hotlineText;
   public static String serverMessage;
   public static String clientId;
   public static String clientVersion;
   public static String defaultHotline;
   private boolean loginMode = true;
   private long lastFrameTime = 0L;
   /**
    * Only one request can wait for the connection; a second sendRequest before the -3 reply
    * replaces it.
    */
   private Command2 pendingRequest;
   private String pendingMessage;

   public LoginScreen() {
      leftLabel = "Menu";
      logoImage = Resources.getImage("loading_logo");
      this.loadingImage = Resources.getImage("loading_khomtre");
      this.backTarget = new ListPanel(6);
      this.form = new ListPanel(new ObjectList(3));
      this.form.setPackedPosition(0, 5);
      this.form.setPadding(0, 0, 5, 0);
      this.form.wrap = true;
      GameCore.instance.setTopScreen(this);
      // Looks up the record keyed by the hash of "h", the name handleServerReply passes to
      // RecordStorage.save for the hotline; without one the default text follows the prefix.
      ByteBuffer storedHotline = RecordStorage.openReader("h".hashCode());
      hotlineText = new StringBuffer().append("Hotline:").append(storedHotline != null ? new String(storedHotline.data, storedHotline.getPosition(), storedHotline.remaining()) : defaultHotline).toString();
      this.resetLoginForm();
   }

   private void resetLoginForm() {
      this.centerLabel = Resources.menuLabels[26];
      this.logoVelocity = 0;
      this.logoOffsetY = screenHeight / 2;
      this.logoAnimating = true;
      this.form.clearItems();
      // All three login controls share command 57, the login branch of handleCommand.
      Command2 submitCmd = new Command2(57);
      TextInput usernameField = new TextInput((String)null, "T\u00E0i kho\u1EA3n", submitCmd, 0, 32, (-screenWidth << 1) / 3, false);
      TextInput passwordField = new TextInput((String)null, "M\u1EADt kh\u1EA9u", submitCmd, 2, 32, (screenWidth << 1) / 3, false);
      CheckBoxItem rememberCheck = new CheckBoxItem("L\u01b0u th\u00F4ng tin");
      rememberCheck.offsetX = (-screenWidth << 1) / 3;
      rememberCheck.offsetY = 0;
      // Item order matters: validateInput reads indexes 0 and 1 as text inputs and the login
      // branch casts index 2 to CheckBoxItem.
      this.form.addItem(usernameField);
      this.form.addItem(passwordField);
      this.form.addItem(rememberCheck);
      this.rightLabel = Resources.menuLabels[29];
      this.rightCommand = new Command2(-18);
      // Stored credentials are read only while savedUsername is still null, in the order
      // saveCredentials writes them: flag, username, password.
      if (savedUsername == null) {
         ByteBuffer storedCredentials = RecordStorage.openReader("i".hashCode());
         if (storedCredentials != null) {
            rememberLogin = storedCredentials.readBoolean();
            savedUsername = storedCredentials.readString((byte)1);
            savedPassword = storedCredentials.readString((byte)1);
         }
      }

      rememberCheck.checked = rememberLogin;
      if (rememberLogin) {
         usernameField.setText(savedUsername);
         passwordField.setText(savedPassword);
      }

      this.buildMenu(true);
      this.layoutForm();
   }

   private void layoutForm() {
      ListPanel form;
      int formW;
      if (screenWidth >= 240) {
         if (this.rightDecor == null) {
            this.rightDecor = Resources.loadFallbackImage("b");
            this.leftDecor = Resources.loadFallbackImage("g");
         }
      } else {
         this.rightDecor = null;
         this.leftDecor = null;
      }

      int topPadding;
      if (this.loginMode) {
         // Narrow screens leave a 2-pixel margin each side, e.g. width 176 gives min(160, 172) =
         // 160.
         formW = screenWidth >= 240 ? 180 : Math.min(160, screenWidth - 4);
         int preferredW = this.form.measureWidth(formW);
         int preferredH = Math.min(this.form.measureHeight(formW), barY);
         // The form sits at 9/16 of barY unless too tall, then rises so its bottom meets barY;
         // e.g. barY 288 and height 100 give min(162, 188) = 162.
         this.logoTargetY = Math.min(barY * 9 / 16, barY - preferredH);
         this.form.setBounds(screenWidth - preferredW >> 1, this.logoTargetY, preferredW, preferredH);
      } else {
         if (screenWidth > 240) {
            formW = Math.min(screenWidth * 5 / 6, 4 * theme.getStringWidth("M\u1EADt kh\u1EA9u"));
         } else if (screenWidth == 240) {
            formW = 180;
         } else {
            formW = Math.min(160, screenWidth - 4);
         }

         int preferredW = this.form.measureWidth(formW);
         // topPadding holds the measured form height, capped at barY; the form top is two thirds
         // of the free space, e.g. barY 300 and height 150 give 100.
         topPadding = Math.min(barY, this.form.measureHeight(formW));
         this.logoTargetY = (barY - topPadding << 1) / 3;
         this.form.setBounds(screenWidth - preferredW >> 1, this.logoTargetY, preferredW, topPadding);
      }

      (form = this.form).setFocused(true);
   }

   private void buildMenu(boolean mode) {
      this.loginMode = mode;
      ((ListPanel)this.backTarget).clearItems();
      ObjectList menuItems;
      (menuItems = ((ListPanel)this.backTarget).getItems()).clear();
      menuItems.add(new MenuItem("Qu\u00EAn m\u1EADt kh\u1EA9u ?", -1016));
      menuItems.add(new MenuItem("G\u1ECDi tr\u1EE3 gi\u00FAp", -27));
      if (mode) {
         if (TextInput.altInputEnabled) {
            menuItems.insert(new MenuItem(Resources.menuLabels[29], -18), 0);
         }

         menuItems.insert(new MenuItem(Resources.menuLabels[26], 57), 0);
      } else if (TextInput.altInputEnabled) {
         menuItems.add(new MenuItem("Quay l\u1EA1i", this.rightCommand));
      }

      menuItems.add(new MenuItem("Tho\u00E1t", MainScreen.closeMessage));
   }

   public final void dispatchInput(byte type, int x, int y) {
      this.form.handleKey(type, x, y);
   }

   public final void paintBackground(Graphics g) {
      g.setColor(9505792);
      g.fillRect(0, 0, screenWidth, barY);
      g.drawImage(this.loadingImage, screenWidth >> 1, 0, 17);
      if (this.loginMode && this.rightDecor != null) {
         if (screenWidth == 240) {
            g.drawImage(this.leftDecor, 30, 30, 20);
            g.drawImage(this.rightDecor, 140, 40, 20);
         } else {
            g.drawImage(this.leftDecor, this.form.x + 5, this.logoTargetY - 80, 24);
            g.drawImage(this.rightDecor, this.form.x + this.form.getWidth() - 30, this.logoTargetY - 70, 20);
         }
      }

      g.setColor(16777215);
      theme.drawString(hotlineText, screenWidth - 5, 5, 24, g);
      // Anchor 33 is BOTTOM|HCENTER, so the logo's bottom edge sits logoOffsetY above logoTargetY.
      g.drawImage(logoImage, screenWidth >> 1, this.logoTargetY - this.logoOffsetY, 33);
      long currentTime = GameCore.getLastTime();
      // At most one step per 35 ms. From offset 160 the speed grows 10, 20, ... and at 60 the
      // offset passes 0; it is clamped and the speed becomes -45, a bounce upward.
      if (this.logoAnimating && currentTime - this.lastFrameTime > 35L) {
         this.logoVelocity += this.logoAnimStep;
         this.logoOffsetY -= this.logoVelocity;
         if (this.logoOffsetY <= 0) {
            this.logoOffsetY = 0;
            this.logoVelocity = this.logoVelocity * 3 / 4;
            this.logoVelocity = this.logoVelocity > 0 ? -this.logoVelocity : this.logoVelocity;
         }

         // Stops once the logo is within 4 pixels of its line and falling slower than 5 per step.
         if (this.logoOffsetY < 4 && this.logoVelocity >= 0 && this.logoVelocity < 5) {
            this.logoAnimating = false;
         }

         this.lastFrameTime = currentTime;
      }

      this.form.paint(g);
   }

   public final boolean handleSoftKey(int key) {
      // The form gets the key first; only keys it leaves unused reach the screen's own soft-key
      // handling.
      return this.form.handleKey(key) ? true : this.handleSoftKeyAction(key);
   }

   private void sendRequest(Command2 cmd, String statusMsg, boolean needSession) {
      // Only login and registration pass true; they attach the app property, version, platform,
      // screen size, client id and language.
      if (needSession) {
         cmd.setParam(114, GameCore.instance.getAppProperty(Command2.attrName((byte)114)));
         cmd.setParam(28, clientVersion);
         cmd.setParam(19, GameCore.getPlatform());
         cmd.setParam(82, "j2me");
         cmd.setParam(108, Integer.toString(screenWidth));
         cmd.setParam(54, Integer.toString(screenHeight));
         cmd.setParam(106, clientId);
         cmd.setParam(60, "vi");
      }

      // Offline, the command and status text are parked; the -3 reply sends them once the codec is
      // in place.
      if (!screenManager.isConnected()) {
         screenManager.connect();
         this.pendingMessage = statusMsg;
         this.pendingRequest = cmd;
         Dialog.notice("\u0110ang k\u1EBFt n\u1ED1i t\u1EDBi server");
      } else {
         screenManager.sendPacket(cmd);
         Dialog.notice(statusMsg);
      }

   }

   public final boolean handleCommand(Command2 response) {
      switch (response.commandId) {
         case -1016:
            Dialog.box(new TextInput((String)null, "Nh\u1EADp t\u00EAn t\u00E0i kho\u1EA3n", new Command2(38), 0, 32, 0, false), "G\u1EEDi", "H\u1EE7y");
            return true;
         case -11:
            this.resetLoginForm();
            return true;
         case -26:
            try {
               String target;
               // Targets starting with http open through the platform; anything else is treated as
               // an SMS target.
               if ((target = response.getParam(74)).startsWith("http")) {
                  GameCore.instance.openUrl(target);
               } else {
                  // target ends in ".../number:body"
                  int colonIdx = target.lastIndexOf(58);
                  // The number lies between the last '/' and the last ':', e.g. "x/12345:HELP"
                  // gives number "12345" and body "HELP".
                  int slashIdx = target.lastIndexOf(47);
                  (new SmsSender(GameCore.instance, target.substring(slashIdx + 1, colonIdx), target.substring(colonIdx + 1))).start2();
                  Dialog.notice("\u0110ang g\u1EEDi tin nh\u1EAFn");
               }
            } catch (Throwable ignored) {
               Dialog.message("Kh\u00F4ng th\u1EC3 th\u1EF1c hi\u1EC7n");
            }

            return true;
         case -18:
            this.centerLabel = Resources.menuLabels[29];
            this.rightLabel = Resources.menuLabels[25];
            this.rightCommand = new Command2(-11);
            this.logoVelocity = 0;
            this.logoOffsetY = screenHeight / 2;
            this.form.clearItems();
            this.logoAnimating = true;
            // Registration fields share command 67; index 2 now holds the retyped password read by
            // that branch.
            Command2 submitCmd = new Command2(67);
            this.form.addItem(new TextInput(screenWidth > 240 ? "T\u00EAn" : "T\u00EAn \u0111\u0103ng nh\u1EADp", (String)null, submitCmd, 0, 32, (screenWidth << 1) / 3, false));
            this.form.addItem(new TextInput("M\u1EADt kh\u1EA9u", (String)null, submitCmd, 2, 32, (-screenWidth << 1) / 3, false));
            this.form.addItem(new TextInput("Nh\u1EADp l\u1EA1i", (String)null, submitCmd, 2, 32, (screenWidth << 1) / 3, false));
            this.buildMenu(false);
            this.layoutForm();
            return true;
         case 38:
            // A read-only command here sends the SMS whose number and body the server supplied;
            // otherwise it is the forgot-password dialog, whose TextInput is attached to the
            // command.
            if (response.isReadOnly()) {
               (new SmsSender(GameCore.instance, response.getParam(64), response.getParam(66))).start2();
               return true;
            } else {
               String username;
               if (Tokenizer.checkUsername(username = ((TextInput)response.font).getLabel()) == 0) {
                  response.setParam(104, username);
                  this.sendRequest(response, "\u0110ang g\u1EEDi y\u00EAu c\u1EA7u", false);
                  return true;
               }

               Dialog.message("T\u00EAn t\u00E0i kho\u1EA3n kh\u00F4ng h\u1EE3p l\u1EC7");
               return false;
            }
         case 57:
            // Captured before validateInput overwrites the statics, so the check below can see
            // whether the credentials changed.
            String oldUsername = savedUsername;
            String oldPassword = savedPassword;
            if (this.validateInput()) {
               response.setParam(104, savedUsername);
               response.setParam(78, Tokenizer.toEncodedText(savedPassword));
               this.sendRequest(response, "\u0110ang \u0111\u0103ng nh\u1EADp", true);
               boolean rememberState = ((CheckBoxItem)this.form.getItems().get(2)).checked;
               // Saves when the remember flag changed, or when it stays on and username or
               // password differ; e.g. flag on and unchanged with the same credentials skips the
               // write.
               if (!(rememberState == rememberLogin && (savedUsername.equals(oldUsername) && savedPassword.equals(oldPassword) || !rememberState))) {
                  rememberLogin = rememberState;
                  saveCredentials();
               }
            }

            return true;
         case 67:
            if (this.validateInput()) {
               String retypedPassword;
               if (!savedPassword.equals(retypedPassword = ((TextInput)this.form.getItems().get(2)).getLabel())) {
                  Dialog.message("M\u1EADt kh\u1EA9u nh\u1EADp l\u1EA1i kh\u00F4ng kh\u1EDBp");
                  return true;
               }

               response.setParam(104, savedUsername);
               response.setParam(78, savedPassword);
               this.sendRequest(response, "\u0110ang \u0111\u0103ng k\u00ED", true);
               // Only the in-memory flag is set here; nothing is written to storage.
               rememberLogin = true;
            }

            return true;
         case 68:
            (new SmsSender(GameCore.instance, response.getParam(64), response.getParam(66))).start2();
            return true;
         default:
            return false;
      }
   }

   public final boolean handleServerReply(Command2 response) {
      int w;
      String resData;
      int dialogResult;
      Command2 configCmd;
      switch (response.commandId) {
         case -3:
            // The codec is installed before the parked request is sent.
            Command2.setCodec(response.getBytes());
            screenManager.sendPacket(this.pendingRequest);
            Dialog.notice(this.pendingMessage);
            this.pendingRequest = null;
            this.pendingMessage = null;
            return true;
         case 38:
            Dialog.confirm(new StringBuffer().append("\u0110\u1EC3 l\u1EA5y l\u1EA1i m\u1EADt kh\u1EA9u, c\u1EA7n g\u1EEDi tin \u0111\u1EBFn s\u1ED1 ").append(response.getParam(64)).append(", ok?").toString(), response.seal(), 0);
            return true;
         case 57:
            serverMessage = response.getParam(69);
            if ((resData = response.getParam(74)) != null) {
               // Retagged as -26 so that, once confirmed, its param 74 target goes through the
               // URL/SMS branch of handleCommand.
               response.commandId = -26;
               Dialog.confirm(response.getParam(68), response, MainScreen.closeMessage.copyReadOnly(), 0);
               return true;
            }

            dialogResult = 1;
            // "0" in param 11 means success; any other value makes this method return false.
            if ("0".equals(response.getParam(11))) {
               ChatScreen.loadFromStore();
               // When param 107 is present, more images load instead of entering the menu or
               // fetching resources.
               if (response.getParam(107) != null) {
                  Resources.loadMoreImages();
               } else if (loadedFlags == 15) {
                  MainScreen.session.setTitle(savedUsername);
                  GameCore.instance.setTopScreen((new GameMenuScreen()).showServices());
               } else {
                  if ((loadedFlags & 2) == 0) {
                     Resources.requestIfMissing("config/font/number.hana", loadedFlags, 2);
                  }

                  if ((loadedFlags & 4) == 0) {
                     Resources.requestIfMissing("config/chat.t", loadedFlags, 4);
                  }

                  if ((loadedFlags & 1) == 0) {
                     Resources.requestIfMissing("config/font/normal.hana", loadedFlags, 1);
                  }

                  // The config is requested with command 70, carrying the stored "xam" record as
                  // param 106; its reply arrives in case 70.
                  if ((loadedFlags & 8) == 0) {
                     (configCmd = new Command2(70)).setParam(106, RecordStorage.getString("xam".hashCode()));
                     configCmd.setParam(86, "config/ionline.cf");
                     screenManager.enqueue(configCmd);
                  }

                  screenManager.sendPacket(null);
                  Dialog.notice("\u0110ang t\u1EA3i d\u1EEF li\u1EC7u ");
               }
            } else {
               dialogResult = 0;
            }

            String hotline;
            // hotlineText keeps its "Hotline:" prefix, so only the text after the first ':' is
            // compared; a new value is saved but hotlineText itself is not updated here.
            if ((hotline = response.getParam(57)) != null && !hotline.equals(hotlineText.substring(hotlineText.indexOf(58) + 1))) {
               RecordStorage.save("h", "0", hotline.getBytes());
            }

            return dialogResult != 0;
         case 67:
            resData = response.getParam(68);
            if ("0".equals(response.getParam(11))) {
               // On success the message carries rightCommand, the -11 command that returns to the
               // login form.
               Dialog.message(resData, this.rightCommand);
            } else {
               Dialog.message(resData);
            }

            return true;
         case 68:
            Dialog.confirm(response.getParam(68), response, 0);
            return true;
         case 70:
            // Param 86 names the resource: the config goes to handleTextPacket without being
            // stored here; the others set their bit and, when bytes came, are saved under their
            // name with param 106.
            if ("config/ionline.cf".equals(resData = response.getParam(86))) {
               Resources.handleTextPacket(response);
               loadedFlags |= 8;
            } else {
               byte[] fontData = response.getBytes();
               if ("config/font/normal.hana".equals(resData)) {
                  loadedFlags |= 1;
                  if (fontData != null) {
                     Resources.loadFont(new ByteBuffer(fontData));
                  }
               } else if ("config/font/number.hana".equals(resData)) {
                  loadedFlags |= 2;
               } else {
                  loadedFlags |= 4;
               }

               if (fontData != null) {
                  RecordStorage.save(resData, response.getParam(106), fontData);
               }
            }

            if (loadedFlags == 15) {
               Resources.loadMoreImages();
               MainScreen.session.setTitle(savedUsername);
               GameCore.instance.setTopScreen((new GameMenuScreen()).showServices());
            } else {
               w = 0;

               // Progress counts 25 per bit, e.g. flags 5 (normal font and chat) show 50.
               for(int bit = 0; bit < 4; ++bit) {
                  if ((loadedFlags & 1 << bit) != 0) {
                     w += 25;
                  }
               }

               configCmd = new Command2(-12);
               Dialog.notice(new StringBuffer().append("\u0110ang t\u1EA3i d\u1EEF li\u1EC7u ").append(w).append("%...vui l\u00F2ng ch\u1EDD...").toString(), configCmd.seal());
            }

            return true;
         default:
            return false;
      }
   }

   public static void saveCredentials() {
      ByteBuffer buffer;
      (buffer = new ByteBuffer(64)).writeBoolean(rememberLogin);
      buffer.writeString(savedUsername, (byte)1);
      buffer.writeString(savedPassword, (byte)1);
      buffer.flipForWriting();
      RecordStorage.save("i", "0", buffer.readRemaining());
   }

   private boolean validateInput() {
      String username = ((TextInput)(this.form.getItems().get(0))).getLabel();
      String password = ((TextInput)(this.form.getItems().get(1))).getLabel();
      // checkUsername returns 0 for a valid value; the same test is applied to the password.
      if (Tokenizer.checkUsername(username) != 0) {
         Dialog.message("T\u00E0i kho\u1EA3n ph\u1EA3i c\u00F3 \u0111\u1ED9 d\u00E0i ph\u1EA3i t\u1EEB 5 \u0111\u1EBFn 32 k\u00FD t\u1EF1, ch\u1EC9 \u0111\u01B0\u1EE3c s\u1EED d\u1EE5ng k\u00FD t\u1EF1 a-z, A-Z, 0-9, v\u00E0 d\u1EA5u g\u1EA1ch d\u01B0\u1EDBi, KH\u00D4NG ph\u00E2n bi\u1EC7t ch\u1EEF hoa ch\u1EEF th\u01B0\u1EDDng");
      } else {
         if (Tokenizer.checkUsername(password) == 0) {
            // The username is lowercased, and both statics change here, before any server reply.
            savedUsername = username.toLowerCase();
            savedPassword = password;
            return true;
         }

         Dialog.message("M\u1EADt kh\u1EA9u ph\u1EA3i c\u00F3 \u0111\u1ED9 d\u00E0i ph\u1EA3i t\u1EEB 5 \u0111\u1EBFn 32 k\u00FD t\u1EF1, ch\u1EC9 \u0111\u01B0\u1EE3c s\u1EED d\u1EE5ng k\u00FD t\u1EF1 a-z, A-Z, 0-9, v\u00E0 d\u1EA5u g\u1EA1ch d\u01B0\u1EDBi, C\u00D3 ph\u00E2n bi\u1EC7t ch\u1EEF hoa ch\u1EEF th\u01B0\u1EDDng");
      }

      return false;
   }
}
