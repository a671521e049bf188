/*
 * Draws one frame of an Animation strip with Nokia DirectGraphics, steps through frames and tests
 * collisions. A frame is chosen either directly or through a frames list, with frameIndex holding
 * the one drawn. Hit tests use a box relative to x and y, against another sprite or a tile map.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class Sprite
{
	/**
	 * True while a frames list drives frameIndex, so frameCounter is a position in that list.
	 */
	boolean animating;
	int[] frames;
	Animation animation;
	int hitX;
	int hitY;
	int boxHeight;
	int boxWidth;
	int boxX;
	int boxY;
	int frameIndex;
	int frameCounter;
	int frameHeight;
	int frameWidth;
	int frameTotal;
	int drawMode;
	int scanLength;
	int originX;
	int x;
	int y;
	short[] pixels;
	short[] frameDx;
	short[] frameWidths;
	short[] pixelOffsets;

	boolean overlapsSprite(Sprite other, boolean includeEdges)
	{
		// Both boxes are turned into screen coordinates before the strict overlap test.
		int otherLeft = other.x + other.boxX;
		int otherTop = other.y + other.boxY;
		int otherRight = otherLeft + other.boxWidth;
		int otherBottom = otherTop + other.boxHeight;
		int left = x + boxX;
		int top = y + boxY;
		int right = left + boxWidth;
		int bottom = top + boxHeight;
		return Game.rectsOverlap(otherLeft, otherTop, otherRight, otherBottom, left, top, right, bottom);
	}

	// Records the first solid tile under the hit box in hitX/hitY
	boolean overlapsMap(TileRenderer map, boolean includeEdges)
	{
		int x0 = map.originX;
		int y0 = map.originY;
		int x1 = x0 + map.totalWidth;
		int y1 = y0 + map.totalHeight;
		int tileWidth = map.tileWidth;
		int tileHeight = map.tileHeight;
		int spriteLeft = x + boxX;
		int spriteTop = y + boxY;
		int spriteRight = spriteLeft + boxWidth;
		int spriteBottom = spriteTop + boxHeight;
		if (!Game.rectsOverlap(x0, y0, x1, y1, spriteLeft, spriteTop, spriteRight, spriteBottom))
		{
			return false;
		}
		// With tileWidth 16, a left edge 40 px right of the map's origin gives column 2.
		int startColumn = spriteLeft > x0 ? (spriteLeft - x0) / tileWidth: 0;
		int startRow = spriteTop > y0 ? (spriteTop - y0) / tileHeight: 0;
		// The right and bottom edges are clamped to the last column and row. An edge lying exactly
		// on a tile boundary still counts that tile: right edge 32 with tileWidth 16 gives column
		// 2.
		int endColumn = spriteRight >= x1 ? map.columns - 1: (spriteRight - x0) / tileWidth;
		int endRow = spriteBottom >= y1 ? map.rows - 1: (spriteBottom - y0) / tileHeight;
		byte[] pixels = map.pixels;
		for (int row = startRow; row <= endRow; row += 1)
		{
			int rowOffset = row * map.columns;
			for (int column = startColumn; column <= endColumn; column += 1)
			{
				// Tiles are scanned row by row, and the first nonzero byte counts as solid and
				// stops the search.
				if (pixels[rowOffset + column] != 0)
				{
					hitX = column;
					hitY = row;
					return true;
				}
			}
		}
		return false;
	}

	void setBox(int relX, int relY, int width, int height)
	{
		boxX = relX;
		boxY = relY;
		boxWidth = width;
		boxHeight = height;
	}

	void release()
	{
		frames = null;
		pixels = null;
		animation = null;
		pixelOffsets = null;
	}

	int frameCount()
	{
		return frames.length;
	}

	void advanceFrame()
	{
		if (animating)
		{
			frameCounter += 1;
			if (frameCounter >= frames.length)
			{
				frameCounter = 0;
			}
			frameIndex = frames[frameCounter];
		}
		else
		{
			frameIndex += 1;
			if (frameIndex >= frameTotal)
			{
				frameIndex = 0;
			}
		}
	}

	void draw(Graphics g)
	{
		// The offset selects the frame's first column within the strip, and scanLength is the full
		// strip width. x is shifted by the frame's trim, and pixels use the 4444 ARGB format with
		// transparency.
		DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, pixelOffsets[frameIndex], scanLength, x + frameDx[frameIndex], y, frameWidths[frameIndex], frameHeight, drawMode, 4444);
	}

	Sprite(Animation anim, int width, int height)
	{
		// The arrays are shared with anim, not copied, so releasing or changing anim affects this
		// sprite.
		this.originX = anim.width;
		this.scanLength = anim.total;
		this.animation = anim;
		this.pixels = anim.pixels;
		this.frameWidth = width;
		this.frameHeight = height;
		this.pixelOffsets = anim.offsets;
		this.frameDx = anim.starts;
		this.frameWidths = anim.widths;
		this.frameTotal = this.pixelOffsets.length;
	}

	/**
	 * Without a frames list the index is a frame number, and with one it is a list position.
	 * Neither is range-checked here, only when advanceFrame or draw uses it.
	 */
	final void setFrame(int index) throws IndexOutOfBoundsException
	{
		if (this.animating)
		{
			this.frameCounter = index;
		}
		else
		{

			this.frameIndex = index;
		}
	}

	void setFrames(int[] values)
	{
		this.frames = values;
		this.animating = true;
		this.frameCounter = 0;
		if (values == null)
		{
			this.animating = false;
			this.frameIndex = 0;
		}
		else {

			// A non-null list must be non-empty, or this lookup throws.
			this.frameIndex = this.frames[this.frameCounter];
		}
	}

	void setPosition(int newX, int newY)
	{
		this.x = newX;
		this.y = newY;
	}

	void setDrawMode(int mode)
	{
		this.drawMode = mode;
		// Mode 0 places each frame by its start trim, and every other mode by its end trim.
		this.frameDx = mode == 0 ? this.animation.starts: this.animation.ends;
	}

}
