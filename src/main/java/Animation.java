/**
 * Decoded frame strip: pixels laid side by side, with per-frame trims, widths and offsets.
 */
public class Animation
{
	public int rows;
	public int total;
	public int width;
	short[] pixels;
	short[] starts;
	short[] ends;
	short[] widths;
	short[] offsets;

	public void clear()
	{
		pixels = null;
		ends = null;
		starts = null;
		widths = null;
		offsets = null;
	}
}
