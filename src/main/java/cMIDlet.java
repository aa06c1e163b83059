/*
 * MIDlet lifecycle entry point: the constructor builds one shared GameCanvasScreen, and start,
 * pause and destroy callbacks are forwarded to it.
 */
import javax.microedition.midlet.MIDlet;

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

    @Override
    public final void startApp()
    {
        screen.restoreDisplay();
    }

    @Override
    public final void pauseApp()
    {
        screen.pauseGame();
    }

    @Override
    public final void destroyApp(boolean unconditional)
    {
        // The game is stopped before notifyDestroyed reports the MIDlet as finished.
        screen.stopGame();
        notifyDestroyed();
    }
}
