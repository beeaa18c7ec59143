/*
 * Runs a paged mailbox screen that lists one folder's messages from the server, opens a single
 * message in a detail view, and builds the option menus and the compose form. open() pushes the
 * screen and asks for the inbox. handleServerReply fills the list on command 55, opens a message
 * through showMessage on 59, and applies a deletion on 24. The inMessageView flag picks between
 * list mode and message view in input, painting, soft keys, menu building and onEnter2. Messages
 * opened from a server reply are cached by id in messageCache, so command 64 can show them again
 * without a request.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends PagedListScreen {

  // Instance fields
  private IntHashMap messageCache = new IntHashMap(10);
  /**
   * Unread inbox count: set from param 103 on an inbox reply and lowered when a flagged message is
   * read or deleted; it feeds the "(unread/total)" part of the inbox label.
   */
  private int unreadCount;

  // Folder titles and indices
  private static String[] folderNames;
  private static int inboxFolder;
  /**
   * sendRequest sends folderType - 1 as param 102, and handleServerReply sets menuId to that param
   * plus 1, so if the reply echoes it, requesting folder 1 ends with menuId 1, the index of the
   * sent title in folderNames.
   */
  private static int sentFolder;

  // Instance fields
  private boolean inMessageView = false;
  /**
   * Holds the decompressed body (param 13) in a scrollable panel.
   */
  private RichTextItem senderItem;
  /**
   * Holds param 99 as a one-line header that scrolls sideways when wider than the screen.
   */
  private RichTextItem recipientItem;

  static {
    String[] names = new String[2];
    names[0] = "Hộp thư đến";
    names[1] = "Thư đã gửi";
    folderNames = names;
    inboxFolder = 0;
    sentFolder = 1;
  }

  public MessageScreen() {
    this.rightLabel = Resources.menuLabels[28];
    this.rightCommand = new Command2(-11);
    this.leftLabel = "Menu";
    this.pageLabel = "Hộp thư đến";
    this.centerLabel = this.buildPageLabel();
    // More than 500000 bytes free gives 20 messages per page, otherwise 10; the value goes out as
    // param 75 with every folder request.
    if (Runtime.getRuntime().freeMemory() > 500000L) {
      this.pageLength = 20;
    } else {
      this.pageLength = 10;
    }
    // Stays at Integer.MIN_VALUE until showMessage sets it from param 58 of an opened message.
    this.commandId = Integer.MIN_VALUE;
  }

  // === Mail folder operations ===

  public final void sendRequest(int folderType, int page, int sortCol, String loadingMsg) {
    // Sends command 55 with the page (param 95), the page length (param 75) and folderType - 1
    // (param 102), after showing loadingMsg as a notice.
    Command2 request = new Command2(55);
    request.setParam(95, "" + page);
    request.setParam(75, "" + pageLength);
    request.setParam(102, "" + (folderType - 1));
    Dialog.notice(loadingMsg);
    screenManager.sendPacket(request);
  }

  public final MessageScreen showMessage(Command2 msg, boolean isSent, boolean fromNetwork) {
    // Integer.parseInt throws NumberFormatException if param 58 is not a number; the id becomes
    // the target of delete and reply in message view.
    this.commandId = Integer.parseInt(msg.getParam(58));
    if (fromNetwork) {
      // Only server replies are cached; a replay from the cache passes fromNetwork false and
      // leaves the cache unchanged.
      this.messageCache.put(this.commandId, msg);
    }
    this.isOutgoing = isSent;
    // Storing the flag in param 1 lets case 64 recover it from a cached copy with "1".equals(...).
    msg.setParam(1, isSent ? "1" : "0");

    // Top bar: "From:XXX" or "To:XXX"
    this.bodyText = new ColorText();
    this.bodyText.setCentered();
    this.peerName = msg.getParam(92);
    this.bodyText
        .addText(isSent ? "Từ: " : "Đến: ", 16777215)
        .addText(this.peerName, 16776960);

    // Message body panel
    String msgBody = Tokenizer.decompress(msg.getParam(13), "");
    this.senderItem = new RichTextItem(msgBody);
    this.senderItem.center(true);
    this.senderItem.showBorder = false;
    this.senderItem.color = 10027008;
    this.senderItem.scrollable = true;

    // Subject line shown in the header
    String recipient = Tokenizer.decompress(msg.getParam(99), "");
    this.recipientItem = new RichTextItem(recipient);
    this.recipientItem.color = 10027008;
    this.recipientItem.showBorder = false;
    // Measured against Integer.MAX_VALUE so the line does not wrap; its width can then exceed
    // screenWidth and trigger scrolling in paintBackground.
    this.recipientItem.setBounds(this.x, this.topBarY + 2,
        this.recipientItem.measureWidth(Integer.MAX_VALUE),
        this.recipientItem.measureHeight(Integer.MAX_VALUE));

    // Size the message body panel
    this.senderItem.measureWidth(screenWidth);
    // The body starts one text line plus 12 px below topBarY and its height ends at screenHeight -
    // barHeight - 2, two pixels above the bottom bar.
    this.senderItem.setBounds(0, this.topBarY + AnimatedIcon.lineHeight() + 12,
        screenWidth,
        screenHeight - AnimatedIcon.lineHeight() - this.topBarY - this.barHeight - 14);

    // Reply soft key only when isSent is set
    if (isSent) {
      this.centerLabel = "Trả lời";
      this.leftCommand = new Command2(19);
    } else {
      this.centerLabel = null;
      this.leftCommand = null;
    }
    // From here on, input, painting, soft keys and refresh() use the message-view branches.
    this.inMessageView = true;
    return this;
  }

  // === Scroll metrics for horizontal scrolling of long text ===
  private ScrollAnimator metrics = new ScrollAnimator();
  private ColorText bodyText;
  private String peerName;
  public boolean returnToCaller = false;
  private boolean isOutgoing;

  // === Input handling ===

  public final void dispatchInput(byte keyType, int keyCode, int keyDown) {
    // In message view only the body panel gets raw input; in list mode the base screen handles it
    // first, then the list.
    if (this.inMessageView) {
      this.senderItem.handleKey(keyType, keyCode, keyDown);
    } else {
      super.dispatchInput(keyType, keyCode, keyDown);
      this.list.handleKey(keyType, keyCode, keyDown);
    }
  }

  // === Rendering ===

  public final void paintBackground(Graphics g) {
    if (this.inMessageView) {
      // Clear message body area
      g.setColor(16777215);
      g.fillRect(0, this.senderItem.y, screenWidth, screenHeight - this.senderItem.y);

      // Scroll the subject line when it is wider than the screen
      int textX = this.x;
      // A wide subject is shifted by the animator's running offset; a narrow one is centred, e.g.
      // width 100 on a 240 px screen gives x 70.
      if (this.recipientItem.getWidth() > screenWidth) {
        textX = textX + this.metrics.advanceOffset(screenWidth, this.recipientItem.getWidth());
      } else {
        textX = screenWidth - this.recipientItem.getWidth() >> 1;
      }

      // Paint message body
      this.senderItem.paint(g);

      // Header strip above the body
      g.setColor(16777110);
      // Painted after the body, so anything the body draws above its top edge is covered by the
      // header strip.
      g.fillRect(0, this.topBarY, screenWidth, this.senderItem.y - this.topBarY);
      g.setColor(16742400);
      g.drawLine(0, this.senderItem.y, screenWidth, this.senderItem.y);

      // Subject line
      this.recipientItem.setLocation(textX, this.recipientItem.y);
      // Drawn after the strip so the subject sits on top of it.
      this.recipientItem.paint(g);
      this.paintTopBar(g);

      // "From:XXX" / "To:XXX" in yellow at very top
      g.setColor(16776960);
      // Evaluates as (topBarY - AnimatedIcon.lineHeight()) / 2.
      this.bodyText.drawText(g, 0, this.topBarY - AnimatedIcon.lineHeight() >> 1,
          screenWidth, true, -1);
    } else {
      super.paintBackground(g);
      this.list.paint(g);
      this.paintTopBar(g);
      g.setColor(16776960);
      // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the page label is centred on screenWidth
      // / 2.
      AnimatedIcon.drawText(this.pageLabel, screenWidth >> 1,
          this.topBarY - AnimatedIcon.lineHeight() >> 1, 17, g);
    }
  }

  // === Soft key handling ===

  public final boolean handleSoftKey(int key) {
    // Key -20 works in both modes whenever the list has items: it remembers the active list item
    // and routes to delete command 24.
    if (key == -20 && !this.list.getItems().isEmpty()) {
      this.pendingView = this.list.getActiveItem();
      return this.handleCommand(new Command2(24));
    }

    if (this.inMessageView) {
      if (this.senderItem.handleKey(key)) {
        return true;
      }
      // Key -21 in message view rebuilds the options menu for that view.
      if (key == -21) {
        this.refresh();
      }
    } else {
      if (this.list.handleKey(key)) {
        return true;
      }
      if (super.handleSoftKey(key)) {
        return true;
      }
    }

    // Keys not consumed by the list, the body panel or the base class fall through to the shared
    // soft key actions.
    return this.handleSoftKeyAction(key);
  }

  // === Command handling ===

  public final boolean handleCommand(Command2 cmd) {
    // The base class gets the command first; the cases below only see what it declines.
    if (super.handleCommand(cmd)) {
      return true;
    }

    switch (cmd.commandId) {
      case 24: {
        // A sealed command already carries the message id and is sent at once; an unsealed one is
        // copied, sealed, given the id and put to the user through Dialog.confirm.
        if (cmd.isReadOnly()) {
          screenManager.sendPacket(cmd);
          Dialog.notice("Đang gửi yêu cầu");
          return true;
        }
        if (this.list.getItems().isEmpty() && !this.inMessageView) {
          return true;
        }
        cmd = cmd.copy().seal();
        if (this.inMessageView) {
          cmd.setParam(58, "" + this.commandId);
        } else {
          cmd.setParam(58, "" + ((ProgressItem) this.pendingView).level);
        }
        Dialog.confirm("Xóa thư này?", cmd, 0);
        return true;
      }

      case -1025: {
        cmd = new Command2(24);
        cmd.seal();
        // Id "-1" for the inbox and "-2" otherwise; the delete reply treats both values as a bulk
        // delete that clears the list.
        cmd.setParam(58, "" + (this.menuId == 0 ? "-1" : "-2"));
        Dialog.confirm("Xóa tất cả?", cmd, 0);
        return true;
      }

      case -1020: {
        // Forward opens the compose form with no recipient, carrying over subject and body.
        showComposeDialog(null, this.recipientItem.getLabel(),
            this.senderItem.getLabel(), null);
        return true;
      }

      case -1018: {
        this.sendRequest(0, 0, 0, "Đang mở hộp thư đến");
        return true;
      }

      case -1004: {
        this.sendRequest(sentFolder, 0, 0, "Đang mở hộp thư đi");
        return true;
      }

      case -1009: {
        showComposeDialog(null, null, null, null);
        return true;
      }

      case 19: {
        if (this.inMessageView) {
          // A reply in message view uses the peer name, the subject and the open message's id; in
          // list mode it uses the pending item's label, value text and level.
          showComposeDialog(this.peerName,
              this.recipientItem.getLabel(), null,
              this.commandId + "");
        } else {
          if (this.list.getItems().isEmpty()) {
            return true;
          }
          ProgressItem item = (ProgressItem) this.pendingView;
          showComposeDialog(item.label, item.valueText.getLabel(), null,
              item.level + "");
        }
        return true;
      }

      case 64: {
        // Cache hit: show locally
        Command2 cached = (Command2) this.messageCache.get(((ProgressItem) cmd.font).level);
        if (cached != null) {
          this.showMessage(cached, "1".equals(cached.getParam(1)), false);
        } else {
          // Cache miss: request from server
          Command2 request = cmd.copy();
          request.setParam(58, "" + ((ProgressItem) cmd.font).level);
          screenManager.sendPacket(request);
          Dialog.notice("Đang gửi yêu cầu");
        }
        return true;
      }
    }

    return false;
  }

  // === Server response handling ===

  public final boolean handleServerReply(Command2 reply) {
    switch (reply.commandId) {
      case 55: {
        GameCore.instance.removeTransients();
        this.list.clearItems();
        // menuId becomes param 102 plus 1; 0 selects the inbox label with counts, anything else
        // the sent label.
        this.menuId = Integer.parseInt(reply.getParam(102)) + 1;
        this.loadPaging(reply);

        if (this.menuId == 0) {
          this.unreadCount = Integer.parseInt(reply.getParam(103));
          // With 3 unread of 12, the label reads folderNames[0] + "(3/12)".
          this.pageLabel = folderNames[0] + "(" + this.unreadCount + "/" + this.totalItems + ")";
        } else {
          this.pageLabel = folderNames[1];
        }

        // Messages arrive as a chain of commands linked through next after the reply itself; a
        // reply with no chain means an empty folder.
        if (reply.next == null) {
          // Empty folder
          this.centerLabel = this.buildPageLabel();
          Dialog.message("Không có thư nào");
        } else {
          Command2 viewCommand = new Command2(64);
          Command2 next = reply;
          // The loop steps past the reply header first, so only chained entries become items.
          for (;;) {
            next = next.next;
            if (next == null) {
              break;
            }
            String truncated = Tokenizer.decompress(next.getParam(99), "");
            MessageItem item = new MessageItem(
                next.getParam(92),
                truncated,
                this.menuId == 0 && next.getParam(84).equals("0"),
                viewCommand,
                next.getParam(58),
                next.getParam(98));
            // Icons are loaded only on screens wider than 200 px.
            if (GameView.screenWidth > 200) {
              Resources.loadImage(next.getParam(86), item);
            }
            item.iconIndex = this.menuId;
            this.list.addItem(item);
          }

          if (GameView.screenWidth > 200) {
            screenManager.sendPacket(null);
          }
          this.list.setScrollOffset(this.screenHeight);
          this.list.refresh(true);
          this.list.measureWidth(screenWidth);
          this.list.setBounds(0, this.topBarY, screenWidth,
              this.screenHeight - this.barHeight - this.topBarY);
          this.centerLabel = this.buildPageLabel();
          this.inMessageView = false;
          this.leftCommand = null;
        }
        // The chain is dropped once its items are built.
        reply.clearNext();
        return true;
      }

      case 59: {
        GameCore.instance.removeTransients();
        int msgId = Integer.parseInt(reply.getParam(58));
        for (int i = this.list.getItems().size() - 1; i >= 0; i--) {
          MessageItem item = (MessageItem) this.list.getItems().get(i);
          // Items are matched on level, which holds the message id; if none matches, nothing is
          // shown but the reply still counts as handled.
          if (item.level == msgId) {
            // Update unread count if marking as read
            if (item.flagged && reply.getParam(84).equals("1")) {
              item.flagged = false;
              --this.unreadCount;
              this.pageLabel = folderNames[0] + "(" + this.unreadCount + "/"
                  + this.totalItems + ")";
            }
            // iconIndex holds the menuId the item was built under, so messages listed under folder
            // 0 open with isSent true.
            this.showMessage(reply, item.iconIndex == 0, true);
            return true;
          }
        }
        return true;
      }

      case 24: {
        GameCore.instance.removeTransients();
        String resultCode = reply.getParam(11);
        // Only result code "0" changes the list; the server message in param 68 is shown either
        // way.
        if (resultCode.equals("0")) {
          int deletedId = Integer.parseInt(reply.getParam(58));
          if (deletedId != -1 && deletedId != -2) {
            // Single message deleted - remove from list
            if (this.returnToCaller) {
              GameCore.instance.removeScreen(this);
              return true;
            } else {
              for (int i = 0; i < this.list.getItems().size(); ++i) {
                ProgressItem removedItem = (ProgressItem) this.list.getItems().get(i);
                if (removedItem.level == deletedId) {
                  this.list.removeItem(i);
                  // Both the total and the paging step shrink by one so the page label stays
                  // consistent with the list.
                  --this.totalItems;
                  --this.stepSize;
                  if (removedItem.flagged) {
                    --this.unreadCount;
                  }
                  if (this.menuId == 0) {
                    this.pageLabel = folderNames[0] + "(" + this.unreadCount + "/"
                        + this.totalItems + ")";
                  } else {
                    this.pageLabel = folderNames[1];
                  }
                  this.list.measureWidth(screenWidth);
                  this.list.setBounds(0, this.topBarY, screenWidth,
                      this.screenHeight - this.barHeight - this.topBarY);
                  this.list.refresh(true);
                  break;
                }
              }
            }
          } else {
            // Bulk delete - clear list
            this.pageLabel = folderNames[this.menuId];
            this.setScreen(this.menuId);
            this.list.clearItems();
          }
        }
        // Any delete reply seen in message view goes back to the list, or closes the screen when
        // returnToCaller is set.
        if (this.inMessageView) {
          this.onEnter2();
        }
        Dialog.message(reply.getParam(68));
        return true;
      }
    }

    return false;
  }

  // === Compose dialog builder ===

  public static void showComposeDialog(String toAddress, String toLabel, String body,
      String commandId) {
    // Three fields share one done command 81; a non-null commandId marks the form as a reply.
    ListPanel panel = new ListPanel(3);
    Command2 doneCmd = new Command2(81);

    // "Send to" field
    TextInput toInput = new TextInput("Gửi tới", null, doneCmd, 0, 32, 0, false);
    toInput.setMaxLength(32);
    if (toAddress != null) {
      toInput.setText(toAddress);
      // A known recipient (a reply) unlocks the '#' mode switch. Line 0 carries the id of the
      // message being answered; FormBuilder sends it as param 2.
      toInput.setNumeric(false);
    }
    if (commandId != null) {
      toInput.addLine(commandId);
    }
    toInput.setBounds(0, 0, screenWidth - 10, 0);
    panel.addItem(toInput);

    // "Subject" field
    TextInput subjectInput = new TextInput("Tiêu đề", doneCmd);
    subjectInput.setMaxLength(100);
    subjectInput.setPadding(5, 0, 5, 0);
    if (toLabel != null) {
      subjectInput.setText(toLabel);
    }
    panel.addItem(subjectInput);

    // Body text editor
    PagedTextEditor bodyEditor = new PagedTextEditor(null, doneCmd);
    bodyEditor.setMaxLength(500);
    bodyEditor.setText(body == null ? "" : body);
    panel.addItem(bodyEditor);

    panel.setPadding(5, 10, 5, 10);
    panel.backgroundColor = 7472128;
    FormBuilder.create(panel, 1, false, false, 33);

    if (commandId != null) {
      // For a reply, focus starts in the body editor, the third item.
      panel.setActiveIndex(2);
    }
  }

  // === Helpers ===

  protected final String buildPageLabel() {
    // Wraps the base page label in angle brackets.
    return "<" + super.buildPageLabel() + ">";
  }

  /**
   * Rebuilds the options menu as backTarget; its items depend on the mode, and pendingView is set
   * only when the list has items.
   */
  public final void refresh() {
    ListPanel menu = new ListPanel(8);
    this.backTarget = menu;
    this.pendingView = null;

    if (this.inMessageView) {
      this.rightLabel = Resources.menuLabels[28];
      this.rightCommand = new Command2(-11);
      // Reply is offered only for messages opened with isSent true.
      if (this.isOutgoing) {
        menu.addItem(new MenuItem("Trả lời", 19));
      }
      menu.addItem(new MenuItem("Chuyển tiếp", -1020));
      menu.addItem(new MenuItem("Xóa", 24));
      return;
    }

    if (this.list.getItems().isEmpty()) {
      menu.addItem(new MenuItem("Soạn thư mới", -1009));
      if (this.menuId == 0) {
        menu.addItem(new MenuItem("Thư đã gửi", -1004));
      } else {
        menu.addItem(new MenuItem("Hộp thư đến", -1018));
      }
      menu.addItem(new MenuItem("Làm mới", -1005));
      return;
    }

    this.pendingView = this.list.getActiveItem();
    if (this.menuId == 0) {
      menu.addItem(new MenuItem("Trả lời", 19));
      menu.addItem(new MenuItem("Thư đã gửi", -1004));
    } else {
      menu.addItem(new MenuItem("Hộp thư đến", -1018));
    }
    menu.addItem(new MenuItem("Soạn thư mới", -1009));
    menu.addItem(new MenuItem("Làm mới", -1005));
    menu.addItem(new MenuItem("Xóa thư", 24));
    menu.addItem(new MenuItem("Xóa tất cả", -1025));
  }

  public static void open() {
    MessageScreen screen = new MessageScreen();
    GameCore.instance.pushScreen(screen);
    // The inbox request goes out after the push, so the reply lands on this screen.
    screen.sendRequest(0, 0, 0, "Đang mở hộp thư đến");
  }

  // === Lifecycle ===

  public final void onEnter2() {
    // Back from a message returns to the list and resets its scroll offset; back from the list, or
    // any back with returnToCaller, closes the screen.
    if (this.returnToCaller) {
      GameCore.instance.removeScreen(this);
      return;
    }
    if (this.inMessageView) {
      this.inMessageView = false;
      this.centerLabel = this.buildPageLabel();
      this.leftCommand = null;
      this.list.setScrollOffset(this.screenHeight);
    } else {
      GameCore.instance.removeScreen(this);
    }
  }
}
