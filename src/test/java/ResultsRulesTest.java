/*
 * Sets the end-of-level counters while frozen, opens the results screen as state 19 and reads back
 * the score, the high score table, the unlocked level and the width of the drawn medal line. The
 * medal is checked by comparing the lit pixel span on screen with the laid-out width of one of
 * three bank strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The results screen's score, medal, high score and unlock. */
public class ResultsRulesTest extends BootedGame
{
    /** Opens the results of a level as completeLevel leaves them, and returns the score. */
    int results(int level, int bonus, int kills, int ticks, int deaths) throws Exception
    {
        phone.freeze();
        phone.set("selectedLevel", level);
        phone.set("bonusCount", bonus);
        phone.set("killCount", kills);
        phone.set("timeTicks", ticks);
        phone.set("deathCount", deaths);
        // screenTick -1 and state 19 are set together so the next frames run the results screen
        // from its start, and three frames let it compute the score.
        phone.set("screenTick", -1);
        phone.set("state", 19);
        phone.thaw();
        phone.frames(3);
        return phone.i("score");
    }

    /** Width of the drawn medal line, in pixels. */
    int medalWidth() throws Exception
    {
        int first = -1, last = -1;
        // Each of the 128 columns is tested at row 93; the span runs from the first to the last
        // column with drawn pixels, inclusive.
        for(int x = 0; x < 128; x++)
            if(phone.pixels(-1, x, 93, 1, 7) > 0)
            {
                if(first < 0)
                    first = x;
                last = x;
            }
        return last - first + 1;
    }

    int textWidth(String text) throws Exception
    {
        phone.call(phone.get("font"), "layoutText", null, text, 0, 0, true);
        return phone.i("SpriteSheet.textWidth");
    }

    @Test
    public void scoreMedalHighScoreAndUnlock() throws Exception
    {
        // 3000 for level 2, 200 bonus, 300 for kills, -120 for 120 s and -500 for a death.
        assertEquals(2880, results(2, 4, 3, 1200, 1));
        assertTrue((Boolean)phone.get("newHighScore"));
        assertEquals(2880, ((int[])phone.get("highScores"))[2]);
        assertEquals(4, phone.i("unlockedLevel"));
        assertEquals(textWidth(phone.bank(1, 66)), medalWidth());

        // Rates from the first case: 50 per bonus, 100 per kill, -1 per 10 ticks and -500 per
        // death; two bonuses give 3000 + 100 + 300 - 120 - 500 = 2780, below the 2880 kept.
        assertEquals(2780, results(2, 2, 3, 1200, 1));
        assertFalse((Boolean)phone.get("newHighScore"));
        assertEquals(2880, ((int[])phone.get("highScores"))[2]);

        // Nine bonuses give 450 and a total of 3130, enough for the medal of bank string 67.
        assertEquals(3130, results(2, 9, 3, 1200, 1));
        assertEquals(textWidth(phone.bank(1, 67)), medalWidth());

        // At level 0 the time costs 1200 and three deaths 1500, and the score stops at 0; bank
        // string 65's medal shows and unlockedLevel stays 4.
        assertEquals(0, results(0, 0, 0, 12000, 3));
        assertEquals(textWidth(phone.bank(1, 65)), medalWidth());
        assertEquals(4, phone.i("unlockedLevel"));
    }
}
