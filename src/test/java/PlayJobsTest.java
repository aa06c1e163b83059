/*
 * Plays level 0 through its intro, movement, a cut scene, death, the pause menu and the level end,
 * each test starting from MenuGame's phone and reading game fields by name. Positions are fixed
 * point: posX and posY shifted right by 12 give the tile column and row, so 7 * 4096 is exactly
 * column 7. States seen here are 15 for the level intro, 16 for play, 17 for the pause menu and 12
 * after quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of play, each from the MIDlet's start (../shared/JOBS.md 6 to 10 and 16). */
public class PlayJobsTest extends MenuGame
{
    int column() throws Exception
    {
        return phone.i("Sprite.player.posX") >> 12;
    }

    int row() throws Exception
    {
        return phone.i("Sprite.player.posY") >> 12;
    }

    @Test
    public void levelIntroLoadsTheLevelAndAKeyStartsPlay() throws Exception
    {
        phone.select(1);
        phone.select(7);
        phone.key(Phone.FIRE);
        assertEquals(15, phone.i("state"));
        // The test waits up to 5000 ms for levelId to reach 0, then four frames, before reading
        // the map width and the start column.
        phone.waitFor("levelId", 0, 5000);
        phone.frames(4);
        assertEquals(128, phone.i("mapWidth"));
        assertEquals(3, column());
        phone.key(Phone.FIRE);
        assertEquals(16, phone.i("state"));
    }

    @Test
    public void playerWalksToTheStepAndClimbsIt() throws Exception
    {
        phone.set("hintsEnabled", false);
        phone.play(0);
        // Holding RIGHT for 30 frames walks the player until the step stops it, exactly at column
        // 7 on row 12.
        phone.hold(Phone.RIGHT, 30);
        phone.frames(3);
        assertEquals(7 * 4096, phone.i("Sprite.player.posX"));
        assertEquals(12, row());
        phone.key(Phone.UP);
        // UP at the step starts sequence 23; six frames later the climb has lifted the player one
        // row and moved it to column 9.
        assertEquals(23, phone.i("Sprite.player.sequence"));
        phone.frames(6);
        assertEquals(11, row());
        assertEquals(9, column());
        // The HUD's health bar is full.
        assertEquals(92, phone.i("lastHealthBar"));
    }

    @Test
    public void cutSceneRunsFromItsTriggerAndTheRightSoftKeySkipsIt() throws Exception
    {
        phone.play(0);
        phone.placePlayer(117, 14);
        // The trigger runs once the view has reached it, up to three frames later.
        phone.frames(4);
        assertTrue((Boolean)phone.get("inTask"));
        phone.frames(6);
        Object actor = phone.element("taskActors", 0);
        assertNotNull(actor);
        int cameraX = phone.i("Sprite.camera.posX");
        phone.frames(24);
        // Between frames 10 and 34 of the scene the camera pans, so its posX must differ from the
        // earlier reading.
        assertTrue(phone.i("Sprite.camera.posX") != cameraX);
        phone.frames(24);
        assertEquals(2, phone.i("taskHint"));
        phone.key(Phone.SOFT_RIGHT);
        assertFalse((Boolean)phone.get("inTask"));
        // Skipping with SOFT_RIGHT ends the task and leaves the player where the scene's first
        // actor stood.
        assertEquals(phone.get(actor, "posX"), phone.get("Sprite.player.posX"));
    }

    @Test
    public void deathOffersRetryFromTheStartAndQuit() throws Exception
    {
        phone.play(0);
        phone.placePlayer(74, 14);
        // Column 74 kills the player; waitFor allows 8000 ms for finished to become 1.
        phone.waitFor("finished", 1, 8000);
        phone.key(Phone.SOFT_RIGHT);
        // SOFT_RIGHT retries: health is back to 100, the death is counted, and with no checkpoint
        // reached the player restarts at column 3.
        assertEquals(0, phone.i("finished"));
        assertEquals(1, phone.i("deathCount"));
        assertEquals(100, phone.i("Sprite.player.health"));
        assertEquals(3, column());
        phone.placePlayer(74, 14);
        phone.waitFor("finished", 1, 8000);
        // After the second death SOFT_LEFT quits to state 12 with no level loaded, levelId -1.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor("state", 12, 3000);
        assertEquals(-1, phone.i("levelId"));
    }

    @Test
    public void pauseMenuResumesAndRestartsTheLevel() throws Exception
    {
        phone.play(0);
        phone.placePlayer(45, 14);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(17, phone.i("state"));
        assertEquals(5, phone.i("curMenu"));
        phone.key(Phone.FIRE);
        assertEquals(16, phone.i("state"));
        // Resuming keeps the player at column 45; item 20 of the pause menu restarts the level at
        // column 3.
        assertEquals(45, column());
        phone.key(Phone.SOFT_RIGHT);
        phone.select(20);
        assertEquals(16, phone.i("state"));
        assertEquals(3, column());
    }

    @Test
    public void levelEndShowsStoryResultsAndTheNewMoveThenTheNextLevel() throws Exception
    {
        phone.play(0);
        phone.finishLevel();
        int score = phone.i("score");
        assertTrue(score > 0);
        // Level 0's score lands in highScores slot 0, and unlockedLevel becomes 2.
        assertEquals(score, ((int[])phone.get("highScores"))[0]);
        assertEquals(2, phone.i("unlockedLevel"));
        phone.key(Phone.FIRE);
        assertEquals(8, phone.i("state"));
        assertEquals(8, phone.i("menuIndex"));
        // FIRE leaves the results for state 8 with menuIndex 8; SOFT_RIGHT then goes on to the
        // intro of level 1.
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(15, phone.i("state"));
        assertEquals(1, phone.i("selectedLevel"));
    }
}
