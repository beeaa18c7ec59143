/*
 * A paged friend list for the chat screen. requestPage sends command 42 with a filter, offset and
 * page size. onFriendListLoaded rebuilds the list from the reply's chained entries, sets the page
 * counter used as the center label, and relinks open ChatPanels to their friend items. buildMenu
 * offers actions by the selected friend's level (3 when none is selected), and handleAction turns
 * choices into requests or dialogs. The friend that actions 40 and 41 act on is the one last
 * stored by buildMenu, handleKey or -1021.
 */
import javax.microedition.lcdui.Graphics;

public final class FriendListScreen extends MenuItem
{
	ListPanel friendList;

	/**
	 * Filter value sent as parameter 102; "-1" until a loaded reply with entries replaces it.
	 */
	private String filter = "-1";

	private String[] tabLabels = { "Tất cả bạn bè", "Lời mời", "Bằng hữu",
			"Đã mời" };

	private String statusText = "";

	private ChatScreen owner;

	/**
	 * offset, totalCount and pageSize come from reply parameters '_', 'e' and 'K'.
	 */
	private int offset;

	private int totalCount;

	private int pageSize;

	/**
	 * Requested page size: 20 when free memory exceeds 500000 bytes at construction, else 10.
	 */
	private int itemsPerPage = 20;

	public boolean loadAvatars = true;

	private ProgressItem selectedFriend;

	public FriendListScreen(ChatScreen parent)
	{
		this.owner = parent;

		this.friendList = new ListPanel(new ObjectList(5));

		if (Runtime.getRuntime().freeMemory() > 500000L)
			this.itemsPerPage = 20;
		else
			this.itemsPerPage = 10;
	}

	public final void requestPage(int offset, String filter)
	{
		Command2 request = new Command2(42);

		// Parameter 102 carries the filter, '_' the offset and 'K' the requested count.
		request.setParam(102, filter);

		request.setParam('_', offset + "");

		request.setParam('K', this.itemsPerPage + "");

		sendRequest(request);
	}

	public final void setFocused(boolean focused)
	{
		super.setFocused(focused);

		if (focused) {
			this.owner.rightLabel = "Thoát";
		}

		this.owner.centerLabel = this.statusText;
	}

	public final ObjectList buildMenu()
	{
		this.selectedFriend = ((ProgressItem) this.friendList.getActiveItem());

		// Level 3 stands for no selection, which limits the menu to add and refresh.
		int status = this.selectedFriend == null ? 3 : this.selectedFriend.level;

		ObjectList items = new ObjectList(5);

		Command2 addFriendCommand = new Command2(-1019);

		items.add(new MenuItem("Thêm bạn", addFriendCommand));

		if (status != 3) {
			Command2 viewInfoCommand = new Command2(78);

			items.add(new MenuItem("Xem thông tin", viewInfoCommand));

			Command2 removeCommand = new Command2(-1024);

			switch (status) {
			case 2:
				items.add(new MenuItem("Hủy lời mời", removeCommand));
				break;
			case 0:
				items.add(new MenuItem("Đồng ý", new Command2(40)));

				items.add(new MenuItem("Từ chối", removeCommand));
				break;
			case 1:
				items.add(new MenuItem("Hủy kết bạn", removeCommand));
			}

			// The next page is offered only when items remain: offset 0, pageSize 20 and total 45
			// qualifies. The previous page is offered only past offset 0.
			if (this.offset + this.pageSize < this.totalCount) {
				items.add(new MenuItem("Trang tiếp", new Command2(-1008)));
			}

			if (this.offset > 0) {
				items.add(new MenuItem("Trang trước", new Command2(-1006)));
			}
		}

		items.add(new MenuItem("Làm mới", new Command2(-1005)));

		return items;
	}

