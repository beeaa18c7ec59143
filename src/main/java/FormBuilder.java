/*
 * Runs a modal form screen built around one ListPanel, with the kind of form chosen by menuType: a
 * message to an account, profile edits, a password change, an invite by phone number, a
 * keyboard-type choice, or a picker of device contacts. The constructor pushes the screen and lays
 * the panel out. Key and pointer input go to the panel first, and the soft-key menu is rebuilt
 * from the active item. handleCommand checks the fields and sends a Command2 through
 * screenManager, and handleServerReply acts on the matching reply by closing the screen, showing
 * the reply text or sending a follow-up. Contact picking opens a second FormBuilder whose owner is
 * the form that receives the chosen number.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class FormBuilder extends GameView {
	
    /**
     * Titles indexed directly by menuType and drawn in the top bar; index 0 is empty, so menuType
     * must stay within 0..5.
     */
    private String[] menuLabels = {"", "G\u1eedi th\u01b0", "S\u1eeda th\u00f4ng tin", "\u0110\u1ed5i m\u1eadt kh\u1ea9u", "M\u1eddi b\u1ea1n b\u00e8", "Ki\u1ec3u g\u00f5"};
    private int menuType = 0;
    private ListPanel panel;
    private boolean fullScreen;
    private boolean noMenu = false;
    /**
     * Active panel index the soft-key menu was last built for; the starting value of -1 matches no
     * index, so the first menu press always builds it.
     */
    private int lastMenuState = -1;
    /**
     * New password kept from the request until a successful reply, when it is stored as the saved
     * login password.
     */
    private String pendingPassword;
    /**
     * Form that a contact picker writes its chosen number into; set by setOwner, and cast to
     * FormBuilder or FriendScreen depending on the reply.
     */
    private GameView owner;

    /**
     * alignment is also stored in gap; bit 2 centres the panel vertically, bit 0x10 puts it under
     * the top bar, and otherwise it sits on the bottom bar, unless fullScreen overrides all of
     * these.
     */
    private FormBuilder(ListPanel panel, int menuType, boolean fullScreen, boolean noMenu, int alignment) {
        this.panel = panel;
        this.menuType = menuType;
        if (menuType == 1) {
            centerLabel = "G\u1eedi";
        }
        this.fullScreen = fullScreen;
        this.gap = alignment;
        this.noMenu = noMenu;
        // With a menu, backTarget starts as an empty ListPanel that handleSoftKey fills on demand;
        // without one, the left soft key has no target set here.
        if (!noMenu) {
            leftLabel = "Menu";
            backTarget = new ListPanel(10);
        }
        this.rightLabel = Resources.menuLabels[28];
        // The right soft key always sends cancel (-11), which handleCommand turns into a
        // confirmation or an immediate close.
        rightCommand = new Command2(-11);
        GameCore.instance.pushScreen(this);
        // Height is the panel's preferred height, capped at the space between the top bar and the
        // bottom bar.
        int h = Math.min((screenHeight - topBarY) - barHeight, panel.measureHeight(screenWidth));
        int w = panel.measureWidth(screenWidth);
        int y;
        if ((alignment & 2) != 0) {
            // Centres within that space, for example screenHeight 320, topBarY 20, barHeight 30
            // and h 100 give 20 + ((270 - 100) >> 1) = 105.
            y = topBarY + (((screenHeight - barHeight) - topBarY) - h >> 1);
        } else if ((alignment & 0x10) != 0) {
            y = topBarY;
        } else {
            // Bottom-aligned, for example with the same sizes y = 320 - 30 - 100 = 190.
            y = (screenHeight - barHeight) - h;
        }
        if (fullScreen) {
            // Full screen ignores the measured height and fills from the top bar down to barY.
            h = barY - topBarY;
            y = topBarY;
        }
        // Horizontally centred; the panel takes focus so the first keys reach it.
        panel.setBounds((screenWidth - w) >> 1, y, w, h);
        panel.setFocused(true);
    }

    /**
     * Replaces the left soft-key label and its target, which changes what handleSoftKey casts to
     * ListPanel when the menu is enabled.
     */
    public final void setTitle(String leftLabel, Command2 backTarget) {
        this.leftLabel = leftLabel;
        this.backTarget = backTarget;
    }

    public static FormBuilder create(ListPanel panel, int menuType, boolean fullScreen, boolean noMenu, int alignment) {
        return new FormBuilder(panel, menuType, fullScreen, noMenu, alignment);
    }

    /**
     * Pointer events go straight to the panel with no screen-level handling.
     */
    public final void dispatchInput(byte eventType, int x, int y) {
        panel.handleKey(eventType, x, y);
    }

    public final boolean handleSoftKey(int keyCode) {
        // '#' toggles the keyboard type option
        if (menuType == 5 && keyCode == 35) {
            DropDownList item = (DropDownList) panel.getItems().get(1);
            // Flips the drop-down between index 0 and 1, so this only works for a two-option list
            // at item 1.
            item.selectedIndex2 = 1 - item.selectedIndex2;
            return true;
        }
        // The panel gets first claim on every key; only unconsumed keys reach the menu logic
        // below.
        if (panel.handleKey(keyCode)) {
            return true;
        }
        if (keyCode == -21 && !noMenu) {
            int state = panel.getActiveIndex();
            // The menu is rebuilt only when the active item differs from the one it was last built
            // for, so repeated presses reuse the same entries.
            if (lastMenuState != state) {
                ListPanel menu = (ListPanel) backTarget;
                menu.clearItems();
                switch (menuType) {
                    case 1:
                        // For a message form, the first field offers fetching the friend list
                        // (42); other fields offer emoticons.
                        if (state == 0) {
                            menu.addItem(new MenuItem("B\u1ea1n b\u00e8", 42));
                        } else {
                            menu.addItem(new MenuItem("Emoticon", -15));
                        }
                        menu.addItem(new MenuItem("Ch\u00e8n k\u00fd t\u1ef1", -1002));
                        menu.addItem(new MenuItem("G\u1eedi", 81));
                        break;
                    case 2:
                        switch (state) {
                            case 0:
                                menu.addItem(new MenuItem("Ch\u00e8n k\u00fd t\u1ef1", -1002));
                                menu.addItem(new MenuItem("Emoticon", -15));
                            // Case 0 falls through, so the first field gets symbols, emoticons and
                            // the finish entry (93), while every other field gets only the finish
                            // entry.
                            default:
                                menu.addItem(new MenuItem("Xong", 93));
                        }
                }
                // Cancel is added last for every menu type, so menu types without a case get
                // cancel alone.
                menu.addItem(new MenuItem("H\u1ee7y", -11));
                lastMenuState = state;
            }
        }
        // handleSoftKeyAction is reached only when the panel did not consume the key.
        return handleSoftKeyAction(keyCode);
    }

    /**
     * Reports whether the form holds unsaved input: for types 1 and 3, any of the first three text
     * fields edited and non-empty; for type 2, any edited text field or a changed drop-down or
     * date; every other type returns false.
     */
    private boolean isRootScreen() {
        switch (menuType) {
            case 1:
            case 3:
                if ((getTextItem(0).isEdited() && isNotEmpty(getTextItem(0)))
                        || (getTextItem(1).isEdited() && isNotEmpty(getTextItem(1)))
                        || (getTextItem(2).isEdited() && isNotEmpty(getTextItem(2)))) {
                    return true;
                }
                return false;
            case 2:
                if (getTextItem(0).isEdited()
                        || getTextItem(1).isEdited()
                        || getTextItem(4).isEdited()
                        || ((DropDownList) getItem(2)).isChanged()
                        || ((DatePicker) getItem(3)).isModified()) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Non-empty means at least one character in the field's label text; whitespace alone still
     * counts.
     */
    private static boolean isNotEmpty(TextInput item) {
        if (item.getLabel().length() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Items are fetched by fixed position, so each form kind relies on its panel being filled in a
     * known order.
     */
    private TextInput getTextItem(int i) {
        return (TextInput) panel.getItems().get(i);
    }

    private MenuItem getItem(int i) {
        return (MenuItem) panel.getItems().get(i);
    }

    /**
     * Draw order is base background, panel, top bar, then the yellow title centred horizontally at
     * half the top-bar height.
     */
    public final void paintBackground(Graphics g) {
        super.paintBackground(g);
        panel.paint(g);
        paintTopBar(g);
        g.setColor(16776960);
        AnimatedIcon.drawText(menuLabels[menuType], screenWidth >> 1, topBarY >> 1, 3, g);
        // Clip is reset to the whole screen because painting the panel may leave a narrower clip
        // behind.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reads one named contact list and, if any contact has a phone number, opens a full-screen
     * picker (type 4, no menu) owned by this form; every failure ends in a message dialog.
     */
    private void loadContacts(String listName) {
        ContactList contactList = null;
        try {
            try {
                ObjectList items = new ObjectList(5);
                // Opens the list by name with the JSR-75 constants CONTACT_LIST and READ_ONLY.
                contactList = (ContactList) PIM.getInstance().openPIMList(1, 1, listName);
                // Field 115 is Contact.TEL; without phone numbers nothing can be picked.
                if (!contactList.isSupportedField(115)) {
                    Dialog.message("Thi\u1ebft b\u1ecb kh\u00f4ng h\u1ed7 tr\u1ee3");
                } else {
                    int labelField = Integer.MIN_VALUE;
                    // Prefers FORMATTED_NAME (105) and falls back to NAME (106); a list with
                    // neither is reported through the general read-error catch below.
                    if (contactList.isSupportedField(105)) {
                        labelField = 105;
                    } else if (contactList.isSupportedField(106)) {
                        labelField = 106;
                    }
                    if (labelField == Integer.MIN_VALUE) {
                        throw new Exception();
                    }
                    Enumeration contacts = contactList.items();
                    if (!contacts.hasMoreElements()) {
                        Dialog.message("Danh b\u1ea1 r\u1ed7ng");
                        // Returning here still runs the finally block, so the list is closed.
                        return;
                    }
                    // One shared command serves every contact entry; the selected item reaches
                    // handleCommand through the command's font field.
                    Command2 command = new Command2(-999992);
                    while (contacts.hasMoreElements()) {
                        Contact contact = (Contact) contacts.nextElement();
                        int phoneCount = contact.countValues(115);
                        String name = "";
                        // The else branch builds the name from NAME parts even when FORMATTED_NAME
                        // was chosen but is empty for this contact.
                        if (labelField == 105 && contact.countValues(labelField) > 0) {
                            name = "" + contact.getString(labelField, 0);
                        } else if ((contactList.isSupportedArrayElement(106, 1)
                                || contactList.isSupportedArrayElement(106, 0))
                                && contact.countValues(106) > 0) {
                            String[] nameParts = contact.getStringArray(106, 0);
                            if (nameParts != null) {
                                StringBuffer nameBuilder = new StringBuffer();
                                // Puts the given name (array index 1) before the family name
                                // (index 0), for example given "An" and family "Le" give "An Le";
                                // blank parts are skipped.
                                if (nameParts[1] != null && nameParts[1].trim().length() > 0) {
                                    nameBuilder.append(nameParts[1]);
                                }
                                if (nameParts[0] != null && nameParts[0].trim().length() > 0) {
                                    if (nameBuilder.length() > 0) {
                                        nameBuilder.append(' ');
                                    }
                                    nameBuilder.append(nameParts[0]);
                                }
                                if (nameBuilder.length() > 0) {
                                    name = nameBuilder.toString();
                                }
                            }
                        }
                        // Contacts with no phone number are skipped entirely.
                        if (phoneCount > 0) {
                            MenuItem item = new MenuItem(2, command);
                            item.setText(new ColorText(name, 0), 0);
                            String phone = contact.getString(115, 0);
                            item.addLine(phone);
                            // Each number is added as its own line for later selection, while the
                            // displayed second row joins them, for example "0901 - 0902".
                            for (int i = 1; i < phoneCount; i++) {
                                String nextPhone = contact.getString(115, i);
                                phone = phone + " - " + nextPhone;
                                item.addLine(nextPhone);
                            }
                            item.setText(new ColorText(phone, 0), 1);
                            items.add(item);
                        }
                    }
                    // If no contact had a number, the method ends without opening a picker or
                    // showing any message.
                    if (items.size() > 0) {
                        // Alignment 3 has bit 2 set, but fullScreen overrides the vertical
                        // placement anyway.
                        FormBuilder selectView = create(new ListPanel(items), 4, true, true, 3);
                        selectView.setTitle("Ch\u1ecdn", null);
                        selectView.setOwner(this);
                    }
                }
            } catch (SecurityException e) {
                Dialog.message("B\u1ea1n kh\u00f4ng cho ph\u00e9p truy c\u1eadp danh b\u1ea1");
            } catch (Exception e) {
                Dialog.message("Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c danh b\u1ea1");
            }
        } finally {
            // the list is closed on every path; errors while closing are ignored
            if (contactList != null) {
                try {
                    contactList.close();
                } catch (PIMException e) {
                }
            }
        }
    }

    public final boolean handleCommand(Command2 command) {
        switch (command.commandId) {
            case -999992:
                TextInput inputField;
                // The chosen entry's lines are its phone numbers, as added in loadContacts.
                String[] lines = command.font.getLines();
                // A single number is written into the owner form's item 1 and the picker closes.
                if (lines.length == 1) {
                    FormBuilder self = (FormBuilder) owner;
                    String phone = lines[0];
                    inputField = (TextInput) self.panel.getItems().get(1);
                    inputField.setText(phone);
                    GameCore.instance.removeScreen(this);
                } else {
                    // Several numbers open a dialog with one entry each, each carrying the same
                    // command id and one line, so choosing one comes back through the
                    // single-number branch.
                    ListPanel listPanel = new ListPanel(2);
                    Command2 phoneCommand = new Command2(-999992);
                    for (int i = 0; i < lines.length; i++) {
                        MenuItem item = new MenuItem(command.font.getLines()[i], phoneCommand);
                        item.addLine(command.font.getLines()[i]);
                        listPanel.addItem(item);
                    }
                    listPanel.gap = 3;
                    Dialog.box(listPanel, "Ch\u1ecdn", "H\u1ee7y");
                }
                return true;
            case -999991:
                // A list picked from the dialog built below; its label is the PIM list name.
                loadContacts(((MenuItem) command.font).label);
                return true;
            case -999990:
                try {
                    // A device without the JSR-75 version property is treated as having no
                    // contacts support.
                    if (System.getProperty("microedition.pim.version") == null) {
                        Dialog.message("Thi\u1ebft b\u1ecb kh\u00f4ng h\u1ed7 tr\u1ee3");
                        return true;
                    }
                    String[] listNames = PIM.getInstance().listPIMLists(1);
                    if (listNames.length == 0) {
                        Dialog.message("Kh\u00f4ng c\u00f3 danh s\u00e1ch li\u00ean h\u1ec7 n\u00e0o");
                    } else if (listNames.length == 1) {
                        loadContacts(listNames[0]);
                    } else {
                        ListPanel listPanel2 = new ListPanel(listNames.length);
                        listPanel2.setScrollable(true);
                        Command2 listCommand = new Command2(-999991);
                        for (int i2 = 0; i2 < listNames.length; i2++) {
                            listPanel2.addItem(new MenuItem(listNames[i2], listCommand));
                        }
                        listPanel2.gap = 3;
                        Dialog.box(listPanel2, "Ch\u1ecdn", "H\u1ee7y");
                    }
                } catch (SecurityException e) {
                    Dialog.message("B\u1ea1n kh\u00f4ng cho ph\u00e9p truy c\u1eadp danh b\u1ea1");
                    return true;
                } catch (Exception e2) {
                    Dialog.message("Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c danh b\u1ea1");
                    return true;
                }
                return true;
            case -1026:
                DropDownList input = (DropDownList) panel.getItems().get(1);
                // Persists the choice in the record store and the static keyboardType so that both
                // agree, then closes the form.
                RecordStorage.save(".keyboardtype", "0", new byte[]{(byte) input.selectedIndex2});
                GameMenuScreen.keyboardType = (byte) input.selectedIndex2;
                GameCore.instance.removeScreen(this);
                return true;
            case -1002:
                ((TextInput) panel.getActiveItem()).showSymbolMenu();
                return true;
            case -15:
                RichTextItem.showMenu();
                return true;
            case -14:
                TextInput composer = (TextInput) panel.getActiveItem();
                // Inserts the chosen item's label at the cursor of the active text field.
                composer.insert(((MenuItem) command.font).label);
                return true;
            case -11:
                // A read-only command has already been confirmed, and a form without changes needs
                // no confirmation; both close at once.
                if (!command.isReadOnly() && isRootScreen()) {
                    // The confirmation carries a read-only copy, so when it returns through this
                    // case it takes the close branch.
                    Dialog.confirm("B\u1ea1n c\u00f3 ch\u1eafc ch\u1eafn mu\u1ed1n h\u1ee7y?", command.copyReadOnly(), 0);
                } else {
                    GameCore.instance.removeScreen(this);
                }
                return true;
            case 14:
                ListPanel pane = panel;
                // Items 0, 1 and 2 hold the current password, the new one and its repeat.
                String pass1 = ((TextInput) pane.getItems().get(0)).getLabel();
                String pass2 = ((TextInput) pane.getItems().get(1)).getLabel();
                String pass3 = ((TextInput) pane.getItems().get(2)).getLabel();
                // The repeat is compared before the format check, so a mismatch is reported even
                // when the text is badly formed.
                if (!pass2.equals(pass3)) {
                    Dialog.message("Nh\u1eadp l\u1ea1i m\u1eadt kh\u1ea9u kh\u00f4ng kh\u1edbp");
                    return true;
                }
                // All three must pass Tokenizer.checkUsername (result 0) before anything is sent.
                if (Tokenizer.checkUsername(pass1) != 0
                        || Tokenizer.checkUsername(pass2) != 0
                        || Tokenizer.checkUsername(pass3) != 0) {
                    Dialog.message("M\u1eadt kh\u1ea9u ph\u1ea3i c\u00f3 \u0111\u1ed9 d\u00e0i ph\u1ea3i t\u1eeb 5 \u0111\u1ebfn 32 k\u00fd t\u1ef1, ch\u1ec9 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng k\u00fd t\u1ef1 a-z, A-Z, 0-9, v\u00e0 d\u1ea5u g\u1ea1ch d\u01b0\u1edbi, C\u00d3 ph\u00e2n bi\u1ec7t ch\u1eef hoa ch\u1eef th\u01b0\u1eddng");
                    return true;
                }
                // Kept so the reply handler can save the new password once the server accepts it.
                pendingPassword = pass2;
                // The current password is sent through Tokenizer.toEncodedText, while the new one
                // is sent as typed.
                command.setParam(76, Tokenizer.toEncodedText(pass1));
                command.setParam(73, pass2);
                screenManager.sendPacket(command);
                Dialog.notice("\u0110\u00e3 g\u1eedi y\u00eau c\u1ea7u");
                return true;
            case 38:
                // When read-only the screen closes, but the method still returns false so the
                // command is not treated as handled here.
                if (command.isReadOnly()) {
                    GameCore.instance.removeScreen(this);
                }
                command.font = (MenuItem) panel.getItems().get(0);
                return false;
            case 40:
                TextInput composer2 = (TextInput) panel.getActiveItem();
                // Replaces the whole field with the chosen friend name instead of inserting at the
                // cursor.
                composer2.clear();
                composer2.insert(((MenuItem) command.font).label);
                return true;
            case 42:
                Command2 listRequest = new Command2(42);
                // The reply to this request is handled in handleServerReply case 42, which builds
                // the friend picker.
                listRequest.setParam(102, "-1");
                screenManager.sendPacket(listRequest);
                Dialog.notice("\u0110ang l\u1ea5y danh s\u00e1ch b\u1ea1n b\u00e8");
                return true;
            case 81:
                ListPanel letter = panel;
                String liked = ((TextInput) letter.getItems().get(0)).getLabel();
                String subject = ((TextInput) letter.getItems().get(1)).getLabel();
                // Items 0 and 1 are the recipient and the subject; both must be non-empty before
                // the recipient is checked.
                if (liked.length() == 0 || subject.length() == 0) {
                    Dialog.message("Kh\u00f4ng \u0111\u01b0\u1ee3c b\u1ecf tr\u1ed1ng ng\u01b0\u1eddi nh\u1eadn ho\u1eb7c ti\u00eau \u0111\u1ec1");
                    return true;
                }
                if (Tokenizer.checkUsername(liked) != 0) {
                    Dialog.message("T\u00e0i kho\u1ea3n ph\u1ea3i c\u00f3 \u0111\u1ed9 d\u00e0i ph\u1ea3i t\u1eeb 5 \u0111\u1ebfn 32 k\u00fd t\u1ef1, ch\u1ec9 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng k\u00fd t\u1ef1 a-z, A-Z, 0-9, v\u00e0 d\u1ea5u g\u1ea1ch d\u01b0\u1edbi, KH\u00d4NG ph\u00e2n bi\u1ec7t ch\u1eef hoa ch\u1eef th\u01b0\u1eddng");
                    return true;
                }
                String body = ((TextInput) letter.getItems().get(2)).getLabel();
                // Item 0 is read again as a MenuItem; its first line is sent as param 2 only when
                // it has lines.
                String[] bodyLines = ((MenuItem) letter.getItems().get(0)).getLines();
                if (bodyLines != null) {
                    command.setParam(2, bodyLines[0]);
                }
                command.setParam(16, liked);
                // Subject and body are both passed through Tokenizer.compress before sending.
                command.setParam(99, Tokenizer.compress(subject, ""));
                command.setParam(13, Tokenizer.compress(body, ""));
                screenManager.sendPacket(command);
                Dialog.notice("\u0110ang g\u1eedi th\u01b0, vui l\u00f2ng ch\u1edd");
                return true;
            case 82:
                TextInput phoneInput = (TextInput) panel.getItems().get(1);
                String phone2 = phoneInput.getLabel();
                // An empty number stops the request; the reply in handleServerReply case 82 starts
                // the SMS.
                if (phone2.length() == 0) {
                    Dialog.message("Nh\u1eadp s\u1ed1 \u0111i\u1ec7n tho\u1ea1i mu\u1ed1n m\u1eddi");
                    return true;
                }
                command.setParam(16, phone2);
                screenManager.sendPacket(command);
                Dialog.notice("\u0110ang g\u1eedi y\u00eau c\u1ea7u");
                return true;
            case 93:
                // The read-only copy made below comes back here after confirmation and is sent
                // without being checked again.
                if (command.isReadOnly()) {
                    screenManager.sendPacket(command);
                    Dialog.notice("\u0110ang g\u1eedi y\u00eau c\u1ea7u");
                    return true;
                }
                // Nothing is sent when no field changed.
                if (!isRootScreen()) {
                    Dialog.message("B\u1ea1n ch\u01b0a thay \u0111\u1ed5i th\u00f4ng tin");
                    return true;
                }
                String birthdayText = ((MenuItem) panel.getItems().get(3)).getLabel();
                // A null label from the date item stops the save with a message about the allowed
                // years.
                if (birthdayText == null) {
                    Dialog.message("N\u0103m sinh ch\u1ec9 h\u1ed7 tr\u1ee3 t\u1eeb 1970 \u0111\u1ebfn nay");
                    return true;
                }
                Command2 saveCommand = command.copyReadOnly();
                saveCommand.setParam(104, LoginScreen.savedUsername);
                // The drop-down index is sent one-based, for example index 0 becomes "1".
                saveCommand.setParam(31, "" + (((DropDownList) panel.getItems().get(2)).selectedIndex2 + 1));
                saveCommand.setParam(1, Tokenizer.compress(((TextInput) panel.getItems().get(4)).getLabel(), ""));
                saveCommand.setParam(3, ((DatePicker) panel.getItems().get(3)).getLabel());
                saveCommand.setParam(96, Tokenizer.compress(((TextInput) panel.getItems().get(0)).getLabel(), ""));
                saveCommand.setParam(29, Tokenizer.compress(((TextInput) panel.getItems().get(1)).getLabel(), ""));
                // Only the read-only copy goes into the confirmation, so the original command
                // stays unconfirmed.
                Dialog.confirm("G\u1eedi th\u00f4ng tin c\u1eadp nh\u1eadt?", saveCommand, 0);
                return true;
            default:
                return false;
        }
    }

    public final void setOwner(GameView owner) {
        this.owner = owner;
    }

    /**
     * Handles replies for this form's requests; param 11 equal to "0" marks success, and param 68
     * holds the text shown to the user.
     */
    public final boolean handleServerReply(Command2 command) {
        switch (command.commandId) {
            case 14:
                GameCore.instance.removeTransients();
                // The screen closes and the pending password is saved only on success; the reply
                // message is shown either way.
                if (command.getParam(11).equals("0")) {
                    GameCore.instance.removeScreen(this);
                    LoginScreen.savedPassword = pendingPassword;
                    LoginScreen.saveCredentials();
                }
                Dialog.message(command.getParam(68));
                return true;
            case 42:
                // Friend-list replies are used only by the message form; other forms return false
                // so the reply can be handled elsewhere.
                if (menuType != 1) {
                    return false;
                }
                GameCore.instance.removeTransients();
                ObjectList options = new ObjectList();
                // Entries form a chain starting at command.next. The chain is cleared once the list
                // is built.
                if (command.next == null) {
                    Dialog.message("Hi\u1ec7n t\u1ea1i ch\u01b0a c\u00f3 b\u1ea1n b\u00e8");
                } else {
                    Command2 pickCommand = new Command2(40);
                    Command2 cursor = command.next;
                    while (cursor != null) {
                        // Each entry shows the friend's param 104 and sends command 40, which
                        // fills the active field with that label.
                        MenuItem option = new MenuItem(cursor.getParam(104), pickCommand);
                        option.resetText();
                        options.add(option);
                        cursor = cursor.next;
                    }
                    ListPanel picker = new ListPanel("B\u1ea1n b\u00e8", options);
                    picker.gap = 3;
                    Dialog.box(picker, "Ch\u1ecdn", null, "H\u1ee7y", null, null, null);
                }
                command.clearNext();
                return true;
            case 78:
                GameCore.instance.removeTransients();
                // Marks the reply with param 102 "3" before the owner, assumed to be a
                // FriendScreen, reloads from it.
                command.setParam(102, "3");
                ((FriendScreen) owner).reload(command);
                GameCore.instance.removeScreen(this);
                return true;
            case 81:
                GameCore.instance.removeTransients();
                if (command.getParam(11).equals("0")) {
                    GameCore.instance.removeScreen(this);
                }
                Dialog.message(command.getParam(68));
                return true;
            case 82:
                GameCore.instance.removeTransients();
                // The server reply provides the two SMS parameters (64 and 66); the SMS starts and
                // the form closes without checking param 11.
                SmsSender smsSender = new SmsSender(GameCore.instance,
                        command.getParam(64), command.getParam(66));
                smsSender.start2();
                GameCore.instance.removeScreen(this);
                return true;
            case 93:
                GameCore.instance.removeTransients();
                // A successful profile save sends a follow-up request 78, whose reply is handled
                // in case 78 above.
                if (command.getParam(11).equals("0")) {
                    Dialog.notice("\u0110ang c\u1eadp nh\u1eadt");
                    Command2 updateCommand = new Command2(78);
                    screenManager.sendPacket(updateCommand);
                } else {
                    Dialog.message(command.getParam(68));
                }
                return true;
            default:
                return false;
        }
    }
}
