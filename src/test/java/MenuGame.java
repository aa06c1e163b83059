import org.junit.After;
import org.junit.Before;

/** A new game for each test, started and taken to the main menu. */
abstract class MenuGame
{
    Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu();
    }

    @After
    public void stop() throws Exception
    {
        phone.thaw();
        phone.stop();
    }
}
