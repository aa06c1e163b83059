import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    final static long _id = -1;
    static cMIDlet instance;
    static c game;

    public cMIDlet() {
        instance = this;
        game = new c();
    }

    @Override
	public final void startApp() {
        // Runs at first start and again on every resume after a pause.
        game.a();
    }

    @Override
	public final void pauseApp() {
        game.u();
    }

    @Override
	public final void destroyApp(boolean unconditional) {
        game.c();
        // Signals the platform that destruction is complete.
        notifyDestroyed();
    }
}
