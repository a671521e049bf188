/*
 * Starts the game and checks that the title screen comes up with its menu open, selectMask at 1,
 * and a first menu of six items beginning with "New game".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void reachesTheTitleScreenWithItsMainMenu() throws Exception
	{
		Phone.start();
		assertTrue((Boolean)Phone.get("GameCanvas", "menuOpen"));
		assertEquals(1, ((Number)Phone.get("GameCanvas", "selectMask")).intValue());
		Object menu = ((Object[])Phone.get("GameCanvas", "menus"))[0];
		String[] items = (String[])Phone.field(menu, "items");
		assertEquals("New game", items[0]);
		assertEquals(6, Phone.number(menu, "count"));
	}
}
