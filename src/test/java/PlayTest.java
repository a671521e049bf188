import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Playing the first level: each test restarts it through the in-game menu, puts the player where
 * its job is, and plays it with the keys.
 */
public class PlayTest extends LevelTest
{
	/**
	 * The smallest posY the player reaches in the time given.
	 */
	static int highest(long millis) throws Exception
	{
		int highest = Phone.playerY();
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
			highest = Math.min(highest, Phone.playerY());
		return highest;
	}

	@Test
	public void walksCollectsAndStopsAtTheWall() throws Exception
	{
		Phone.hold(Phone.RIGHT, 3000);
		// The wall's tile starts at x 160 and the body box ends 23 pixels into the player
		assertEquals(137, Phone.playerX());
		assertEquals(162, Phone.playerY());
		assertEquals(14, Phone.count("coinCount"));
		assertEquals(1, Phone.count("keyCount"));
		assertEquals(0, ((Number)Phone.get("GameCanvas", "collectibleCount")).intValue());

		// Turning plays the turn frames first
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.playerState());
		Phone.waitFor(() -> (Boolean)Phone.field(Phone.player(), "facingLeft") && Phone.playerState() == 0);

		// A jump in the open rises well above the ground; under the low ceiling the head stops it
		Phone.press(Phone.UP);
		assertTrue(highest(1500) < 130);
		Phone.waitFor(() -> Phone.playerY() == 162);
		Phone.place(60, 162);
		Phone.press('2');
		assertTrue(highest(1500) >= 144);

