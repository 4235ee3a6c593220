/*
 * Loads the level's cells, the shared sprite sheets and the units, and each frame draws the
 * visible part of the map with its units. init must run before loadData, because every Unit record
 * picks its look from the looks that init reads; loadMap and loadData can then run in either
 * order. centerOn only sets a target offset, and draw eases the offsets toward it, so the camera
 * moves only while draw is being called. The units table is static, and draw calls each unit's
 * draw, which also advances it, so painting the map is also what moves the game on by one frame.
 * neighbor, unitAt and isBlocked are the movement queries that Unit uses.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level map: its cells in staggered isometric rows, the units on it and the camera. Cell (x,
 * y) sits at pixel x * tileWidth (plus tileWidth / 2 on odd rows), y * tileHeight / 2, and the
 * offsets are added to that to give its place on screen.
 */
public final class GameMap
{
	/** Speaker names, indexed by a unit's nameIndex. */
	public static String[] names;
	/** The units on the map, keyed by their id as a decimal string. */
	public static Hashtable units = new Hashtable();

	/**
	 * Pixel width of one cell; a row sits half of tileHeight below the row above it, so
	 * neighbouring rows overlap.
	 */
	public int tileWidth;
	public int tileHeight;
	public int columns;
	public int offsetX;
	public int offsetY;
	/**
	 * True while the offsets still differ from the target that centerOn set; each draw moves them
	 * at most 4 px per axis.
	 */
	public boolean scrolling;
	public boolean paused;
	public boolean letterboxed;
	GameCanvas canvas;
	/**
	 * Sprite sheets that units choose by the look index in their record; init fills it.
	 */
	SpriteImage[] looks;
	private int rows;
	/**
	 * Cell kinds stored row by row, so cell (x, y) is at index y * columns + x.
	 */
	private byte[] cells;
	private SpriteImage tiles;
	/**
	 * Offsets that centerOn aims for; draw moves offsetX and offsetY toward them.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Screen rectangle that draw clears and culls against and that centerOn centres in.
	 */
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Cached mini map cells; they are built on the first drawMiniMap and kept until endMiniMap, so
	 * a new loadMap shows up only after that.
	 */
	private Image miniMap;

