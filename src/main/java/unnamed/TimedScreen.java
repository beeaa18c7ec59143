/*
 * Hosts one component as a popup over the screen stack and pops itself when the component
 * deactivates or a deadline set by `setTimeout` passes. The deadline is checked only in `paint`.
 * `relayout` sizes the view, and `paint` eases its height towards the target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TimedScreen extends com.zalvano.core.GameSettings {
  protected Component view;
  int viewHeight;
  private int offset;
  private long deadline = 0L;

  public final void setTimeout(int duration) {
    deadline = com.zalvano.core.GameCore.now() + duration;
  }

  public boolean onKeyPressed(int keyCode) {
    // The key goes to the view first; the screen's own handler runs only if the view ignores it,
    // and a true result closes the view.
    if(!view.onKey(keyCode) && handleKey(keyCode)) {
      view.active = false;
    }

    if(!view.active) {
      com.zalvano.core.GameCore.instance.pop(this);
    }

    return false;
  }

  public void onPointer(byte eventType, int x, int y) {
    view.onTouch(eventType, x, y);
    if(!view.active) {
      com.zalvano.core.GameCore.instance.pop(this);
    }

  }

  public void paint(Graphics g) {
    if(deadline != 0L && deadline < com.zalvano.core.GameCore.now()) {
      com.zalvano.core.GameCore.instance.pop(this);
    } else {
      if(view.isKeyChanged(screenWidth)) {
        int savedOffset = offset;
        relayout();
        offset = savedOffset;
      }

      // Moves the view halfway towards its target height on every frame
      int previous = offset;
      int target = viewHeight;
      // Halves the remaining gap each frame: a target of 100 from 0 gives 50, 75, 88, 94, 97, 99,
      // 100.
      offset = target - (target - previous) / 2;
      view.setBounds(view.x, ByteStream.alignY(view.layoutAnchor, originX,
          offset), view.getHighPart(screenWidth), offset);
      view.paint(g);
    }
  }

  public boolean onMessage(Command2 event) {
    return false;
  }

  public boolean handleResponse(Command2 response) {
    return false;
  }

  public void relayout() {
    int width = view.getHighPart(screenWidth);
    // Height is capped at half of screen height plus bottom margin.
    viewHeight = Math.min(view.getLowPart(screenWidth),
        (bottomMargin + screenHeight) >> 1);
    // An already-shown view starts at full height; a new one grows from 0.
    offset = ((Component)view).isChecked ? viewHeight : 0;
    view.setBounds(ByteStream.alignX(view.layoutAnchor, screenWidth, width), 0,
        width, viewHeight);
    view.setChecked(true);
  }

  public void deactivate() {
    view.setChecked(false);
  }

  TimedScreen(Component view) {
    this.view = view;
    view.active = true;
  }

  public TimedScreen() {
  }
}
