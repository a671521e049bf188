/*
 * Base canvas for the game: it loads sounds from a bundled file, runs the repaint loop, decodes
 * palette animations and maps key codes. The loop runs on its own thread while the thread field
 * still refers to that thread, and each pass repaints and calls render. At most one Sound plays at
 * a time, tracked in currentSound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

abstract class GameCanvas2 extends FullCanvas implements Runnable
{
	static Sound[] sounds;
	Thread thread;
	static Sound currentSound;
	static long lastFrameTime;
	/**
	 * Shared palette scratch for readAnimation. It only grows until resetPaletteBuffer shrinks it
	 * back to one slot.
	 */
	static short[] paletteBuffer = new short[1];

	static void applySoundState()
	{
		// Stops when either flag is off. Plays sound 0 when both are set and state is not 2.
		if (!GameCanvas.soundOn || !GameCanvas.musicOn)
		{
			stopSound( 0 );
		}

		if (GameCanvas.state != 2 && GameCanvas.soundOn && GameCanvas.musicOn)
		{
			playSound( 0 );
		}
	}

	static void resetPaletteBuffer()
	{
		paletteBuffer = new short[1];
	}

	// Palette, frame widths, then one palette index byte per pixel
	static Animation readAnimation(short animationId, DataInputStream stream) throws Exception
	{
		Animation animation = new Animation();
		int colorCount;
		// The palette buffer is shared and only grows. Pixels are copied out of it, so reuse is
		// harmless.
		if ((colorCount = stream.readShort()) > paletteBuffer.length)
		{
			paletteBuffer = new short[colorCount];
		}
		short[] palette = paletteBuffer;
		int i = colorCount;
		while (--i >= 0)
		{
			palette[i] = stream.readShort();
		}
		animation.width = stream.readShort();
		animation.rows = stream.readShort();
		int frameCount;
		animation.starts = new short[frameCount = stream.readShort()];
		animation.ends = new short[frameCount];
		animation.widths = new short[frameCount];
		animation.offsets = new short[frameCount];
		animation.total = 0;
		while (--frameCount >= 0)
		{
			// Frames are read last to first. Each width is the strip width minus both trims: width
			// 32, start 4, end 6 gives 22, and total sums these widths.
			animation.total += (animation.widths[frameCount] = (short)(animation.width - (animation.starts[frameCount] = stream.readShort()) - (animation.ends[frameCount] = stream.readShort())));
		}
		// Offsets are running sums of widths, so each frame owns its own column range: widths 22
		// and 20 give offsets 0 and 22. Slot 0 keeps its default of 0.
		for (int offsetIndex = 1, widthCount = animation.widths.length; offsetIndex < widthCount; offsetIndex++)
			{
			animation.offsets[offsetIndex] = (short)(animation.offsets[offsetIndex - 1] + animation.widths[offsetIndex - 1]);
		}
		short[] pixels;
		// Pixels are row-major, total columns per row and rows rows, filled from the last byte
		// back. At end of stream read returns -1, which throws on the palette lookup.
		i = (pixels = animation.pixels = new short[animation.total * animation.rows]).length;
		while (--i >= 0)
		{
			pixels[i] = palette[stream.read()];
		}
		return animation;
	}

	abstract void render(Graphics g);

	// Digit, star and pound keys pass through; soft and direction keys map to small codes
	static int mapKey(int keyCode)
	{
		int result = 0;
		switch (keyCode) {
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
		case KEY_STAR:
		case KEY_POUND:
			return keyCode;
		case -8:
		case -7:
			result = 2;
			break;
		case -6:
			result = 1;
			break;
		case -5:
			result = 7;
			break;
		case -4:
			result = 6;
			break;
		case -3:
			result = 5;
			break;
		case -2:
			result = 4;
			break;
		case -1:
			result = 3;
			break;
		}
		return result;
	}

	public void paint(Graphics graphics)
	{
		render(graphics);
	}

	static void stopSound(int i)
	{
		try {
			if (currentSound != null)
			{
				currentSound.stop();
			}
		}
		catch (Exception ex)
		{
		}
		currentSound = null;
	}

	static void playSound(int i)
	{
		try {
			if (currentSound != null)
			{
				currentSound.stop();
			}

			currentSound = sounds[i];
			// Sound 0 is asked to loop 200 times and every other sound plays once. Any failure
			// clears currentSound.
			currentSound.play(i == 0 ? 200: 1);
		}
		catch (Exception ex)
		{
			currentSound = null;
		}
	}

	public void run()
	{
		Thread currentThread = Thread.currentThread();
		try {
			// Exits once stopLoop clears thread or startLoop replaces it, so an older loop thread
			// ends by itself.
			while (currentThread == this.thread)
			{
				long frameStart = System.currentTimeMillis();
				// The short sleep and the yield give other threads time between frames.
				Thread.sleep(3L);
				repaint();
				serviceRepaints();
				lastFrameTime = frameStart;

				Thread.yield();
			}
			return;
		}
		catch (Exception ex)
		{
		}
	}

	public synchronized void startLoop()
	{
		this.thread = new Thread(this);
		this.thread.start();
	}

	public synchronized void stopLoop()
	{
		this.thread = null;
	}

	GameCanvas2(boolean fullScreen)
	{
		try {
			// The file holds a count byte, then per sound a two-byte big-endian length and its
			// data: bytes 0x01 0x20 give 288. Errors are swallowed, leaving sounds null or partly
			// filled.
			DataInputStream source = new DataInputStream("L".getClass().getResourceAsStream("/snd.bin"));
			sounds = new Sound[source.read()];

			for (int i = 0; i < sounds.length; i++)
			{
				byte[] data = new byte[source.read() << 8 | source.read()];
				source.readFully(data);
				sounds[i] = new Sound(data, 1);
			}

			source.close();
			return;
		}
		catch (Exception ex)
		{
		}
	}

	static void vibrate()
	{
		try
		{
			if (GameCanvas.vibrationOn)
			{
				DeviceControl.stopVibra();
				// Stopping first makes repeated calls restart the 200 ms pulse at level 50 rather
				// than overlap.
				DeviceControl.startVibra(50, 200L);
			}
		}
		catch (Exception ex)
		{
		}
	}

}
