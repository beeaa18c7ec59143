// Màn hình có danh sách phân trang.
public abstract class PagedListScreen extends GameView {
	protected int pageOffset;
	protected int totalItems;
	protected int stepSize;
	protected String pageLabel = "";
	protected int pageLength = 10;
	protected int menuId;
	protected int commandId;
	public TouchList list = new ListPanel(new ObjectList(10));
	private int touchX = -1;
	private int touchY = -1;
	private boolean swipeHandled;
	protected MenuItem pendingView;
	// danh sách hàng chờ
	protected ObjectList pendingItems = new ObjectList();

	// Xử lý chạm: vuốt ngang để chuyển trang
	public void dispatchInput(byte action, int x, int y) {
		final byte TOUCH_PRESS = 20;
		if (action == TOUCH_PRESS) {
			// lưu toạ độ chạm lại
			this.touchX = x;
			this.touchY = y;
			this.swipeHandled = false;
		} else {
			final byte TOUCH_MOVE = 21;
			// Each move event is compared with the press point. It counts as a swipe if it drifts
			// under 50 px vertically and passes 80 px horizontally.
			if (action == TOUCH_MOVE) {
				// Chỉ xét vuốt gần như nằm ngang
				if (!this.swipeHandled && Math.abs(this.touchY - y) < 50) {
					// Nếu vuốt phải
					if (x - this.touchX > 80) {
						this.swipeHandled = true;
						prevPage();
						// Nếu vuốt trái
					} else if (x - this.touchX < -80) {
						this.swipeHandled = true;
						nextPage();
					}
				}
			}
		}
	}
	// Cài đặt bắt đầu phân trang.
	public final void setScreen(int menuId) {
		this.menuId = menuId;
		this.pageOffset = 0;
		this.totalItems = 0;
		this.stepSize = 0;
		this.centerLabel = buildPageLabel();
	}
	// Nạp thông tin phân trang từ lệnh
	public final void loadPaging(Command2 item) {
		// parseInt throws if any of these params is missing or not a number.
		this.totalItems = Integer.parseInt(item.getParam(101));
		this.stepSize = Integer.parseInt(item.getParam(75));
		this.pageOffset = Integer.parseInt(item.getParam(95));
	}
	// Gửi yêu cầu phân trang, cần ghi đè lại
	public abstract void sendRequest(int menuId, int pageOffset, int commandId,
			String pageLabel);
	// Trang trước
	protected final void prevPage() {
		if (this.pageOffset == 0) {
			return;
		}
		int offset;
		String pageLabel = "Trang tr\u01b0\u1edbc";
		// Tính toán offset mới
		offset = Math.max(this.pageOffset - this.pageLength, 0);
		//gửi yêu cầu phân trang
		sendRequest(this.menuId, offset, this.commandId, pageLabel);
	}
	// Trang kế
	protected final void nextPage() {
		int offset = this.pageOffset;
		String pageLabel = "Trang ti\u1ebfp";
		// Nếu trang hiện tại cộng với bước >= tổng số item
		if (this.pageOffset + this.stepSize >= this.totalItems) {
			// Nếu đang ở trang đầu, không làm gì cả
			if (this.pageOffset == 0) {
				return;
			}
			// Về lại trang đầu
			offset = 0;
		} else if (offset + this.stepSize < this.totalItems) {
			// Nếu trang kế còn đủ item, chuyển đến đó
			offset += this.stepSize;
		}

		sendRequest(this.menuId, offset, this.commandId, pageLabel);
	}
	// Xử lý phím (phân trang, tải lại)
	public boolean handleSoftKey(int key) {
		if (key == -2) {
			prevPage();
			return true;
		}
		if (key == -5) {
			nextPage();
			return true;
		}
		if (key == -21) {
			// Refresh still returns false, unlike the paging keys.
			refresh();
		}
		return false;
	}

	public abstract void refresh();

	public boolean handleCommand(Command2 commandLink) {
		switch (commandLink.commandId) {
		case -1021:
			this.pendingView = commandLink.font;
			return handleSoftKey(-8);
		case -1005:
			sendRequest(this.menuId, this.pageOffset, this.commandId,
					"Đang tải dữ liệu ");
			return true;
		case -11:
			onEnter2();
			return true;
		}
		return false;
	}

	public abstract void onEnter2();

	// Thêm mục vào hàng chờ, xoá hàng chờ trước nếu cần.
	protected void addItems(Command2 commandLink, boolean reset) {
		if (reset)
			this.pendingItems.clear();

		this.pendingItems.add(commandLink);
	}

	// Chọn mục theo chỉ số dạng chuỗi.
	public final void setIndex(String indexStr) {
		if ((indexStr == null) || (indexStr.length() == 0))
			return;

		if (this.list.getItems().size() > 0) {
			int k = Integer.parseInt(indexStr);
			// Indices past the end are clamped to the last item.
			k = Math.min(k, this.list.getItems().size() - 1);
			this.list.setActiveIndex(k);
		}
	}

	// Tạo nhãn "trang hiện tại/tổng số trang"
	protected String buildPageLabel() {
		if (this.totalItems == 0) {
			return "0/0";
		}
		// Both numbers round up. Example: offset 10, step 10, total 25 with page length 10 give
		// "2/3".
		int current = (this.pageOffset + this.stepSize) / this.pageLength
				+ ((this.pageOffset + this.stepSize) % this.pageLength == 0 ? 0
						: 1);
		int total = this.totalItems / this.pageLength
				+ (this.totalItems % this.pageLength == 0 ? 0 : 1);
		return "" + current + "/" + total + "";
	}

	// Tạm dừng
	public final void onExit() {
		MainScreen.setPaused(true);
	}

	// Tiếp tục
	public final void onEnter() {
		MainScreen.setPaused(false);
	}
}
