/*
 * Forwards the MIDlet start, pause and destroy calls to the single MainScreen created with this
 * MIDlet.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The app entry point.
 */
public class Main extends MIDlet {
    private MainScreen screen = new MainScreen(this);
    public Main() {}

    protected void startApp() { screen.resumeGame(); }

    protected void pauseApp() { screen.pause(); }

    protected void destroyApp(boolean fatal) { screen.destroy(); }
}
