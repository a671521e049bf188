import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sound stand-in prints "Sound.play N bytes" for sound N - 1 (the data holds sound i as i + 1
 * bytes): 1 shot, 2 death, 3 key, 4 coin, 5 spring, 6 level start, 7 level complete.
 */
public class SoundTest
{
	static boolean played(String printed, int sound)
	{
		return printed.contains("Sound.play " + (sound + 1) + " bytes, loop 1");
	}

	@Test
	public void effectsPlayOnlyWithSoundOnAndADeathVibratesWithTheThirdOption() throws Exception
	{
		Phone.start();
		int mark = Phone.mark();
		Phone.newGame();
		Phone.hold(Phone.RIGHT, 3000);
		Phone.shootTheMonster();
		Phone.place(290, 100);
		Thread.sleep(1000);
		Phone.place(668, 162);
		Phone.waitFor(() -> Phone.playerState() == 3);
		Phone.waitFor(() -> Phone.state() == 2 && Phone.playerState() != 3, 8000);
		Phone.place(724, 162);
		Phone.waitFor(() -> Phone.state() == 7);
		String printed = Phone.printedSince(mark);
		for (int sound = 1; sound <= 7; sound++)
			assertTrue("sound " + sound, played(printed, sound));
		assertTrue(printed.contains("DeviceControl.startVibra"));

		// Sound and vibration off with music on: applying stops the music, and the next level
		// plays and vibrates nothing
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2);
		Phone.quitToTitle();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		mark = Phone.mark();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.newGame();
		Phone.hold(Phone.RIGHT, 3000);
		Phone.place(668, 162);
		Phone.waitFor(() -> Phone.playerState() == 3);
		printed = Phone.printedSince(mark);
		assertFalse(printed, printed.contains("loop 1"));
		assertFalse(printed, printed.contains("loop 200"));
		assertFalse(printed.contains("DeviceControl"));
	}
}
