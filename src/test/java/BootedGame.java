import org.junit.AfterClass;
import org.junit.BeforeClass;

/** One booted game for a whole test class, its frames stopped so its methods can be called. */
abstract class BootedGame
{
    static Phone phone;

    @BeforeClass
    public static void boot() throws Exception
    {
        phone = Phone.start();
        phone.freeze();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        phone.thaw();
        phone.stop();
    }
}
