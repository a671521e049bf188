import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menus and text screens. Types: 0 a list with a cursor, 1 the same with a check box per item, 2
 * lines of text that scroll, 3 a one-line text entry in items[0] typed with the keypad. Keys are the
 * codes of GameCanvas2.mapKey; fire and the left soft key tell the listener OK, the right soft key
 * BACK.
 */
class TextMenu
{
	static final Command OK = new Command("OK", Command.OK, 1);
	static final Command BACK = new Command("Back", Command.BACK, 1);
	// The same digit key again within this time cycles the last character through its label
	static final long MULTI_TAP_DELAY = 1000;

	String[] items;
	boolean[] checked;
	String[] keyLabels;
	String title;
	int count, cursor, top, type, style, textColor, x, y, width, height;
	Sprite host;
	CommandListener listener;
	Font font;
	int lastKey;
	long lastKeyTime;

	TextMenu(int type, int capacity, String title, int style, Font font, int textColor, int y, int width, int x)
	{
		this.type = type;
		this.title = title;
		this.style = style;
		this.font = font;
		this.textColor = textColor;
		this.y = y;
		this.width = width;
		this.x = x;
		setItemCount(capacity);
	}

	void setItemCount(int capacity)
	{
		items = new String[capacity];
		checked = new boolean[capacity];
		top = 0;
	}

	void addItem(String item)
	{
		items[count++] = item;
	}

	/**
	 * Lists leave 8 pixels before each item for the cursor mark, check boxes 10 more.
	 */
	int indent()
	{
		return type == 0 ? 8 : type == 1 ? 18 : 0;
	}

	void computeSize()
	{
		int textWidth = font.stringWidth(title);
		for (int i = 0; i < count; i++)
			textWidth = Math.max(textWidth, indent() + font.stringWidth(items[i]));
		width = textWidth + 4;
		height = (title.length() > 0 ? font.getHeight() + 2 : 0) + count * font.getHeight() + 4;
	}

	void handleKey(int key)
	{
		switch (key)
		{
			case 3:
				if (type == 2 && top > 0)
					top--;
				else if (type != 2 && cursor > 0)
					cursor--;
				break;
			case 4:
				if (type == 2)
					top++;
				else if (cursor < count - 1)
					cursor++;
				break;
			case 1:
			case 7:
				if (type == 1)
					checked[cursor] = !checked[cursor];
				listener.commandAction(OK, null);
				break;
			case 2:
				if (type != 3)
					listener.commandAction(BACK, null);
				else if (items[0].length() > 0)
					items[0] = items[0].substring(0, items[0].length() - 1);
				lastKey = 0;
				break;
			default:
				if (type == 3 && key >= '0' && key <= '9')
				{
					String label = keyLabels[key - '0'];
					String text = items[0];
					long now = System.currentTimeMillis();
					if (key == lastKey && now - lastKeyTime < MULTI_TAP_DELAY && text.length() > 0)
					{
						int next = (label.indexOf(text.charAt(text.length() - 1)) + 1) % label.length();
						text = text.substring(0, text.length() - 1) + label.charAt(next);
					}
					else
						text += label.charAt(0);
					items[0] = text;
					lastKey = key;
					lastKeyTime = now;
				}
				break;
		}
	}

	/**
	 * Draws the title, then the items from top that fit above the bottom of the 128 x 128 screen;
	 * top follows the cursor so the chosen item stays in view.
	 */
	void paint(Graphics g)
	{
		int lineHeight = font.getHeight();
		if (host != null)
		{
			host.setPosition(x, y);
			host.draw(g);
		}
		else
		{
			g.setColor(0x000000);
			g.fillRect(x, y, width, height);
		}
		g.setFont(font);
		g.setColor(textColor);
		int lineY = y + 2;
		if (title.length() > 0)
		{
			g.drawString(title, x + 2, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += lineHeight;
			g.drawLine(x, lineY, x + width - 1, lineY);
			lineY += 2;
		}
		int rows = Math.max(1, (128 - lineY) / lineHeight);
		if (type == 2)
			top = Math.max(0, Math.min(top, count - rows));
		else if (cursor < top)
			top = cursor;
		else if (cursor >= top + rows)
			top = cursor - rows + 1;
		for (int i = top; i < count && i < top + rows; i++, lineY += lineHeight)
		{
			int textX = x + 2;
			if (type <= 1 && i == cursor)
				g.drawString(">", textX, lineY, Graphics.TOP | Graphics.LEFT);
			if (type == 1)
			{
				int boxY = lineY + (lineHeight - 7) / 2;
				g.drawRect(textX + 8, boxY, 6, 6);
				if (checked[i])
					g.fillRect(textX + 10, boxY + 2, 3, 3);
			}
			g.drawString(type == 3 ? items[i] + "_" : items[i], textX + indent(), lineY, Graphics.TOP | Graphics.LEFT);
		}
	}

	void release()
	{
		Game.clearArray(items, 0);
		items = null;
		checked = null;
		keyLabels = null;
		title = null;
		host = null;
		listener = null;
		font = null;
	}
}
