/*
 * Checks play rules on level 0, or level 7 for the boss, by placing the player, stepping frames,
 * changing fields or running script commands directly, and reading fields back. Most direct
 * changes run with the game frozen, and thaw lets frames run again. Helpers find an actor by type
 * near a column, wait for a sprite to enter a state, and send one command through
 * runScriptCommand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

/** Rules of play on level 0 (level 7 for the boss): checkpoints, health, commands and tasks. */
public class PlayRulesTest extends MenuGame
{
    int column() throws Exception
    {
        return phone.i("Sprite.player.posX") >> 12;
    }

    int health() throws Exception
    {
        return phone.i("Sprite.player.health");
    }

    /** The first actor of the type at the column or next to it, or null. */
    Object actor(int type, int column) throws Exception
    {
        // Scans actors in order up to actorCount and returns the first whose type matches and
        // whose tile column, posX >> 12, is within one of the given column; for column 45 it
        // accepts 44, 45 or 46.
        for(int i = 0; i < phone.i("actorCount"); i++)
        {
            Object a = phone.element("actors", i);
            if(((Number)phone.get(a, "type")).intValue() == type && Math.abs((((Number)phone.get(a, "posX")).intValue() >> 12) - column) <= 1)
                return a;
        }
        return null;
    }

    int field(Object sprite, String name) throws Exception
    {
        return ((Number)phone.get(sprite, name)).intValue();
    }

    /** Waits until the sprite next enters the state. */
    void waitToEnter(Object sprite, int state) throws Exception
    {
        // The first loop waits out the state if the sprite is already in it, so the second catches
        // a fresh entry; each loop stops after 80 frames without failing.
        for(int i = 0; i < 80 && field(sprite, "state") == state; i++)
            phone.frames(1);
        for(int i = 0; i < 80 && field(sprite, "state") != state; i++)
            phone.frames(1);
    }

    void command(int code, int argument) throws Exception
    {
        phone.call("GameCanvasScreen", "runScriptCommand", code, argument);
    }

    @Test
    public void checkpointIsKeptForRetriesAndDroppedByARestart() throws Exception
    {
        phone.set("hintsEnabled", false);
        phone.play(0);
        phone.placePlayer(41, 14);
        phone.frames(4);
        // The checkpoint near column 41 stores respawnX as a pixel shifted left 8: 420 * 8 / 5 =
        // 672, and 672 / 16 is column 42, where the retry later starts.
        assertEquals((420 * 8 / 5) << 8, phone.i("respawnX"));
        // The pickup taken after the checkpoint is back after the retry.
        phone.placePlayer(45, 14);
        phone.frames(4);
        assertNull(actor(15, 45));
        phone.freeze();
        // Command 241 with 100 takes all 100 health, so the player dies and finished becomes 1.
        command(241, 100);
        phone.thaw();
        phone.waitFor("finished", 1, 5000);
        phone.key(Phone.SOFT_RIGHT);
        phone.frames(4);
        assertEquals(42, column());
        assertNotNull(actor(15, 45));
        phone.key(Phone.SOFT_RIGHT);
        phone.select(20);
        // Restarting from the pause menu drops the checkpoint: the player is back at column 3 and
        // respawnX is 30 * 8 / 5 = 48 pixels, again column 3.
        assertEquals(3, column());
        assertEquals((30 * 8 / 5) << 8, phone.i("respawnX"));
    }

