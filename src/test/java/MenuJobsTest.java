/*
 * Drives the menus outside play end to end by key presses, starting a fresh MIDlet for each test
 * with an empty record store. Each test follows state, curMenu or cursor changes step by step and
 * checks drawing by counting white pixels in the frame. The @After method stops whatever phone is
 * still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The jobs outside play, each from the MIDlet's start (../shared/JOBS.md 1 to 5 and 11 to 15). */
public class MenuJobsTest
{
    static final int WHITE = 0xffffff;

    Phone phone;

    @After
    public void stop() throws Exception
    {
        // Null when start threw, or after the exit test has ended the MIDlet itself.
        if(phone != null)
            phone.stop();
    }

    @Test
    public void bootShowsSplashTitlesAndLoadingThenAsksAboutMusic() throws Exception
    {
        phone = Phone.start();
        // booted holds each state the start loop polled before state 6, so states 1, 2 and 4 were
        // each seen on the way.
        assertTrue(phone.booted.toString(), phone.booted.containsAll(java.util.Arrays.asList(1, 2, 4)));
        assertTrue(phone.i("loadedBar") > 0);
        assertEquals(7, phone.i("curMenu"));
        // The question, its answers and the soft key label are drawn in the font.
        assertTrue(phone.pixels(WHITE, 0, 40, 128, 76) > 100);
    }

    @Test
    public void musicYesTurnsMusicOnAndPlaysSoundZeroThenTheTitleOpensTheMenu() throws Exception
    {
        phone = Phone.start();
        // start empties the record store, so music is off until yes is chosen.
        assertFalse((Boolean)phone.get("musicEnabled"));
        phone.key(Phone.FIRE);
        phone.waitFor("state", 5, 3000);
        assertTrue((Boolean)phone.get("musicEnabled"));
        assertNotNull(phone.element("players", 0));
        phone.key(Phone.FIRE);
        phone.waitFor("state", 6, 3000);
        assertEquals(1, phone.i("curMenu"));
    }

