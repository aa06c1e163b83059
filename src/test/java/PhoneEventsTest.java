/*
 * Drives the MIDlet's lifecycle through MicroEmulator's MIDletAccess while level 0 is playing.
 * Pause and start flip the game's paused flag, a hideNotify during play opens the pause menu,
 * sound code -1 records a vibration time, and destroyApp ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** ../shared/JOBS.md 18: the phone pauses, restores and ends the MIDlet. */
public class PhoneEventsTest
{
    @Test
    public void pauseRestoreHideAndDestroy() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.play(0);
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        assertTrue((Boolean)phone.get("paused"));
        access.startApp();
        assertFalse((Boolean)phone.get("paused"));
        // Losing the display in play opens the pause menu.
        phone.call(phone.get("cMIDlet.screen"), "hideNotify");
        assertEquals(17, phone.i("state"));
        assertEquals(5, phone.i("curMenu"));
        phone.call("GameCanvasScreen", "playSound", -1);
        // lastVibrate holds a System.currentTimeMillis time, so playing sound -1 must have set it
        // within the last five seconds.
        assertTrue(System.currentTimeMillis() - ((Number)phone.get("lastVibrate")).longValue() < 5000);
        access.destroyApp(true);
        // The 300 ms sleep gives the emulator time to drop the MIDlet's context after destroyApp.
        Thread.sleep(300);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
        phone.stop();
    }
}
