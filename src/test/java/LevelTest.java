import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Tests in the first level: the game starts once per test class, and each test restarts the level
 * through the in-game menu.
 */
public abstract class LevelTest
{
	@BeforeClass
	public static void startLevel() throws Exception
	{
		Phone.startLevel();
	}

	@Before
	public void restartLevel() throws Exception
	{
		Phone.restartLevel();
	}
}
