/*
 * Tests menu cursor movement and the saved record on a game booted once for the class with its
 * frames frozen. Cursor steps come from setting pressedKeys and calling handleMenuInput; the
 * record is written with saveRecords(true), read raw through RecordStore, then loaded back with
 * saveRecords(false).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menu cursor and the saved record, on a booted game whose frames are stopped. */
public class MenuAndRecordRulesTest extends BootedGame
{
    /**
     * Runs one menu step by hand, since the frozen frames read no keys, and returns where the
     * cursor ended.
     */
    int cursorAfter(int keys) throws Exception
    {
        phone.set("pressedKeys", keys);
        phone.call("GameCanvasScreen", "handleMenuInput");
        return phone.i("cursor");
    }

    @Test
    public void cursorSkipsLockedAndHiddenEntriesAndWraps() throws Exception
    {
        // The pause menu with options locked and restart hidden.
        int[] layout = ((int[][])phone.get("menuLayouts"))[5];
        // The flag bits sit above the entry number in the low 16 bits; the finally block masks
        // them off so later tests on this shared booted game see the usual pause menu.
        layout[2] |= 0x10000;
        layout[4] |= 0x20000;
        try
        {
            phone.call("GameCanvasScreen", "setMenuScreen", 5, 2);
            // Position 2 is locked, so the requested start moves on to 3; positions 1, 2, 3, 5 and
            // 6 make the five items, four of them selectable.
            assertEquals(3, phone.i("cursor"));
            assertEquals(5, phone.i("itemCount"));
            assertEquals(4, phone.i("selectableCount"));
            // 0x900 steps forward, skipping hidden position 4 and wrapping from 6 to 1; 0x404
            // steps back the same way.
            assertEquals(5, cursorAfter(0x900));
            assertEquals(6, cursorAfter(0x900));
            assertEquals(1, cursorAfter(0x900));
            assertEquals(6, cursorAfter(0x404));
            assertEquals(5, cursorAfter(0x404));
            assertEquals(3, cursorAfter(0x404));
        }
        finally
        {
            layout[2] &= 0xffff;
            layout[4] &= 0xffff;
        }
    }

    @Test
    public void recordHoldsSettingsUnlocksAndScoresAndIsReadBack() throws Exception
    {
        phone.set("musicEnabled", false);
        phone.set("hintsEnabled", true);
        phone.set("vibrateEnabled", false);
        phone.set("Sprite.optionMask", 0x56);
        phone.set("itemsUnlocked", 0x1234);
        phone.set("unlockedLevel", 5);
        phone.set("selectedLevel", 3);
        int[] scores = (int[])phone.get("highScores");
        for(int i = 0; i < 8; i++)
            scores[i] = 70000 * i + 7;
        phone.call("GameCanvasScreen", "saveRecords", true);

        RecordStore store = RecordStore.openRecordStore("POPWW", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        // The first three bytes hold the switches as 0 or 1, then come the option mask, the unlock
        // bits little-endian at 5 and 6, and the two levels; score 7, 490007, needs more than 16
        // bits, so all four bytes are read.
        assertEquals(57, record.length);
        assertEquals(0, record[0]);
        assertEquals(1, record[1]);
        assertEquals(0, record[2]);
        assertEquals(0x56, record[3]);
        assertEquals(0x34, record[5]);
        assertEquals(0x12, record[6]);
        assertEquals(5, record[7]);
        assertEquals(3, record[8]);
        assertEquals(7 + 70000 * 7, (record[37] & 0xff) | (record[38] & 0xff) << 8 | (record[39] & 0xff) << 16 | (record[40] & 0xff) << 24);

        // Changing fields after saving shows that the load overwrites them with the saved values.
        phone.set("musicEnabled", true);
        phone.set("Sprite.optionMask", 1);
        phone.set("unlockedLevel", 1);
        scores[7] = 0;
        phone.call("GameCanvasScreen", "saveRecords", false);
        assertFalse((Boolean)phone.get("musicEnabled"));
        assertEquals(0x56, phone.i("Sprite.optionMask"));
        assertEquals(5, phone.i("unlockedLevel"));
        assertEquals(7 + 70000 * 7, scores[7]);
    }

    @Test
    public void unlockedLevelIsReadBackBetweenOneAndEight() throws Exception
    {
        phone.set("unlockedLevel", 0);
        phone.call("GameCanvasScreen", "saveRecords", true);
        phone.call("GameCanvasScreen", "saveRecords", false);
        // Loading clamps unlockedLevel into 1 to 8: 0 reads back as 1 and 9 as 8.
        assertEquals(1, phone.i("unlockedLevel"));
        phone.set("unlockedLevel", 9);
        phone.call("GameCanvasScreen", "saveRecords", true);
        phone.call("GameCanvasScreen", "saveRecords", false);
        assertEquals(8, phone.i("unlockedLevel"));
    }
}