		// Walking into the map's left edge stops there
		Phone.hold(Phone.LEFT, 1200);
		assertEquals(0, Phone.playerX());
		assertEquals(2, Phone.state());
	}

	@Test
	public void theGameMenuResumesAndRestarts() throws Exception
	{
		Phone.hold(Phone.RIGHT, 1000);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, Phone.state());
		Object menu = ((Object[])Phone.get("GameCanvas", "menus"))[0];
		assertEquals("Resume", ((String[])Phone.field(menu, "items"))[2]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.state());
		int x = Phone.playerX();
		assertTrue(x > 20);
		// Restart: the level from its start with fresh counters
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2 && Phone.playerX() == 20);
		assertEquals(10, Phone.count("coinCount"));
	}

	@Test
	public void theCameraFollowsAndLooksDown() throws Exception
	{
		Phone.place(400, 162);
		Phone.waitFor(() -> ((Number)Phone.get("GameCanvas", "cameraX")).intValue() == 395);
		int cameraY = ((Number)Phone.get("GameCanvas", "cameraY")).intValue();
		Phone.display().keyPressed(Phone.DOWN);
		Phone.waitFor(() -> ((Number)Phone.get("GameCanvas", "cameraY")).intValue() > cameraY);
		Phone.display().keyReleased(Phone.DOWN);
		Phone.waitFor(() -> ((Number)Phone.get("GameCanvas", "cameraY")).intValue() == cameraY);
	}

	@Test
	public void shotsSpendCoinsAndKillTheMonster() throws Exception
	{
		Phone.set("GameCanvas", "deathsOn", Boolean.FALSE);
		Phone.place(300, 162);
		Phone.press(Phone.LEFT);
		Phone.waitFor(() -> Phone.playerState() == 0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.count("coinCount") == 9);
		Phone.waitFor(() -> Phone.count("killCount") == 1);
		assertEquals(3, Phone.number(Phone.actor("monsters", 0), "state"));
		assertTrue(((Number)Phone.get("GameCanvas", "effectCount")).intValue() > 0);

		// With no coins left, fire does nothing
		Phone.set("Actor", "coinCount", (short)0);
		Phone.waitFor(() -> ((Number)Phone.get("GameCanvas", "bulletCount")).intValue() == 0);
		Phone.press(Phone.FIRE);
		Thread.sleep(500);
		assertEquals(0, ((Number)Phone.get("GameCanvas", "bulletCount")).intValue());
		assertEquals(0, Phone.count("coinCount"));
	}

	@Test
	public void theMonsterPatrolsShootsAndDiesUnderAStomp() throws Exception
	{
		Phone.set("GameCanvas", "deathsOn", Boolean.FALSE);
		Object monster = Phone.actor("monsters", 0);
		Phone.place(300, 162);
		Phone.press(Phone.LEFT);
		int start = Phone.number(monster, "axisPos");
		Phone.waitFor(() -> Phone.number(monster, "axisPos") != start);
		// Its shot is not the player's: it does not hit monsters
		Phone.waitFor(() -> ((Number)Phone.get("GameCanvas", "bulletCount")).intValue() > 0, 6000);
		assertFalse((Boolean)Phone.field(Phone.actor("bullets", 0), "fromPlayer"));

		Phone.place(Phone.number(monster, "posX") - 4, 100);
		Phone.waitFor(() -> Phone.count("killCount") == 1);
		assertEquals(3, Phone.number(monster, "state"));
		assertTrue(Phone.playerState() != 3);
	}

	@Test
	public void theSpringThrowsThePlayerUp() throws Exception
	{
		Phone.place(290, 100);
		assertTrue(highest(2500) < 60);
	}

	@Test
	public void platformsCarryThePlayer() throws Exception
	{
		Object lift = Phone.actor("movers", 0);
		Phone.place(Phone.number(lift, "posX"), Phone.number(lift, "posY") - 32);
		Phone.waitFor(() -> Phone.get("Actor", "holder") == lift);
		int liftY = Phone.number(lift, "posY");
		Phone.waitFor(() -> Phone.number(lift, "posY") != liftY, 5000);
		assertEquals(Phone.number(lift, "posY") - 30, Phone.playerY());

		Object platform = Phone.actor("movers", 2);
		Phone.place(Phone.number(platform, "posX"), 160);
		Phone.waitFor(() -> Phone.get("Actor", "holder") == platform);
		int platformX = Phone.number(platform, "posX");
		int x = Phone.playerX();
		Phone.waitFor(() -> Phone.number(platform, "posX") != platformX, 5000);
		assertEquals(x + Phone.number(platform, "posX") - platformX, Phone.playerX());
	}

	@Test
	public void theCrusherKills() throws Exception
	{
		Phone.place(600, 162);
		Phone.waitFor(() -> Phone.playerState() == 3, 8000);
	}

	@Test
	public void theSwitchOpensTheGate() throws Exception
	{
		Object gate = Phone.actor("movers", 1);
		Phone.place(412, 162);
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.state());
		Phone.waitFor(() -> Phone.number(Phone.actor("switches", 0), "state") == 1);
		Phone.waitFor(() -> Phone.state() == 2);
		assertEquals(96, Phone.number(gate, "posY"));
	}

	@Test
	public void thePitKills() throws Exception
	{
		Phone.place(656, 162);
		Phone.hold(Phone.RIGHT, 400);
		Phone.waitFor(() -> Phone.playerState() == 3);
	}

	@Test
	public void aMapAwayFromTheOriginIsHitAtItsOwnTiles() throws Exception
	{
		Animation tiles = new Animation();
		tiles.offsets = tiles.starts = tiles.ends = tiles.widths = new short[1];
		TileRenderer map = new TileRenderer(4, 2, tiles, 16, 16);
		map.originX = 32;
		map.originY = 16;
		// Row 1, column 1: x 48 to 64, y 32 to 48
		map.pixels[5] = 1;
		Sprite body = new Sprite(tiles, 8, 8);
		body.setBox(0, 0, 8, 8);
		body.setPosition(52, 36);
		assertTrue(body.overlapsMap(map, false));
		assertEquals(1, body.hitX);
		assertEquals(1, body.hitY);
	}

	@Test
	public void levelDataIsReadWholeFromAStreamThatGivesItInPieces() throws Exception
	{
		byte[] data = { 1, 2, 3, 4 };
		DataInputStream stream = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(data))
		{
			public int read(byte[] buffer, int offset, int length) throws IOException
			{
				return super.read(buffer, offset, Math.min(length, 1));
			}
		});
		byte[] read = new byte[4];
		Game.readBytes(stream, read, 0, 4);
		assertArrayEquals(data, read);
	}
}
