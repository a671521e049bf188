import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Game in the emulator's Headless host inside the test JVM (surefire forks a
 * JVM per test class), sends it key codes and reads what the game did: its static fields, through
 * the MIDlet's class loader, and the lines the Nokia stand-ins print.
 */
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	// The game's classes, kept past the game's exit
	static ClassLoader loader;

	/**
	 * Starts the game and waits for the title screen with its main menu.
	 */
	static void start() throws Exception
	{
		System.setOut(new PrintStream(printed, true));
		Headless.main(new String[] { "--classpath", "target/classes", "Game" });
		title();
	}

	/**
	 * Starts the game again in the same host, with the record stores it left.
	 */
	static void restart() throws Exception
	{
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		title();
	}

	static void title() throws Exception
	{
		ClassLoader last = loader;
		waitFor(() -> {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			return midlet != null && midlet.getClass().getName().equals("Game") && midlet.getClass().getClassLoader() != last;
		});
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor(() -> state() == 0);
		press(FIRE);
		waitFor(() -> state() == 1 && get("GameCanvas", "menus") != null);
	}

	/**
	 * Starts the game and its first level.
	 */
	static void startLevel() throws Exception
	{
		start();
		newGame();
	}

	/**
	 * Starts the first level from the title menu.
	 */
	static void newGame() throws Exception
	{
		if (((Boolean)get("GameCanvas", "hasSave")).booleanValue())
			press(DOWN);
		press(FIRE);
		press(FIRE);
		waitFor(() -> state() == 2);
	}

	/**
	 * Restarts the level through the in-game menu, with fresh objects and counters.
	 */
	static void restartLevel() throws Exception
	{
		waitFor(() -> state() == 2 && playerState() != 3, 15000);
		press(LEFT_SOFT);
		press(FIRE);
		waitFor(() -> state() == 2);
		set("GameCanvas", "deathsOn", Boolean.TRUE);
	}

	/**
	 * Puts the player at x, y; the game goes on from there.
	 */
	static void place(int x, int y) throws Exception
	{
		Object player = player();
		Object body = field(player, "body");
		setField(player, "posX", x);
		setField(player, "posY", y);
		setField(body, "x", x);
		setField(body, "y", y);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) throws Exception
	{
		// The display a key went to, since a key that exits the game takes the display away
		DisplayAccess display = display();
		display.keyPressed(key);
		display.keyReleased(key);
		Thread.sleep(60);
	}

	static void keys(String keys) throws Exception
	{
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	static void hold(int key, long millis) throws Exception
	{
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(60);
	}

	static Class<?> gameClass(String name) throws Exception
	{
		return loader.loadClass(name);
	}

	static Object get(String className, String name) throws Exception
	{
		Field field = gameClass(className).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void set(String className, String name, Object value) throws Exception
	{
		Field field = gameClass(className).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object field(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void setField(Object object, String name, Object value) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	static int number(Object object, String name) throws Exception
	{
		return ((Number)field(object, name)).intValue();
	}

	static int state() throws Exception
	{
		return ((Number)get("GameCanvas", "state")).intValue();
	}

	static Object player() throws Exception
	{
		return get("GameCanvas", "mainPlayer");
	}

	static int playerX() throws Exception
	{
		return number(player(), "posX");
	}

	static int playerY() throws Exception
	{
		return number(player(), "posY");
	}

	static int playerState() throws Exception
	{
		return number(player(), "state");
	}

	/**
	 * Quit in the in-game menu, with a score that does not ask for a name.
	 */
	static void quitToTitle() throws Exception
	{
		press(LEFT_SOFT);
		press(UP);
		press(FIRE);
		waitFor(() -> state() == 1 && get("GameCanvas", "menus") != null);
	}

	/**
	 * Shoots the monster from the right, with a coin.
	 */
	static void shootTheMonster() throws Exception
	{
		place(300, 162);
		press(LEFT);
		waitFor(() -> playerState() == 0);
		press(FIRE);
		waitFor(() -> count("killCount") == 1);
	}

	static int count(String name) throws Exception
	{
		return ((Number)get("Actor", name)).intValue();
	}

	static Object actor(String array, int index) throws Exception
	{
		return ((Object[])get("GameCanvas", array))[index];
	}

	static String printedSince(int mark)
	{
		return printed.toString().substring(mark);
	}

	static int mark()
	{
		return printed.toString().length();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		waitFor(condition, 10000);
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting, game state " + state());
			Thread.sleep(20);
		}
	}
}