	public GameMap(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Reads the shared definitions: byte tileWidth, byte tileHeight, UTF tile image (one frame per
	 * cell kind), byte name count and that many UTF names, byte look count and per look a UTF image
	 * path, byte frameWidth and byte frameHeight.
	 */
	public void init(GameCanvas canvas, String path) throws IOException
	{
		this.canvas = canvas;
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
		// readByte is signed, so sizes and counts in these files can only run from 0 to 127.
		this.tileWidth = in.readByte();
		this.tileHeight = in.readByte();
		this.tiles = new SpriteImage(in.readUTF(), this.tileWidth, this.tileHeight);
		names = new String[in.readByte()];
		for (int i = 0; i < names.length; ++i)
		{
			names[i] = in.readUTF();
		}
		this.looks = new SpriteImage[in.readByte()];
		for (int i = 0; i < this.looks.length; ++i)
		{
			// Java evaluates arguments left to right, so the path, width and height are read in
			// file order.
			this.looks[i] = new SpriteImage(in.readUTF(), in.readByte(), in.readByte());
		}
		in.close();
	}

	/**
	 * Reads a level's cells, after skipping offset bytes: byte columns, byte rows, then one kind
	 * byte per cell, row by row. Kinds below 2 are floor, 2 and up block.
	 */
	public void loadMap(String path, int offset) throws IOException
	{
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
		// The offset lets several levels' cell blocks share one resource file.
		in.skipBytes(offset);
		this.columns = in.readByte();
		this.rows = in.readByte();
		this.cells = new byte[this.columns * this.rows];
		// readFully throws EOFException if the file holds fewer than columns * rows kind bytes.
		in.readFully(this.cells);
		in.close();
	}

	/**
	 * Reads a units block: byte count, then per unit the record that the Unit constructor reads.
	 * The units replace those on the map, and the canvas's current unit becomes the player, unit
	 * 6. With restoring, the player takes back the hp, maxHp and power that its saveState wrote.
	 */
	public void loadUnits(DataInputStream in, boolean restoring) throws Exception
	{
		// A fresh table drops every unit of the previous level; Unit.remove and unitAt work on
		// this same static table.
		units = new Hashtable();
		int count = in.readByte();
		for (int i = 0; i < count; ++i)
		{
			Unit unit = new Unit(this, in);
			// Keys are decimal strings of the signed byte id, so a later record with the same id
			// replaces the earlier one.
			units.put(unit.id + "", unit);
		}

		// With no unit 6 in the block, currentUnit becomes null.
		Unit player = this.getUnit((byte) 6);
		this.canvas.currentUnit = player;
		if (restoring && player != null)
		{
			RecordStoreHelper helper = new RecordStoreHelper();
			helper.open("rms");
			// getInt reads the pairs that open just loaded and keeps the record's own value for
			// any key that was never saved.
			player.hp = RecordStoreHelper.getInt("hp", player.hp);
			player.maxHp = RecordStoreHelper.getInt("maxHp", player.maxHp);
			player.power = RecordStoreHelper.getInt("power", player.power);
			helper.close();
		}
	}

	/**
	 * Reads the units block of the part of a level that the player plays, as loadUnits does.
	 */
	public void loadData(String path, boolean restoring) throws Exception
	{
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
		this.loadUnits(in, restoring);
		in.close();
	}

	/**
	 * The id goes through the same decimal string as in loadUnits, so a byte -3 looks up "-3".
	 */
	public Unit getUnit(byte id)
	{
		return (Unit) units.get(id + "");
	}

	public Unit findUnit(byte id)
	{
		return this.getUnit(id);
	}

	public static byte[] readBytes(DataInputStream in, byte size) throws IOException
	{
		byte[] bytes = new byte[size];
		in.readFully(bytes);
		return bytes;
	}

	public void clear()
	{
		units = new Hashtable();
		this.scrolling = false;
	}

	public void setViewport(int x, int y, int w, int h)
	{
		this.viewX = x;
		this.viewY = y;
		this.viewWidth = w;
		this.viewHeight = h;
	}

	/**
	 * Odd rows shift right by half a cell; for example, with tileWidth 32, cell (2, 3) is at 2 *
	 * 32 + 16 = 80.
	 */
	int cellX(int x, int y)
	{
		return x * this.tileWidth + (y % 2 != 0 ? this.tileWidth / 2 : 0);
	}

	int cellY(int y)
	{
		// Rows are half a tile apart; with tileHeight 16, row 3 is at y = 24.
		return y * this.tileHeight / 2;
	}

	/**
	 * Moves the view so the cell lies at its centre: at once when immediate, otherwise a few
	 * pixels a frame with scrolling set until there.
	 */
	public void centerOn(byte x, byte y, boolean immediate)
	{
		// Example with a view at (0, 0) of 176 x 208, 32 x 16 tiles and cell (2, 3): targetX =
		// (176 - 32) / 2 - 80 = -8 and targetY = (208 - 16) / 2 - 24 = 72.
		this.targetX = this.viewX + (this.viewWidth - this.tileWidth) / 2 - this.cellX(x, y);
		this.targetY = this.viewY + (this.viewHeight - this.tileHeight) / 2 - this.cellY(y);
		if (immediate)
		{
			this.offsetX = this.targetX;
			this.offsetY = this.targetY;
		}
		// When immediate, the offsets have already reached the target, so scrolling ends up false.
		this.scrolling = this.offsetX != this.targetX || this.offsetY != this.targetY;
	}

	/**
	 * The diagonal neighbour in direction dir as {x, y, kind}, or null off the map. Directions: 0
	 * up right, 1 down left, 2 up left, 3 down right. The flag is not read: every caller passes
	 * false.
	 */
	public byte[] neighbor(byte x, byte y, byte dir, boolean unused)
	{
		// Odd rows sit half a cell to the right, so going up right from odd row 3 gives x + 1 in
		// row 2, while from even row 2 it keeps x; going left from an even row subtracts 1.
		int nx = x + (dir == 0 || dir == 3 ? y & 1 : (y & 1) - 1);
		int ny = y + (dir == 0 || dir == 2 ? -1 : 1);
		if (nx < 0 || ny < 0 || nx >= this.columns || ny >= this.rows)
		{
			return null;
		}
		// The third byte is the kind of the neighbouring cell, which callers compare against 2 to
		// tell floor from wall.
		return new byte[]
		{
			(byte) nx, (byte) ny, this.cells[ny * this.columns + nx]
		};
	}

	/**
	 * A shown unit standing on the cell, or null.
	 */
	Unit unitAt(int x, int y)
	{
		for (Enumeration e = units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			// Units with status 13 are neither found here nor drawn, so they also stop blocking in
			// isBlocked.
			if (unit.tileX == x && unit.tileY == y && unit.status != 13)
			{
				return unit;
			}
		}
		return null;
	}

	/**
	 * Off the map, a blocking cell, or a shown unit standing there. The flag is not read: every
	 * caller passes false.
	 */
	public boolean isBlocked(int x, int y, boolean unused)
	{
		// The bounds tests come first and short-circuit, so cells is only indexed for cells on the
		// map.
		return x < 0 || y < 0 || x >= this.columns || y >= this.rows || this.cells[y * this.columns + x] >= 2 || this.unitAt(x, y) != null;
	}

	/**
	 * Draws the cells and units in view, back rows first, and advances every unit and the scroll
	 * by one frame.
	 */
	public void draw(Graphics g, DirectGraphics dg)
	{
		if (this.scrolling)
		{
			// Each axis moves at most 4 px a frame; for example, from 0 toward -8 it moves to -4
			// and then to -8, and scrolling then clears.
			this.offsetX += Math.max(-4, Math.min(4, this.targetX - this.offsetX));
			this.offsetY += Math.max(-4, Math.min(4, this.targetY - this.offsetY));
			this.scrolling = this.offsetX != this.targetX || this.offsetY != this.targetY;
		}

		g.setColor(0);
		g.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
		for (int y = 0; y < this.rows; ++y)
		{
			int py = this.cellY(y) + this.offsetY;
			// Rows lying wholly above or below the view are skipped without drawing any of their
			// cells.
			if (py + this.tileHeight < this.viewY || py > this.viewY + this.viewHeight)
			{
				continue;
			}
			for (int x = 0; x < this.columns; ++x)
			{
				int px = this.cellX(x, y) + this.offsetX;
				if (px + this.tileWidth >= this.viewX && px <= this.viewX + this.viewWidth)
				{
					// Tile frames sit in row 1, and cell kind k uses column k + 1.
					this.tiles.drawFrame(g, px, py, 1, this.cells[y * this.columns + x] + 1);
				}
			}
		}

		// Units are drawn in row order, so nearer units cover farther ones.
		Unit[] sorted = new Unit[units.size()];
		int count = 0;
		for (Enumeration e = units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			int k = count++;
			// Insertion sort on tileY; the strict > keeps units that share a row in table
			// enumeration order.
			for (; k > 0 && sorted[k - 1].tileY > unit.tileY; --k)
			{
				sorted[k] = sorted[k - 1];
			}
			sorted[k] = unit;
		}
		for (int i = 0; i < count; ++i)
		{
			Unit unit = sorted[i];
			// Unit.draw advances the unit before drawing it, so units move in this back-to-front
			// order, once per frame.
			unit.draw(g, dg, this.cellX(unit.tileX, unit.tileY) + this.offsetX, this.cellY(unit.tileY) + this.offsetY);
		}
	}

	/**
	 * Draws the whole map at (x, y), 4 px a column and 2 px a row: walls grey, floor dark, the
	 * current unit green and the other shown units red. The cells go into an image that
	 * endMiniMap releases.
	 */
	public void drawMiniMap(Graphics g, short x, short y)
	{
		if (this.miniMap == null)
		{
			// The extra 2 px of width hold the half-cell shift of odd rows, and the extra pixel of
			// height holds the unit markers, which start 1 px above their row.
			this.miniMap = Image.createImage(this.columns * 4 + 2, this.rows * 2 + 1);
			Graphics mg = this.miniMap.getGraphics();
			mg.setColor(0);
			mg.fillRect(0, 0, this.miniMap.getWidth(), this.miniMap.getHeight());
			for (int row = 0; row < this.rows; ++row)
			{
				for (int column = 0; column < this.columns; ++column)
				{
					mg.setColor(this.cells[row * this.columns + column] >= 2 ? 0x999999 : 0x334433);
					// Each cell is 4 x 2 px, and odd rows shift 2 px right to mirror the staggered
					// layout.
					mg.fillRect(column * 4 + (row & 1) * 2, row * 2, 4, 2);
				}
			}
		}
		g.drawImage(this.miniMap, x, y, 0);

		for (Enumeration e = units.elements(); e.hasMoreElements();)
		{
			Unit unit = (Unit) e.nextElement();
			if (unit.status != 13)
			{
				g.setColor(unit == this.canvas.currentUnit ? 0x00ff00 : 0xff0000);
				// Markers are 3 px tall and start 1 px above the cell's row, so they stand out
				// over the cells.
				g.fillRect(x + unit.tileX * 4 + (unit.tileY & 1) * 2, y + unit.tileY * 2 - 1, 4, 3);
			}
		}
	}

	/**
	 * Releases the image that drawMiniMap built.
	 */
	public void endMiniMap()
	{
		this.miniMap = null;
	}
}
