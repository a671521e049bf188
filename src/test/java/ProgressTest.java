/*
 * Drives the game through the Phone helper, which reads and sets GameCanvas and Actor fields by
 * name, to check lives and checkpoints, the exit's results menu, name entry for a high score after
 * the last level, and Continue from the title. Each test moves the player to fixed coordinates and
 * then polls with waitFor until the game state or the player state reaches the value it expects.
 * The lives and menuItems helpers read the canvas fields that the assertions compare.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Checkpoints, deaths, the exit and what follows it, and Continue.
 */
public class ProgressTest extends LevelTest
{
	static int lives() throws Exception
	{
		// The value is read through Number because the tests store it as a byte.
		return ((Number)Phone.get("GameCanvas", "lives")).intValue();
	}

	static String[] menuItems() throws Exception
	{
		Object menu = ((Object[])Phone.get("GameCanvas", "menus"))[0];
		// The items array can hold more slots than are in use, so only the first count entries are
		// kept and assertArrayEquals sees just the live items.
		return Arrays.copyOf((String[])Phone.field(menu, "items"), Phone.number(menu, "count"));
	}

	static void dieInThePit() throws Exception
	{
		// The test treats player state 3 as the death that this spot in the level causes.
		Phone.place(668, 162);
		Phone.waitFor(() -> Phone.playerState() == 3);
	}

	@Test
	public void deathsResumeFromTheLastSaveUntilNoLifeIsLeft() throws Exception
	{
		dieInThePit();
		// Three seconds later the level resumes from the save made at its start, one life fewer
		Thread.sleep(2500);
		assertEquals(2, Phone.state());
		Phone.waitFor(() -> Phone.state() == 2 && Phone.playerState() != 3);
		// The save made at the level's start puts the player at x 20.
		assertEquals(20, Phone.playerX());
		assertEquals(2, lives());

		// Touching the checkpoint saves there
		Phone.place(636, 162);
		Phone.waitFor(() -> ((Number)Phone.get("GameCanvas", "lastCheckpoint")).intValue() == 1);
		dieInThePit();
		Phone.waitFor(() -> Phone.state() == 2 && Phone.playerState() != 3);
		// The respawn only has to land within 4 pixels of the checkpoint.
		assertEquals(636, Phone.playerX(), 4);
		assertEquals(1, lives());

		// A save with no life left opens the death menu, where Restart starts afresh
		Phone.set("GameCanvas", "lives", (byte)0);
		// Clearing the checkpoint makes touching it again save anew, this time with no life left.
		Phone.set("GameCanvas", "lastCheckpoint", -1);
		Phone.place(636, 162);
		Phone.waitFor(() -> ((Number)Phone.get("GameCanvas", "lastCheckpoint")).intValue() == 1);
		dieInThePit();
		Phone.waitFor(() -> Phone.state() == 6);
		assertArrayEquals(new String[] { "Quit", "Restart" }, menuItems());
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2);
		// Restarting gives back the full three lives.
		assertEquals(3, lives());
	}

	@Test
	public void theExitShowsTheResultsAndAnyKeyLoadsTheNextLevel() throws Exception
	{
		Phone.place(724, 162);
		Phone.waitFor(() -> Phone.state() == 7);
		String[] results = menuItems();
		assertEquals("Kills 0/1", results[2]);
		// The time is passed as the message so that a mismatch shows it.
		assertTrue(results[3], results[3].matches("Time 0:0:\\d+"));
		// Any key works here; '5' is not a menu key.
		Phone.press('5');
		Phone.waitFor(() -> Phone.state() == 2);
		assertEquals(1, ((Number)Phone.get("GameCanvas", "levelIndex")).intValue());
		assertEquals(1, ((Number)Phone.get("GameCanvas", "bestLevel")).intValue());
	}

	@Test
	public void afterTheTwelfthLevelAHighScoreAsksForAName() throws Exception
	{
		// Index 11 is the twelfth level, counting from zero.
		Phone.set("GameCanvas", "levelIndex", (short)11);
		Phone.set("Actor", "coinCount", (short)30);
		Phone.place(724, 162);
		Phone.waitFor(() -> Phone.state() == 7);
		Phone.press(Phone.FIRE);
		assertEquals(8, Phone.state());
		assertEquals("All levels", menuItems()[0]);
		// 2 points a coin above the first ten: 40 beats the lowest of the table
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.state());
		Phone.keys("2223");
		Object entry = ((Object[])Phone.get("GameCanvas", "menus"))[1];
		assertEquals("cd", ((String[])Phone.field(entry, "items"))[0]);
		Phone.press(Phone.RIGHT_SOFT);
		// The right soft key deletes the last letter.
		assertEquals("c", ((String[])Phone.field(entry, "items"))[0]);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 1 && Phone.get("GameCanvas", "menus") != null);
		// The fifth menu is the score table, and the new score appears as its fourth row.
		Object scores = ((Object[])Phone.get("GameCanvas", "menus"))[4];
		assertEquals("c - 40", ((String[])Phone.field(scores, "items"))[3]);
		Phone.newGame();
	}

	@Test
	public void continueBringsBackTheSavedLevel() throws Exception
	{
		Phone.set("GameCanvas", "deathsOn", Boolean.FALSE);
		Phone.hold(Phone.RIGHT, 3000);
		Phone.shootTheMonster();
		Phone.place(636, 162);
		Phone.waitFor(() -> ((Number)Phone.get("GameCanvas", "lastCheckpoint")).intValue() == 1);
		// Continue must restore at least this much time.
		long elapsed = ((Number)Phone.get("GameCanvas", "elapsed")).longValue();

		// Quit (the score does not beat the table) and Continue from the title
		Phone.quitToTitle();
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2);
		assertEquals(636, Phone.playerX(), 4);
		assertEquals(13, Phone.count("coinCount"));
		assertEquals(1, Phone.count("keyCount"));
		assertEquals(1, Phone.count("killCount"));
		assertEquals(0, ((Number)Phone.get("GameCanvas", "collectibleCount")).intValue());
		// The monster shot before the save stays in state 3 after Continue.
		assertEquals(3, Phone.number(Phone.actor("monsters", 0), "state"));
		assertTrue(((Number)Phone.get("GameCanvas", "elapsed")).longValue() >= elapsed);
		assertEquals(2, lives());
	}
}
