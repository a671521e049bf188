/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker, printed
 * as one line a call with the sound's size and the loop count asked for.
 */
package com.nokia.mid.sound;

public class Sound
{
	private final int size;

	public Sound(byte[] data, int type)
	{
		size = data.length;
	}

	public void play(int loop)
	{
		System.out.println("Sound.play " + size + " bytes, loop " + loop);
	}

	public void stop()
	{
		System.out.println("Sound.stop " + size + " bytes");
	}
}
