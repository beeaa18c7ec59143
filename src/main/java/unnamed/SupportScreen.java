/*
 * Browses server-supplied lists in pages and opens single messages. Each list response is kept on
 * the inherited `items` stack, so `refresh` can return to the previous level. Type-52 responses
 * build item lists whose selection requests either another 52 page or a 56 message list. Type-56
 * responses list messages, and opening one reuses `savedMessages` or asks the server, with type-61
 * data shown through `setupView`. `screenId` is 65 while one message is open; it selects which
 * component receives input and paint calls and how `layout` places it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SupportScreen extends PagedListScreen {
  /**
   * Header row above an open message, holding its title.
   */
  private com.zalvano.core.MenuItem menu;
  private MessageBox form;
  /**
   * Message responses keyed by their attribute-58 id, so reopening a message needs no request.
   */
  private IntHashMap savedMessages = new IntHashMap(8);

  public final void showPage(int type, int page, int slotId, String label) {
    // A slot id of -1 means nothing to load, so no notice is shown and no request is sent.
    if(slotId == -1) {
      return;
    }
    Dialogs.showNotice(label);
    Command2 req;
    if(type == 52) {
      (req = new Command2(52)).setAttribute(95, "" + page);
      req.setAttribute(75, "" + this.pageSize);
      req.setAttribute(102, "1");
      req.setAttribute(80, "" + slotId);
    } else {
      (req = new Command2(56)).setAttribute(95, "" + page);
      req.setAttribute(75, "" + this.pageSize);
      req.setAttribute(10, slotId + "");
    }
    client.send(req);
  }

  private void updateTitle() {
    label = "Loa làng";
    if(this.itemList != null) {
      for(int i = this.itemList.getItemList().size(); --i >= 0; ) {
        // Finds the entry whose first id matches the current slot in the list still on screen, and
        // uses its text as the title.
        if(((com.zalvano.core.MenuItem)this.itemList.getItemList().get(i)).getIds()[0] == this.slot) {
          label = ((com.zalvano.core.MenuItem)this.itemList.getItemList().get(i)).text.texts[0];
          break;
        }
      }
    }

  }

  protected final String buildPageLabel() {
    return "<" + super.buildPageLabel() + ">";
  }

  public final void addItems(Command2 data, boolean replaceTop) {
    if(replaceTop) {
      // Replacing the top keeps a reload of the same slot from stacking a duplicate level.
      items.pop();
    }

    items.add(data);
  }

  // Shows a single message together with its title
  private void setupView(Command2 data, boolean addToHistory) {
    screenId = 65;
    itemList = null;
    menu = new com.zalvano.core.MenuItem(1, null);
    // Attribute 99 is the title and attribute 13 the body, each passed through `Strings.get` with
    // an empty fallback.
    menu.setColoredText(new ColoredText(Strings.get(data.getAttribute(99), ""), 0),
        0);
    menu.text.scrolling = true;
    (form = new MessageBox())
        .setText(Strings.get(data.getAttribute(13), ""));
    form.setPadding(2, 2, 2, 6);
    form.setWidth(screenWidth);
    form.setAnchor(20);
    form.backgroundColor = 16777140;
    form.textColor = 4333835;
    if(addToHistory) {
      // `parseInt` throws if attribute 58 is missing or not numeric.
      savedMessages.put(Integer.parseInt(data.getAttribute(58)), data);
    }

    leftSoftkey = "Gọi hỗ trợ";
    rightLabel = null;
    layout();
  }

  public final void onPointer(byte event, int x, int y) {
    if(this.itemList != null) {
      this.itemList.onPointer(event, x, y);
    }

    if(screenId == 65) {
      this.form.handlePointer(event, x, y);
    } else {
      super.onPointer(event, x, y);
    }
  }

  public final boolean onKeyPressed(int key) {
    if(this.itemList != null && this.itemList.handleKey(key)) {
      return true;
    } else if(screenId == 65 && this.form != null && this.form.handleKey(key)) {
      return true;
    } else if(screenId != 65 && super.onKeyPressed(key)) {
      return true;
    } else {
      if(screenId == 65) {
        super.onKeyPressed(key);
      }
      return handleKey(key);
    }
  }

  public final void refresh() {
    if(items.size() <= 1) {
      com.zalvano.core.GameCore.instance.pop(this);
    } else {
      if(screenId != 65) {
        // List levels pop their own entry so the previous level is re-shown. An open message was
        // never pushed, so its list stays on top and is rebuilt.
        items.pop();
      }

      // Clearing the slot before re-handling stops `addItems` from popping the entry that was just
      // restored, unless the restored slot id is itself -1.
      slot = -1;
      this.handleResponse((Command2)items.pop());
    }
  }

  public final void paint(Graphics g) {
    super.paint(g);
    if(this.itemList != null) {
      this.itemList.paint(g);
    } else if(screenId == 65) {
      this.form.paint(g);
      menu.paintItems(g);
    }

    if(screenId != 65) {
      paintLabel(g);
      g.setColor(16777215);
      font.drawString(label, screenWidth >> 1, topY >> 1, 3, g);
    }
  }

  public SupportScreen() {
    titleText = ImageManager.menuTitles[31];
    backCommand = new Command2(-11);
    label = "Loa làng";
    leftSoftkey = "Menu";
    itemList = null;
    pageSize = 20;
  }

  public static void open() {
    SupportScreen screen = new SupportScreen();
    com.zalvano.core.GameCore.instance.push(screen);
    screen.showPage(52, 0, screen.slot, "Đang tải dữ liệu ");
    // Set after the request, so the first response is pushed rather than replacing the top unless
    // its slot id is -1.
    screen.slot = -1;
  }

  public final boolean onMessage(Command2 event) {
    boolean handled;
    switch (event.eventType) {
      case -10: {
        com.zalvano.core.GameCore.instance.pop(this);
        handled = true;
        break;
      }
      case 52:
      case 56: {
        this.showPage(event.eventType, 0, event.source.getIds()[0], "Đang tải dữ liệu ");
        Command2 current;
        if((current = (Command2)this.items.peek()) != null) {
          // Storing the scroll offset in attribute 98 of the current level lets `handleResponse`
          // reselect that row when the level is rebuilt.
          current.setAttribute(98, "" + this.itemList.getOffset());
        }

        handled = true;
        break;
      }
      case 65: {
        Command2 saved;
        if((saved = (Command2)this.savedMessages
            .get(this.itemList.getSelectedItem().getIds()[0])) != null) {
          this.setupView(saved, false);
          handled = true;
        } else {
          Command2 req;
          (req = new Command2(65)).setAttribute(58,
              this.itemList.getSelectedItem().getIds()[0] + "");
          client.send(req);
          Command2 current;
          if((current = (Command2)this.items.peek()) != null) {
            current.setAttribute(98, "" + this.itemList.getOffset());
          }

          Dialogs.showNotice("Đang tải dữ liệu ");
          handled = true;
        }
        break;
      }
      default: {
        handled = super.onMessage(event);
      }
    }

    return handled;
  }

  public final boolean handleResponse(Command2 response) {
    boolean handled;
    switch (response.eventType) {
      case 52: {
        // The slot id comes from the first entry's attribute 80; an empty page uses -1.
        int slotId = response.next == null ? -1 : Integer.parseInt(response.next.getAttribute(80));
        this.addItems(response, this.slot == slotId);
        this.slot = slotId;
        this.label = response.getAttribute(99);
        if(this.label == null) {
          // Must run before `itemList` is replaced below, because it looks the title up in the
          // previous list. The result is saved into the response so a later rebuild keeps it.
          this.updateTitle();
          response.setAttribute(99, this.label);
        }

        this.itemList = new PagedList(new ObjectList(10));
        this.loadParams(response);
        String selected = response.getAttribute(98);
        String mode = response.next == null ? "0" : response.next.getAttribute(59);
        // The first entry's attribute 59 decides the level: "0" makes every row request a message
        // list (56), anything else another category page (52).
        Command2 itemCommand = new Command2(mode.equals("0") ? 56 : 52);

        for(Command2 entry = response.next; entry != null; entry = entry.next) {
          com.zalvano.core.MenuItem item;
          (item = new com.zalvano.core.MenuItem(2, itemCommand)
              .setColoredText(new ColoredText(ListItem.create(Strings.get(entry.getAttribute(99), "games.example"),
                  screenWidth - 8), 0), 0)
              .setColoredText(new ColoredText(Strings.get(entry.getAttribute(63), "games.example"),
                  0), 1)).setId(Integer.parseInt(entry.getAttribute(58)));
          ImageManager.loadImage(entry.getAttribute(86), item);
          this.itemList.add(item);
        }

        if(selected != null) {
          this.itemList.setCurrentIndex(Integer.parseInt(selected));
        }

        client.send((Command2)null);
        this.itemList.setColumns(originX);
        this.screenId = 52;
        this.leftSoftkey = "Menu";
        this.rightLabel = this.buildPageLabel();
        this.layout();
        com.zalvano.core.GameCore.instance.repaint();
        handled = true;
        break;
      }
      case 56: {
        int slotId = Integer.parseInt(response.getAttribute(10));
        Command2 saved;
        (saved = response.copy()).next = response.next;
        this.addItems(saved, this.slot == slotId);
        this.slot = slotId;
        this.loadParams(response);
        this.label = response.getAttribute(99);
        if(this.label == null) {
          this.updateTitle();
          saved.setAttribute(99, this.label);
        }

        this.itemList = new PagedList(new ObjectList(10));
        String selected = response.getAttribute(98);
        Command2 openCommand = new Command2(65);

        for(Command2 entry = response.next; entry != null; entry = entry.next) {
          com.zalvano.core.MenuItem item = new com.zalvano.core.MenuItem(2
              | ("1".equals(entry.getAttribute(26)) ? 1024 : 0), openCommand)
              .setColoredText(new ColoredText(ListItem.create(Strings.get(entry.getAttribute(99), "Lỗi"),
                  screenWidth - 8), 0), 0)
              .setColoredText(new ColoredText(entry.getAttribute(98), 0), 1);
          this.itemList.add(item);
          item.setId(Integer.parseInt(entry.getAttribute(58)));
        }

        this.selectIndex(selected);
        this.screenId = 61;
        this.leftSoftkey = "Menu";
        this.rightLabel = this.buildPageLabel();
        this.layout();
        this.itemList.setColumns(screenHeight);
        response.release();
        com.zalvano.core.GameCore.instance.repaint();
        handled = true;
        break;
      }
      case 61:
        this.setupView(response, true);
        com.zalvano.core.GameCore.instance.repaint();
        handled = true;
        break;
      default: {
        handled = false;
      }
    }

    return handled;
  }

  private void layout() {
    if(screenId == 65) {
      // The form starts below the header and fills to the bottom margin: with a 30-pixel header,
      // height 320 and margin 20, it spans y 30 with height 270.
      this.form.setBounds(0, this.menu.measureHeight(screenWidth), screenWidth,
          screenHeight - this.menu.measureHeight(screenWidth)
              - bottomMargin);
      this.menu.setBounds(0, 0, screenWidth,
          this.menu.measureHeight(screenWidth));
    } else {
      this.itemList.setBounds(0, topY, this.itemList.measureWidth(screenWidth),
          screenHeight - topY - bottomMargin);
      this.itemList.setSelected(true);
    }

  }

  public final void buildSoftMenu() {
    if(screenId == 65) {
      softMenu = new Command2(-27);
    } else {
      PagedList options = new PagedList(2);
      if(!this.itemList.getItemList().isEmpty()) {
        // "Read" is offered only when the list has rows, and goes first at index 0.
        options.add(new com.zalvano.core.MenuItem("Đọc", new Command2(-1021)), 0);
      }

      options.add(new com.zalvano.core.MenuItem("Làm mới", new Command2(-1005)));
      options.add(new com.zalvano.core.MenuItem("Thoát", new Command2(-10)));
      softMenu = options;
    }

  }
}
