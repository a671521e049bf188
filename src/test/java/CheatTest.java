import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest
{
	static int selectMask() throws Exception
	{
		return ((Number)Phone.get("GameCanvas", "selectMask")).intValue();
	}

	@Test
	public void theTitleKeySequenceUnlocksDeathsOffAndTheLevelEnd() throws Exception
	{
		Phone.start();
		// In play, # and * do nothing before the sequence
		Phone.newGame();
		Phone.keys("#*");
		assertTrue((Boolean)Phone.get("GameCanvas", "deathsOn"));
		assertEquals(2, Phone.state());
		Phone.quitToTitle();

		// A wrong key starts the sequence again
		Phone.keys("1303130130");
		assertEquals(0x41, selectMask());
		Phone.press(Phone.DOWN);
		assertEquals(1, selectMask());
		assertEquals(0, Phone.number(((Object[])Phone.get("GameCanvas", "menus"))[0], "cursor"));

		Phone.newGame();
		Phone.press('#');
		assertFalse((Boolean)Phone.get("GameCanvas", "deathsOn"));
		// Walking into the monster kills only with deaths on
		Object monster = Phone.actor("monsters", 0);
		for (int i = 0; i < 10; i++, Thread.sleep(100))
			Phone.place(Phone.number(monster, "posX"), 162);
		assertTrue(Phone.playerState() != 3);
		Phone.press('#');
		assertTrue((Boolean)Phone.get("GameCanvas", "deathsOn"));
		Phone.place(Phone.number(monster, "posX"), 162);
		Phone.waitFor(() -> Phone.playerState() == 3);
		Phone.waitFor(() -> Phone.state() == 2 && Phone.playerState() != 3);
		Phone.press('*');
		assertEquals(7, Phone.state());
	}
}
