/*
 * A GameSettings screen that hosts a PagedList form and changes behaviour by mode, which also
 * picks its title from labels. The constructor shows the screen, and create() then lays it out.
 * Keys go to the form first, and unhandled ones go to the inherited key-command handling.
 * handleCommand checks the form and sends requests through network, while handleResult reacts to
 * replies with the same event types. A device contact import opens a second ContactMenu in mode 4
 * whose owner is the first one, and a picked number is written back into the owner's field 1.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;

public final class ContactMenu extends GameSettings
{
	/**
	 * Indexed directly by mode when painting the title, so mode must stay within 0..5; index 0
	 * gives an empty title.
	 */
	private String[] labels = {"", "Gửi thư", "Sửa thông tin", "Đổi mật khẩu", "Mời bạn bè", "Kiểu gõ"};
	/**
	 * Chooses which fields hasChanges inspects, what the option menu holds, and whether the pound
	 * key toggles the dropdown (mode 5); loadContacts creates pickers with mode 4.
	 */
	private int mode = 0;
	private PagedList form;
	/**
	 * When false, the constructor gives the screen a fresh 10-slot PagedList header, and softkey
	 * -21 rebuilds it; root screens skip both.
	 */
	private boolean isRoot = false;
	/**
	 * Starts at -1 so the first softkey press always builds the option menu, because no real form
	 * index equals -1.
	 */
	private int lastSelection = -1;
	/**
	 * Held between sending the change request (event 14) and its reply; it is copied to
	 * LoginScreen.savedPassword only when the reply reports attribute 11 as "0".
	 */
	private String pendingPassword;
	/**
	 * The screen that opened this one; a mode 4 picker casts it to ContactMenu to fill field 1,
	 * and reply 78 casts it to ProfileScreen.
	 */
	private GameSettings owner;
	
	/**
	 * Only mode 1 replaces actionLabel. The screen is shown before any layout, so callers use
	 * create(), which lays it out right after.
	 */
	private ContactMenu(PagedList form, int mode, boolean needDropShadow, boolean isRoot, int style)
	{
		this.form = form;
		this.mode = mode;
		if (mode == 1) actionLabel = "Gửi";
		this.style = style;
		this.isRoot = isRoot;
		if (!isRoot)
		{
			title = "Menu";
			header = new PagedList(10);
		}
		defaultTitle = ImageManager.menuTitles[31];
		// Event -11 goes through handleCommand, which asks for confirmation when hasChanges
		// reports edits.
		cancelMessage = new Command2(-11);
		GameCore.game.showScreen(this);
	}

	/**
	 * Replaces the option header; the -21 handler casts header to PagedList, so on non-root
	 * screens the value passed must be one.
	 */
	public void setHeader(String title, Command2 header)
	{
		this.title = title;
		this.header = header;
	}

	/**
	 * Sizes the form to its preferred height plus 4, limited to the space between the margins, and
	 * centres it when it is shorter. Example: h=200 with margins of 20 each gives height 160;
	 * preferred 100 gives 104, so bottom=144 and top=y+28. A preferred height of 200 is capped at
	 * 160, and top keeps the value the superclass set.
	 */
	public void layoutItems(int x, int y, int w, int h)
	{
		super.layoutItems(x, y, w, h);
		// The form is reset and given the width before it is measured, so preferredHeight reflects
		// the new width.
		form.reset();
		form.setWidth(w);
		int height = h - bottomMargin - topMargin;
		int headerHeight = form.preferredHeight(w);
		headerHeight = Math.min(headerHeight + 4, height);
		if (height > headerHeight)
		{
			bottom = headerHeight + bottomMargin + topMargin;
			top = y + (height - headerHeight) / 2;
		}		
		int formY = top + topMargin;
		// Style 33 pushes the form towards the screen bottom: formY is at least y+screenHeight
		// minus both margins and the form height, and top follows it.
		if (style == 33 && height > headerHeight)
		{
			formY = Math.max(formY, y + screenHeight - topMargin - bottomMargin - headerHeight);
			top = formY - topMargin;
		}
		form.setBounds(x, formY, w, headerHeight);
		form.setSelected(true);
	}

	/**
	 * Insets the screen by dx on every side; screenWidth 240 with dx 15 gives width 210.
	 */
	public static ContactMenu create(PagedList form, int mode, 
		boolean needDropShadow, boolean isRoot, int style, int dx)
	{
		ContactMenu menu = new ContactMenu(form, mode, needDropShadow, isRoot, style);
		menu.layoutItems(dx, dx, screenWidth - (dx << 1), screenHeight - (dx << 1));
		return menu;
	}

	public void handleKey(byte state, int x, int y)
	{
		form.handlePointer(state, x, y);
	}
	
	public boolean onKeyPressed(int keyCode)
	{
		// Mode 5 treats form item 1 as a two-choice DropDown: pound flips its index 0↔1 without
		// passing the key to the form.
		if (mode == 5 && keyCode == Canvas.KEY_POUND)
		{
			DropDown kv2Menu = (DropDown)form.getItems().get(1);
			kv2Menu.selectedIndex = 1 - kv2Menu.selectedIndex;
			return true;
		}
		// Keys the form consumes stop here; only the rest can rebuild the option menu or reach
		// handleKeyCommand.
		if (form.handleKey(keyCode)) return true;
		if (keyCode == -21)
		{
			ContactMenu menu = this;
			if (!menu.isRoot)
			{
				// The option menu depends on the focused field, so it is rebuilt on the -21
				// softkey only when focus moved since the last build.
				int index = menu.form.getSelectedIndex();
				// rebuild the option menu only when the selected field changed
				if (menu.lastSelection != index)
				{
					PagedList header = (PagedList)menu.header;
					header.clearItems();
					switch (menu.mode)
					{
					case 1:
						// In mode 1, field 0 (receiver) offers the friends list (event 42); other
						// fields offer emoticons (-15).
						if (index == 0)
							header.addItem(new MenuItem("Bạn bè", 42));
						else
							header.addItem(new MenuItem("Emoticon", -15));
						header.addItem(new MenuItem("Chèn ký tự", -1002));
						header.addItem(new MenuItem("Gửi", 81));
						break;
					case 2:
						switch (index)
						{
						case 0:
							header.addItem(new MenuItem("Chèn ký tự", -1002));
							header.addItem(new MenuItem("Emoticon", -15));
							break;
						default:
							break;
						}
						header.addItem(new MenuItem("Xong", 93));
						break;
					default:
						break;
					}
					// Every rebuilt menu ends with the cancel entry (-11), whatever the mode.
					header.addItem(new MenuItem("Hủy", -11));
					menu.lastSelection = index;
				}
			}			
		}
		return handleKeyCommand(keyCode);
	}

	/**
	 * Modes 1 and 3 count a field among items 0-2 only if it is flagged isRepaintNeeded and holds
	 * text. Mode 2 counts flagged fields 0, 1 and 4 even when empty, plus a changed dropdown (2)
	 * or date picker (3). Any other mode reports false, so cancelling closes at once.
	 */
	private boolean hasChanges()
	{
		switch (mode)
		{
		case 1:
		case 3:
			if (getTextField(0).isRepaintNeeded() && hasText(getTextField(0)) || 
				getTextField(1).isRepaintNeeded() && hasText(getTextField(1)) ||
				getTextField(2).isRepaintNeeded() && hasText(getTextField(2)))
				return true;
			return false;		
		case 2:
			if (getTextField(0).isRepaintNeeded() || getTextField(1).isRepaintNeeded() || 
				getTextField(4).isRepaintNeeded() || 
				((DropDown)getItem(2)).isChanged() || ((DatePicker)getItem(3)).isChanged())				
				return true;
			return false;
		default:
			return false;
		}
	}
	
	private static boolean hasText(VietnameseTextBox tb)
	{
		// Assumes getText returns non-null; an empty string counts as no text.
		if (tb.getText().length() != 0) 
			return true;
		return false;
	}

	private VietnameseTextBox getTextField(int index)
	{
		return (VietnameseTextBox)form.getItems().get(index);
	}

	private MenuItem getItem(int i)
	{
		return (MenuItem)form.getItems().get(i);
	}

	/**
	 * Draw order matters: background fill, centred image, form, inner frame, then the title and
	 * the outer frame on top of the form.
	 */
	public void paintMenu(Graphics g)
	{
		g.setClip(left, top, width, bottom - bottomMargin);
		g.setColor(0x910C00);
		g.fillRect(left, top, width, bottom - bottomMargin);
		// The image is vertically centred at top + bottom/2, because bottom holds the panel height
		// rather than a y-coordinate.
		g.drawImage(ImageManager.centerImage, screenWidth >> 1, top + (bottom >> 1), Graphics.VCENTER | Graphics.HCENTER);
		form.paint(g);
		drawFrame(g, left, top);
		g.setColor(0xffff00);
		Bubble.drawText(labels[mode], (screenWidth) >> 1, (topMargin >> 1) + top, Graphics.VCENTER | Graphics.HCENTER, g);
		drawFrame(g, left, top, width, bottom - bottomMargin);
	}

	/**
	 * Reads a device contact list read-only and opens a picker with one entry per contact that has
	 * a phone number. Contacts without numbers are skipped; if none remain, no picker appears. The
	 * list is closed in finally, even after the early returns.
	 */
	private void loadContacts(String pimListName)
	{
		ContactList list = null;
		try
		{
			ObjectList contactList = new ObjectList(5);
			list = (ContactList)PIM.getInstance().openPIMList(
					PIM.CONTACT_LIST, PIM.READ_ONLY, pimListName);
			
			if (!list.isSupportedField(Contact.TEL))
			{
				Dialogs.showMessage("Thiết bị không hỗ trợ");
				return;
			}
			// Integer.MIN_VALUE marks "no usable name field"; throwing a plain Exception sends
			// that case to the generic read-error message.
			int displayField = Integer.MIN_VALUE;
			if (list.isSupportedField(Contact.FORMATTED_NAME))
			{
				displayField = Contact.FORMATTED_NAME;
			}
			else if (list.isSupportedField(Contact.NAME))
			{
				displayField = Contact.NAME;
			}
			if (displayField == Integer.MIN_VALUE) 
				throw new Exception();
			Enumeration items = list.items();
			if (!items.hasMoreElements())
			{
				Dialogs.showMessage("Danh bạ rỗng");
				return;
			}
			// One command instance (-999992) is shared by all entries; the picker's handleCommand
			// tells them apart by command.source.
			Command2 sendOfflineCommand = new Command2(-999992);
			while(items.hasMoreElements())
			{
				Contact contact = (Contact)items.nextElement();
				int phoneCount = contact.countValues(Contact.TEL);
				
				String contactName = "";
				// When the formatted name is missing for a contact, the given and family name
				// parts are joined instead. Given "An" with family "Le" gives "An Le"; family only
				// gives "Le"; neither leaves the name empty.
				if (displayField == Contact.FORMATTED_NAME && 
					contact.countValues(displayField) > 0)
				{
					contactName = "" + contact.getString(displayField, 0); 
				}
				else if (list.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) 
						|| list.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY))
				{
					if (contact.countValues(Contact.NAME) > 0)
					{
						String[] name = contact.getStringArray(Contact.NAME, 0);
						if (name != null)
						{
							StringBuffer displayName = new StringBuffer();
							if (name[Contact.NAME_GIVEN] != null &&
								name[Contact.NAME_GIVEN].trim().length() > 0)
								displayName.append(name[Contact.NAME_GIVEN]);
							if (name[Contact.NAME_FAMILY] != null &&
									name[Contact.NAME_FAMILY].trim().length() > 0)
							{
								if (displayName.length() > 0)
									displayName.append(' ');
								displayName.append(name[Contact.NAME_FAMILY]);
							}
							if (displayName.length() > 0) 
								contactName = displayName.toString(); 
						}
					}						
				}
				if (phoneCount > 0)
				{
					MenuItem item = new MenuItem(2, sendOfflineCommand);
					item.addPart(new ColoredText(contactName, 0), 0);
					String contactTel = contact.getString(Contact.TEL, 0);
					item.addLine(contactTel);
					// Each number is also added as a separate line, which the picker reads back
					// through getValues. Part 1 shows them joined, e.g. "111" and "222" become
					// "111 - 222".
					for (int i = 1; i < phoneCount; i++)
					{
						String contactTel2 = contact.getString(Contact.TEL, i);
						contactTel += " - " + contactTel2;
						item.addLine(contactTel2);
					}						
					item.addPart(new ColoredText(contactTel, 0), 1);
					contactList.add(item);
				}
			}
			if (contactList.size() > 0)
			{
				PagedList targetmenu = new PagedList(contactList);
				// Root picker (no option menu) in mode 4, style 3, inset by 1/16 of the screen
				// width; owner is set so a selection can write back here.
				ContactMenu menu = ContactMenu.create(targetmenu, 4, true, true, 3, screenWidth / 16);
				menu.setHeader("Chọn", null);
				menu.owner = this;
			}
		}
		catch (SecurityException e)
		{
			Dialogs.showMessage("Bạn không cho phép truy cập danh bạ");
			return;
		}
		catch (Exception e)
		{
			Dialogs.showMessage("Không đọc được danh bạ");
		}
		finally
		{
			if (list != null)
				try { list.close(); } catch (PIMException e2) {}
		}
	}
	
	public boolean handleCommand(Command2 command)
	{
		switch (command.eventType)
		{
		case -999990:
			try
			{
				// A null microedition.pim.version property means the PIM API is absent, so nothing
				// from PIM is touched.
				String version = System.getProperty("microedition.pim.version");
				if (version == null)
				{
					Dialogs.showMessage("Thiết bị không hỗ trợ");
					return true;
				}
				PIM pim = PIM.getInstance();
				String[] pimLists = pim.listPIMLists(PIM.CONTACT_LIST);
				if (pimLists.length == 0)
				{
					Dialogs.showMessage("Không có danh sách liên hệ nào");
					return true;
				}
				// A single list loads directly. With several lists the user picks one, and its
				// name comes back as the item text in event -999991.
				if (pimLists.length == 1)
				{
					loadContacts(pimLists[0]);
				}
				else
				{
					PagedList pimlistmenu = new PagedList(pimLists.length);
					pimlistmenu.setSelectable(true);
					Command2 loadContactCommand = new Command2(-999991);
					for (int i = 0; i < pimLists.length; i++)
					{
						pimlistmenu.addItem(new MenuItem(pimLists[i], loadContactCommand));
					}
					pimlistmenu.style = 3;
					Dialogs.createLabel(pimlistmenu, "Chọn", "Hủy");
				}	
			}
			catch (SecurityException e)
			{
				Dialogs.showMessage("Bạn không cho phép truy cập danh bạ");
			}
			catch (Exception e)
			{
				Dialogs.showMessage("Không đọc được danh bạ");
			}
			return true;
		case -999991:
			loadContacts(command.source.text);
			return true;
		case -999992:
			// A contact with one number fills the owner's field 1 and closes the picker. With
			// several numbers, a new list offers each number as its own item with one value, so
			// picking one returns here through the single-number branch.
			String[] phoneNumber = command.source.getValues();
			if (phoneNumber.length == 1)
			{
				ContactMenu ownerContactMenu = (ContactMenu)owner;
				ownerContactMenu.getTextField(1).setText(phoneNumber[0]);
				GameCore.game.closeScreen(this);
			}
			else
			{
				PagedList pimlistmenu = new PagedList(2);
				Command2 loadContactCommand = new Command2(-999992);
				for (int i = 0; i < phoneNumber.length; i++)
				{
					MenuItem item = new MenuItem(command.source.getValues()[i], loadContactCommand);
					item.addLine(command.source.getValues()[i]);
					pimlistmenu.addItem(item);
				}
				pimlistmenu.style = 3;
				Dialogs.createLabel(pimlistmenu, "Chọn", "Hủy");
			}			
			return true;
		
		case -14:
			String text = command.source.text;
			// Requires the focused form item to be a VietnameseTextBox; the text is inserted
			// rather than replacing the content.
			VietnameseTextBox tb = (VietnameseTextBox)form.getFocused();
			tb.insert(text);
			return true;
			
		case -11:
			// The first cancel with edits shows a confirmation carrying a consumed clone.
			// Confirming sends that clone back, which skips the check and closes.
			if (!command.isConsumed() && hasChanges())
			{
				Dialogs.showSimpleConfirm("Bạn có chắc chắn muốn hủy?", command.cloneConsumed(), 0);
				return true;
			}
			GameCore.game.closeScreen(this);
			return true;

		case 38:
			// Closes only for a consumed command, then points source at form item 0 and returns
			// false so the caller handles it further.
			if (command.isConsumed())
			{
				GameCore.game.closeScreen(this);
			}
			command.source = (MenuItem)form.getItems().get(0);
			return false;
			
		case -1002:
			((VietnameseTextBox)form.getFocused()).showSymbolMenu();
			return true;

		case -15:
			SpeechBubble.showMenuDialog();
			return true;

		case 40:
			// A friend picked from the list (event 40) replaces the focused field's text.
			tb = (VietnameseTextBox)form.getFocused();
			tb.clear();
			text = command.source.text;
			tb.insert(text);
			return true;

		case 42:
			Command2 friendsCommand = new Command2(42);
			// Asks the server for the friends list; the reply arrives as result 42 and is used
			// only in mode 1.
			friendsCommand.setAttribute(102, "-1");
			network.send(friendsCommand);
			Dialogs.showNotice("Đang lấy danh sách bạn bè");
			return true;

		// Fields 0, 1 and 2 are receiver, subject and message. An empty receiver or subject, or an
		// invalid receiver account, stops the send. The first value stored on item 0, if any, goes
		// in as attribute 2.
		case 81:
			PagedList p = form;
			Command2 request = command;
			String receiver = ((VietnameseTextBox)p.getItems().get(0)).getText();
			String contactSubject = ((VietnameseTextBox)p.getItems().get(1)).getText();
			if (receiver.length() == 0 ||
				contactSubject.length() == 0)
			{
				Dialogs.showMessage("Không được bỏ trống người nhận hoặc tiêu đề");
				return true;
			}
			if (StringUtil.validateAccount(receiver) != 0)
			{
				Dialogs.showMessage("Tài khoản không hợp lệ");
				return true;
			}
			String message = ((VietnameseTextBox)p.getItems().get(2)).getText();
			String[] values = ((MenuItem)p.getItems().get(0)).getValues();
			if (values != null)
				request.setAttribute(2, values[0]);
			request.setAttribute(16, receiver);
			request.setAttribute(99, StringUtil.valueOr(contactSubject, ""));
			request.setAttribute(13, StringUtil.valueOr(message, ""));
			network.send(request);
			Dialogs.showNotice("Đang gửi thư, vui lòng chờ");
			return true;
			
		case 14:
			String currentPassword = ((VietnameseTextBox)form.getItems().get(0)).getText();
			String newPassword = ((VietnameseTextBox)form.getItems().get(1)).getText();
			String retypePassword = ((VietnameseTextBox)form.getItems().get(2)).getText();
			// The retype check runs before format validation, so a mismatch reports first. The
			// current password is sent as StringUtil.hash and the new one as typed.
			if (!newPassword.equals(retypePassword))
			{
				Dialogs.showMessage("Nhập lại mật khẩu không khớp");
				return true;
			}
			if (StringUtil.validate(currentPassword) != 0 ||
				StringUtil.validate(newPassword) != 0 ||
				StringUtil.validate(retypePassword) != 0)
			{
				Dialogs.showMessage("Mật khẩu phải có độ dài phải từ 5 đến 32 ký tự, "
						+ "chỉ được sử dụng ký tự a-z, A-Z, 0-9, và dấu gạch dưới, "
						+ "CÓ phân biệt chữ hoa chữ thường");
				return true;
			}
			pendingPassword = newPassword; 
			command.setAttribute(76, StringUtil.hash(currentPassword));
			command.setAttribute(73, newPassword);
			network.send(command);
			Dialogs.showNotice("Đã gửi yêu cầu");
			return true;

		case 82:
			// Field 1 holds the number; the reply (result 82) starts an SMS sender.
			String phone = ((VietnameseTextBox)form.getItems().get(1)).getText();
			if (phone.length() == 0)
			{
				Dialogs.showMessage("Nhập số điện thoại muốn mời");
				return true;
			}
			command.setAttribute(16, phone);
			network.send(command);
			Dialogs.showNotice("Đang gửi yêu cầu");
			return true;
			
		case -1026:
			DropDown kv2Menu = (DropDown)form.getItems().get(1);
			// Stores the dropdown index as one byte in record ".keyboardtype" under key "0" and
			// updates LobbyScreen.keyboardType for the running session.
			byte data[] = new byte[1];
			data[0] = (byte)kv2Menu.selectedIndex;
			RecordStore2.saveRecord(".keyboardtype", "0", data);
			LobbyScreen.keyboardType = (byte)kv2Menu.selectedIndex;
			GameCore.game.closeScreen(this);
			return true;

		case 93:
			// Works in two passes. A first press checks for edits and a birth year, then shows a
			// confirmation with a consumed clone holding the fields. The confirmed clone is sent
			// as is. Dropdown index 0 is sent as "1".
			if (command.isConsumed())
			{
				network.send(command);
				Dialogs.showNotice("Đang gửi yêu cầu");
				return true;
			}
			if (!hasChanges())
			{
				Dialogs.showMessage("Bạn chưa thay đổi thông tin");
				return true;
			}
			String birthYear = ((MenuItem)form.getItems().get(3)).getValue();
			if (birthYear == null)
			{
				Dialogs.showMessage("Năm sinh chỉ hỗ trợ từ 1970 đến nay");
				return true;
			}
			command = command.cloneConsumed();
			command.setAttribute(104, LoginScreen.savedUser);
			command.setAttribute(31, "" + (((DropDown)form.getItems().get(2)).selectedIndex + 1));
			command.setAttribute(1, StringUtil.valueOr(
					((VietnameseTextBox)form.getItems().get(4)).getText(), ""));
			command.setAttribute(3, ((DatePicker)form.getItems().get(3)).getValue());
			command.setAttribute(96, 
					StringUtil.valueOr(
							((VietnameseTextBox)form.getItems().get(0)).getText(), ""));
			command.setAttribute(29, 
					StringUtil.valueOr(
						((VietnameseTextBox)form.getItems().get(1)).getText(), ""));
			Dialogs.showSimpleConfirm("Gửi thông tin cập nhật?", command, 0);
			return true;
		}
		return false;
	}

	public void setOwner(GameSettings owner)
	{
		this.owner = owner;		
	}

	/**
	 * Each handled reply hides the waiting indicator first; unknown event types return false.
	 */
	public boolean handleResult(Command2 p)
	{
		Command2 result = p;
		switch (result.eventType)
		{
		case 14:
			GameCore.game.hideWaiting();
			// Attribute 11 equal to "0" is treated as success: the screen closes and the pending
			// password is saved. The message in attribute 68 is shown either way.
			if (result.getAttribute(11).equals("0"))
			{
				GameCore.game.closeScreen(this);
				LoginScreen.savedPassword = pendingPassword;
				LoginScreen.saveCredentials();
			}
			Dialogs.showMessage(result.getAttribute(68));
			return true;
		case 42:			
			if (mode != 1) return false;
			GameCore.game.hideWaiting();
			p = result;
			ObjectList options = new ObjectList();
			// The first node holds no entry; each following node in the next chain becomes one
			// friend item from attribute 104. The chain is cleared afterwards.
			if (p.next == null)
			{
				Dialogs.showMessage("Hiện tại chưa có bạn bè");
			}
			else
			{
				Command2 select = new Command2(40);
				for (p = p.next; p != null; p = p.next)
				{
					MenuItem item = new MenuItem(p.getAttribute(104), select);
					item.finish();
					options.add(item);
				}
				PagedList friendlistmenu = new PagedList("Bạn bè", options);
				friendlistmenu.style = 3;
				friendlistmenu.checkable = true;
				Dialogs.createAction(friendlistmenu, "Chọn", null, "Hủy", null, null, null);
			}
			result.clearNext();
			return true;
		case 78:
			GameCore.game.hideWaiting();
			// Reply to the request 78 sent after a successful update; it is passed, with attribute
			// 102 set to "3", to the ProfileScreen owner, and this screen closes.
			result.setAttribute(102, "3");
			((ProfileScreen)owner).showProfile(result);
			GameCore.game.closeScreen(this);
			return true;
		case 81:
			GameCore.game.hideWaiting();
			if (result.getAttribute(11).equals("0"))
			{
				GameCore.game.closeScreen(this);
			}
			Dialogs.showMessage(result.getAttribute(68));
			return true;

		case 82:
			GameCore.game.hideWaiting();
			// The reply supplies the two SmsSender arguments (attributes 64 and 66); the sender
			// starts before the screen closes.
			SmsSender sender = new SmsSender(GameCore.game, 
					result.getAttribute(64),
					result.getAttribute(66));
			sender.start2();
			GameCore.game.closeScreen(this);
			return true;
			
		case 93:
			GameCore.game.hideWaiting();
			// On success a follow-up request 78 fetches the updated profile, handled in case 78
			// above; otherwise the server's message is shown.
			if (result.getAttribute(11).equals("0"))
			{
				Dialogs.showNotice("Đang cập nhật");
				Command2 updateCommand = new Command2(78);
				network.send(updateCommand);
			}
			else
			{
				Dialogs.showMessage(result.getAttribute(68));
			}
			return true;
		}
		return false;
	}
	
	
}