	public final boolean handleAction(Command2 command)
	{
		switch (command.commandId) {
		case -1024:
			// Removal goes through a confirmation dialog that issues command 41.
			Dialog.confirm("Xóa người bạn này?", new Command2(41), 0);

			return true;
		case 60:
			String username = ((TextInput) command.font).getLabel();

			// Any non-zero check code shows the rules message and returns false without sending.
			int code = Tokenizer.checkUsername(username);

			if (code != 0) {
				Dialog.message("Tài khoản phải có độ dài phải từ 5 đến 32 ký tự, chỉ được sử dụng ký tự a-z, A-Z, 0-9, và dấu gạch dưới, KHÔNG phân biệt chữ hoa chữ thường");

				return false;
			}

			command.setParam(16, username);

			sendRequest(command);

			Dialog.notice("Đang gửi yêu cầu");

			return true;
		case -1022:
			// Builds a filter chooser from one command, copied after each value of 102 is set (-1,
			// 1, 0, 2); the last entry takes the original.
			ListPanel listPanel = new ListPanel(4);

			Command2 filterCommand = new Command2(42);

			filterCommand.setParam('_', "0");

			filterCommand.setParam('K', this.itemsPerPage + "");

			filterCommand.setParam(102, "-1");

			listPanel.addItem(new MenuItem("Tất cả bạn bè", filterCommand
					.copy()).resetText());

			filterCommand.setParam(102, "1");

			listPanel.addItem(new MenuItem("Bằng hữu", filterCommand.copy())
					.resetText());

			filterCommand.setParam(102, "0");

			listPanel.addItem(new MenuItem("Lời mời", filterCommand.copy())
					.resetText());

			filterCommand.setParam(102, "2");

			listPanel.addItem(new MenuItem("Đã mời", filterCommand)
					.resetText());

			listPanel.gap = 3;

			Dialog.box(listPanel, null, null, "Hủy", null, "Chọn", null);

			return true;
		case 42:
			sendRequest(command);

			return true;
		case -1005:
			requestPage(this.offset, this.filter);

			return true;
		case -1008:
			// The next offset wraps modulo totalCount: offset 40, pageSize 5 and total 45 go back
			// to 0. The request is skipped only when a single page starting at 0 holds everything.
			if ((this.offset + this.pageSize != this.totalCount)
					|| (this.offset != 0)) {
				requestPage((this.offset + this.pageSize) % this.totalCount,
						this.filter);
			}

			return true;
		case -1019:
			Command2 createCommand = new Command2(60);

			TextInput usernameInput = new TextInput(null, "Tên tài khoản",
					createCommand, 0, 32, 0, false);

			usernameInput.gap = 33;

			Dialog.box(usernameInput, "Gửi", "Hủy");

			return true;
		case 40:
			Command2 acceptCommand = new Command2(40);

			acceptCommand.setParam('\020', ((ProgressItem) this.selectedFriend).label);

			sendRequest(acceptCommand);

			return true;
		case -1006:
			// Steps back one requested page size, clamped at 0.
			if (this.offset == 0) {
				return true;
			}

			requestPage(Math.max(this.offset - this.itemsPerPage, 0),
					this.filter);

			return true;
		case 41:
			// An empty list shows a message instead of sending a removal.
			if (this.friendList.getItems().isEmpty()) {
				Dialog.message("Không có bạn bè");

				return true;
			}

			Command2 removeCommand = new Command2(41);

			removeCommand.setParam('\020', ((ProgressItem) this.selectedFriend).label);

			sendRequest(removeCommand);

			return true;
		case -1021:
			// A friend at level 1 opens the owner's command -1028; any other level asks GameCore
			// for event 78 with that friend.
			this.selectedFriend = ((ProgressItem) command.font);

			if (((ProgressItem) command.font).level != 1) {
				Command2 infoCommand = new Command2(78);

				infoCommand.font = command.font;

				return GameCore.instance.handleEvent(infoCommand);
			}

			return this.owner.handleCommand(new Command2(-1028));
		case 78:
			// With friends present, attaches the selected friend and its level as 102 and returns
			// false so the event continues to other handlers.
			if (this.friendList.getItems().isEmpty()) {
				return true;
			}

			command.setParam(102, new StringBuffer().append("").append(
					this.selectedFriend.level).toString());

			command.font = this.selectedFriend;

			return false;
		}

		return false;
	}

