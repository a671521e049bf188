/*
 * Reads resource packs whose headers index records by id, and offers helpers for the record store,
 * array cleanup and the MIDlet lifecycle. readPakIndex stores each pack's ids, offsets and lengths
 * in three tables keyed by resource name, and the constructor fills them before creating the
 * canvas. loadPak then opens one shared stream at the first record, advanceRecord or
 * advanceOrLoadNext step a cursor through the records, and unloadPak closes the stream. seekRecord
 * instead opens a fresh stream positioned at a single record found by id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet
{
	static byte[] pakBytes;

	/**
	 * Scratch fields for seekRecord: afterwards offset holds the record's byte offset and index
	 * its slot in the id array.
	 */
	static int offset;
	static int index;

	static short[] ids;

	static DataInputStream stream;
	static Game instance;
	static GameCanvas screen;
	/**
	 * Position in recordIds of the record the shared stream is at; it is kept in step with
	 * currentId.
	 */
	static int cursor;
	/**
	 * All three tables use the pack name as key, and their arrays are parallel, so slot i in each
	 * describes the same record.
	 */
	static Hashtable idTable = new Hashtable();
	static Hashtable offsetTable = new Hashtable();
	static Hashtable lengthTable = new Hashtable();
	static String currentName;
	static short currentId;

	static Hashtable spareTable;

	static short[] recordIds;
	static int[] recordLengths;

	public void destroyApp(boolean unconditional)
	{
		try
		{
			GameCanvas.saveConfig();
			GameCanvas.state = 9;
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * kind picks the element type: 0 strings, 1 sprites released, 2 actors disposed, 3 menus
	 * released, and any other value does nothing. Every slot is set to null afterwards.
	 */
	static void clearArray(Object array, int kind)
	{
		if (array == null)
		{
			return;
		}

		switch (kind)
		{
		case 0:
			String[] strings = (String[])array;
			int length = strings.length;
			while (--length >= 0)
			{
				strings[length] = null;
			}
			break;
		case 1:
			Sprite[] sprites = (Sprite[])array;
			int spriteIndex = sprites.length;
			while (--spriteIndex >= 0)
			{
				if (sprites[spriteIndex] != null)
				{
					sprites[spriteIndex].release();
				}
				sprites[spriteIndex] = null;
			}
			break;
		case 2:
			Actor[] actors = (Actor[])array;
			int actorIndex = actors.length;
			while (--actorIndex >= 0)
			{
				if (actors[actorIndex] != null)
				{
					actors[actorIndex].dispose();
				}
				actors[actorIndex] = null;
			}
			break;
		case 3:
			TextMenu[] menus = (TextMenu[])array;
			int menuIndex = menus.length;
			while (--menuIndex >= 0)
			{
				if (menus[menuIndex] != null)
				{
					menus[menuIndex].release();
				}
				menus[menuIndex] = null;
			}
			break;
		}
	}

	public Game() throws Exception
	{
		instance = this;
		readPakIndex("/lev.pak");
		readPakIndex("/obj.pak");
		readPakIndex("/menu.pak");
		// gr0 and gr1 share one try, so a failure in gr0 also skips gr1, and neither failure stops
		// start-up. A failure in the first three packs propagates out of the constructor.
		try
		{
			readPakIndex("/gr0.pak");
			readPakIndex("/gr1.pak");
		}
		catch(Exception ex)
		{
		}
		screen = new GameCanvas();
		Display.getDisplay(this).setCurrent(screen);
		screen.startLoop();
	}

	static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
	{
		// The comparisons are strict, so rectangles that only share an edge do not overlap: a
		// spanning 0..10 and b spanning 10..20 gives 10 < 10, false.
		return bx1 < ax2 && by1 < ay2 && bx2 > ax1 && by2 > ay1;
	}

	/**
	 * Requires readPakIndex to have run for name, or the table lookups return null and this
	 * throws. It resets the cursor and skips the stream to the first record's offset.
	 */
	static void loadPak(String name) throws Exception
	{
		currentName = name;
		recordIds = (short[])idTable.get(name);
		recordLengths = (int[])lengthTable.get(name);
		cursor = 0;
		currentId = recordIds[cursor];
		stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
		stream.skip(((int[])offsetTable.get(name))[cursor]);
	}

	static void unloadPak() throws Exception
	{
		stream.close();
		stream = null;
		recordIds = null;
		recordLengths = null;
		// The collection and short pause give the freed buffers a chance to be reclaimed before
		// the next load.
		System.gc();
		Thread.sleep(50L);
	}

	/**
	 * Only moves the cursor and does not skip bytes, so the caller must have read the previous
	 * record fully. Past the last record currentId keeps its old value.
	 */
	static DataInputStream advanceRecord() throws Exception
	{
		cursor += 1;
		if (cursor < recordIds.length)
		{
			currentId = recordIds[cursor];
		}
		return stream;
	}

	/**
	 * A linear search by id. If the id is absent, index stays -1 and the offset lookup throws
	 * ArrayIndexOutOfBoundsException. The returned stream is separate from the shared one, and the
	 * caller closes it.
	 */
	static DataInputStream seekRecord(String name, int targetId) throws Exception
	{
		ids = (short[])idTable.get(name);
		index = -1;
		offset = 0;
		while (offset < ids.length)
		{
			if (targetId == ids[offset])
			{
				index = offset;
				break;
			}
			offset += 1;
		}
		offset = ((int[])offsetTable.get(name))[index];
		DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
		stream.skip(offset);
		return stream;
	}

	// Pak header: record count, then per record its id, length and offset
	static void readPakIndex(String name) throws Exception
	{
		DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
		int recordCount = stream.readInt();
		short[] recordIds = new short[recordCount];
		int[] recordOffsets = new int[recordCount];
		int[] recordLengths = new int[recordCount];
		for (int i = 0; i < recordCount; i++)
		{
			// Ids are stored as ints but narrowed to short. Offsets are skipped from byte 0, so
			// they count from the start of the file, header included.
			recordIds[i] = (short)stream.readInt();
			recordLengths[i] = stream.readInt();
			recordOffsets[i] = stream.readInt();
		}
		idTable.put(name, recordIds);
		offsetTable.put(name, recordOffsets);
		lengthTable.put(name, recordLengths);
		stream.close();
	}

	// Past the last record of a graphics pak, continue with the next one
	static void advanceOrLoadNext() throws Exception
	{
		try
		{
			// Skips the current record unread, so use this when the caller does not consume the
			// record. The step past the last id throws, and that is used as the end-of-pack
			// signal.
			stream.skip(recordLengths[cursor]);
			cursor += 1;
			currentId = recordIds[cursor];
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			// The pack is unloaded whatever its name, but only gr0 and gr1 chain on to a next
			// pack.
			unloadPak();
			if (currentName.equals("/gr0.pak"))
			{
				loadPak("/gr1.pak");
			}
			else if (currentName.equals("/gr1.pak"))
			{
				loadPak("/gr2.pak");
			}
		}
	}

	static void unregisterPak(String name) throws Exception
	{
		idTable.remove(name);
		offsetTable.remove(name);
		lengthTable.remove(name);
		System.gc();
		Thread.sleep(50L);
	}

	public void pauseApp()
	{
	}

	static void exitApp()
	{
		// Sound stops and settings are saved through destroyApp before the platform is told the
		// MIDlet is gone.
		GameCanvas2.stopSound(0);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	static void readBytes(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception
	{
		stream.readFully(buffer, offset, length);
	}

	static int[] readIntArray(DataInputStream stream) throws Exception
	{
		int[] result = null;
		// A count of zero or less returns null rather than an empty array.
		short count = stream.readShort();
		if (count > 0)
		{
			result = new int[count];
			for (int i = 0; i < count; i++)
			{
				result[i] = stream.readInt();
			}
			return result;
		}
		return result;
	}

	static String[] readStringArray(DataInputStream stream) throws Exception
	{
		short count = stream.readShort();
		// A zero count gives an empty array, and a negative count throws
		// NegativeArraySizeException.
		String[] result = new String[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = stream.readUTF();
		}
		return result;
	}

	static DataInputStream openRecordStream(String name) throws Exception
	{
		// Opening with false throws if the store does not exist. Only the first enumerated record
		// is read, into memory, so the store can be closed before the stream is used.
		RecordStore store = RecordStore.openRecordStore(name, false);
		RecordEnumeration enumerator = store.enumerateRecords(null, null, false);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(enumerator.nextRecord());
		DataInputStream dataStream = new DataInputStream(byteStream);
		store.closeRecordStore();
		return dataStream;
	}

	// Overwrites the first record, or adds one if the store is empty
	static void saveRecord(String name, ByteArrayOutputStream data) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			RecordEnumeration enumerator = store.enumerateRecords(null, null, false);
			// On an empty store nextRecordId throws, which sends control to addRecord below.
			store.setRecord(enumerator.nextRecordId(), data.toByteArray(), 0, data.size());
		}
		catch(Exception ex)
		{
			store.addRecord(data.toByteArray(), 0, data.size());
		}
		store.closeRecordStore();
	}

	static void startLoading(boolean title)
	{
		GameCanvas.loadTitle = title;
		if (title)
		{
			GameCanvas.applySoundState();
		}
		GameCanvas.loadStep = 0;
		GameCanvas.progress = 0;
	}

	public void startApp()
	{
	}
}
