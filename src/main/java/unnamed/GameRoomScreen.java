/*
 * Runs the screen for one game table. The constructor builds the table from the server's join
 * command, paint draws the title, money, board, seats and short-lived messages, and
 * handleServerCommand applies incoming commands to the four seat slots. Taps, keys and menu
 * choices reach handleCommand, which either opens a dialog carrying a consumed clone of the
 * command or, when the command comes back already consumed, fills its attributes and sends it. The
 * server's soft-key commands live in the inherited primary and secondary fields, which sendCommand
 * and clearPending reset, and a static deadline drives a disconnect notice from paint.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.GameSettings;
import com.zalvano.core.GameCore;
import com.zalvano.core.MenuItem;

public final class GameRoomScreen extends  GameSettings 
{

	/**
	 * Table coordinates are static, so every instance shares them; the constructor overwrites them
	 * and the sit-down request in case 98 reads them back.
	 */
	public static String zoneId = null;
	public static String gameId = "0";

	public static String roomId = "0";
	public static String tableId = "0";
	public static int seatCount = 0;

	/**
	 * Anchor flags for the four seat slots, in the standard Graphics constants: 33 is
	 * BOTTOM|HCENTER, 17 TOP|HCENTER, 10 VCENTER|RIGHT and 6 VCENTER|LEFT. So slot 0 sits at the
	 * bottom, 1 at the top, 2 at the right and 3 at the left, which matches where paint draws each
	 * slot's message.
	 */
	private byte[] seatAlignments = new byte[]{33, 17, 10, 6};
	/**
	 * Indexed by the slot number sent in attribute 90; a null entry is an empty place, and
	 * selfSeat takes one entry once the player sits down.
	 */
	private DialogueBubble[] seats = new DialogueBubble[4];
	/**
	 * The player's own seat; while standing in the lobby it is a fresh instance that is not stored
	 * in seats.
	 */
	private TilePuzzleScreen selfSeat;
	private MessageBox chatBox;
	private int messageTicks;
	private Board board;
	private String errorText, pendingCommand;
	private  Piece draggedPiece;
	private DialogueBubble hoveredSeat;
	/**
	 * smilesCommand and smilesPickCommand share type -15 and are told apart only by identity in
	 * handleCommand, so they must stay distinct objects.
	 */
	private static  Command2 chatCommand = new  Command2(-13);
	private static  Command2 smilesCommand = new  Command2(-15);
	private static  Command2 smilesPickCommand = new  Command2(-15);
	private static  Command2 chatPickCommand = new  Command2(18);
	private static  Command2 confirmCommand = new  Command2(-103);
	private static  Command2 disconnectCommand = new  Command2(101);
	/**
	 * One shared text box is reused for chat, bet and password input; showConfirmMenu clears it
	 * and sets its input mode before each use.
	 */
	private VietnameseTextBox menuPanel = new VietnameseTextBox(null, chatPickCommand.consume());
	private boolean smilesPicking = false;
	private String titleText, moneyText;
	/**
	 * minBet and maxBet hold the range from the last bet menu and bound the value accepted when
	 * the typed bet comes back.
	 */
	private long minBet, maxBet, lastTapTime;
	private byte maxPlayers;
	private boolean dialogOpen, locked;
	/**
	 * Per-slot result text from attribute 109, drawn by paint beside the slot until a join refills
	 * that slot.
	 */
	private String[] seatMessages = new String[4];
	private boolean inLobby = true;
	private boolean canMute = true;
	private  boolean canBet = true;
	private   boolean canSetMaxPlayers = true;

	private  boolean canKick = true;
	private boolean canSetPassword = true;
	/**
	 * Integer.MAX_VALUE means no watchdog is running.
	 */
	private static long timeoutDeadline = 0;

	/**
	 * Rebuilds the inherited shared menu; it must run again whenever inLobby, the host flag or
	 * canBet change, which resetToLobby, selectSeat and the seat-join branch do.
	 */
	private void buildMainMenu() 
	{
		PagedList menu = new PagedList(8);
		if (inLobby) 
		{
			menu.add(new MenuItem("Ngồi xuống", new  Command2(98)));
		}
		menu.add(new MenuItem("Smiles", smilesCommand));
		menu.add(new MenuItem("Chát", chatCommand));
		menu.add(new MenuItem("Tin nhắn", new  Command2(-1003)));
		if (selfSeat.isHost && canBet) {
			menu.add(new MenuItem("Đặt tiền cược", new  Command2(84)));
		}
		if (!inLobby) 
		{
			menu.add(new MenuItem("Đứng lên", new  Command2(99)));
		}
		menu.add(new MenuItem("Mời người chơi", new  Command2(-23)));
		menu.add(new MenuItem("Chức năng khác", new  Command2(-19)));
		menu.add(new MenuItem("Thông báo", -28));
		menu.add(new MenuItem("Rời bàn", new  Command2(49)));
		menuTitle = "Menu";
		sharedMenu = menu;
	}

	private void clearSeats() {

		// Walks the slots from 3 down to 0, resetting occupied seats but leaving them in place,
		// and also empties the board's pile.
		int index = 4;
		while (--index >= 0) {
			if (seats[index] != null)
				seats[index].resetState();
			seatMessages[index] = null;
		}

		board.pile.removeAll();
	}

	/**
	 * Null text is ignored so callers can pass optional attributes directly. The box stays up for
	 * 20 paint calls, at most width - 100 wide, centered horizontally with its top at the middle
	 * of the canvas.
	 */
	private void showMessage( String text) {
		if (text != null) {
			messageTicks = 20;
			chatBox.setText(text);
			int boxWidth = chatBox.measure(width - 100);

			chatBox.setBounds(width - boxWidth >> 1, canvasHeight >> 1,
					boxWidth, chatBox.getHeightFor(width - 100));
		}
	}

	/**
	 * Matches by exact name; a null name matches nothing, and the first match found from slot 3
	 * downward is returned.
	 */
	private DialogueBubble findSeat(String name) {
		int index = 4;
		while (--index >= 0) {
			if (seats[index] != null && seats[index].name.equals(name)) {
				return seats[index];
			}
		}
		return null;
	}

	public GameRoomScreen( Command2 command) {

	
		// Turns off any watchdog left by an earlier screen, since the field is static.
		timeoutDeadline = Integer.MAX_VALUE;

		// The images are static and loaded once for all instances; a null arrowImage marks that
		// none of the group has been loaded yet.
		if (Assets.arrowImage == null) {

			Assets.arrowImage = Assets.getImage("arrow");
			Assets.levelImage = Assets.getImage("level");
			Assets.bossImage = Assets.getImage("boss");
			Assets.readyImage = Assets.getImage("ready");
			Assets.moneyImage = Assets.getImage("money");
			Assets.msgImage = Assets.getImage("msg");
			Assets.xamImage = Assets.getImage("xam");
		}
		// Each capability flag is set only for the exact string "1"; a missing attribute turns the
		// feature off.
		canBet = "1".equals(command.getAttribute(126));
		canSetMaxPlayers = "1".equals(command.getAttribute(127));
		canMute = "1".equals(command.getAttribute(128));
		canKick = "1".equals(command.getAttribute(129));
		canSetPassword = "1".equals(command.getAttribute(130));

        fullScreen = true;
		LobbyScreen.lastZone = gameId = command.getAttribute(30);
		zoneId = command.getAttribute(20);
		roomId = command.getAttribute(88);
		tableId = command.getAttribute(89);

		// A missing or non-numeric attribute 4 throws here, before the screen is built.
		seatCount = Integer.parseInt(command.getAttribute(4));

		// The title reads K zone -P room -B table; the -25 info command later takes the text after
		// the last "-B" as the table number.
		titleText = new StringBuffer().append("K").append(StringUtil.padNumber(zoneId)).append("-P").append(
					StringUtil.padNumber(roomId)).append("-B").append(
							StringUtil.padNumber(command.getAttribute(4))).toString();
		
		moneyText =  StringUtil.formatMoney(command
				.getAttribute(7));
		maxPlayers = Byte.parseByte(command
				.getAttribute(6));
		// The piece cache is reset and the game set before any piece is created for the board
		// below.
		Piece.resetCache();
		Piece.setGame(gameId);
		board = new Board(3);
		board.spacing = 3;
		board.setCenter(width >> 1,
				height >> 1);
		selfSeat = new TilePuzzleScreen(this);
		String text = command
				.getAttribute(45);
		// Attribute 45 lists pieces already on the table, and each is placed at the screen center;
		// on a 240-wide screen with 20-wide pieces, px is 110.
		if (text != null) {
		IntList cellIds = Piece.parseIds(text);
			int count = cellIds.size();
			ObjectList list = new ObjectList(count);
			int px = GameSettings.width - Piece.width >> 1;
			int py = GameSettings.height - Piece.height >> 1;
			for (int index = 0; index < count; index++) {
				list.add(Piece.createAt(cellIds.get(index), px, py));
			}
			board.addPieces(list);
		}
		buildMainMenu();
		menuPanel.setBounds(0, 0, width, menuPanel.getHeightFor(width));
		// chatBox must exist before showMessage runs for attribute 56 just below, because
		// showMessage sets its text and bounds.
		chatBox = new MessageBox();
		text = command.getAttribute(56);
		if (text != null)
			showMessage(text);
		chatBox.textColor = 0xffff00;
		
	}

	/**
	 * Returns false and hands the selection back to the seat when nothing is selected, or when
	 * RuleChecker rejects the pieces against rule attributes 33 and 44 of the current primary
	 * command. Otherwise the accepted ids go out as command 36 in attribute 37, written from last
	 * to first, so ids {4, 7, 9} become "9,7,4" once the trailing comma is dropped.
	 */
	final boolean submitPieces(ObjectList pieces) {
		if (pieces.isEmpty()) {
			selfSeat.onRelease();
			return false;
		}
		int[] ids;
		if ((ids = RuleChecker.check(primaryCommand.getAttribute(33), primaryCommand.getAttribute(44), pieces)) == null) {
			// The error text comes from attribute 55 of the last soft-key update, with a fixed
			// message as fallback.
			showMessage(errorText != null ? errorText : "không đúng luật");
			return false;
		}
		Command2 command = new Command2(36);
		StringBuffer buffer = new StringBuffer(20);
		int length = ids.length;
		while (--length >= 0) {
			buffer.append(ids[length]).append(',');
		}
		buffer.deleteCharAt(buffer.length() - 1);
		command.setAttribute(37, buffer.toString());
		// sendCommand also attaches any password and clears the primary soft key, so the player
		// needs new keys from the server before acting again.
		sendCommand(command);
		return true;
	}

	/**
	 * After the inherited background it draws the title and money pill in the left quarter, then
	 * the board, then each seat's body, result message and overlay, then the short-lived message,
	 * and finally steps the watchdog.
	 */
	public final void paint( Graphics graphics) {
		super.paint(graphics);
		graphics.setColor(0xa07e7d);
		Bubble.drawText(titleText, GameSettings.width >> 2, 0, Graphics.TOP
				| Graphics.HCENTER, graphics);
		int bgHeight = Assets.numberFont.getHeight() + 2;
		int textWidth = Assets.numberFont.stringWidth(moneyText);
		graphics.setColor(0x320400);

		graphics.fillRoundRect((GameSettings.width >> 2) - (textWidth + 4 >> 1), Bubble
				.textHeight(), textWidth + 3, bgHeight, 4, 4);

		Assets.numberFont.drawString(moneyText, GameSettings.width >> 2,
				Bubble.textHeight() + 1, Graphics.TOP
				| Graphics.HCENTER, graphics);
		board.paint(graphics);

		int index = 4;
		// Slots are drawn from 3 down to 0, so slot 0's overlay ends up on top of all the others.
		while (--index >= 0) {
			DialogueBubble panel = seats[index];
			if (panel != null)
				seats[index].paintBody(graphics);
			if (seatMessages[index] != null) {
				int px, py;
				// Slots 0 and 1 put their message half a piece height from the bottom or top edge,
				// at the horizontal center. Slots 2 and 3 put it at mid-height, inset from the
				// right or left edge by a full piece width on screens 300 or wider with a seat
				// present, or by the narrow width otherwise.
				if (index < 2) {
					px = GameSettings.width >> 1;
					py = Piece.height >> 1;
					if (index == 0)
						py = GameSettings.height
								- py;
				} else {
					px = GameSettings.width >= 300
							&& panel != null ? Piece.width
							: Piece.narrowWidth;
					py = GameSettings.height >> 1;
					if (index == 2)
						px = GameSettings.width - px;
				}
				Assets.bodyFont.drawString(seatMessages[index], px, py,
						seatAlignments[index] & 0xd | Graphics.VCENTER,
						graphics);
			}
			if (panel != null)
				panel.paintOverlay(graphics);
		}
		if (messageTicks > 0) {
			--messageTicks;
			chatBox.paint(graphics);
		}
		// a positive deadline waits for the server; a negative one counts up to the disconnect notice
		if (timeoutDeadline != Integer.MAX_VALUE) {
			// Once the deadline passes, the disconnect command is sent once and the field switches
			// to -6000. It then rises by each frame time, and the notice shows when it reaches
			// zero; the field then returns to MAX_VALUE, so the notice fires only once.
			if (timeoutDeadline > 0 && timeoutDeadline < GameCore.now()) {
				timeoutDeadline = -6000;
				net.send(disconnectCommand);
			} else if (timeoutDeadline < 0) {
				timeoutDeadline += GameCore.frameTime();
				if (timeoutDeadline >= 0) {
					timeoutDeadline = Integer.MAX_VALUE;
					net.report(
							(byte) -4,
							"Không còn kết nối tới server. vui lòng đăng nhập lại...");
				}
			}
		}
	}
	/**
	 * Arms the watchdog 6000 after the given time; any later server command clears it again.
	 */
	public static void setDeadline( long time) {
		timeoutDeadline = time + 6000;
	}

	/**
	 * Event 20 grabs a piece or a seat, event 21 releases, and other events drag. While a piece is
	 * held, a second tap within 400 of the last one on another piece of kind 48 flips the held
	 * piece and moves the hold to the tapped piece instead of moving it.
	 */
	public final void handlePointer( byte event, int px, int py) {
		if (draggedPiece != null) {
			if (event == 21) {
				selfSeat.handleDrop(draggedPiece,
						px, py);
				draggedPiece = null;
			} else {
				long now;
				if ((now = GameCore.now()) < 400 + lastTapTime) {
					Piece target = selfSeat.findAt(draggedPiece, px, py);
					if (target != null) {
						if (target != draggedPiece 
								&& target.kind == 48) {

							draggedPiece.flip = draggedPiece.flip == 2 ? (byte) 0
									: (byte) 2;
							draggedPiece.selected = false;
							draggedPiece = target;
						}
						lastTapTime = now;
						return;
					}
					// A quick tap that hits no piece clears lastTapTime, so the next tap cannot
					// count as a double tap.
					lastTapTime = 0;
				}

				selfSeat.moveItemTo(draggedPiece,
						px, py);
			}
		} else if (event == 20) {
			// Pieces can only be picked up while seated; in the lobby the tap goes straight to
			// seat hit testing.
			draggedPiece = inLobby ? null : selfSeat
					.findAt(null, px, py);
			if (draggedPiece == null) {
				hoveredSeat = null;
				// Slot 0 is skipped while seated, and the player's own seat is never offered.
				for (int index = inLobby ? 0 : 1; index < 4; index++) {
					DialogueBubble seat = seats[index];
					if (seat != null && seat != selfSeat) {
						if (seat.containsPoint(px,
								py)) {
							hoveredSeat = seat;
							return;
						}
					}
				}
				long now;
				// A double tap on empty space within 350 opens chat on the right half of the
				// screen and smileys on the left half.
				if ((now = GameCore.now()) < 350 + lastTapTime) {
					handleCommand(px > GameSettings.width >> 1 ? chatCommand
							: smilesCommand);
				}
			}

			lastTapTime = GameCore.now();
		} else if (hoveredSeat != null
				&& event == 21) {
			if (hoveredSeat.containsPoint(px,
					py)) {
				String name = hoveredSeat.name;
				ObjectList list = new ObjectList(5);
				if (selfSeat.isHost
						&& hoveredSeat.state != '2') {
					list.add(new MenuItem("Kick", new
							Command2(48).consume(), name));
					list.add(new MenuItem("Cấm chát", new
							Command2(8).consume(), name));
				}
				list.add(new MenuItem("Kết bạn", new
						Command2(60).consume(), name));
                 list.add(new MenuItem("Xem thông tin", new
                        Command2(78).consume(), name));									
				
				Dialogs
						.show(new PagedList(name, list), "Ok", "Hủy");
			}
		}
		
         // Unless a branch above returned, releasing on one's own seat while seated and not in
         // state '2' opens the item shop.
         if (!inLobby&&event == 21
        		 &&selfSeat.containsPoint(px, py)
        		 &&selfSeat.state != '2') {
        	 ItemShopScreen.open();
        	 return;
        	 }
    }
	
	 /**
	  * Game requests leave through here. The seat's password is attached in attribute 85, the
	  * primary soft key and secondary label are cleared, and the dialog flag is dropped;
	  * secondaryCommand stays set, unlike in clearPending.
	  */
	 private void sendCommand( Command2 command) {
			if (selfSeat.password != null)
				command.setAttribute(85, selfSeat.password);

			
			net.send(command);
			secondaryLabel = null;
			primaryLabel = null;
			primaryCommand = null;
			
			dialogOpen = false;
		}

	/**
	 * Lists the other seated players that fit the action and shows them with the already consumed
	 * base command, so a pick sends it with that player's name. Kick (48) lists players not in
	 * state '2', types 0 and 20 list those in state '2', and 60, 78 and 8 list everyone; other
	 * types list nobody and show nothing.
	 */
	private void handleSeatActions( Command2 base) {
		 ObjectList menuItems = new  ObjectList(4);
		int eventType = base.eventType;
		int index = 4;
		while (--index >= 0) {
			 DialogueBubble holder = seats[index];
			if (holder != null && holder != selfSeat) {
				if (eventType == 48
						&& holder.state != '2'
                        || (eventType == 0 || eventType == 20)
                       && holder.state == '2'
                        || eventType == 60
                        || eventType == 78 
                        ||eventType == 8) {
					menuItems.add(new MenuItem(
							holder.name, base, holder.name));
				}
			}
		}

		int count = menuItems.size();
		// Type 20 gets an extra entry with null data when two or more players are listed, and its
		// dialog closes through confirmCommand, which resets dialogOpen.
		if (eventType == 20 && count > 0) {
			if (count > 1)
				menuItems.add(new MenuItem("Xét hết", new  Command2(20).consume(), null));
			dialogOpen = true;
			PagedList menu = new PagedList("Xét bài", menuItems);

			Dialogs.showWithCommands(menu, "Chọn", null, "Đóng",
					confirmCommand, null, null);
		} else {
			String title;
			if(eventType==0){
				title="Bắt lỗi";
			} else if(eventType==60){
				title="Kết bạn";
			}else if(eventType==48){
				title="Đuổi người chơi";
			}else {
				title="Xem thông tin";
            }
			if (count > 0)
			 Dialogs.show(new PagedList(title, menuItems), "Chọn", "Đóng");
		}
	}

	/**
	 * Parses attribute 38 into pieces for the panel, starting them at the seat named in attribute
	 * 92 or at the screen center. Nothing happens when attribute 38 is missing.
	 */
	private void fillSeat( Command2 command,
			 DialogueBubble panel) {
		String cells = command.getAttribute(38);
		if (cells == null)
			return;

		 ObjectList list = new  ObjectList(13);
		 DialogueBubble holder = findSeat(command
				.getAttribute(92));
		int px, py;
		if (holder != null) {
			px = holder.centerX;
			py = holder.centerY;
		} else {
			px = GameSettings.width - Piece.width >> 1;
			py = GameSettings.height - Piece.height >> 1;
		}

		// groups are separated by '-', rows by '#' and pieces by ','
		 StringUtil groups = new  StringUtil(cells, '-');
		while (groups.hasMoreTokens()) {
			String group = groups.nextToken();
			list.clear();
			// The first character of a group is its type, and its rows start at index 3; each row
			// starts with an alignment digit, and its pieces start at index 2.
			char groupType = group.charAt(0);
			StringUtil rows = new  StringUtil(group
					.substring(3), '#');

			while (rows.hasMoreTokens()) {
				String row = rows.nextToken();
				byte align = (byte) (row.charAt(0) - '0');
				StringUtil pieces = new
						StringUtil(row.substring(2), ',');
				while (pieces.hasMoreTokens()) {
					String token = pieces.nextToken();
					// the id is followed by flag characters read from the end
					int pos = token.length() - 1;
					byte type = (byte) token.charAt(pos);
					pos -= 2;
					boolean selected = token.charAt(pos) == '1';
					pos -= 2;
					boolean layoutLeft = token.charAt(pos) == '1';
					pos--;
					Piece piece = Piece.createWith(Integer.parseInt(token.substring(0, pos)),
							align, type, selected);
					piece.setPosition(px, py);
					// Only pieces with the left-layout flag join the group; the rest go to the
					// panel one by one. The list is cleared and reused for each group.
					if (layoutLeft)
						list.add(piece);
					else
						panel.addPiece(piece);
				}
			}
			panel.addGroup(list, groupType);
		}
		// Attribute 51 is kept for the player's own seat so that command 88 can later apply it as
		// the sort order.
		if (panel == selfSeat)
			pendingCommand = command
					.getAttribute(51);
	}
   
    /**
     * Text mode 18 opens chat with smiley and chat choices. Any other mode opens a confirm prompt
     * whose input mode is 2 for the password command 85 and 1 otherwise. chatPickCommand takes the
     * mode as its type, so the confirmed text returns to the matching handleCommand case.
     */
    private void showConfirmMenu(int textMode) {
	    menuPanel.clear();
		chatPickCommand.eventType = textMode;

		if (textMode == 18) {
			menuPanel.setInputMode(0);

			if (GameCore.useNativeInput()) {
				InputScreen.open(menuPanel, "Smiles", smilesPickCommand,
						"Chát", chatPickCommand);
			} else {
				Dialogs
						.showWithCommands(menuPanel, "Smiles",
								smilesPickCommand, "Hủy", null, "Chát", null);
			}
		} else {
			menuPanel.setInputMode(textMode==85? 2 : 1);
			if (GameCore.useNativeInput()) {
				InputScreen.open(menuPanel, "Xác nhận", null, null,
						null);
			} else {
				Dialogs.show(menuPanel, "Xác nhận",
						"Hủy");
			}
		}
	}

	/**
	 * Counts occupied slots, so with maxPlayers 3 and three seats filled, sitting down is refused.
	 */
	private boolean isTableFull() {
		int slots = 0;
		for (int i = 4; --i >= 0;) {
			if (seats[i] != null)
				slots++;
		}
		if (slots >= maxPlayers)
			return true;
		return false;
	}

	/**
	 * Returns true when the command is handled here. Many cases follow one pattern: an unconsumed
	 * command opens a dialog carrying a consumed clone, and the clone comes back consumed to be
	 * sent. Cases that break fall through to the chat sender at the end.
	 */
	public final boolean handleCommand( Command2 command) {
		switch (command.eventType) {
		case -1003:
			Inbox.show(false);
			return true;
		case -103:
			dialogOpen = false;
			return true;
		// The table number is taken from after the last "-B" of the title. gameId, zoneId and
		// roomId must be numeric here or parseInt throws; zone and room are shown counting from 1.
		case -25:
			Dialogs.alert(new StringBuffer().append("Bạn đang chơi game ").append(Assets.gameNames[Integer.parseInt(gameId)]).append(" tại khu vực ").append(Integer.parseInt(zoneId)+1)
					.append(" phòng ").append(Integer.parseInt(GameRoomScreen.roomId)+1)
					.append(" bàn ").append(titleText.substring(titleText
							.lastIndexOf('-') + 2)).append("\nSố người chơi tối đa: ").append(maxPlayers).toString());
			return true;
		case -23: {
			PagedList menu = new PagedList(2);

			menu.add(new MenuItem("Bạn bè",
					new 
					Command2(33)));
			menu.add(new MenuItem("Phòng chờ",
					new 
					Command2(34)));
			if (selfSeat.isHost)
				menu.add(new MenuItem("Thêm rô bôt",
						new 
						Command2(5)));
			 Dialogs.show(menu, "Chọn", "Đóng");
			 return true;
		}
		case -19: {
			PagedList menu = new PagedList(8);
			if (selfSeat.isHost) {
				if(canKick) 
					menu
						.add(new MenuItem("Kick",
						new 
						Command2(48)));
				if (canSetMaxPlayers)
		        menu.add(new MenuItem("Đặt số người chơi tối đa",
				new 
				Command2(87)));
				if(canSetPassword){
					 menu.add(new MenuItem("Đặt mật khẩu",
		                new 
				        Command2(85)));
				}
				 if(canMute){
					 menu.add(new MenuItem("Cấm chát",
		                new 
				        Command2(8)));
				 }
				}
			menu.add(new MenuItem("Thông tin bàn chơi",
				new 
				Command2(-25)));
			menu.add(new MenuItem("Kết bạn",
					new 
					Command2(60)));
			menu.add(new MenuItem("Xem thông tin",
					new 
					Command2(78)));
			menu.add(new MenuItem("Nạp tiền",
					new 
					Command2(53)));
			 Dialogs.show(menu, "Chọn", "Đóng");
			return true;
		}
		// Only the pick variant sets smilesPicking, so a smiley chosen from the chat box is
		// inserted into its text, while one chosen from the main menu is sent as chat. Returning
		// false leaves the command to the caller.
		case -15:
			smilesPicking = command == smilesPickCommand;
			 Dialogs.show( SpeechBubble.smileyMenu(), "Chọn",
					"Thôi");
			return false;
		case -14:
			if (smilesPicking) {
				menuPanel.insert(command.source.getText());
				return true;
			}
			break;
		case -13:
			showConfirmMenu(18);
			return true;
		case 0:
		case 8:
		case 20:
		case 45:
		case 48:
		case 60:
			// The first, unconsumed pass asks which player is meant. The consumed pick is sent
			// with the chosen text in attribute 16, except type 20, which adds the text only when
			// the picked item has one, so the all-players entry goes without a name.
			if (!command.isConsumed()) {
				handleSeatActions(command.cloneConsumed());
			} else if (command.eventType != 20) {
				sendWithText(16, command);
			} else {
				String text;
				if ((text = command.source.getText()) != null)
					command.setAttribute(16, text);
				sendCommand(command);
			}
			return true;
		// 22 and 66 clear the seats and then fall through, to be sent like 3, 28 and 92.
		case 22:
		case 66:
			clearSeats();
		case 3:
		case 28:
		case 92:
			sendCommand(command);
			return true;
		// Invite and robot requests skip sendCommand, so the soft keys stay as they are.
		case 5:
		case 33:
		case 34:
			net.send(command);
			showMessage("Đã gửi yêu cầu...");
			return true;
		case 7:
			return handleBetInput(command);
		case 18:
			break;
		// A consumed 29 falls through into 21 and sends the whole hand.
		case 29:
			if (!command.isConsumed()) {
				dialogOpen = true;
				Dialogs.confirm("Bạn có chắc chắn xong không", command.cloneConsumed(), confirmCommand, 0);
				return true;
			}
		case 21: {
			// Every piece id in the hand is joined with commas into attribute 37, and the
			// selection index returns to 0 after sending.
			StringBuffer buffer = new StringBuffer(20);
			ObjectList pieces = selfSeat.hand;
			int count = pieces.size();
			for (int index = 0; index < count; index++) {
				buffer.append(((Piece) pieces.elementAt(index)).id).append(',');
			}
			command.setAttribute(37, buffer.deleteCharAt(buffer.length() - 1).toString());

			sendCommand(command);
			selfSeat.selectionIndex = 0;
			return true;
		}
		case 23:
		case 50:
			if (!command.isConsumed()) {
				selfSeat.resetSelection();
				Dialogs.confirm(command.eventType == 23 ? "Bạn có chắc chắn muốn báo xâm không ?"
						: "Bạn có chắc chắn muốn bỏ lượt không ?", command
						.cloneConsumed(), confirmCommand, 0);
				dialogOpen = true;
			} else {
				sendCommand(command);
			}
			return true;
		case 30:
			if (!command.isConsumed()) {
				String cells = command.getAttribute(37);
				Command2 reply = command.cloneConsumed();
				reply.setAttribute(37, cells);
				Dialogs.confirm("Bạn có chắc chắc muốn ăn không", reply, confirmCommand,
						0);
				dialogOpen = true;
			} else {
				sendCommand(command);
			}
			return true;
		case 36:
			return submitPieces(selfSeat.getSelectedPieces());
		// Each toggle updates the layout; once the seat reports complete, the same command is
		// retyped to 28 and sent.
		case 37:
			selfSeat.getSelected().toggle();
			selfSeat.updateLayout();
			if (selfSeat.isComplete()) {
				command.eventType = 28;
				sendCommand(command);
				selfSeat.resetSelection();
			}
			return true;
		case 44:
			submitDiscard(selfSeat.getSelectedPieces(), command);
			return true;
		case 49:
			// Leaving during state '2' asks first. A consumed command, or any other state, sends
			// at once and shows progress while the server answers.
			if (!command.isConsumed() && selfSeat.state == '2') {
				Dialogs.ask(
						"Bạn sẽ bị xử bỏ cuộc. Bạn có chắc chắn không ?",
						command.cloneConsumed(), 0);
			} else {
				net.send(command);
				Dialogs.showProgress("Đang rời bàn");
			}
			return true;
		case 78:
			if (!command.isConsumed()) {
				handleSeatActions(command.cloneConsumed());
				return true;
			}
			return false;
		case 80:
				// A command without a source is the request to choose. Attribute 42 holds entries
				// group:label:id separated by '-', and only entries whose last field equals the
				// selected piece's id are listed. For "A:B:17" with piece 17 selected, a disabled
				// header "A" is added when the group changes, then an item labelled "B".
				if (command.source == null) {
					Command2 cmdSelector = new  Command2(80);
					ObjectList list = new ObjectList(5);
					String suggestion = null;
					Piece target =selfSeat
							.getSelected();
					 String entry =command.getAttribute(42);
					 StringUtil stringutil = new StringUtil(entry, '-');
					while ((entry = stringutil.nextToken()) != null) {
						int last = entry.lastIndexOf(':');
						if (Integer
								.parseInt(entry.substring(last + 1)) == target.id) {
							int sc = entry.indexOf(':');
							String group = entry.substring(0, sc);
							if (!group.equals(suggestion)) {
								MenuItem header=new MenuItem(group, null);
								header.enabled=false;
								list.add(header);
							}
							suggestion = group;
							list.add(new ListItem(entry,
									entry.substring(sc + 1, last),
									cmdSelector));
						}
					}
					 if(list.size()>0)
					 Dialogs.show(new PagedList(null, list), "Ok", "Hủy");
				} else {
					// The chosen item's data is the whole entry, which goes back in attribute 42.
					command.setAttribute(42, command.source.data);
					sendCommand(command);
				}
			return true;
		case 84: {
			// An empty bet becomes "0", and a bet equal to the shown money is ignored; if parsing
			// the formatted money fails, the error is swallowed and the request goes on. While
			// locked the change is refused; otherwise control falls through into case 85.
			String amount;
			if ((amount = command.source.getText().trim()).length() == 0) {
				((VietnameseTextBox) command.source).setText("0");
				amount = "0";
			}
			try {
				if (Long.parseLong(amount) == Long
						.parseLong(moneyText)) {
					return true;
				}
			} catch (Exception ignored) {
			}
			if (locked) {
				Dialogs.alert("Tạm thời không thực hiện được chức năng này");
				return true;
			}
		}
		case 85:
			if (!command.isConsumed()) {
				showConfirmMenu(command.eventType);
			} else {
				// A confirmed password goes in attribute 78, and a confirmed bet, arriving here
				// from 84, goes in attribute 34.
				sendWithText(command.eventType == 85 ? 78 : 34, command);
			}
			return true;
		case 87:
			// All three choices share one consumed reply, and the chosen item's text becomes
			// attribute 46.
			if (!command.isConsumed()) {
				Command2 reply = command.cloneConsumed();
				PagedList menu = new PagedList(3);

				menu.add(new MenuItem("2", reply));
				menu.add(new MenuItem("3", reply));
				menu.add(new MenuItem("4", reply));

				Dialogs.show(menu, "Chọn", "Đóng");

			} else {
				sendWithText(46,
						command);
			}
			return true;
		case 88:
			if (pendingCommand != null) {
				selfSeat.
						applySortOrder(pendingCommand);
			}
			showMessage("Sắp xếp xong");
			return true;
		case 89:
			requestStart(command);
			return true;
		case 98: {
			if (isTableFull()) {
				Dialogs.alert("Bàn chơi đã đủ người");
				return true;
			}

			// The sit-down request repeats the table coordinates from the static fields, and
			// clearPending closes any open dialog before progress is shown.
			Command2 requestCmd = new  Command2(47);

			requestCmd.setAttribute(4, new StringBuffer().append("").append(seatCount).toString());

			requestCmd.setAttribute(30, gameId);
			requestCmd.setAttribute(20, zoneId);
			requestCmd.setAttribute(88, roomId);
			requestCmd.setAttribute(89, tableId);
			net.send(requestCmd);
			clearPending();
			Dialogs.showProgress("Đang gửi yêu cầu");
			return true;
		}
		case 99:
			// Standing up while seated and in state '2' asks first; the consumed retry skips the
			// check.
			if (!command.isConsumed()
					&& !inLobby
					&& selfSeat.state == '2') {
				Dialogs.ask("Bạn sẽ bị xử thua nếu đứng lên?", command
						.cloneConsumed(), 0);
			} else {
				net.send(command);
				Dialogs.showProgress("Đang gửi yêu cầu");
			}
			return true;
		default:
			return false;
		}
		// Reached only by break: the chat text is encoded into attribute 47 and posted, and also
		// shown on the player's own seat when seated. Empty text sends nothing.
		String text = command.source.getText();
		if (text.length() > 0) {
			Command2 chat = new Command2(18);
			chat.setAttribute(47, StringUtil.encode(text, null));
			net.post(chat, false);
			if (!inLobby)
				selfSeat.showChat(text);
		}
		return true;
	}

	/**
	 * Every server command stops the watchdog and is routed by the name in attribute 104: that
	 * seat gets the event and the notice, and the player's own seat also gets new soft keys. The
	 * type is read before updateSoftKeys, which may retype the same command object, so the switch
	 * still sees the original type.
	 */
	public final boolean handleServerCommand(Command2 command) {
		timeoutDeadline = Integer.MAX_VALUE;
		DialogueBubble seat = findSeat(command.getAttribute(104));
		int eventType = command.eventType;
		if (seat != null) {
			seat.onCommand(eventType);
			if (seat == selfSeat)
				updateSoftKeys(command);
			seat.showNotice(command.getAttribute(56));
		} else {
			showMessage(command.getAttribute(56));
		}
		switch (eventType) {
		case 3:
			fillSeat(command, seat);
			return true;
		// A money transfer: the payer named in 92 gets the amount in 94, and the payee named in 16
		// gets the amount in 18, with a gain bubble that starts from the payer or from the screen
		// center. Attribute 123, unless "0", shows an xp change, so 5 gives "+5xp" and -3 gives
		// "-3xp".
		case 4: {
			DialogueBubble fromSeat = findSeat(command.getAttribute(92));
			DialogueBubble toSeat = findSeat(command.getAttribute(16));
			if (fromSeat != null) {
				String money = command.getAttribute(94);
				fromSeat.setMoney(money);
				fromSeat.showBubble(new Bubble(money));
				fromSeat.showNotice(command.getAttribute(93));
			}
			if (toSeat != null) {
				String money = command.getAttribute(18);
				toSeat.setMoney(money);
				Bubble gain = new Bubble(new StringBuffer().append('+').append(money).toString());
				if (fromSeat != null) {
					gain.setPosition(fromSeat.centerX, fromSeat.centerY);
				} else {
					gain.setPosition(width >> 1, canvasHeight - bottomBarHeight >> 1);
				}
				gain.setIcon(Assets.moneyImage);
				toSeat.addFloatingBubble(gain);
				toSeat.showNotice(command.getAttribute(17));
			}
			String xp;
			if ((xp = command.getAttribute(123)) != null && !xp.equals("0")) {
				int value = Integer.parseInt(xp);
				Bubble bubble = new Bubble((value > 0 ? "+" + value : "" + value) + "xp");
				bubble.highlighted = true;
				seat.showBubble(bubble);
			}
			return true;
		}
		case 7:
			seat.setBet(command.getAttribute(34));
			break;
		case 18: {
			// The decoded chat holds a length followed by a string of that length.
			ByteReader reader = new ByteReader(TextCodec.decode(command.getAttribute(47)));
			if (seat != null)
				seat.showChat(reader.readString(reader.readInt()));
			return true;
		}
		case 21:
			selfSeat.handleDeal(command);
			return true;
		case 23:
			seat.turnState = 0;
			return true;
		case 29:
			seat.turnState = 2;
			seat.finishTurn();
			seat.showNotice(command.getAttribute(50));
			return true;
		case 30:
			handleCapture(command, seat);
			return true;
		case 31:
			setLocked(false);
			return true;
		case 33:
		case 34:
			showInviteList(command);
			command.clearNext();
			return true;
		case 35:
			handleSeatLeave(command, seat);
			return true;
		case 36: {
			String cells = command.getAttribute(38);
			DialogueBubble target = findSeat(command.getAttribute(16));
			ObjectList list = new ObjectList(8);
			// The played cells skip the three group header characters, and each token's id is read
			// before its first '.'. The pieces are taken from the playing seat and moved either to
			// the board or, when attribute 16 names a seat, into that seat's groups.
			StringUtil rows = new StringUtil(cells.substring(3), '#');
			while (rows.hasMoreTokens()) {
				String row = rows.nextToken();
				byte align = (byte) (row.charAt(0) - '0');
				StringUtil pieces = new StringUtil(row.substring(2), ',');
				String token;
				while ((token = pieces.nextToken()) != null) {
					list.add(seat.takePiece(Integer.parseInt(token.substring(0, token.indexOf('.'))), align));
				}
			}
			if (target == null) {
				board.addPieces(list);
			} else {
				target.addGroup(list, cells.charAt(0));
			}
			if (seat == selfSeat) {
				pendingCommand = command.getAttribute(51);
			}
			return true;
		}
		case 44:
			seat.updatePieces(command.getAttribute(38));
			if (seat == selfSeat) {
				pendingCommand = command.getAttribute(51);
			}
			return true;
		case 47:
			GameCore.display.show(new GameRoomScreen(command));
			return true;
		case 48:
			removeSeat(findSeat(command.getAttribute(16)), true);
			showMessage(command.getAttribute(56));
			return true;
		case 49:
			// A leave notice naming the player while no seat matches means the player holds no
			// seat here, so the screen leaves for the lobby.
			if (seat == null && Account.userName.equals(command.getAttribute(104))) {
				sendLeaveTable();
				return true;
			}
			removeSeat(seat, false);
			return true;
		case 50:
			if (seat == selfSeat) {
				selfSeat.releasePiece(draggedPiece);
			}
			return true;
		case 52:
			GameCore.display.refresh();
			ItemShopScreen.openWith(command, width / 16);
			return true;
		case 66:
			seat.state = '1';
			return true;
		case 69:
			if (seat != null) {
				seat.applyUpdate(command);
			} else if (Account.userName.equals(command.getAttribute(104))) {
				updateSoftKeys(command);
			}
			return true;
		case 80: {
			DialogueBubble giver = findSeat(command.getAttribute(16));
			giver.updatePieces(command.getAttribute(38));
			findSeat(command.getAttribute(92)).givePiece(Integer.parseInt(command.getAttribute(37)), giver);
			return true;
		}
		case 84:
			break;
		case 86:
			selectSeat(seat);
			return true;
		case 87:
			maxPlayers = Byte.parseByte(command.getAttribute(46));
			return true;
		case 89:
			clearSeats();
			setLocked(true);
			return true;
		case 92:
			seat.state = '0';
			return true;
		case 95: {
			net.send((Command2) null);
			int index = Integer.parseInt(command.getAttribute(90));
			DialogueBubble joined = null;
			// The player's own seat is replaced whenever attribute 104 is the player's name, even
			// when the slot index is negative.
			if (Account.userName.equals(command.getAttribute(104))) {
				joined = selfSeat = new TilePuzzleScreen(command, this);
			}
			// For the player's own seat, the menu is enabled unless the seat is in state '2', and
			// the screen leaves lobby mode. Another player at slot 0 gets a read-only seat of the
			// player's seat type; other slots get an OpponentSeat.
			if (index >= 0) {
				if (joined != null) {
					menuEnabled = selfSeat.state != '2';
					selfSeat.showNotice(command.getAttribute(56));
					inLobby = false;
					buildMainMenu();
				} else if (index == 0) {
					TilePuzzleScreen observed = new TilePuzzleScreen(command, this);
					joined = observed;
					observed.readOnly = true;
				} else {
					joined = new OpponentSeat(command);
				}
				seats[index] = joined;
				joined.setAlignment(seatAlignments[index]);
				seatMessages[index] = null;
				fillSeat(command, joined);
			}
			return true;
		}
		case 99:
			if (seat != selfSeat) {
				removeSeat(seat, false);
			} else {
				resetToLobby();
			}
			GameCore.display.refresh();
			return true;
		default:
			return false;
		}
		// Reached by break from 7 and 84: a bet update reads the new money from attribute 111, the
		// other from attribute 34.
		String money;
		if ((money = command.getAttribute(eventType == 7 ? 111 : 34)) != null) {
			moneyText = StringUtil.formatMoney(money);
		}
		return true;
	}

	/**
	 * Shows a new lobby screen and hands it the type-10 command; if a message is still on screen,
	 * it is first shown as an alert that carries the same command.
	 */
	private void sendLeaveTable() {
		 Command2 command = new Command2(10);
		 LobbyScreen screen = new  LobbyScreen();
         GameCore.display.show(screen);
		if (messageTicks > 0) {
				Dialogs.alertThen(chatBox.getText(), command);
			}
		screen.handleCommand(command);
		}
    /**
     * The player's own seat is handled only when seated: removeSelf returns this screen to lobby
     * mode, otherwise the table is left and the seat's record is archived. Any other seat is
     * cleared from every slot that holds it.
     */
    private void removeSeat(DialogueBubble seat, boolean removeSelf) {
		if (seat == selfSeat) {
			if (!inLobby) {
                if(removeSelf){
                	resetToLobby();
                }else {
                	sendLeaveTable();
					SeatArchive.store(selfSeat.record);
				}
				return;
			}
		}else {
            int index = 4;
            while (--index >= 0)
                if (seats[index] == seat)
                    seats[index] = null;
		}
	}

	/**
	 * Frees the player's slot, creates a standing seat, drops dialogs and soft keys, and rebuilds
	 * the menu for lobby mode.
	 */
	private void resetToLobby() {
		int index = 4;
		while (--index >= 0){
			if (seats[index] == selfSeat)
				seats[index] = null;}
		this.inLobby = true;
		selfSeat = new TilePuzzleScreen(this);
		clearPending();

		buildMainMenu();
	}

	/**
	 * Unconsumed, it reads attribute 42 as min-max-alias:content entries and shows them as a bet
	 * menu; an entry whose content starts with 'x' becomes a free text box. Consumed, it checks
	 * the typed bet against the range and sends it in attribute 34.
	 */
	private boolean handleBetInput( Command2 command) {
		String text;
		if (!command.isConsumed()) {
			Command2 cmd = new Command2(7)
					.consume();
			ObjectList list = new ObjectList(5);

			text = command.getAttribute(42);
			// minimum and maximum bet, then "label:amount" entries
			StringUtil stringutil = new StringUtil(text, '-');
			minBet = Long.parseLong(stringutil.nextToken());
			maxBet = Long.parseLong(stringutil.nextToken());

			while ((text = stringutil.nextToken()) != null) {
				String content = text
						.substring(text.indexOf(':') + 1);
				String alias = text.substring(0, text
						.indexOf(':'));
				MenuItem item;
				if (content.charAt(0) == 'x') {
					item = new VietnameseTextBox(cmd, alias, 1);
				} else {
					item = new MenuItem(
									alias.length() > 0 ? new StringBuffer().append(
											content).append(" (").append(
											alias).append(")").toString()
											: content, cmd, content);
					
				}
				item.setStyle(1);
				list.add(item);
			}

			if (list.size() > 0) {
				dialogOpen = true;
				PagedList menu = new  PagedList(new StringBuffer()
						.append("Tiền cược (").append(minBet).append(
								"-").append(maxBet).append(")")
						.toString(), list);
				// Screens under 240 wide get padding 20; a 320-wide screen gets 53 on each side.
				int pad = width < 240 ? 20 : width / 6;
				menu.setPadding(0, pad, 0, pad);
				Dialogs.showWithCommands(menu, "Ok",
						null, "Hủy", confirmCommand, null,
						null);
			}

		} else {
			text = command.source.getText().trim();
			// Only texts of two or more characters are parsed. A number out of range alerts and
			// returns false, while a parse failure is dropped and still returns true.
			if (text.length() > 1) {
				try {
					long value = Long.parseLong(text);
					if (value >= minBet && value <= maxBet) {
						command.setAttribute(34,
								text);
						sendCommand(command);
					} else {
						Dialogs.alert("Tiền không hợp lệ");
						return false;
					}
				} catch (Exception ex) {
				}
			}
		}

		return true;
	}

	/**
	 * Starting needs every other seated player in state '1'. With nobody else seated, the player
	 * is asked whether to invite, which maps to command -23.
	 */
	private void requestStart( Command2 cmd) {
		int index = 4;
		int opponents = 0;
		while (--index >= 0) {
			 DialogueBubble holder = seats[index];
			if (holder != null && holder != selfSeat) {
				if (holder.state != '1') {
					showMessage("Có người chơi chưa sẵn sàng");
					return;
				}
				opponents += 1;
			}
		}

		if (opponents == 0) {
			Dialogs.ask("Hiện tại chưa có đối thủ. bạn có muốn mời người chơi không ?",
					new  Command2( -23),
					0);
		} else {
			sendCommand(cmd);
		}
	}

	/**
	 * The candidates arrive as the command's linked next nodes, each labelled with its name and
	 * attribute 70. The primary key starts on a randomly chosen entry, and the caller clears the
	 * node chain afterwards.
	 */
	private static void showInviteList( Command2 cmd) {
		 ObjectList list = new  ObjectList();
		 Command2 placeholder = new
				Command2(45)
				.consume();
		for (Command2 node = cmd.next; node != null; node = node.next) {
			String name = node.getAttribute(104);
			list.add(new MenuItem(
					new StringBuffer().append(name).append(" (").append(node.getAttribute(70)).append(" $)")
							.toString(), placeholder, name));
		}

		if (list.size() > 0) {
			PagedList menu = new PagedList("Mời người chơi",list);
			placeholder.source = (MenuItem) list
					.elementAt((new  Random()).nextInt(list.size()));
			Dialogs.showWithCommands(menu, Assets.texts[38],
					placeholder, "Hủy", null, "Chọn", null);
		}
	}

	/**
	 * Copies the source item's text into the given attribute and sends it without the password and
	 * soft-key handling of sendCommand.
	 */
	private static void sendWithText(int type,
			 Command2 command) {
		command.setAttribute(type,
				command.source.getText());
		net.send(command);
	}
   

    private void handleSeatLeave( Command2 command,
                                 DialogueBubble seat) 
    {
        // Attribute 109 becomes the message of the seat's slot; attribute 123 shows an xp change
        // as in command 4.
        if (seat==null)return;	
        String text = command
                    .getAttribute(109);
		if(text!=null){
		int index = 4;
		while(--index>=0)
		if(seats[index]==seat){
		seatMessages[index]=text;
		break;
		}}
		text = command.getAttribute(123);
		if (text != null&&!text.equals("0")) {
		int value = Integer.parseInt(text);
			Bubble bubble = new Bubble((value > 0 ? "+" + value : "" + value)
		+ "xp");
		bubble.highlighted = true;
		seat.showBubble(bubble);
		}
			// A revealed hand in attribute 49 replaces the seat's hand. The command is rewritten
			// so that fillSeat reads the seat's own name for the start position and the hand as
			// its cells.
			if ((text = command.getAttribute(49)) != null) {
			seat.hand.clear();
			command.setAttribute(92, seat.name);
			command.setAttribute(38, text);
			fillSeat(command, seat);
		}
	}

	/**
	 * Unconsumed, the selected ids are compared with the suggestion in attribute 52: the sizes
	 * must match and every id must be in it. A match is sent at once; otherwise a confirm carries
	 * the consumed command, which returns here and is sent. For suggested {3, 8} and selected {8,
	 * 3}, the match holds.
	 */
	final void submitDiscard(ObjectList pieces, Command2 command) {
		if (!command.isConsumed()) {
			IntList expected = Piece.parseIds(command.getAttribute(52));
			boolean matches = expected.size() == pieces.size();
			command = new Command2(44).consume();
			StringBuffer buffer = new StringBuffer(20);
			int index = pieces.size();
			while (--index >= 0) {
				int id = ((Piece) pieces.elementAt(index)).id;
				buffer.append(id).append(',');
				if (matches) {
					matches = expected.contains(id);
				}
			}
			if (buffer.length() > 0)
				buffer.deleteCharAt(buffer.length() - 1);
			command.setAttribute(37, buffer.toString());
			if (!matches) {
				dialogOpen = true;
				Dialogs.confirm("Bạn có chắc chắn muốn hạ những quân này không ?",
						command, confirmCommand, 0);
				return;
			}
		}
		sendCommand(command);
	}

	/**
	 * The captured ids come from the seat named in attribute 92 or, when there is none, are
	 * created at the screen center in state 49. They then join the capturing seat as group type
	 * 51.
	 */
	private void handleCapture(Command2 command, DialogueBubble seat) {
		IntList ids = Piece.parseIds(command.getAttribute(37));
		DialogueBubble source;
		ObjectList taken;
		if ((source = findSeat(command.getAttribute(92))) == null) {
			taken = new ObjectList(ids.size());
			int index = ids.size();
			while (--index >= 0) {
				Piece piece = Piece.create(ids.get(index));
				piece.setPosition(GameSettings.width >> 1, GameSettings.canvasHeight >> 1);
				taken.add(piece);
				piece.setState((byte) 49);
			}
		} else {
			taken = source.takePieces(ids);
		}
		seat.addGroup(taken, 51);
		if (seat == selfSeat) {
			pendingCommand = command.getAttribute(51);
			selfSeat.resetSelection();
		}
	}

	/**
	 * Closes the open dialog only when this screen opened one, then drops both soft keys.
	 */
	final void clearPending() {
		if (dialogOpen) {
			dialogOpen = false;
			GameCore.display.closeDialog();
		}
		secondaryLabel = null;
		primaryLabel = null;
		primaryCommand = null;
		secondaryCommand = null;
	}

	/**
	 * Attribute 67 holds entries separated by '-'. In each, the first character is the key slot,
	 * the type runs from index 2 to the first ':' at or after index 3, and the rest is the label,
	 * so "1:29:Done" gives primary type 29 labelled Done.
	 */
	private void updateSoftKeys(Command2 command) {
		String keys;
		if ((keys = command.getAttribute(67)) != null) {
			clearPending();
			// each entry holds the key slot, the command type and the label after ':'
			StringUtil entries = new StringUtil(keys, '-');
			while (entries.hasMoreTokens()) {
				String entry = entries.nextToken();
				char slot = entry.charAt(0);
				int separator = entry.indexOf(':', 3);
				// The primary key reuses the incoming command with its type changed, after calling
				// onRelease when the seat has a selection, or else onPress when a swap is ready.
				// Every other entry becomes a copy on the secondary key, and the last one wins.
				if (slot == '1') {
					if (selfSeat.hasSelection) {
						selfSeat.onRelease();
					} else if (selfSeat.swapReady) {
						selfSeat.onPress();
					}
					primaryLabel = entry.substring(separator + 1);
					command.eventType = Command2.parseType(entry.substring(2, separator));
					this.primaryCommand = command;
					continue;
				}
				secondaryLabel = entry.substring(separator + 1);
				secondaryCommand = command.copy();
				secondaryCommand.eventType = Command2.parseType(entry.substring(2, separator));
			}
			errorText = command.getAttribute(55);
		}
	}

	    /**
	     * While seated, the listed key codes act on the player's own seat, and codes from 32
	     * upward open chat and go to the text box. In the lobby, or for keys not used here, the
	     * inherited handler runs.
	     */
	    public final boolean keyPressed(int keyCode){
		    if (!inLobby) {
				 switch (keyCode) {
				 case -20:
				 case -5:
					 selfSeat.selectNext();
					 return true;
				 case -19:
				 case -8:
				 	if (selfSeat.hasSelection) {
						selfSeat.onRelease();
				 		return true;
				 	}
					 if (selfSeat.swapReady) {
                          selfSeat.swapPair();
						 return true;
					 }
					 break;
				 case -6:
					selfSeat.onPress();
			       	return true;
				 case -2:
				 case 128:
					selfSeat.updateLayout();
					return true;
				 case -1:
					selfSeat.onRelease();
					return true;
				 default:
					 break;
				 }
		if (keyCode >= 32) {
			handleCommand(chatCommand);
			return menuPanel.handleKey(keyCode);
				 }
				 
			 }
		    return handleSeatCommandKey(keyCode);
	    }
	    /**
	     * Locking puts every seat into state '2' and starts its round; unlocking returns every
	     * seat to '0'. Highlights are cleared either way, and the menu stays disabled while
	     * locked.
	     */
	    private void setLocked(boolean locked) {
		int index = 4;
		while (--index >= 0) {
			if (seats[index] != null){
				if( locked){
					seats[index].state = '2';
					seats[index].startRound();
				}
				else
					seats[index].state = '0';
				seats[index].highlighted = false;
			}
		}
		this.locked = locked;
		menuEnabled = !locked;
	}

	/**
	 * Moves the host flag to the given seat and rebuilds the menu, since host-only items depend on
	 * it.
	 */
	private void selectSeat( DialogueBubble seat) {
		int index=4;
		while (--index>=0){
			if (seats[index] != null) {
				seats[index].isHost = false;
			}}
		seat.isHost = true;
		buildMainMenu();
	}

	public final void startIdleTimer() {
		GameCore.setIdleTimeout(20000L);
	}

	public final void loadFonts() {
		// Fonts are loaded by the hash of their path; the body font is reloaded each time, the
		// title font only once.
		Assets.bodyFont = BitmapFont.load("config/font/finish.hana".hashCode());
		if (Assets.titleFont == null) {
			Assets.titleFont = BitmapFont.load("config/font/money.hana".hashCode());
		}
		GameCore.setIdleTimeout(25000L);
	}


}