	public final void onFriendListLoaded(Command2 response)
	{
		this.friendList.clearItems();

		GameCore.instance.removeTransients();

		this.friendList.invalidateLayout();

		// Missing or non-numeric header parameters make parseInt throw before the list is
		// refilled.
		this.totalCount = Integer.parseInt(response.getParam('e'));

		this.pageSize = Integer.parseInt(response.getParam('K'));

		this.offset = Integer.parseInt(response.getParam('_'));

		// The counter is ceil((offset + pageSize) / itemsPerPage) over ceil(total / itemsPerPage):
		// offset 20, pageSize 20, itemsPerPage 20 and total 45 give "2/3".
		this.statusText = (this.totalCount == 0 ? "0/0" : new StringBuffer()
				.append(
						""
								+ ((this.offset + this.pageSize) / this.itemsPerPage + (((this.offset + this.pageSize) % this.itemsPerPage == 0) ? 0
										: 1)))
				.append(
						"/"
								+ (this.totalCount / this.itemsPerPage + ((this.totalCount % this.itemsPerPage == 0) ? 0
										: 1))
								+ "").toString());

		// A reply with no chained entries leaves the list cleared and the filter unchanged.
		if (response.next != null) {
			this.filter = response.getParam(102);

			// throws on a non-numeric filter
			Integer.parseInt(this.filter);

			Command2 selectCommand = new Command2(-1021);

			response = response.next;

			// Each chained command describes one friend; 'M' equal to "1" becomes the boolean
			// argument.
			while (response != null) {
				ProgressItem progressItem = new ProgressItem(
						response.getParam('h'), Tokenizer.decompress(response
								.getParam('`'), ""), response.getParam(
								'M').equals("1"), selectCommand, response
								.getParam(102), response.getParam('i'),
						response.getParam('O'), response.getParam('F'));

				// Avatars load only on screens wider than 200 px and while loadAvatars is set.
				if ((GameView.screenWidth > 200) && (this.loadAvatars)) {
					Resources.loadImage(response.getParam('V'), progressItem);
				}

				this.friendList.addItem(progressItem);

				// Starts at index 1 of the owner's items; each open ChatPanel with the same label
				// is pointed at the new item so its typing state shows on it.
				for (int i = 1; i < this.owner.itemList.getCount(); i++) {
					WrapperItem wrapper = (WrapperItem) this.owner.itemList
							.getItems().get(i);

					if (wrapper.label.equals(progressItem.label)) {
						((ChatPanel) wrapper.content).friend = progressItem;
					}
				}

				response = response.next;
			}

			refreshList();

			if (GameView.screenWidth > 200) {
				Resources.socketClient.sendPacket(null);
			}

			this.friendList.setHeight(GameView.screenHeight);
		}
	}

	public final boolean onServerEvent(Command2 event)
	{
		switch (event.commandId) {
		case 40:
			GameCore.instance.removeTransients();

			// A result '\013' of "0" marks the first matching friend, searching from the end, as
			// level 1.
			if (event.getParam('\013').equals("0")) {
				String usernameToAccept = event.getParam('\020');

				for (int i = this.friendList.getItems().size() - 1; i >= 0; i--) {
					ProgressItem progressItem = (ProgressItem) this.friendList
							.getItems().get(i);

					if (progressItem.label.equals(usernameToAccept)) {
						progressItem.level = 1;

						break;
					}
				}
			}

			Dialog.message(event.getParam('D'));

			return true;
		case 41:
			GameCore.instance.removeTransients();

			Dialog.message(event.getParam('D'));

			if (event.getParam('\013').equals("0")) {
				String username = event.getParam('\020');

				// Walks backwards so removing an item does not shift the indexes still to visit;
				// every match is removed and the list is laid out again.
				for (int i = this.friendList.getItems().size() - 1; i >= 0; i--) {
					MenuItem menuItem = (MenuItem) this.friendList.getItems()
							.get(i);

					if (menuItem.label.equals(username)) {
						this.friendList.removeItem(i);

						this.friendList.setBounds(this.x, this.y, this.friendList
								.measureWidth(this.width), this.height);

						this.friendList.setFocused(true);
					}

				}

			}

			return true;
		case 42:
			onFriendListLoaded(event);

			return true;
		case 60:
			GameCore.instance.removeTransients();

			Dialog.message(event.getParam('D'));

			return true;
		case 78:
			String username = event.getParam('h');

			// Level 4 is reported for a name not in the list; the event is not consumed.
			int level = 4;

			for (int i = 0; i < this.friendList.getItems().size(); i++) {
				if (username.equals(((MenuItem) this.friendList.getItem(i)).label)) {
					level = ((ProgressItem) this.friendList.getItem(i)).level;

					break;
				}

			}

			event.setParam(102, new StringBuffer().append("").append(level)
					.toString());

			return false;
		}

		return false;
	}

	public final void paint(Graphics g)
	{
		this.friendList.paint(g);
	}

	public final boolean handleKey(byte action, int x, int y)
	{
		return this.friendList.handleKey(action, x, y);
	}

	public final boolean handleKey(int key)
	{
		if (this.friendList.handleKey(key)) {
			return true;
		}

		// A -20 key the list did not use asks to remove the active friend, when the list has any.
		if ((key == -20) && (!this.friendList.getItems().isEmpty())) {
			this.selectedFriend = ((ProgressItem) this.friendList.getActiveItem());

			return handleAction(new Command2(-1024));
		}

		return false;
	}

	public final void refreshList()
	{
		this.friendList.setHeight(this.height);
		this.friendList.setBounds(this.x, this.y, this.friendList
				.measureWidth(this.width), this.height);

		this.friendList.setFocused(true);
	}

	private static void sendRequest(Command2 request)
	{
		Resources.socketClient.sendPacket(request);

		Dialog.notice("Đang gửi yêu cầu");
	}
}
