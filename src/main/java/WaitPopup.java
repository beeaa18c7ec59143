/*
 * Shows a modal wait overlay: a rounded box with five dots, one drawn large and stepping along,
 * the message below it, then the bottom bar. The command given becomes the left soft-key command;
 * when handleSoftKeyAction accepts a key the popup removes itself, and every key is consumed.
 * Twenty seconds after creation the center soft key gets a label, once.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 等待浮层
 * 显示加载动画和等待消息
 */
public final class WaitPopup extends ComponentScreen {
   private String message;
   private long expireTime2;
   private boolean timeoutPending;
   private int spinnerIndex;
   private int spinnerTick;

   public WaitPopup(String message, Command2 command) {
      this.message = message;
      // Deadline 20 s after creation, checked during paint.
      this.expireTime2 = GameCore.getLastTime() + 20000L;
      this.timeoutPending = true;
      this.leftCommand = command;
   }

   public final boolean handleSoftKey(int key) {
      if (this.handleSoftKeyAction(key)) {
         GameCore.instance.removeScreen(this);
      }

      return true;
   }

   public final void dispatchInput(byte type, int x, int y) {
   }

   public final void paint(Graphics g) {
      int spinnerHeight = Resources.bigDot.getHeight();
      int spinnerY = screenHeight - spinnerHeight >> 1;
      g.setColor(0);
      g.fillRoundRect(screenWidth - 86 >> 1, (screenHeight >> 1) - (spinnerHeight + 1), 86, spinnerHeight + 2, 5, 5);
      int textWidth = theme.getStringWidth(this.message);
      g.fillRoundRect(screenWidth - (textWidth + 4) >> 1, screenHeight + 8 >> 1, textWidth + 4, theme.getLineHeight(), 5, 5);
      // Counts down from 5, so the large dot moves every sixth paint, its index cycling 4, 3, 2,
      // 1, 0, then 4.
      if (this.spinnerTick-- == 0) {
         this.spinnerIndex = this.spinnerIndex == 0 ? 4 : this.spinnerIndex - 1;
         this.spinnerTick = 5;
      }

      // Five dots 18 px apart span 72 px, so this start centers them; anchor 3 centers each image
      // on its point.
      int dotX = screenWidth - 72 >> 1;
      int dot = 5;

      // Dot 4 is drawn leftmost, so as spinnerIndex falls the large dot travels left to right.
      while(--dot >= 0) {
         g.drawImage(dot == this.spinnerIndex ? Resources.bigDot : Resources.smallDot, dotX, spinnerY, 3);
         dotX += 18;
      }

      g.setColor(16777215);
      theme.drawString(this.message, screenWidth >> 1, screenHeight + 8 >> 1, 17, g);
      if (this.timeoutPending && GameCore.getLastTime() > this.expireTime2) {
         this.timeoutPending = false;
         this.centerLabel = "H\u1EE7y";
      }

      this.paintBottomBar(g);
   }

   public final void onExit() {
   }

   public final void onEnter() {
   }
}
