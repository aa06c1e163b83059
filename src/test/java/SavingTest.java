import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ../shared/JOBS.md 17: what the record store keeps from one start to the next. */
public class SavingTest
{
    @Test
    public void settingsUnlocksAndHighScoresAreReadBackAtTheNextStart() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.play(0);
        phone.finishLevel();
        phone.key(Phone.FIRE);
        int score = phone.i("score");
        phone.stop();

        phone = Phone.restart();
        assertEquals(1, phone.i("cursor"));
        assertEquals(2, phone.i("unlockedLevel"));
        assertEquals(score, ((int[])phone.get("highScores"))[0]);
        assertEquals(2, phone.i("Sprite.optionMask") & 2);
        assertEquals(2, phone.i("itemsUnlocked"));
        // Continue, in the play menu, is open now.
        phone.toMainMenu();
        phone.select(1);
        assertEquals(1, phone.i("cursor"));
        phone.stop();
    }
}