    @Test
    public void mainMenuCursorWrapsAndSelectRunsTheEntry() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
        assertEquals(1, phone.i("cursor"));
        phone.key(Phone.UP);
        // UP from the first entry wraps to the last, 6; two DOWNs then go from 6 to 1 to 2.
        assertEquals(6, phone.i("cursor"));
        phone.key(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.i("cursor"));
        phone.key(Phone.FIRE);
        assertEquals(3, phone.i("curMenu"));
    }

    @Test
    public void playMenuLocksContinueAndOpensTheLevelSelect() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
        phone.select(1);
        assertEquals(2, phone.i("curMenu"));
        // Continue (entry 8) is locked while only the first level is open.
        assertEquals(2, phone.i("cursor"));
        phone.key(Phone.UP);
        // UP cannot land on the locked entry, so the cursor stays at 2.
        assertEquals(2, phone.i("cursor"));
        phone.key(Phone.FIRE);
        assertEquals(12, phone.i("state"));
    }

    @Test
    public void levelSelectOffersOnlyUnlockedLevelsAndGoesBack() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
        phone.select(1);
        phone.select(7);
        phone.key(Phone.DOWN);
        // With only level 0 unlocked, DOWN leaves selectedLevel at 0.
        assertEquals(0, phone.i("selectedLevel"));
        // Eight rows: the first level's name and seven locked texts.
        assertTrue(phone.pixels(WHITE, 0, 42, 128, 72) > 8 * 20);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(6, phone.i("state"));
        assertEquals(2, phone.i("curMenu"));
        // The first FIRE opens the level select again and the second starts level 0, reaching
        // state 15.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(15, phone.i("state"));
    }

    @Test
    public void optionsToggleTheirLabelsAndSaveAtOnce() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
        phone.select(2);
        // The label is read before the toggle so the test can show it changes to bank 0 string 14.
        String hintsOn = (String)phone.call("GameCanvasScreen", "getItemText", 13);
        phone.select(13);
        assertFalse((Boolean)phone.get("hintsEnabled"));
        assertEquals(phone.bank(0, 14), phone.call("GameCanvasScreen", "getItemText", 13));
        assertFalse(hintsOn.equals(phone.bank(0, 14)));
        phone.key(Phone.UP, Phone.FIRE);
        assertFalse((Boolean)phone.get("vibrateEnabled"));
        // Music off, then on again, which plays the confirm sound.
        phone.key(Phone.UP, Phone.FIRE, Phone.FIRE);
        // Each FIRE flips musicEnabled, and turning it back on sets currentSound to 1.
        assertTrue((Boolean)phone.get("musicEnabled"));
        assertEquals(1, phone.i("currentSound"));
        phone.stop();
        // restart keeps the record store, so hints and vibrate still being off shows each toggle
        // was saved at once.
        phone = Phone.restart();
        assertFalse((Boolean)phone.get("hintsEnabled"));
        assertFalse((Boolean)phone.get("vibrateEnabled"));
    }

    @Test
    public void highScoresShowEightRowsWithMedals() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
        phone.select(3);
        assertEquals(7, phone.i("state"));
        // Two frames let the table paint before its rows, 9 pixels apart from y 29, are counted.
        phone.frames(2);
        for(int row = 0; row < 8; row++)
            // Rank, score and medal on each row.
            assertTrue(phone.pixels(WHITE, 0, 29 + row * 9, 128, 7) > 40);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(6, phone.i("state"));
    }

    @Test
    public void extrasShowTheMoveViewerAndTurnTheTextPages() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
        phone.select(4);
        phone.select(15);
        assertEquals(8, phone.i("state"));
        // The move viewer runs level 8 and needs some frames before its task actors exist.
        assertEquals(8, phone.i("levelId"));
        phone.frames(12);
        assertNotNull(phone.element("taskActors", 1));
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.i("menuIndex"));
        phone.key(Phone.SOFT_LEFT);
        // Pages 7 to 12: 7 is open from the start, 8 is locked until level 0 is finished.
        phone.select(16);
        assertEquals(7, phone.i("menuIndex"));
        assertTrue((Boolean)phone.get("itemsOk"));
        phone.key(Phone.RIGHT);
        phone.frames(1);
        // RIGHT turns to page 8, and one frame later itemsOk is false because that page is still
        // locked.
        assertFalse((Boolean)phone.get("itemsOk"));
        phone.key(Phone.SOFT_LEFT);
        phone.select(17);
        assertEquals(9, phone.i("state"));
        phone.key(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.i("menuIndex"));
        phone.key(Phone.RIGHT);
        // The third RIGHT passes the last page and wraps back to index 0.
        assertEquals(0, phone.i("menuIndex"));
    }

    @Test
    public void helpHasFivePagesAndTheFirstShowsTheVersion() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
        phone.select(5);
        assertEquals(10, phone.i("state"));
        assertEquals("1.0.0", phone.midlet.getAppProperty("MIDlet-Version"));
        // The version line under the page title.
        assertTrue(phone.pixels(WHITE, 0, 35, 128, 7) > 20);
        assertTrue(phone.pixels(WHITE, 96, 108, 32, 8) > 0);
        phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        // Five presses give four steps: on the last page SOFT_RIGHT does nothing more.
        assertEquals(4, phone.i("menuIndex"));
        // The last page hides the next label.
        assertEquals(0, phone.pixels(WHITE, 96, 108, 32, 8));
        phone.key(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        // Five SOFT_LEFTs page back to the first page and then leave help for state 6.
        assertEquals(6, phone.i("state"));
    }

    @Test
    public void exitAsksAndEndsTheMidletOnYes() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
        phone.select(6);
        assertEquals(6, phone.i("curMenu"));
        // The cursor starts on no, which goes back.
        phone.key(Phone.FIRE);
        assertEquals(1, phone.i("curMenu"));
        phone.select(6);
        // UP moves from no to yes; FIRE then ends the loop with state 0, and after a short wait
        // the emulator has dropped the MIDlet's context.
        phone.key(Phone.UP, Phone.FIRE);
        phone.frames(2);
        assertEquals(0, phone.i("state"));
        Thread.sleep(500);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(phone.midlet));
        // The MIDlet has already ended, so clearing phone makes the @After method skip stop.
        phone = null;
    }
}
