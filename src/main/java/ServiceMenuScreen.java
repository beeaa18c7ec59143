/*
 * Shows four service entries in a GridList under a drawn header. Input goes to the grid first and
 * falls back to GameView's soft key handling, which dispatches Command2 objects. handleCommand
 * answers them by opening other screens or sending a request through the shared screenManager
 * client, and a reply with command 52 opens BuyScreen. The chosen index lives in a static field,
 * so a new instance reopens on the same entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServiceMenuScreen extends GameView {
  private Image choqueImage = Resources.getImage("choque");
  private Image leafImage = Resources.getImage("leaf");
  private GridList menu;
  private Image repeatImage = Resources.getImage("repeat");
  private static int selectedIndex = 0;
  private int itemHeight;

  public ServiceMenuScreen() {
    ObjectList menuItems = new ObjectList(4);
    Image focusImage = Resources.getImage("focus");
    String path = "services/choque/";
    menuItems.add(new LabeledIcon(Resources.menuLabels[16], 0+53, 16, path).setIcon(focusImage));
    menuItems.add(new LabeledIcon(Resources.menuLabels[17], -1012, 17, path).setIcon(focusImage));
    menuItems.add(new LabeledIcon(Resources.menuLabels[18], -1014, 18, path).setIcon(focusImage));
    menuItems.add(new LabeledIcon(Resources.menuLabels[19], -102, 19, path).setIcon(focusImage));
    screenManager.sendPacket(null);
    menu = new GridList(menuItems, 17);
    itemHeight = screenWidth / 17;

    // Screens under 480 pixels on both sides keep screenWidth / 17. Otherwise the size is (smaller
    // side - 150) / 4, for example 82 for 480 by 640.
    if (screenWidth < 480 && screenHeight < 480) {
    } else {
      itemHeight = (Math.min(screenWidth, screenHeight) - 150) / 4;
    }

    menu.setPackedPosition(itemHeight, itemHeight);
    // itemHeight is reused as the top margin: the header image heights plus 25, leaving room for
    // what paintBackground draws from y 5 down.
    itemHeight = choqueImage.getHeight() + repeatImage.getHeight() + 25;
    menu.setActiveIndex(selectedIndex);
    menu.setMargins(itemHeight, 10, 0, 10);
    rightLabel = Resources.menuLabels[28];
    rightCommand = new Command2(-11);
    backTarget = new Command2(-1021);
    leftLabel = "Xem";
    int menuWidth = menu.measureWidth(GameView.screenWidth);
    // Centres the grid horizontally and makes it span from the top down to barY.
    menu.setBounds(screenWidth - menuWidth >> 1, 0, menuWidth, barY);
    menu.refresh(true);
  }

  public final void dispatchInput(byte event, int x, int y) {
    menu.handleKey(event, x, y);
  }

  public final void paintBackground(Graphics graphics) {
    super.paintBackground(graphics);
    menu.paint(graphics);
    graphics.drawImage(choqueImage, screenWidth >> 1, 5, 17);
    graphics.drawImage(leafImage, (screenWidth >> 1) + (choqueImage.getWidth() >> 1), 5, 20);
    int width = repeatImage.getWidth();
    // Tiles run from screenWidth / width + 1 down to 0, so the strip reaches past the right edge.
    // Width 240 with 50-pixel tiles places tiles at x 0 to 250.
    for (int col = screenWidth / width + 1; col >= 0; col--) {
      graphics.drawImage(repeatImage, col * width, choqueImage.getHeight() + 15, 0);
    }
  }

  public final boolean handleSoftKey(int key) {
    if (menu.handleKey(key)) {
      return true;
    }
    return handleSoftKeyAction(key);
  }

  public final boolean handleCommand(Command2 command) {
    // Saved before any action, so a screen built later starts on the same entry.
    selectedIndex = menu.getActiveIndex();

    switch (command.commandId) {
      // -1021 is this screen's backTarget, reached through the left soft key. After removing
      // transients it replays -8 through handleSoftKey.
      case -1021:
        GameCore.instance.removeTransients();
        handleSoftKey(-8);
        return true;
      case -1014:
      case -1012:
        Dialog.notice("Đang tải dữ liệu ");

        // Both entries send the same command 52 request and differ only in parameter 102: "3" for
        // -1012 and "2" for -1014.
        String type = (command.commandId == -1012) ? "3" : "2";

        // gói tin yêu cầu danh sách loại dịch vụ
        Command2 request;
        (request = new Command2(52)).setParam(102, type);
        request.setParam(80, "0");
        request.setParam(95, "0");
        request.setParam(75, "1000");           

        screenManager.sendPacket(request);
        return true;
      case -11:
        GameCore.instance.setTopScreen(new GameMenuScreen().showServices());
        return true;
      default:
        return false;
    }
  }

  public final boolean handleServerReply(Command2 reply) {
    switch (reply.commandId) {
      case 52:
        GameCore.instance.setTopScreen(new BuyScreen(reply));
        return true;
      default:
        return false;
    }
  }
}
