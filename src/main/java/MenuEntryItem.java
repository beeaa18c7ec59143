/*
 * Notification entry in a NotificationScreen list. It reads title, subtitle, summary, icon URL and
 * extra text from numbered Command2 parameters and draws them over a gradient bar. On key code -8
 * it runs an action chosen by parameter 115, then exits and usually removes the owner screen. The
 * icon is requested only on screens wider than 200 pixels. When the image arrives, layout is
 * invalidated and the owner's onExit is called again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Menu item that supports a highlight style 'group' title with extra text. */
final class MenuEntryItem extends MenuItem {
    private final NotificationScreen owner;
    
    /** Title text. */
    String title;
    
    /** Subtitle text, aligned right. */
    String subtitle;
    
    /** Summary text, truncated to fit and shown below the title. */
    private String summary;
    
    /** Number of grouped entries; shown in the title when higher than one. */
    int count;

    /** Extra text. */
    String extraText;
    
    private Command2 config; 
    
    public MenuEntryItem(final NotificationScreen owner, final Command2 config) {
        this.owner = owner;
        count = 1;
        this.title = config.getParam(27);
        this.subtitle = config.getParam(98);
        this.summary = config.getParam(68);

        if(GameView.screenWidth >200)
        Resources.loadImage(config.getParam(86), this);
        GameView.screenManager.sendPacket(null);
        extraText = config.getParam(116);
        this.config = config;
    }
    
    public final void paint(Graphics g) {
        drawGradientBar(g);
        
        final int x2 = x + drawIcon(g);
        g.setColor(focused ? 0xffff00 : 0x960000);
        // The count is appended only for grouped entries, e.g. "Mail(3)"; the title sits above the
        // vertical middle and the truncated summary below it.
        theme.drawString(title + (count > 1 ? "(" + count + ")" : ""),
                x2, y + (height >> 1), Graphics.BOTTOM | Graphics.LEFT, g);
        g.setColor(focused ? 0xffffff : 0x960000);
        theme.drawString(subtitle, x + width-2, y, Graphics.TOP | Graphics.RIGHT, g);
        g.setColor(focused ? 0xffffff : 0x42210b);
        theme.drawString(label, x2, y + (height >> 1), Graphics.TOP | Graphics.LEFT, g);
    }
    
    public final boolean handleKey(int key) {
        // Only -8 is handled, and the method returns false even after handling it.
        if (key != -8 ) {
            return false;
        }
        String action = config.getParam(115);
        boolean autoClose = true;
        // With no action the request goes to GameCore. "mail" opens the message screen for a
        // group, or for a single entry sends a command decoded from parameter 120 and keeps the
        // owner open. "news" opens the loading screen, "chat" loads friends, and http-prefixed
        // values open as a URL. Exceptions are swallowed.
        if (action == null) {
            // Mặc định
            GameCore.instance.onRequest(config);
        } else {
            try {
                if (action.equals("mail")) {
                    if(count > 1){
                        MessageScreen.open();
                    }
                    else{
                        Command2 cmd = Command2.fromName(Tokenizer.decompress(config.getParam(120), ""));
                        GameView.screenManager.sendPacket(cmd);
                        Dialog.notice("Đang tải dữ liệu ");
                        autoClose = false;
                    }
                } else if (action.equals("news")) {
                    LoadingScreen.open();
                } else if (action.equals("chat")) {
                    ChatScreen chatScrn = new ChatScreen(0, 0,
                            GameView.screenWidth, GameView.barY);
                    chatScrn.loadFriends();
                } else if (action.startsWith("http")) {
                    GameCore.instance.openUrl(action);
                }
            } catch (Exception ex) {
            }
        }        
        // The selected index and item count are recorded before onExit runs; the owner is removed
        // only when autoClose is still true.
        owner.menuList.setActiveIndex(owner.menuList.getItems().indexOf(this) );        
        NotificationScreen.itemCount = owner.menuList.getItems().size();
        owner.onExit();
        if ( autoClose)
            GameCore.instance.removeScreen(owner);
        
        return false;
    }
    
    public final void setImage(Image image) {
        super.setImage(image);
        this.invalidateLayout();
        owner.onExit();
    }
    
     protected final int layoutItem(int availWidth) {
        if (needsLayout(availWidth)) {
            markLaidOut(availWidth);
            int h = theme.getLineHeight();
            // Height is two and a half line heights or the icon height, whichever is larger; a
            // 16-pixel line gives 40.
            h = Math.max((h * 2) + (h / 2), icon != null ? icon.getHeight() : 0);
            packedSize = (availWidth << 16) | h;
            activeGradient = selectedIndex;
            // label is derived here from the summary, so paint shows it only after layout.
            label = ProgressItem.truncateText(summary, availWidth - 4 - (icon == null ? 0 : icon.getHeight()));
        }
        return packedSize;
    }
}
