/*
 * Shows one mail folder as a paged list, or one message on its own, inside a single screen, and
 * switches between the two with the replying flag. Each request goes out through
 * controller.sendCommand and its reply comes back to handleResponse. A type 55 reply fills the
 * list, a type 59 reply opens a message and may mark it read, and a type 24 reply removes one
 * deleted entry or reloads after a delete-all. onMessage turns menu and key events into those
 * requests, onHome builds the options menu for the current mode, and showDialog builds the compose
 * form. Only one static instance is kept, and open replaces it.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

public final class MailComposer extends PagedListScreen {
   /**
    * Indexed by screenId. Only index 0 gets the unread/total counts appended when the label is
    * rebuilt in handleResponse.
    */
   private static String[] labels = new String[]{"H\u1ed9p th\u01b0 \u0111\u1ebfn", "Th\u01b0 \u0111\u00e3 g\u1eedi"};
   private static int FOLDER_INBOX = 0;
   private static int FOLDER_SENT = 1;
   /**
    * Holds message replies keyed by their attribute 58 id. showMessage adds to it only when its
    * cache flag is set, which is for type 59 replies, and the type 64 case reads it before sending
    * any request.
    */
   private IntHashMap messageCache = new IntHashMap(10);
   private SpeechBubble topPane;
   private SpeechBubble bottomPane;
   private ColoredText header;
   /**
    * True while a single message is shown instead of the list. paint, onPointer, onKeyCode,
    * onMessage and onHome all branch on it, showMessage sets it and refresh or a type 55 page
    * clears it.
    */
   private boolean replying = false;
   private boolean incoming;
   /**
    * Set by open when it starts from a given message. Leaving that message or deleting it then
    * pops the whole screen rather than going back to a list that was never loaded.
    */
   private boolean fromCompose = false;
   private String subject;
   /**
    * Must stay in step with the index 0 label. It is reloaded from attribute 103 on each page of
    * folder 0 and decremented when an unread entry is deleted or reported read.
    */
   private int unreadCount;
   /**
    * Cleared by open when a margin is given. While it is false, no avatars are requested for list
    * entries.
    */
   private boolean showDetails = true;
   private static MailComposer instance;
   /**
    * Supplies the sideways offset for a subject line wider than the screen in paint.
    */
   private BobAnimator splitter = new BobAnimator();

   private MailComposer() {
      this.title = ImageManager.menuTitles[31];
      this.backCommand = new Command2(-11);
      this.menuLabel = "Menu";
      this.label = labels[FOLDER_INBOX];
      this.commandLabel = this.buildPageLabel();
      // Wider screens ask for twice as many messages per page.
      if(GameSettings.screenWidth >= 320) {
         this.pageSize = 20;
      } else {
         this.pageSize = 10;
      }

      // No message is open yet. showMessage overwrites this with the opened id.
      this.slot = Integer.MIN_VALUE;
   }

   /**
    * Sends a type 55 page request. The folder goes out as folder - 1, and handleResponse rebuilds
    * screenId as attribute 102 + 1. If the reply echoes it, folder 0 sends -1 and gets screenId 0
    * back, and FOLDER_SENT sends 0 and gets screenId 1.
    */
   public final void showPage(int folder, int page, int extra, String notice) {
      Command2 request;
      (request = new Command2(55)).setAttribute(95, "" + page);
      request.setAttribute(75, "" + this.pageSize);
      request.setAttribute(102, "" + (folder - 1));
      Dialogs.showNotice(notice);
      this.controller.sendCommand(request);
   }

   private MailComposer showMessage(Command2 message, boolean incoming, boolean cache) {
      // Attribute 58 must hold a number, because it becomes the open id used by reply, delete and
      // the cache.
      this.slot = Integer.parseInt(message.getAttribute(58));
      if(cache) {
         this.messageCache.put(this.slot, message);
      }

      this.incoming = incoming;
      // Stamps the direction into the message so that a cached copy reopened by the type 64 case
      // gets the same incoming flag back.
      message.setAttribute(1, incoming?"1":"0");
      this.header = new ColoredText();
      this.header.center();
      this.subject = message.getAttribute(92);
      this.header.append(incoming?"T\u1eeb: ":"\u0110\u1ebfn: ", 16777215).append(this.subject, 16776960);
      this.topPane = new SpeechBubble(StringUtil.orDefault(message.getAttribute(13), ""));
      this.topPane.dismiss(true);
      this.topPane.visible = false;
      this.topPane.backgroundColor = 10027008;
      this.topPane.scrollable = true;
      this.bottomPane = new SpeechBubble(StringUtil.orDefault(message.getAttribute(99), ""));
      this.bottomPane.backgroundColor = 10027008;
      this.bottomPane.visible = false;
      // The subject pane is sized to its full unwrapped text so paint can decide whether to scroll
      // it or centre it.
      this.bottomPane.setBounds(this.left, this.top + this.headerHeight, this.bottomPane.measureWidth(Integer.MAX_VALUE), this.bottomPane.measureHeight(Integer.MAX_VALUE));
      this.topPane.measureWidth(this.width);
      // The body starts one and a half font heights below the header, leaving a strip for the
      // subject line, and fills the space down to the footer.
      this.topPane.setBounds(this.left, this.top + this.headerHeight + Effect.fontHeight() * 3 / 2, this.width, this.height - Effect.fontHeight() * 3 / 2 - this.headerHeight - this.footerHeight);
      // Only incoming messages get the reply soft key. Sent ones have no command label.
      if(incoming) {
         this.commandLabel = "Tr\u1ea3 l\u1eddi";
         this.replyCommand = new Command2(19);
      } else {
         this.commandLabel = null;
         this.replyCommand = null;
      }

      this.replying = true;
      return this;
   }

   public final void onPointer(byte action, int x, int y) {
      // In message view a drag scrolls the body. Otherwise both the base screen and the list see
      // the event.
      if(this.replying) {
         this.topPane.handleDrag(action, x, y);
      } else {
         super.onPointer(action, x, y);
         this.itemList.onPointer(action, x, y);
      }
   }

   public final void paint(Graphics graphics) {
      MenuItem.beginPaint(graphics);
      graphics.setClip(this.left, this.top, this.width, this.height - this.footerHeight);
      if(this.replying) {
         graphics.setColor(16777215);
         graphics.fillRect(this.left, this.topPane.y, this.width, this.top + this.height - this.topPane.y);
         int subjectX;
         // A subject wider than the screen scrolls sideways, a shorter one is centred
         if(this.bottomPane.width > this.width) {
            // Example: a subject 400 wide on a 240 wide screen takes its x from splitter.step. One
            // 100 wide is placed at left + 70.
            subjectX = this.left + this.splitter.step(this.width, this.bottomPane.width);
         } else {
            subjectX = this.left + (this.width - this.bottomPane.width >> 1);
         }

         this.topPane.paint(graphics);
         graphics.setColor(16777110);
         // Filled after the body is painted, so body text scrolled above its top edge is hidden
         // under the subject strip.
         graphics.fillRect(this.left, this.top + this.headerHeight, this.width, this.topPane.y - this.headerHeight - this.top);
         graphics.setColor(16742400);
         graphics.drawLine(this.left, this.topPane.y, this.left + this.width, this.topPane.y);
         // Only x changes from frame to frame. y stays where showMessage put it.
         this.bottomPane.setPosition(subjectX, this.bottomPane.y);
         this.bottomPane.paint(graphics);
         this.paintFrame(graphics, this.left, this.top);
         graphics.setColor(16776960);
         this.header.draw(graphics, this.left, this.top + (this.headerHeight - Effect.fontHeight() >> 1), this.width, true, -1);
      } else {
         graphics.setColor(9505792);
         graphics.fillRect(this.left, this.top, this.width, this.height);
         graphics.drawImage(ImageManager.centerImage, screenWidth >> 1, this.top + (this.height >> 1), 3);
         this.itemList.paintItems(graphics);
         this.paintFrame(graphics, this.left, this.top);
         graphics.setColor(16776960);
         Effect.drawText(this.label, screenWidth >> 1, this.top + (this.headerHeight - Effect.fontHeight() >> 1), 17, graphics);
      }

      MenuItem.endPaint(graphics);
      // When open insets the screen by a margin, a frame is drawn around the inset area.
      if(this.left > 0) {
         this.paintFrame(graphics, this.left, this.top, this.width, this.height - this.footerHeight);
      }

   }

   public final boolean onKeyCode(int key) {
      // Key -20 deletes the selected entry directly through the same type 24 path as the menu
      // item. Nothing happens when the list is empty.
      if(key == -20 && !this.itemList.getItems().isEmpty()) {
         this.selectedItem = this.itemList.getSelected();
         return this.onMessage(new Command2(24));
      } else {
         if(this.replying) {
            // In message view the body pane gets first use of each key, and -21 opens the options
            // menu.
            if(this.topPane.scrollBy(key)) {
               return true;
            }

            if(key == -21) {
               this.onHome();
            }
         } else {
            if(this.itemList.handleKey(key)) {
               return true;
            }

            if(super.onKeyCode(key)) {
               return true;
            }
         }

         // Keys not used above fall to the soft-key handler.
         return this.handleSoftKey(key);
      }
   }

   public final boolean onMessage(Command2 command) {
      if(super.onMessage(command)) {
         return true;
      } else {
         switch(command.eventType) {
         case -1036:
            // Opens the compose form with LoginScreen.serverNotice as the recipient and focus on
            // the body field.
            showDialog(LoginScreen.serverNotice, "G\u00f3p \u00fd", "", (String)null, 2);
            return true;
         case -1025: {
            Command2 deleteAll;
            (deleteAll = new Command2(24)).consume();
            deleteAll.setAttribute(58, "" + (this.screenId == 0?-1:-2));
            Dialogs.showSimpleConfirm("X\u00f3a t\u1ea5t c\u1ea3?", deleteAll, 0);
            return true;
         }
         case -1020:
            // Forwards the open message: its subject-pane and body texts fill the form, and the
            // recipient stays empty.
            showDialog((String)null, this.bottomPane.getText(), this.topPane.getText(), (String)null, 0);
            return true;
         case -1018:
            this.showPage(0, 0, 0, "\u0110ang m\u1edf h\u1ed9p th\u01b0 \u0111\u1ebfn");
            return true;
         case -1009:
            showDialog((String)null, (String)null, (String)null, (String)null, 0);
            return true;
         case -1004:
            this.showPage(FOLDER_SENT, 0, 0, "\u0110ang m\u1edf h\u1ed9p th\u01b0 \u0111i");
            return true;
         case 19:
            if(this.replying) {
               // Attribute 92 of the open message, shown in the header, becomes the recipient. The
               // open id is also inserted into the recipient box.
               showDialog(this.subject, this.bottomPane.getText(), (String)null, this.slot + "", 2);
               return true;
            } else if(this.itemList.getItems().isEmpty()) {
               return true;
            } else {
               ListItem selected;
               showDialog((selected = (ListItem)this.selectedItem).title, selected.bodyText.getText(), (String)null, selected.id + "", 2);
               return true;
            }
         case 24:
            // Two passes. An unconsumed request is copied, marked consumed, given the target id
            // and put behind a confirm dialog. The confirmed, consumed copy then lands here and is
            // sent.
            if(command.isConsumed()) {
               this.controller.sendCommand(command);
               Dialogs.showNotice("\u0110ang g\u1eedi y\u00eau c\u1ea7u");
               return true;
            } else if(this.itemList.getItems().isEmpty() && !this.replying) {
               return true;
            } else {
               Command2 delete = command.copy().consume();
               if(this.replying) {
                  delete.setAttribute(58, this.slot + "");
               } else {
                  delete.setAttribute(58, ((ListItem)this.selectedItem).id + "");
               }

               Dialogs.showSimpleConfirm("X\u00f3a th\u01b0 n\u00e0y?", delete, 0);
               return true;
            }
         case 64: {
            Command2 cached;
            // A cached message opens at once with no request. Otherwise the request carries the
            // clicked item's id, and the type 59 reply opens it.
            if((cached = (Command2)this.messageCache.get(((ListItem)command.source).id)) != null) {
               this.showMessage(cached, "1".equals(cached.getAttribute(1)), false);
               return true;
            }

            Command2 request;
            (request = command.copy()).setAttribute(58, ((ListItem)command.source).id + "");
            this.controller.sendCommand(request);
            Dialogs.showNotice("\u0110ang g\u1eedi y\u00eau c\u1ea7u");
            return true;
         }
         default:
            return false;
         }
      }
   }

   public final boolean handleResponse(Command2 response) {
      switch(response.eventType) {
      case 24: {
         GameCore.core.stopLoading();
         String status;
         // The list changes only when attribute 11 is "0". The message from attribute 68 is shown
         // in every case.
         if((status = response.getAttribute(11)).equals("0")) {
            int messageId;
            // Ids -1 and -2 come from a delete-all, so the list is emptied and the screen state
            // rebuilt for the same folder.
            if((messageId = Integer.parseInt(response.getAttribute(58))) == -1 || messageId == -2) {
               this.label = labels[this.screenId];
               this.setScreenId(this.screenId);
               this.itemList.reset();
               this.itemList.setBounds(this.left, this.top + this.headerHeight, this.width, this.height - this.footerHeight - this.headerHeight);
            } else {
               // A screen opened from a single message has no list to update, so it closes.
               if(this.fromCompose) {
                  GameCore.core.popScreen(this);
                  return true;
               }

               int index = 0;

               // Linear search for the deleted id. On a match the totals shrink, the unread count
               // drops if the entry was unread, and the label and list bounds are rebuilt.
               while(true) {
                  if(index >= this.itemList.getItems().size()) {
                     break;
                  }

                  ListItem item;
                  if((item = (ListItem)this.itemList.getItems().get(index)).id == messageId) {
                     this.itemList.removeAt(index);
                     --this.total;
                     --this.stride;
                     if(item.unread) {
                        --this.unreadCount;
                     }

                     if(this.screenId == 0) {
                        this.label = labels[0] + "(" + this.unreadCount + "/" + this.total + ")";
                     } else {
                        this.label = labels[1];
                     }

                     this.itemList.setWidth(this.width);
                     this.itemList.setBounds(this.left, this.top + this.headerHeight, this.width, this.height - this.footerHeight - this.headerHeight);
                     this.itemList.setSelected(true);
                     break;
                  }

                  ++index;
               }
            }
         }

         // In message view the deleted message is closed, which either returns to the list or pops
         // the screen.
         if(this.replying) {
            this.refresh();
         }

         Dialogs.showMessage(response.getAttribute(68));
         return true;
      }
      case 55: {
         GameCore.core.stopLoading();
         this.itemList.reset();
         // screenId comes from the reply, so a page always shows the folder the reply names, even
         // if the request named another.
         this.screenId = Integer.parseInt(response.getAttribute(102)) + 1;
         this.loadParams(response);
         if(this.screenId == 0) {
            this.unreadCount = Integer.parseInt(response.getAttribute(103));
            this.label = labels[0] + "(" + this.unreadCount + "/" + this.total + ")";
         } else {
            this.label = labels[1];
         }

         // Entries arrive chained through next. With none, the list stays empty and the screen
         // mode is left unchanged.
         if(response.next == null) {
            this.commandLabel = this.buildPageLabel();
            Dialogs.showMessage("Kh\u00f4ng c\u00f3 th\u01b0 n\u00e0o");
         } else {
            ObjectList avatarItems = new ObjectList();
            Command2 openCommand = new Command2(64);

            for(Command2 entry = response.next; entry != null; entry = entry.next) {
               String entrySubject = StringUtil.orDefault(entry.getAttribute(99), "");
               // Entries are marked unread only in folder 0 and only when attribute 84 is "0".
               FriendItem item = new FriendItem(entry.getAttribute(92), entrySubject, this.screenId == 0 && entry.getAttribute(84).equals("0"), openCommand, entry.getAttribute(58), entry.getAttribute(98));
               if(GameSettings.screenWidth > 200 && this.showDetails) {
                  item.avatarUrl = entry.getAttribute(86);
                  avatarItems.add(item);
               }

               // The folder index stored on each item later tells the type 59 case whether the
               // message is incoming.
               item.frameIndex = this.screenId;
               this.itemList.add(item);
            }

            if(avatarItems.size() > 0) {
               ImageManager.loadImageList(avatarItems);
               this.controller.sendCommand((Command2)null);
            }

            this.itemList.setHeight(screenHeight);
            this.itemList.setWidth(this.width);
            this.itemList.setBounds(this.left, this.top + this.headerHeight, this.width, this.height - this.footerHeight - this.headerHeight);
            this.itemList.setSelected(true);
            this.commandLabel = this.buildPageLabel();
            this.replying = false;
            this.replyCommand = null;
         }

         // Drops the entry chain once the items are built.
         response.clearNext();
         return true;
      }
      case 59: {
         GameCore.core.stopLoading();
         int messageId = Integer.parseInt(response.getAttribute(58));

         // Searches from the end. A reply whose id matches no entry is still reported as handled.
         for(int index = this.itemList.getItems().size() - 1; index >= 0; --index) {
            FriendItem item;
            if((item = (FriendItem)this.itemList.getItems().get(index)).id == messageId) {
               // Attribute 84 "1" marks the entry read, so the unread count and label drop by one,
               // once only.
               if(item.unread && response.getAttribute(84).equals("1")) {
                  item.unread = false;
                  --this.unreadCount;
                  this.label = labels[0] + "(" + this.unreadCount + "/" + this.total + ")";
               }

               this.showMessage(response, item.frameIndex == 0, true);
               return true;
            }
         }

         return true;
      }
      default:
         return false;
      }
   }

   /**
    * Builds a three-field form whose fields all share one type 81 command, with limits of 32, 100
    * and 500 characters. focusIndex picks the starting field: 0 for recipient, 2 for body.
    */
   public static void showDialog(String recipient, String subject, String body, String replyId, int focusIndex) {
      PagedList form = new PagedList(3);
      Command2 sendCommand = new Command2(81);
      VietnameseTextBox recipientBox;
      (recipientBox = new VietnameseTextBox("G\u1eedi t\u1edbi", null, sendCommand, 0, 32, 0, false)).setMaxLength(32);
      if(recipient != null) {
         recipientBox.setText(recipient);
         // A given recipient also sets inputLocked to false on the recipient box.
         recipientBox.inputLocked = false;
      }

      if(replyId != null) {
         recipientBox.insert(replyId);
      }

      form.addItem(recipientBox);
      VietnameseTextBox subjectBox;
      (subjectBox = new VietnameseTextBox("Ti\u00eau \u0111\u1ec1", sendCommand)).setMaxLength(100);
      if(subject != null) {
         subjectBox.setText(subject);
      }

      form.addItem(subjectBox);
      TextEditor bodyEditor;
      (bodyEditor = new TextEditor(null, sendCommand)).setMaxLength(500);
      bodyEditor.setText(body == null?"":body);
      form.addItem(bodyEditor);
      form.showTitle = true;
      form.setPadding(2, 2, 2, 2);
      form.borderColor = 7472128;
      form.setEnabled(false);
      ContactMenu.create(form, 1, false, false, 33, screenWidth / 16);
      form.setInitialIndex(focusIndex);
   }

   /**
    * Wraps the base page label in angle brackets, so a base label X becomes <X>.
    */
   protected final String buildPageLabel() {
      return "<" + super.buildPageLabel() + ">";
   }

   /**
    * Rebuilds the options menu for the current mode. Message view offers reply only for incoming
    * mail, plus forward and delete. An empty list offers compose, the other folder and refresh. A
    * full list also remembers the selection for the later reply or delete.
    */
   public final void onHome() {
      PagedList options = new PagedList(8);
      this.optionsMenu = options;
      this.selectedItem = null;
      if(this.replying) {
         this.title = ImageManager.menuTitles[31];
         this.backCommand = new Command2(-11);
         if(this.incoming) {
            options.addItem(new MenuItem("Tr\u1ea3 l\u1eddi", 19));
         }

         options.addItem(new MenuItem("Chuy\u1ec3n ti\u1ebfp", -1020));
         options.addItem(new MenuItem("X\u00f3a", 24));
         return;
      }

      if(this.itemList.getItems().isEmpty()) {
         options.addItem(new MenuItem("So\u1ea1n th\u01b0 m\u1edbi", -1009));
         if(this.screenId == 0) {
            options.addItem(new MenuItem("Th\u01b0 \u0111\u00e3 g\u1eedi", -1004));
         } else {
            options.addItem(new MenuItem("H\u1ed9p th\u01b0 \u0111\u1ebfn", -1018));
         }

         options.addItem(new MenuItem("L\u00e0m m\u1edbi", -1005));
      } else {
         this.selectedItem = this.itemList.getSelected();
         if(this.screenId == 0) {
            options.addItem(new MenuItem("Tr\u1ea3 l\u1eddi", 19));
            options.addItem(new MenuItem("Th\u01b0 \u0111\u00e3 g\u1eedi", -1004));
         } else {
            options.addItem(new MenuItem("H\u1ed9p th\u01b0 \u0111\u1ebfn", -1018));
         }

         options.addItem(new MenuItem("So\u1ea1n th\u01b0 m\u1edbi", -1009));
         options.addItem(new MenuItem("L\u00e0m m\u1edbi", -1005));
         options.addItem(new MenuItem("X\u00f3a th\u01b0", 24));
         options.addItem(new MenuItem("X\u00f3a t\u1ea5t c\u1ea3", -1025));
      }

      options.addItem(new MenuItem("G\u00f3p \u00fd", -1036));
   }

   /**
    * Replaces any earlier instance. Example: margin 10 on a 240x320 screen gives bounds of 220x300
    * at (10,10). A null message loads the first page of folder 0. Otherwise the message is shown
    * as incoming, without caching it.
    */
   public static void open(Command2 message, int margin) {
      if(instance != null) {
         GameCore.core.popScreen(instance);
      }

      instance = new MailComposer();
      if(margin != 0) {
         instance.showDetails = false;
      }

      instance.setBounds(margin, margin, screenWidth - (margin << 1), screenHeight - (margin << 1));
      GameCore.core.pushScreen(instance);
      if(message == null) {
         instance.showPage(0, 0, 0, "\u0110ang m\u1edf h\u1ed9p th\u01b0 \u0111\u1ebfn");
      } else {
         instance.showMessage(message, true, false);
         instance.fromCompose = true;
      }
   }

   public final void refresh() {
      // A screen opened from a single message, or one already showing the list, closes. Message
      // view goes back to the list instead.
      if(this.fromCompose) {
         GameCore.core.popScreen(this);
      } else if(this.replying) {
         this.replying = false;
         this.commandLabel = this.buildPageLabel();
         this.replyCommand = null;
         this.itemList.setHeight(screenHeight);
      } else {
         GameCore.core.popScreen(this);
      }
   }
}
