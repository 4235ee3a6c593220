/*
 * Checks GameMap on one loaded level: the static name and unit tables, neighbor steps between
 * staggered rows and off the edges, what isBlocked refuses, the minimap colour of each kind of
 * cell, and a scripted walk around a wall. Each test rebuilds the map through levelOne on the
 * canvas that GameDriver starts, and reads the player and the scripted units back through
 * GameDriver.canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameMapTest
{
	/**
	 * Calls init, loadMap and loadData in that order on the driver's canvas; every cell number
	 * asserted below comes from this one level.
	 */
	private static GameMap levelOne() throws Exception
	{
		GameCanvas canvas = GameDriver.start();
		GameMap map = new GameMap(canvas);
		map.init(canvas, "/res/0.mpd");
		map.loadMap("/res/1.bin", 0);
		map.loadData("/res/1.rdd", false);
		return map;
	}

	/**
	 * Joins the first two bytes of a neighbor result as "x,y", so a whole cell is checked with one
	 * string compare.
	 */
	private static String cell(byte[] neighbor)
	{
		return neighbor[0] + "," + neighbor[1];
	}

	@Test
	public void loadsTheMapAndItsUnits() throws Exception
	{
		GameMap map = levelOne();
		assertEquals("迈克", GameMap.names[0]);
		assertEquals(8, map.columns);
		Unit player = GameDriver.canvas.currentUnit;
		assertEquals(6, player.id);
		assertEquals(3, player.tileX);
		assertEquals(14, player.tileY);
		assertEquals(6, map.getUnit((byte) 11).kind);
		assertEquals(6, GameMap.units.size());
	}

	@Test
	public void neighboursAndBlockingAtEdgesWallsAndUnits() throws Exception
	{
		GameMap map = levelOne();
		// Even rows lean left, odd rows right.
		assertEquals("3,13", cell(map.neighbor((byte) 3, (byte) 14, (byte) 0, false)));
		// Row 14 is even, so step 1 from (3,14) goes to (2,15); row 13 is odd, so step 0 from
		// (3,13) leans right to (4,12).
		assertEquals("2,15", cell(map.neighbor((byte) 3, (byte) 14, (byte) 1, false)));
		assertEquals("4,12", cell(map.neighbor((byte) 3, (byte) 13, (byte) 0, false)));
		// Stepping off the 8 columns, or past row 0 upward or row 17 downward, gives null.
		assertNull(map.neighbor((byte) 0, (byte) 2, (byte) 2, false));
		assertNull(map.neighbor((byte) 7, (byte) 3, (byte) 3, false));
		assertNull(map.neighbor((byte) 3, (byte) 0, (byte) 0, false));
		assertNull(map.neighbor((byte) 3, (byte) 17, (byte) 1, false));
		assertEquals(2, map.neighbor((byte) 2, (byte) 5, (byte) 1, false)[2]);
		// The door stands on the floor cell (3,6).
		assertTrue(map.neighbor((byte) 3, (byte) 5, (byte) 1, false)[2] < 2);

		// (2,6) is a wall and (4,8) open floor; (3,6) is blocked by unit 11, and x of -1 or 8 lies
		// outside the 8 columns.
		assertTrue(map.isBlocked(2, 6, false));
		assertFalse(map.isBlocked(4, 8, false));
		assertTrue(map.isBlocked(3, 6, false));
		assertTrue(map.isBlocked(-1, 3, false));
		assertTrue(map.isBlocked(8, 3, false));
		// Status 13 on unit 11, which stands at (3,6), is enough for isBlocked to let that cell
		// through.
		map.getUnit((byte) 11).status = 13;
		assertFalse(map.isBlocked(3, 6, false));
	}

	@Test
	public void miniMapTellsThePlayerWallsFloorAndUnitsApart() throws Exception
	{
		GameMap map = levelOne();
		Image image = Image.createImage(64, 64);
		map.drawMiniMap(image.getGraphics(), (short) 0, (short) 0);
		map.endMiniMap();
		int[] rgb = new int[64 * 64];
		image.getRGB(rgb, 0, 64, 0, 0, 64, 64);
		// Cell (x, y) is at x * 4 (+2 on odd rows), y * 2.
		assertEquals(0x00ff00, rgb[28 * 64 + 13] & 0xffffff);
		// By that rule (13,28) is the player's cell (3,14), (13,12) is unit 11 at (3,6), (9,12) is
		// the wall (2,6) and (13,20) is floor at (3,10); the mask drops the alpha byte.
		assertEquals(0xff0000, rgb[12 * 64 + 13] & 0xffffff);
		assertEquals(0x999999, rgb[12 * 64 + 9] & 0xffffff);
		assertEquals(0x334433, rgb[20 * 64 + 13] & 0xffffff);
	}

	@Test
	public void scriptedWalkGoesAroundAWall() throws Exception
	{
		// Level 3's scene walks Mike from (4,14) to (4,12); the cell between, (4,13), is a wall.
		GameDriver.continueAt(3);
		// Keeps each distinct cell unit 6 stands on, in order, until screenMode turns 3; the
		// middle entry (3,13) shows the detour.
		Vector cells = new Vector();
		GameDriver.waitFor(() ->
		{
			Unit mike = GameDriver.canvas.map.getUnit((byte) 6);
			String cell = mike.tileX + "," + mike.tileY;
			if (!cells.contains(cell))
			{
				cells.addElement(cell);
			}
			return GameCanvas.screenMode == 3;
		});
		assertEquals("[4,14, 3,13, 4,12]", cells.toString());
	}
}
