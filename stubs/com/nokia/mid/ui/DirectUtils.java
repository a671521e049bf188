/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
 * 16-bit ARGB 4444 pixels through the MIDP Graphics; manipulation 8192 mirrors each row, 0 draws
 * as is. The pixels go through an RGB image and drawImage, since this host's drawRGB writes
 * straight into the screen buffer past the translation and the clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];
				boolean flip = (manipulation & 8192) != 0;
				for (int row = 0; row < height; row++)
				{
					for (int column = 0; column < width; column++)
					{
						int p = pixels[offset + row * scanlength + column];
						// Each 4-bit channel n becomes the 8-bit value n * 17.
						int argb = ((p >> 12 & 15) * 0x11000000) | ((p >> 8 & 15) * 0x110000) | ((p >> 4 & 15) * 0x1100) | ((p & 15) * 0x11);
						rgb[row * width + (flip ? width - 1 - column : column)] = transparency ? argb : argb | 0xff000000;
					}
				}
				g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
