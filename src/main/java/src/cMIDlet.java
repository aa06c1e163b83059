import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle calls are forwarded to the one screen built in the constructor, and instance exposes
 * this MIDlet statically.
 */
public class cMIDlet extends MIDlet
{
    static final long _id = 23932353L;

    static cMIDlet instance;

    static GameCanvasScreen screen;

    public cMIDlet()
    {
        instance = this;
        screen = new GameCanvasScreen();
    }

    public final void startApp()
    {
        screen.start();
    }

    public final void pauseApp()
    {
        screen.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        screen.stop();
        notifyDestroyed();
    }
}
