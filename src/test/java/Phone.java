import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MicroEmulator's headless runner starts cMIDlet from the build's
 * classes and data files, on the stand-in phone's device. The game's classes live in the
 * emulator's class loader, so their static state is read and set by name.
 */
final class Phone
{
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    final MIDlet midlet;
    final ClassLoader loader;

    private Phone(MIDlet midlet)
    {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Boot states seen by start. */
    final Set<Integer> booted = new HashSet<Integer>();

    /** Starts the MIDlet with an empty record store and waits for the music question. */
    static Phone start() throws Exception
    {
        File store = new File(System.getProperty("user.home"), ".microemulator");
        if(store.exists())
            for(File f : Files.walk(store.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).toArray(File[]::new))
                f.delete();
        return restart();
    }

    /** Starts the MIDlet from the built jar and JAD, keeping the record store. */
    static Phone restart() throws Exception
    {
        Headless.main(new String[] {"--rms", "file", "--device", "phone/device.xml", "--appclasspath", "target/game.jar", "cMIDlet", "--propertiesjad", "target/game.jad"});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        long deadline = System.currentTimeMillis() + 120000;
        while(phone.i("state") != 6 && System.currentTimeMillis() < deadline)
        {
            phone.booted.add(phone.i("state"));
            Thread.sleep(5);
        }
        phone.frames(12);
        return phone;
    }

    /** Ends the game loop, which saves and destroys the MIDlet, and waits for that. */
    void stop() throws Exception
    {
        set("state", 0);
        for(int i = 0; i < 500 && MIDletBridge.getMIDletContext(midlet) != null; i++)
            Thread.sleep(10);
        // The loop has ended once its frame count stands still.
        for(int tick = -1; tick != i("frameTick"); Thread.sleep(250))
            tick = i("frameTick");
    }

    Class<?> type(String name) throws Exception
    {
        return Class.forName(name, true, loader);
    }

    Object get(String path) throws Exception
    {
        return get(null, path.contains(".") ? path : "GameCanvasScreen." + path);
    }

    /** A field path from a class name, such as Sprite.player.health, or from an object. */
    Object get(Object from, String path) throws Exception
    {
        String[] names = path.split("\\.");
        int i = 0;
        if(from == null)
            from = type(names[i++]);
        for(; i < names.length; i++)
            from = field(from, names[i]).get(from instanceof Class ? null : from);
        return from;
    }

    int i(String path) throws Exception
    {
        Object v = get(path);
        return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
    }

    void set(String path, Object value) throws Exception
    {
        String full = path.contains(".") ? path : "GameCanvasScreen." + path;
        int dot = full.lastIndexOf('.');
        Object owner = full.indexOf('.') == dot ? type(full.substring(0, dot)) : get(full.substring(0, dot));
        field(owner, full.substring(dot + 1)).set(owner instanceof Class ? null : owner, value);
    }

    void set(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner, value);
    }

