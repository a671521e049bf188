import javax.microedition.lcdui.Graphics;

/**
 * A layer of tiles, a byte a tile row by row. 0 is empty; any other value v is drawn as frame v - 1
 * of the tiles animation and counts as solid for Sprite.overlapsMap.
 */
class TileRenderer
{
	int columns, rows, tileWidth, tileHeight, totalWidth, totalHeight, originX, originY;
	byte[] pixels;
	Sprite tiles;

	TileRenderer(int columns, int rows, Animation tiles, int tileWidth, int tileHeight)
	{
		this.columns = columns;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.totalWidth = columns * tileWidth;
		this.totalHeight = rows * tileHeight;
		this.pixels = new byte[columns * rows];
		this.tiles = new Sprite(tiles, tileWidth, tileHeight);
	}

	/**
	 * Draws only the tiles that meet the current clip.
	 */
	void paint(Graphics g)
	{
		int firstColumn = Math.max(0, (g.getClipX() - originX) / tileWidth);
		int firstRow = Math.max(0, (g.getClipY() - originY) / tileHeight);
		int lastColumn = Math.min(columns - 1, (g.getClipX() + g.getClipWidth() - 1 - originX) / tileWidth);
		int lastRow = Math.min(rows - 1, (g.getClipY() + g.getClipHeight() - 1 - originY) / tileHeight);
		for (int row = firstRow; row <= lastRow; row++)
		{
			for (int column = firstColumn; column <= lastColumn; column++)
			{
				int tile = pixels[row * columns + column] & 0xff;
				if (tile != 0)
				{
					tiles.frameIndex = tile - 1;
					tiles.setPosition(originX + column * tileWidth, originY + row * tileHeight);
					tiles.draw(g);
				}
			}
		}
	}

	void release()
	{
		pixels = null;
		tiles.release();
		tiles = null;
	}
}
