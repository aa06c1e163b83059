import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Text banks, the data container, sheets and their motion, and the sprite lists. */
public class DataRulesTest extends BootedGame
{
    @Test
    public void textBanksWithAndWithoutAnOffsetTable() throws Exception
    {
        // Bank 1 comes with its table; a gap in it and an index past it read as empty.
        assertEquals("Level complete", phone.bank(1, 26));
        assertEquals("", phone.bank(1, 25));
        assertEquals("", phone.bank(1, 500));
        // Without a table the zero bytes end the strings.
        assertTrue((Boolean)phone.call("GameCanvasScreen", "loadTextBank", 4, "AB\0\0C\0".getBytes("ISO-8859-1"), null));
        assertEquals("AB", phone.bank(4, 0));
        assertEquals("", phone.bank(4, 1));
        assertEquals("C", phone.bank(4, 2));
        assertEquals("", phone.bank(4, 3));
        // A loaded bank is kept until it is cleared.
        assertFalse((Boolean)phone.call("GameCanvasScreen", "loadTextBank", 4, "D\0".getBytes("ISO-8859-1"), null));
        assertEquals("AB", phone.bank(4, 0));
        assertTrue((Boolean)phone.call("GameCanvasScreen", "clearBank", 4));
        assertEquals("", phone.bank(4, 0));
        assertFalse((Boolean)phone.call("GameCanvasScreen", "clearBank", 4));
    }

    @Test
    public void containerKeepsZeroSizeChunksNull() throws Exception
    {
        assertTrue((Boolean)phone.call("GameCanvasScreen", "loadDataFile", "/l"));
        assertEquals(46, Array.getLength(phone.get("dataChunks")));
        // Map 8's layout is empty.
        assertNull(phone.element("dataChunks", 35));
        assertEquals(128, ((byte[])phone.element("dataChunks", 0))[0] & 0xff);
        assertFalse((Boolean)phone.call("GameCanvasScreen", "loadDataFile", "/none"));
    }

    @Test
    public void sheetSequencesMoveFightersByTheirCumulativeOffsets() throws Exception
    {
        Object fighters = phone.element("playSheets", 0);
        assertEquals(85, Array.getLength(phone.get(fighters, "seqStart")));
        assertEquals(6, phone.call(fighters, "getSeqId", 22));
        Object player = phone.get("Sprite.player");
        phone.set("Sprite.player.flags", phone.i("Sprite.player.flags") & ~1 | 0x2000000);
        phone.call(player, "setSequence", 6);
        int x = phone.i("Sprite.player.posX");
        // The walk's three frames move 0, 5 and 10 pixels: a tile a loop, kept when it wraps.
        phone.call(player, "advanceFrame");
        assertEquals(x + 2048, phone.i("Sprite.player.posX"));
        phone.call(player, "advanceFrame");
        phone.call(player, "advanceFrame");
        assertEquals(x + 4096, phone.i("Sprite.player.posX"));
        // Facing left mirrors the motion.
        phone.set("Sprite.player.flags", phone.i("Sprite.player.flags") | 1);
        phone.call(player, "setSequence", 51);
        phone.call(player, "advanceFrame");
        phone.call(player, "advanceFrame");
        assertEquals(x, phone.i("Sprite.player.posX"));
    }

    @Test
    public void removeFromDropsEveryCopyAndCloses() throws Exception
    {
        Object a = phone.get("Sprite.player");
        Object b = phone.get("Sprite.camera");
        Object[] list = (Object[])Array.newInstance(phone.type("Sprite"), 5);
        list[0] = a;
        list[1] = a;
        list[2] = b;
        list[3] = a;
        list[4] = b;
        assertEquals(2, phone.call("GameCanvasScreen", "removeFrom", a, list, 5));
        assertSame(b, list[0]);
        assertSame(b, list[1]);
        assertNull(list[2]);
        assertNull(list[4]);
        // A sprite that is not there leaves the list as it is.
        assertEquals(2, phone.call("GameCanvasScreen", "removeFrom", a, list, 2));
        assertSame(b, list[1]);
    }
}
