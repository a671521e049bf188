import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title menus, each through the keys a user presses. One game runs per JVM, so the jobs run
 * in one sequence.
 */
public class MenuTest
{
	static Object menu(int index) throws Exception
	{
		return ((Object[])Phone.get("GameCanvas", "menus"))[index];
	}

	static int selectMask() throws Exception
	{
		return ((Number)Phone.get("GameCanvas", "selectMask")).intValue();
	}

	@Test
	public void titleMenus() throws Exception
	{
		Phone.start();
		// A harmless mistake: up at the top of the list and a digit key move nothing
		Phone.press(Phone.UP);
		Phone.press('7');
		assertEquals(0, Phone.number(menu(0), "cursor"));
		assertEquals(1, selectMask());

		// Help, High scores and About open their screens; any soft or fire key returns
		int[] screens = { 2, 3, 4 };
		for (int i = 0; i < screens.length; i++)
		{
			for (int k = 0; k < screens[i]; k++)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(1 << (screens[i] + 1), selectMask());
			Phone.press(Phone.DOWN);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(1, selectMask());
			for (int k = 0; k < screens[i]; k++)
				Phone.press(Phone.UP);
		}
		assertEquals("Ann - 80", ((String[])Phone.field(menu(4), "items"))[0]);

		// Options: the box under the cursor toggles; back applies the boxes and the title music stops
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(4, selectMask());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertArrayEquals(new boolean[] { false, true, false }, (boolean[])Phone.field(menu(2), "checked"));
		int mark = Phone.mark();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, selectMask());
		assertFalse((Boolean)Phone.get("GameCanvas", "musicOn"));
		assertFalse((Boolean)Phone.get("GameCanvas", "vibrationOn"));
		assertTrue(Phone.printedSince(mark).contains("Sound.stop"));

		// Exit writes the config; the next start brings the boxes back as left
		for (int k = 0; k < 5; k++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(9, Phone.state());
		Phone.restart();
		assertArrayEquals(new boolean[] { false, true, false }, (boolean[])Phone.field(menu(2), "checked"));

		// New game lists the levels reached so far and the last entry; picking one loads it
		assertEquals(6, Phone.number(menu(0), "count"));
		Phone.press(Phone.FIRE);
		assertEquals(2, selectMask());
		assertEquals(2, Phone.number(menu(1), "count"));
		assertEquals("Level 1", ((String[])Phone.field(menu(1), "items"))[0]);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2);

		// The level saved at its start, so Continue now leads the main menu
		Phone.quitToTitle();
		assertEquals(7, Phone.number(menu(0), "count"));
		assertEquals("Continue", ((String[])Phone.field(menu(0), "items"))[0]);
	}
}