    static Field field(Object owner, String name) throws Exception
    {
        for(Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass(); c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch(NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of a game class (static) or of a game object. */
    Object call(Object owner, String method, Object... args) throws Exception
    {
        Object target = owner instanceof String ? null : owner;
        for(Class<?> c = owner instanceof String ? type((String)owner) : owner.getClass(); c != null; c = c.getSuperclass())
            for(Method m : c.getDeclaredMethods())
                if(m.getName().equals(method) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        throw new NoSuchMethodException(method);
    }

    Object element(String path, int index) throws Exception
    {
        return Array.get(get(path), index);
    }

    String bank(int bank, int index) throws Exception
    {
        return (String)call("GameCanvasScreen", "bankString", bank, index);
    }

    /**
     * Presses a key as the phone does, between two frames, holds it for the given frames and lets it
     * go. keyPressed drops a key while inputLock runs, so the key is pressed again each frame until
     * the game holds it. A one-frame key is let go at once: the game keeps it down until its next
     * frame has taken it (see keyReleased), and that frame has run when hold returns.
     */
    void hold(int code, int frames) throws Exception
    {
        Object screen = get("cMIDlet.screen");
        int key = (Integer)call("GameCanvasScreen", "mapKey", code);
        Callable<Boolean> press = () -> {
            call(screen, "keyPressed", code);
            if(frames <= 1)
                call(screen, "keyReleased", code);
            return (i("currentKeys") & key) != 0;
        };
        for(int i = 0; i < 40 && !between(press); i++)
            frames(1);
        if(frames > 1)
        {
            frames(frames);
            between(() -> call(screen, "keyReleased", code));
        }
        frames(2);
    }

    /**
     * Runs the code on the phone's event thread, where key events and paint run, right after a
     * frame's paint: it waits for the next paint to start (the phone's event dispatcher notes the
     * time of each, and a game that paints nothing for two frames is not waited for), so the code
     * runs before the paint of the frame after.
     */
    <T> T between(Callable<T> code) throws Exception
    {
        Display display = Display.getDisplay(midlet);
        Object events = field(display, "eventDispatcher").get(display);
        Object last = get(events, "lastPaintEventTime");
        for(int tick = i("frameTick"); last.equals(get(events, "lastPaintEventTime")) && Math.abs(i("frameTick") - tick) < 2 && MIDletBridge.getMIDletContext(midlet) != null; )
            Thread.sleep(1);
        FutureTask<T> task = new FutureTask<T>(code);
        display.callSerially(task);
        return task.get(1, TimeUnit.MINUTES);
    }

    void key(int... codes) throws Exception
    {
        for(int code : codes)
        {
            hold(code, 1);
            frames(1);
        }
    }

    /**
     * Waits for the game loop to run n more frames, counted by frameTick, which the game also sets
     * back at times. False once the MIDlet has ended, or when no frame has come for a minute.
     */
    boolean frames(int n) throws Exception
    {
        for(int tick = i("frameTick"), now; n > 0; n -= now > tick ? now - tick : 1, tick = now)
            for(long stall = System.currentTimeMillis() + 60000; (now = i("frameTick")) == tick; Thread.sleep(2))
                if(MIDletBridge.getMIDletContext(midlet) == null || System.currentTimeMillis() > stall)
                    return false;
        return true;
    }

    /** Stops the game's frames (paint returns at once), so its methods can be called safely. */
    void freeze() throws Exception
    {
        frames(1);
        between(() -> {
            set("painting", true);
            return null;
        });
    }

    void thaw() throws Exception
    {
        set("painting", false);
    }

    /** Answers the music question with yes and leaves the title screen for the main menu. */
    void toMainMenu() throws Exception
    {
        key(FIRE);
        waitFor("state", 5, 3000);
        key(FIRE);
        waitFor("curMenu", 1, 3000);
    }

    /** Moves the menu cursor down to the entry and selects it. */
    void select(int entry) throws Exception
    {
        for(int i = 0; i < 10 && (((int[])get("curLayout"))[i("cursor")] & 0xffff) != entry; i++)
            key(DOWN);
        key(FIRE);
        frames(2);
    }

    /** From the main menu: play the level from the level select, and wait for play. */
    void play(int level) throws Exception
    {
        select(1);
        select(7);
        for(int i = 0; i < level; i++)
            key(DOWN);
        key(FIRE);
        waitFor("state", 15, 3000);
        waitFor("levelId", level, 5000);
        frames(4);
        key(FIRE);
        waitFor("state", 16, 3000);
    }

    /** Walks the player into the level's end, and pages through the story to the results. */
    void finishLevel() throws Exception
    {
        placePlayer(125, 14);
        waitFor("state", 18, 3000);
        frames(2);
        key(FIRE, FIRE);
        waitFor("state", 19, 3000);
        frames(2);
    }

    /** Puts the player's feet at a tile column and row, as a level record would, between two frames. */
    void placePlayer(double column, int row) throws Exception
    {
        between(() -> {
            set("Sprite.player.posX", (int)(column * 4096));
            set("Sprite.player.posY", row * 4096 + 3840);
            return null;
        });
    }

    /** How many pixels of frameImage in the rectangle have the colour (-1: any but black). */
    int pixels(int colour, int x, int y, int w, int h) throws Exception
    {
        int[] rgb = new int[w * h];
        ((Image)get("frameImage")).getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for(int c : rgb)
            if(colour < 0 ? (c & 0xffffff) != 0 : (c & 0xffffff) == (colour & 0xffffff))
                n++;
        return n;
    }

    /** Waits until the field holds the value, for twice the frames the game runs in millis (12 a second). */
    void waitFor(String path, int value, long millis) throws Exception
    {
        for(long frames = millis * 12 / 1000 * 2; i(path) != value; frames--)
            if(frames == 0 || !frames(1))
                throw new AssertionError(path + " is " + get(path) + ", not " + value);
    }
}