    @Test
    public void aReachTakesTheFirstOfTwoRopesInReach() throws Exception
    {
        phone.play(0);
        phone.placePlayer(41, 14);
        phone.frames(2);
        phone.freeze();
        Object player = phone.get("Sprite.player");
        Constructor<?> sprite = phone.type("Sprite").getDeclaredConstructor(int.class, int.class, int.class, int.class, int[].class);
        sprite.setAccessible(true);
        // Two straight ropes, as a layout record makes them, hanging two tiles above the player.
        int x = field(player, "posX") >> 8, y = (field(player, "posY") >> 8) - 32;
        int[] straight = {10, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        Object first = sprite.newInstance(10, 7, x - 16, y, straight);
        Object second = sprite.newInstance(10, 7, x + 16, y, straight);
        // The player is put in state 11 and the loop then allows up to 40 frames for it to take a
        // partner.
        phone.set(player, "state", 11);
        phone.thaw();
        for(int i = 0; i < 40 && phone.get(player, "partner") == null; i++)
            phone.frames(1);
        // Only the first rope is taken: it enters state 1 while the second stays in state 0.
        assertEquals(first, phone.get(player, "partner"));
        assertEquals(1, field(first, "state"));
        assertEquals(0, field(second, "state"));
    }

    @Test
    public void fallsHazardsAndPickupsChangeHealth() throws Exception
    {
        phone.set("hintsEnabled", false);
        phone.play(0);
        // Nine rows down: (9 - 5) * 16.
        phone.placePlayer(48, 5);
        phone.frames(20);
        assertEquals(100 - 64, health());
        phone.placePlayer(45, 14);
        phone.frames(3);
        // At column 45 the pickup of type 15 restores health to the full 100.
        assertEquals(100, health());
        // The spikes come on, then hurt 20 a frame.
        waitToEnter(actor(6, 50), 0);
        phone.placePlayer(50, 14);
        phone.frames(2);
        // After two frames on the spikes at 20 a hit, health is at most 80 and a multiple of 20.
        assertTrue(health() <= 80);
        assertEquals(0, health() % 20);
    }

    @Test
    public void scriptCommandsReachHintsActorsHealthTasksAndTheLevelEnd() throws Exception
    {
        phone.play(0);
        phone.placePlayer(47, 14);
        phone.frames(3);
        phone.freeze();
        command(1, -1);
        // Code 1 with -1 sets hintX to -1; codes 2 and 3 copy their arguments into delayTicks and
        // taskHint.
        assertEquals(-1, phone.i("hintX"));
        command(2, 30);
        assertEquals(30, phone.i("delayTicks"));
        command(3, 2);
        assertEquals(2, phone.i("taskHint"));
        // Code 101 drives the gate and the prop: 0 opens and hides, 1 closes and shows.
        Object gate = actor(6, 58);
        Object prop = actor(19, 58);
        assertEquals(0, field(gate, "state"));
        command(101, 0);
        assertTrue(field(gate, "state") != 0);
        assertTrue((field(prop, "flags") & 0x800000) != 0);
        command(101, 1);
        assertEquals(0, field(prop, "flags") & 0x800000);
        command(241, 30);
        // Code 241 subtracts its argument from health: 100 - 30 = 70, and 300 more stops at 0
        // rather than going negative.
        assertEquals(70, health());
        command(241, 300);
        assertEquals(0, health());
        command(254, 1);
        assertTrue((Boolean)phone.get("cinematicMode"));
        command(254, 0);
        assertFalse((Boolean)phone.get("cinematicMode"));
        command(251, 2);
        assertTrue((Boolean)phone.get("inTask"));
        assertEquals(2, phone.i("taskIndex"));
        // Each task is ended before the next command, so 251 with 2 starts task 2 and 403 then
        // leaves taskIndex at 3.
        phone.call("GameCanvasScreen", "endTask");
        command(403, 0);
        assertEquals(3, phone.i("taskIndex"));
        phone.call("GameCanvasScreen", "endTask");
        command(500, 0);
        // Code 500 ends the level in state 18, the same state the boss test waits for.
        assertEquals(18, phone.i("state"));
    }

    @Test
    public void tasksWaitTheirFramesAndEnd() throws Exception
    {
        phone.play(0);
        phone.freeze();
        // Task 1 is started while frozen; ten frames in it has set taskHint to 1, and it is still
        // running after 40 frames but over after 70.
        phone.call("GameCanvasScreen", "startTask", 1);
        phone.thaw();
        phone.frames(10);
        assertEquals(1, phone.i("taskHint"));
        // 42 48: four seconds of waiting.
        phone.frames(30);
        assertTrue((Boolean)phone.get("inTask"));
        phone.frames(30);
        assertFalse((Boolean)phone.get("inTask"));
    }

    @Test
    public void viewerTaskBlocksUntilItsActorsSequenceIsDoneThenWaits() throws Exception
    {
        phone.select(4);
        phone.select(15);
        // Page 0's task, run as the viewer runs it: 21 and 26 make the actor, 41 (byte 12)
        // waits for its sequence, then 42 waits 12 frames.
        phone.freeze();
        // endTask clears any running task before task 0 is started afresh, and advanceTasks is
        // then called by hand, one call per step.
        phone.call("GameCanvasScreen", "endTask");
        phone.call("GameCanvasScreen", "startTask", 0);
        phone.set("wipePhase", 0);
        phone.call("GameCanvasScreen", "advanceTasks");
        // The blocking command sits 12 bytes past taskPos, so scriptPos must stop there after the
        // first step.
        int blocked = phone.i("taskPos") + 12;
        assertEquals(blocked, phone.i("scriptPos"));
        Object actor = phone.element("taskActors", 1);
        // While flag 0x20000000 is set on the task's second actor, twenty more steps leave
        // scriptPos at the same byte.
        phone.set(actor, "flags", field(actor, "flags") | 0x20000000);
        for(int i = 0; i < 20; i++)
            phone.call("GameCanvasScreen", "advanceTasks");
        assertEquals(blocked, phone.i("scriptPos"));
        phone.set(actor, "flags", field(actor, "flags") & ~0x20000000);
        int frames = 0;
        while((Boolean)phone.get("inTask") && frames < 40)
        {
            phone.call("GameCanvasScreen", "advanceTasks");
            frames++;
        }
        // Once the flag is cleared the task ends after 16 steps, 12 of them the wait of command
        // 42.
        assertEquals(4 + 12, frames);
    }

    @Test
    public void bossDiesOnlyWhenCrushedWhileDownAndEndsTheLevel() throws Exception
    {
        phone.set("unlockedLevel", 8);
        phone.play(7);
        phone.placePlayer(111, 14);
        phone.frames(3);
        // The crusher pushes the boss out from under it while it is not falling.
        Object boss = actor(0x70002, 121);
        Object crusher = actor(0x20008, 122);
        assertEquals(4, ((int[])phone.get(boss, "vars"))[8]);
        phone.freeze();
        phone.call(boss, "hurt", 50, false);
        // An ordinary hurt of 50 leaves the boss at 200 health.
        assertEquals(200, field(boss, "health"));
        phone.thaw();
        // Knocked down under the crusher some ticks before it falls.
        waitToEnter(crusher, 2);
        phone.frames(12);
        phone.freeze();
        // While frozen, 12 frames after the crusher entered state 2, the boss is put in state 4
        // with vars[10] at 30 and moved to the crusher's posX; the test then waits up to 8000 ms
        // for state 18, the level end.
        phone.set(boss, "state", 4);
        ((int[])phone.get(boss, "vars"))[10] = 30;
        phone.set(boss, "posX", field(crusher, "posX"));
        phone.thaw();
        phone.waitFor("state", 18, 8000);
    }
}
