/*
 * Runs the whole game on one full-screen canvas: run() loops on its own thread, repainting and
 * sleeping about 35 ms per tick, while paint() and keyPressed() both switch on the static state,
 * and state 2 (in game) switches again on screenMode. Level content comes from binary scripts that
 * loadScript flattens into scriptQueue as alternating command codes and payloads; processScript
 * starts one command, and updateEvent, called from each in-game paint, calls processScript again
 * once that command's wait condition holds. startLoading sets loadMode and starts a repaint
 * thread, run() calls performLoading once the loading screen has painted, and afterLoading picks
 * the next state. Screen changes go through setFade and fadeRect, which the modes poll each frame
 * until the fade reports done.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Bytes per argument entry, indexed by the raw command code read from a script file;
	 * loadScript passes it to GameMap.readBytes for each entry of a kind-2 payload.
	 */
	public static byte[] kindSizes =
	{
		2, 1, 4, 4, 2, 2, 2, 3, 1, 1, 1, 1, 1, 1, 4, 0, 0, 1, 1, 1, 1
	};
	/**
	 * Maps each raw command code from a script file to the code queued as a string and switched on
	 * by processScript and updateEvent; it has 21 entries, so raw codes must be 0..20.
	 */
	public static final byte[] entryCodes =
	{
		-108, -106, 2, -93, -109, 8, -4, -107, -103, -110, -98, -97, -96, -104,
		-105, -95, -94, -92, -91, -90, -89
	};
	/**
	 * Payload kind per raw code: 0 reads argCount UTF strings into a String[], 2 reads argCount
	 * byte arrays of kindSizes[code] bytes, and -1 matches no case, so nothing is read even when
	 * argCount is 0 or more.
	 */
	public static final byte[] kindTable =
	{
		0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, -1, -1, 2, 2, 2, 2
	};
	public TipPanel tipPanel;

	/**
	 * Title menu labels indexed by menuCursor; on confirm keyPressed maps 0..5 to new game (or
	 * overwrite prompt), continue, help page, settings page, about page and exit confirm.
	 */
	private static final String[] gameMenuItems =
	{
		"开始游戏", "继续游戏", "游戏帮助", "游戏设置", "关于游戏", "退出游戏"
	};

	/**
	 * Pause menu labels; handlePauseMenuKey maps 0 to resume, 1..3 to the help, settings and about
	 * pages, 4 to the confirm screen without exit and 5 to the confirm screen with exit.
	 */
	private static final String[] pauseMenuItems =
	{
		"返回游戏", "游戏帮助", "系统设置", "关于游戏", "主菜单", "退出游戏"
	};

	/**
	 * Per-frame pan step for command -105: 4, -4 or 0 pixels per axis, added to the map offset and
	 * subtracted from moveCurX/moveCurY until they reach the target.
	 */
	private byte stepX;
	private byte stepY;
	private byte messageSlide;
	private String messageText;
	private byte messageFrame;
	/**
	 * Fade shared by all screens: fadeColor is ARGB, and fadeRect moves its alpha byte by 0x22 per
	 * drawn frame, upward when fadeIn is true and downward otherwise.
	 */
	public static boolean fadeIn;
	public static int fadeColor;
	public static boolean fadeActive;
	/**
	 * Battle phase per levelIndex, passed by drawState to updateBattleScene; it picks the sprite
	 * frame and cursor speed, so levelIndex must stay below 11 while a battle runs.
	 */
	private static final byte[] battlePhases =
	{
		0, 0, 1, 1, 2, 3, 1, 1, 1, 1, 1
	};
	/**
	 * Frames since the current script command started; processScript resets it and command 16
	 * waits for it to reach 15.
	 */
	private byte waitCounter;
	/**
	 * Where backing out of a page or the exit prompt leads: state 2 (game) when true, the title
	 * menu (state 3) when false.
	 */
	private boolean returnToGame;
	private static boolean fadeDone;
	/**
	 * paint screens: 0 splash, 1 loading, 2 in game (see screenMode), 3 title menu, 4 intro text,
	 * 5 mission failed, 6 mission complete, 7 exit confirm, 8 help/settings pages, 9 overwrite
	 * confirm, 11 cover, 12 credits, 13 press to start, 14 fade before nextStage, 15 notice.
	 */
	public static byte state;
	/**
	 * Square grid, size x size, of map coordinates reachable around a unit, indexed row * size +
	 * column; cells outside the diamond built by buildMoveGrid stay null.
	 */
	public byte[][] moveGrid;
	/**
	 * Three colours for drawBorder: outer 1 px frame, inner 1 px frame, then the fill.
	 */
	static int[] palettePrimary =
	{
		0x80d28d, 0x65ae87, 0x105731
	};

	static int[] paletteSecondary =
	{
		0xd28099, 0xae6665, 0x5b1312
	};

	static int[] paletteTertiary =
	{
		0x89b6d7, 0x5e8aad, 0x12325b
	};
	/**
	 * true selects direction scheme 1; false selects scheme 2, which remapKey rotates; stored in
	 * record store "ctrl" under "value" as "0" or "1".
	 */
	public static boolean controlMode = true;
	private byte currentCmd;
	/**
	 * Unit with focus: it receives direction keys in free play, is the dialogue speaker, and is
	 * the unit whose flags updateEvent polls while a script command waits.
	 */
	public Unit currentUnit;
	/**
	 * Battle cursor: a horizontal strip of cursorSize-wide frames, with cursorOffsets giving
	 * per-frame pixel corrections to the sprite centre used by checkHit.
	 */
	Image cursorImage;
	int[] cursorOffsets;
	int cursorSize;
	int cursorX;
	int cursorY;
	/**
	 * Frame countdown for script commands: 20 after a multi-actor command, or the payload value
	 * for command -104.
	 */
	private byte cmdDelay;
	private int[] splashFrames;
	public static DirectGraphics directGraphics;
	boolean textDone;
	boolean textHasColon;
	private byte textIndex;
	private boolean textActive;
	private byte textCount;
	/**
	 * Characters of dialogue shown per page; the constructor derives 18 from the 128 px screen,
	 * and drawDialogBox wraps each page into rows of half that.
	 */
	byte textLineLength = 20;
	byte speakerIndex = 0;
	String currentText;
	/**
	 * Byte read after a script's commands; handleTaskResult uses 0 to reload the level, 1 to go to
	 * the next level and 2 to start the credits.
	 */
	private byte endAction;
	/**
	 * Flat queue filled by loadScript: a command code as a String, followed by its payload object
	 * when the file gave one, and ending with the "-111" sentinel.
	 */
	private Vector scriptQueue;
	private String[] textLines;
	Unit enemyUnit;
	int enemyHpX;
	int enemyHpY;
	int enemyX;
	int enemyY;
	public SpriteImage arrowSprite;
	private boolean creditsPhase;
	private boolean creditsReady;
	int fireHeight;
	Image fireImage;
	int[] fireOffsets;
	int fireWidth;
	int fireX;
	int fireY;
	int playerX;
	int playerY;
	/**
	 * Path retry state: the first tracePath attempt records its first chosen grid cell, and if
	 * that attempt fails, the retry treats that cell as blocked once.
	 */
	private boolean recordPath;
	private byte recordX;
	private byte recordY;
	/**
	 * Set by endScript so the end-of-script fade (screenMode 13) keeps drawing the letterbox bars
	 * until handleTaskResult clears it.
	 */
	private boolean clearPending;
	/**
	 * Index of the first of the six visible lines on the help and about pages; scrollMax holds the
	 * line count.
	 */
	private byte scrollOffset;
	private byte scrollMax;

	/**
	 * Unit ids from the last multi-actor command; updateEvent clears their script flags when
	 * cmdDelay runs out.
	 */
	private byte[] actorIds;
	public boolean fadeRequested;
	public static boolean pauseOpen;
	/**
	 * Current level; indexes levelPlayable, levelScripted and battlePhases, names the resource
	 * files, is saved under "plan", and nextLevel stops raising it at 4.
	 */
	public byte levelIndex;
	/**
	 * Sub-mode of state 2 that drawState switches on: 1 map opening, 2 free play, 3 dialogue, 4
	 * script, 6 minimap, 13 end-of-script fade, 14 fade before script or play, 15 battle, 16 info
	 * banner, 17 enemy death, 18 fade before the next script.
	 */
	public static byte screenMode;
	private boolean exitAllowed;
	private byte typeRowChars;
	Unit playerUnit;
	int hpX;
	int hpY;
	public boolean mapHidden;
	public SpriteImage buttonSprite;
	private Image coverImage;
	public static Image shadowImage;
	boolean sweepRight;
	private boolean messageVisible;
	boolean battleStarted;
	boolean hitApplied;
	public static boolean scriptRunning;
	boolean standby;
	private boolean introPending;
	boolean enemyHitDone;
	boolean slideIn;
	private boolean enemyWindup;
	public boolean initDone;
	private boolean playerWindup;
	boolean playerTurn;
	boolean playerHitDone;
	public boolean advanceReady;
	/**
	 * True when record store "rms" holds "0" under "record"; while false the title menu skips
	 * entry 1 and confirming it does nothing.
	 */
	private boolean hasRecord;
	private boolean standbyNotified;
	byte frame;
	private boolean loadDone;
	/**
	 * Loading bar fill in pixels; loadMax is set to the screen width, so a full bar spans the
	 * screen.
	 */
	public static int loadProgress;
	public static int loadMax;
	private boolean loadReady;
	public static boolean loaderRunning;
	/**
	 * Loading job chosen by startLoading: 0 and 6 start-up, 2 new level with save, 3 credits, 4
	 * saved level, 5 title, 7 level retry; afterLoading uses it again to pick the next state.
	 */
	private static byte loadMode;
	private Image[] splashImages;
	private byte splashIndex;
	private byte splashTimer;
	public GameMap map;
	private byte menuMode;
	private byte menuCursor;
	private byte optionCursor;
	public Image rectImage;
	private boolean blinkOn;
	private byte blinkTimer;
	int offset;
	/**
	 * Counts 0..4 in the run loop; arrows add it to their position so they bob.
	 */
	private byte tickCounter = 0;
	/**
	 * Stage digit of the script file that nextStage loads, /res/a<level><stage>.bin;
	 * showCompleteBanner sets it to 1.
	 */
	private byte levelStage;
	/**
	 * Per level, 1 makes nextStage load the level's stage script instead of moving to the next
	 * level.
	 */
	private static final byte[] levelScripted =
	{
		1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * Grid two cells wider than moveGrid, built the same way; tracePath walks it with a one-cell
	 * border so neighbours of edge cells stay inside the array.
	 */
	public byte[][] pathGrid;
	Image hpImage;
	private boolean keyHeld;
	int introFrames;
	public Unit infoUnit;
	private boolean running;
	private String nextScript;
	private String dialogTitle;
	public String notice;
	public static int screenHeight;
	public static int screenWidth;
	private boolean avoidRecorded;
	/**
	 * x of the last drawText line ending in '+', reused by following lines ending in '-' so a
	 * wrapped paragraph keeps one left edge.
	 */
	private static short lastTextX;
	private byte frameDelay;
	int moveSpeed;
	private boolean screenCleared;
	private int moveCurX;
	private int moveCurY;
	/**
	 * Per level, 0 starts the level with script a<level>0.bin; 1 loads <level>.rdd and starts in
	 * free play.
	 */
	private static byte[] levelPlayable =
	{
		0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0
	};

	private int moveTargetX;
	private int moveTargetY;
	/**
	 * Horizontal slide of the mission banners; it drops each frame until it reaches 0.
	 */
	private int bannerOffset;
	private boolean processing;
	public static byte rowGlyphs;
	private int scrollY;
	public Vector spriteList;
	/**
	 * Units waiting for onMapReady; run delivers it once the opening map scroll (screenMode 1)
	 * stops, then empties the queue.
	 */
	public Vector unitQueue;
	int battleFrames;
	/**
	 * Typewriter state for the intro text: next character, total length, row start, current pen
	 * position.
	 */
	private short typeIndex;
	private short typeLength;
	private short typeStartX;
	private String typeText;
	private short typeX;
	private short typeY;
	private short coverScrollX;
	private short coverScrollY;

	/**
	 * Sets the fixed layout for the battle scene and starts at the splash screen (state 0); splash
	 * images that fail to load leave state unset and the error printed.
	 */
	public GameCanvas() throws Exception
	{
		this.running = true;
		this.frameDelay = 35;
		this.cursorX = 10;
		this.cursorY = 80;
		this.cursorSize = 28;
		this.moveSpeed = 5;
		this.fireX = 50;
		this.fireY = 80;
		this.fireWidth = 24;
		this.fireHeight = 28;
		this.hpX = 10;
		this.hpY = 110;
		this.enemyHpX = 50;
		this.enemyHpY = 9;
		this.playerX = 32;
		this.playerY = 80;
		this.enemyX = 80;
		this.enemyY = 57;
		this.offset = 100;
		// Per battle frame, the pixel offset subtracted from half the sprite width to find its
		// visual centre in checkHit.
		this.cursorOffsets = new int[]{13, 11, 9, 6};
		this.fireOffsets = new int[]{12, 10, 8, 6};
		// The screen size is fixed at 128 x 128 here, and every layout calculation in the class
		// reads these two statics.
		screenWidth = 128;
		screenHeight = 128;
		// With the fixed 128 px width: 128/12 = 10, minus 1 gives 9, times 2 gives 18 characters
		// per dialogue chunk. rowGlyphs becomes 9 full-width glyphs per row (108 px).
		this.textLineLength = (byte) (((screenWidth / 12) - 1) * 2);
		rowGlyphs = (byte) (this.textLineLength / 2);
		this.splashIndex = 0;
		this.splashTimer = 0;
		this.unitQueue = new Vector(2);

		try
		{
			this.splashImages = new Image[]
			{
				Image.createImage("/res/l1.png"),
						Image.createImage("/res/logo1.png"),
						Image.createImage("/res/logo2.png"),};
			this.splashFrames = new int[] //各个画面的时间
			{
				80, 80, 110};
			state = 0;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void enterScriptMode()
	{
		screenMode = 4;
	}

	/**
	 * Clearing standbyNotified makes run deliver onMapReady to the queued units again the next
	 * time the map stops scrolling in screenMode 1.
	 */
	public final void addUnit(Unit unit)
	{
		this.standbyNotified = false;
		this.unitQueue.addElement(unit);
	}

	/**
	 * A fade in starts at alpha 0 from the colour as given, so the colour must carry no alpha
	 * bits; a fade out starts at alpha 0xee. fadeRect then draws 7 frames rising 0x00..0xcc, or 6
	 * falling 0xee..0x44, before reporting done.
	 */
	private void setFade(boolean in, int color)
	{
		fadeIn = in;
		fadeColor = in ? color : (0xee000000 | color);
		fadeActive = true;
		fadeDone = false;
	}

	private void prepareGrids(Unit unit, byte size)
	{
		this.buildGrids(unit, size);
	}

	/**
	 * moveGrid gives the target index via findTileIndex, and pathGrid, built with size + 2, is
	 * what tracePath walks using coordinates shifted by one.
	 */
	private void buildGrids(Unit unit, byte size)
	{
		this.moveGrid = null;
		this.moveGrid = new byte[size * size][];
		this.moveGrid = null;
		this.moveGrid = this.buildMoveGrid(unit, size);
		this.pathGrid = null;
		this.pathGrid = this.buildMoveGrid(unit, (byte) (size + 2));
	}

	/**
	 * Opens the confirm screen (state 7); exit decides whether confirming quits the app or goes to
	 * the title, and returnMode decides where backing out goes.
	 */
	private void confirmLeave(boolean returnMode, boolean exit)
	{
		this.exitAllowed = exit;
		this.returnToGame = returnMode;
		state = 7;
	}

	/**
	 * Returns the index of the first tile whose stored map coordinates are (x,y), or -1 when
	 * none match or tiles is null. The loop reads tiles[0] before testing the length, so the array
	 * must not be empty.
	 */
	private static int findTileIndex(byte[][] tiles, byte x, byte y)
	{
		if (tiles == null)
		{
			return -1;
		}
		int idx = 0;
		int length = tiles.length;

		do
		{
			byte[] tile = tiles[idx];
			if (tile != null && tile[0] == x && tile[1] == y)
			{
				return idx;
			}
		} while (++idx < length);
		return -1;
	}

	/**
	 * Takes a game action, not a key code; scheme 2 rotates directions a quarter turn clockwise,
	 * so UP becomes RIGHT, RIGHT becomes DOWN, DOWN becomes LEFT and LEFT becomes UP.
	 */
	private int remapKey(int key)
	{
		int result = key;
		if (!controlMode)
		{
			// 方案2时重新映射方向键
			switch (key)
			{
				case UP:
					result = RIGHT;
					break;
				case LEFT:
					result = UP;
					break;
				case RIGHT:
					result = DOWN;
					break;
				case DOWN:
					result = LEFT;
					break;
			}
		}
		return result;
	}

	/**
	 * Manhattan distance from candidate (x1,y1) to target (x2,y2), plus 1 when the current cell
	 * (px,py) is on the target's column or row and strictly between target and candidate. Example:
	 * target (5,2), current (5,4), candidate (5,5) gives 3 + 1 = 4.
	 */
	private static int distanceCost(byte x1, byte y1, byte x2, byte y2, byte px, byte py)
	{
		int cost = Math.abs(x2 - x1) + Math.abs(y2 - y1);
		if (px == x2)
		{
			if (py > y2 && y1 > py)
			{
				++cost;
			} else if (py < y2 && y1 < py)
			{
				++cost;
			}
		} else if (py == y2)
		{
			if (px > x2 && x1 > px)
			{
				++cost;
			} else if (px < x2 && x1 < px)
			{
				++cost;
			}
		}
		return cost;
	}

	/**
	 * Fills currentText with the next page of textLines[textIndex]; textDone false means more of
	 * the same line remains and the next confirm calls this again.
	 */
	private void loadCurrentLine()
	{
		try
		{
			// 判断是否为角色对话，角色对话由 数字:对话内容 组成
			if (this.textLines[this.textIndex].indexOf(":") != -1)
			{
				this.textHasColon = true;
			} else
			{
				this.textHasColon = false;
			}

			if (this.textHasColon)
			{
				this.textHasColon = false;
				String line = this.textLines[this.textIndex];
				// A line of the form id:text names its speaker; the id is looked up in
				// GameMap.units by its decimal string, and the prefix is stripped from the stored
				// line so later pages of it are not parsed again.
				byte unitId = Byte.parseByte(line.substring(0, line.indexOf(":")));
				if (this.currentUnit != null)
				{
					this.currentUnit.focused = false;
				}

				this.currentUnit = (Unit) GameMap.units.get(unitId + "");
				this.speakerIndex = this.currentUnit.nameIndex;
				this.currentUnit.activate(false);
				this.textLines[this.textIndex] = this.textLines[this.textIndex].substring(this.textLines[this.textIndex]
						.indexOf(":") + 1);
				String text = this.textLines[this.textIndex];
				// Paging: with 18 characters per page, a 30-character line shows characters 0..17,
				// keeps the last 12 in textLines, and shows those on the next call with textDone
				// true.
				if (text.length() > this.textLineLength)
				{
					this.textDone = false;
					this.currentText = text.substring(0, this.textLineLength);
					this.textLines[this.textIndex] = this.textLines[this.textIndex].substring(this.textLineLength);
				} else
				{
					this.currentText = text;
					this.textDone = true;
				}
			} else
			{
				String text = this.textLines[this.textIndex];
				// 判断长度是否过大，否则将于屏幕右端进行截断显示
				if (text.length() > this.textLineLength)
				{
					this.textDone = false;
					this.currentText = text.substring(0, this.textLineLength);
					this.textLines[this.textIndex] = this.textLines[this.textIndex].substring(this.textLineLength);
				} else
				{
					this.currentText = text;
					this.textDone = true;
				}
			}
		} catch (Exception ex)
		{
			System.out.println(this.textLines[this.textIndex]);
			ex.printStackTrace();
		}
	}

	/**
	 * The box grows as messageSlide falls by 4 per frame, the text appears once the slide reaches
	 * 0, and the box hides after its ninth frame.
	 */
	private void drawMessage(Graphics g)
	{
		if (this.messageVisible)
		{
			int width = screenWidth - 40;
			int y = 2 + this.messageSlide;
			int height = 30 - this.messageSlide * 2;
			drawBorder(g, 0, y, width, height);
			if (this.messageFrame >= 8)
			{
				this.messageVisible = false;
			}

			++this.messageFrame;
			if (this.messageSlide > 0)
			{
				this.messageSlide -= 4;
			} else
			{
				drawShadowText(g, this.messageText, 8, 9, 0xffffff, true);
				this.messageSlide = 0;
			}
		}
	}

	/**
	 * Draws one step of the active fade over the area and returns true once the fade has finished;
	 * when no fade is active it returns false, so callers waiting on it keep waiting.
	 */
	private static boolean fadeRect(Graphics g, int x, int y, int w, int h)
	{
		if (fadeActive)
		{
			if (fadeIn)
			{
				if ((fadeColor & 0xff000000) == 0xee000000)
				{
					g.setColor(0);
					g.fillRect(x, y, w, h);
					fadeDone = true;
					return true;
				}
				directGraphics.fillPolygon(new int[]
				{
					x, x + w, x + w, x
				}, 0, new int[]
				{
					y, y, y + h, y + h
				}, 0, 4, fadeColor);
				// From alpha 0xcc this reaches 0xee, and the next call fills the area with opaque
				// black whatever the fade colour was, then keeps returning true.
				fadeColor += 0x22000000;
			} else
			{
				if ((fadeColor & 0xff000000) == 0x22000000)
				{
					fadeDone = true;
					return true;
				}
				directGraphics.fillPolygon(new int[]
				{
					x, x + w, x + w, x
				}, 0, new int[]
				{
					y, y, y + h, y + h
				}, 0, 4, fadeColor);
				// From alpha 0x44 this reaches 0x22, after which the call draws nothing and
				// returns true.
				fadeColor -= 0x22000000;
			}
		}
		return false;
	}

	/**
	 * Timing mini-game. The enemy and player slide in, the cursor sweeps back and forth until a
	 * key stops it, one side strikes, and after 30 idle frames it returns true if either side's hp
	 * is 0 or less, or re-arms the sweep. phase selects the frame in the fire and cursor strips
	 * and in cursorOffsets, so it must be 0..3.
	 */
	private boolean updateBattleScene(Graphics g, byte phase)
	{
		this.frame = phase;
		// Later phases sweep the cursor at 5 px per frame instead of 4, which narrows the hit
		// window in frames.
		if (phase < 2)
		{
			this.moveSpeed = 4;
		} else
		{
			this.moveSpeed = 5;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Slide-in: both sprites start offset by 100 px and close in by 4 px per frame (25
		// frames), then hold for 30 frames before standby begins.
		if (this.slideIn)
		{
			if (this.enemyUnit != null)
			{
				this.enemyUnit.drawIdle(g, this.enemyX + this.offset, this.enemyY);
			}

			if (this.playerUnit != null)
			{
				this.playerUnit.drawIdle(g, this.playerX - this.offset, this.playerY);
			}

			// 战斗开始准备战斗时候的滑入开始动画
			if (this.offset > 0)
			{
				this.offset -= 4;
			} else if (this.introFrames < 30)
			{
				++this.introFrames;
			} else
			{
				this.slideIn = false;
				this.standby = true;
			}
		} else if (this.standby)
		{
			if (this.hpImage != null)
			{
				drawHpBar(g, this.enemyHpX, this.enemyHpY, this.enemyUnit);
			}

			if (this.enemyUnit != null)
			{
				this.enemyUnit.drawIdle(g, this.enemyX, this.enemyY);
			}

			if (this.playerUnit != null)
			{
				this.playerUnit.drawIdle(g, this.playerX, this.playerY);
			}

			// The fire point and cursor images are strips; clipping to one frame and shifting the
			// image left by frame * width shows only that frame.
			if (this.fireImage != null && this.cursorImage != null)
			{
				g.setClip(this.fireX, this.fireY, this.fireWidth, this.fireHeight);
				g.drawImage(this.fireImage, this.fireX - this.frame * this.fireWidth, this.fireY, 0);
				g.setClip(this.cursorX, this.cursorY, this.cursorSize, this.cursorSize);
				g.drawImage(this.cursorImage, this.cursorX - this.frame * this.cursorSize, this.cursorY, 0);
			}

			drawUnitHp(g, this.hpX, this.hpY, this.playerUnit);
			// The cursor bounces between x 15 and screenWidth - 30 until checkHit ends standby.
			if (this.sweepRight)
			{
				if (this.cursorX >= screenWidth - 30)
				{
					this.sweepRight = false;
				} else
				{
					this.cursorX += this.moveSpeed;
				}
			} else if (this.cursorX <= 15)
			{
				this.sweepRight = true;
			} else
			{
				this.cursorX -= this.moveSpeed;
			}
		} else if (this.battleStarted)
		{
			if (this.hpImage != null)
			{
				drawHpBar(g, this.enemyHpX, this.enemyHpY, this.enemyUnit);
			}

			// The attacker first plays drawCharge until it returns true, then drawAttack; damage
			// of power + 1 is applied once, on the frame drawAttack returns true.
			if (this.playerTurn)
			{
				if (!this.hitApplied)
				{
					if (!this.playerHitDone && this.playerUnit != null)
					{
						if (this.playerWindup)
						{
							if (this.playerUnit.drawAttack(g, this.playerX, this.playerY))
							{
								this.playerHitDone = true;
								this.hitApplied = true;
								this.enemyUnit.hp -= this.playerUnit.power + 1;
							}

							this.enemyUnit.drawHurt(g, this.enemyX, this.enemyY);
						} else if (this.playerUnit.drawCharge(g, this.playerX, this.playerY))
						{
							this.playerWindup = true;
						} else
						{
							this.enemyUnit.drawIdle(g, this.enemyX, this.enemyY);
						}
					}
				} else if (this.battleFrames < 30)
				{
					// For 30 frames after the hit both sides stand idle before the outcome is
					// checked.
					if (this.enemyUnit != null)
					{
						this.enemyUnit.drawIdle(g, this.enemyX, this.enemyY);
					}

					if (this.playerUnit != null)
					{
						this.playerUnit.drawIdle(g, this.playerX, this.playerY);
					}

					++this.battleFrames;
				} else
				{
					// After the pause, a side at 0 hp or less ends the battle; otherwise every
					// battle flag is reset and the sweep restarts from x 10.
					if (this.enemyUnit.hp <= 0 || this.playerUnit.hp <= 0)
					{
						return true;
					}

					if (this.enemyUnit != null)
					{
						this.enemyUnit.drawIdle(g, this.enemyX, this.enemyY);
					}

					if (this.playerUnit != null)
					{
						this.playerUnit.drawIdle(g, this.playerX, this.playerY);
					}

					++this.battleFrames;
					this.standby = true;
					this.battleStarted = false;
					this.sweepRight = true;
					this.hitApplied = false;
					this.playerTurn = false;
					this.playerHitDone = false;
					this.enemyHitDone = false;
					this.playerWindup = false;
					this.enemyWindup = false;
					this.cursorX = 10;
					this.battleFrames = 0;
				}
			} else if (!this.hitApplied)
			{
				// Enemy turn mirrors the player turn with the roles swapped, so a missed press
				// costs the player power + 1 of the enemy's hp.
				if (!this.enemyHitDone && this.enemyUnit != null)
				{
					if (this.enemyWindup)
					{
						if (this.enemyUnit.drawAttack(g, this.enemyX, this.enemyY))
						{
							this.enemyHitDone = true;
							this.hitApplied = true;
							this.playerUnit.hp -= this.enemyUnit.power + 1;
						}

						this.playerUnit.drawHurt(g, this.playerX, this.playerY);
					} else if (this.enemyUnit.drawCharge(g, this.enemyX, this.enemyY))
					{
						this.enemyWindup = true;
					} else
					{
						this.playerUnit.drawIdle(g, this.playerX, this.playerY);
					}
				}
			} else if (this.battleFrames < 30)
			{
				if (this.enemyUnit != null)
				{
					this.enemyUnit.drawIdle(g, this.enemyX, this.enemyY);
				}

				if (this.playerUnit != null)
				{
					this.playerUnit.drawIdle(g, this.playerX, this.playerY);
				}

				++this.battleFrames;
			} else
			{
				if (this.enemyUnit.hp <= 0 || this.playerUnit.hp <= 0)
				{
					return true;
				}

				if (this.enemyUnit != null)
				{
					this.enemyUnit.drawIdle(g, this.enemyX, this.enemyY);
				}

				if (this.playerUnit != null)
				{
					this.playerUnit.drawIdle(g, this.playerX, this.playerY);
				}

				++this.battleFrames;
				this.standby = true;
				this.battleStarted = false;
				this.sweepRight = true;
				this.hitApplied = false;
				this.playerTurn = false;
				this.playerHitDone = false;
				this.enemyHitDone = false;
				this.playerWindup = false;
				this.enemyWindup = false;
				this.cursorX = 10;
				this.battleFrames = 0;
			}

			drawUnitHp(g, this.hpX, this.hpY, this.playerUnit);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (this.fireImage != null && this.cursorImage != null)
			{
				g.setClip(this.fireX, this.fireY, this.fireWidth, this.fireHeight);
				g.drawImage(this.fireImage, this.fireX - this.frame * this.fireWidth, this.fireY, 0);
				g.setClip(this.cursorX, this.cursorY, this.cursorSize, this.cursorSize);
				g.drawImage(this.cursorImage, this.cursorX - this.frame * this.cursorSize, this.cursorY, 0);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		return false;
	}

	/**
	 * Polled each in-game paint while a script runs; each case waits for its command's condition
	 * and then calls processScript to start the next command.
	 */
	private void updateEvent(Graphics g) throws Exception
	{
		switch (this.currentCmd)
		{
			// With cmdDelay 20 this waits 21 frames: once the counter reaches 0, the actors'
			// script flags are cleared and the same frame advances the script.
			case -110:
			case -98:
			case -96:
				if (this.cmdDelay <= 0)
				{
					for (int i = 0; i < this.actorIds.length; ++i)
					{
						Unit unit = this.map.getUnit(this.actorIds[i]);
						unit.scriptWait = false;
						unit.scriptBusy = false;
						unit.scriptHold = false;
					}
				}
				if (this.cmdDelay-- <= 0)
				{
					this.processScript();
				}
				break;
			case -109:
			case -91:
			case -90:
			case -89:
				this.processScript();
				break;
			case -107:
				if (!this.currentUnit.moving)
				{
					this.processScript();
				}
				break;
			case -106:
				this.drawTextBox(g, this.dialogTitle);
				break;
			// The pan ends only when both distances reach exactly zero, so each distance must be a
			// multiple of the 4 px step.
			case -105:
				if (this.moveCurX != this.moveTargetX)
				{
					this.map.offsetX += this.stepX;
					this.moveCurX -= this.stepX;
				}

				if (this.moveCurY != this.moveTargetY)
				{
					this.map.offsetY += this.stepY;
					this.moveCurY -= this.stepY;
				}

				if (this.moveCurX == this.moveTargetX && this.moveCurY == this.moveTargetY)
				{
					this.processScript();
				}
				break;
			case -104:
				if (this.cmdDelay-- <= 0)
				{
					this.processScript();
				}
				break;
			case -103:
				if (this.currentUnit.moving)
				{
					this.processScript();
				}
				break;
			case -97:
				if (!this.currentUnit.scriptWait)
				{
					this.processScript();
				}
				break;
			case -95:
			case -94:
				if (fadeRect(g, 0, 15, screenWidth, screenHeight - 30))
				{
					this.processScript();
				}
				break;
			case -93:
			case 2:
				if (!this.currentUnit.walking)
				{
					this.processScript();
				}
				break;
			case -92:
				if (!this.currentUnit.effectPlaying)
				{
					this.processScript();
				}
				break;
			case -4:
				if (!this.currentUnit.acting)
				{
					this.processScript();
				}

				drawLetterbox(g, 40);
				break;
			case 8:
				if (!this.currentUnit.acting)
				{
					this.processScript();
				}
				break;
			// Waits 15 frames, then until the current unit reports finished, and calls
			// finish(true) before advancing.
			case 16:
				if (this.waitCounter >= 15)
				{
					if (this.currentUnit.finished)
					{
						this.currentUnit.finish(true);
						this.processScript();
					}
				} else
				{
					++this.waitCounter;
				}
				break;
		}

		++this.waitCounter;
	}

	/**
	 * Three filled rectangles, each inset 1 px, giving a two-line frame around a fill.
	 */
	private static void drawBorder(Graphics g, int x, int y, int w, int h, int[] colors)
	{
		g.setColor(colors[0]);
		g.fillRect(x, y, w, h);
		g.setColor(colors[1]);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(colors[2]);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
	}

	/**
	 * Draws the outline colour at all eight 1 px offsets, then the text on top, which gives an
	 * outline.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int textColor, int outlineColor)
	{
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y - 1, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x + 1, y + 1, 0);
		g.setColor(textColor);
		g.drawString(text, x, y, 0);
	}

	/**
	 * menuMode 1 is help text and 3 the about text, both shown six lines at a time from
	 * scrollOffset; menuMode 2 is the control settings page.
	 */
	private void drawMenuPage(Graphics g) throws Exception
	{
		clearScreen(g);
		String[] lines;
		switch (menuMode)
		{
			case 1:
			case 3:
			{
				int visibleHeight = screenHeight - 10;
				int y = (screenHeight - visibleHeight) / 2;
				if (this.menuMode == 1)
				{
					lines = new String[]
					{
						"游戏介绍", "", "情报员迈克为了弄清+", "楚研究院神秘爆炸案",
								"的内幕，只身来到已", "经成为一片废墟的研",
								"究院.....-", "",
								"游戏规则", "",
								"玩家需要控制迈克躲", "避敌人，解开机关，",
								"最终击败隐藏在幕后", "的罪恶头目。-", "",
								"操作帮助", "",
								"一.方向键和数字键-", "       盘2，4，6，8-",
								"       控制人物移动。-",
								"二.中间键，数字键-", "       5确认操作。-",
								"三.＃键跳过动画。-",
								"四.常按0查看地图。-",
								"五.确认键更改设置。-"
					};
				} else
				{
					lines = getAboutLines();
				}
				// Lines use drawText's markers: '+' at the end sets a centred left edge that
				// following lines ending in '-' reuse, and a leading '-' centres half-width text.
				this.scrollMax = (byte) lines.length;

				if (this.scrollOffset > 0)
				{
					this.arrowSprite.drawFrame(g, (screenWidth - this.arrowSprite.frameWidth) / 2, screenHeight - 20, 1, 3);
				}
				// Arrows appear only when there are lines above or below the six shown;
				// handlePageKey keeps scrollOffset within 0..scrollMax - 6.
				if (this.scrollOffset + 6 < this.scrollMax)
				{
					this.arrowSprite.drawFrame(g, (screenWidth - this.arrowSprite.frameWidth) / 2, screenHeight - 10, 1, 2);
				}
				for (int j = 0; j < 6; j++) //显示6行
				{
					drawText(g, lines[j + this.scrollOffset], 0, y, (byte) 2, new int[]
					{
						0xffffff, 0x666666
					});
					y += 16;
				}
				drawBottomKeys(g, null, "");
				return;
			}
			case 2:
			{
				int boxHeight = screenHeight - 10;
				int boxY = (screenHeight - boxHeight) / 2;
				int boxX = (screenWidth - 110) / 2;
				drawOutlinedText(g, "方向控制 | " + (controlMode ? "方案1" : "方案2"), boxX + 10, boxY + 5, 0x87f064, 0x666666);
				boxY += 19;
				// Shows which number key moves in each diagonal direction under the current
				// scheme, matching remapKey's rotation.
				if (this.optionCursor == 0)
				{
					boxY += 15;
					drawOutlinedText(g, "左上:" + (controlMode ? "2" : "4"), boxX + 10, boxY, 0xffffff, 0x666666);
					drawOutlinedText(g, "右上:" + (controlMode ? "6" : "2"), boxX + 70, boxY, 0xffffff, 0x666666);
					drawOutlinedText(g, "左下:" + (controlMode ? "4" : "8"), boxX + 10, boxY + 14, 0xffffff, 0x666666);
					drawOutlinedText(g, "右下:" + (controlMode ? "8" : "6"), boxX + 70, boxY + 14, 0xffffff, 0x666666);
				}
				drawBottomKeys(g, "", "");
				break;
			}
		}
	}

	/**
	 * A left arrow appears when left is non-null; the right arrow bobs with tickCounter when right
	 * is "skip" and is static for any other non-null value.
	 */
	private void drawSoftKeys(Graphics g, String left, String right)
	{
		int arrowY = screenHeight - 17;
		if (left != null)
		{
			this.arrowSprite.drawFrame(g, 5, arrowY + this.tickCounter, 1, 2);
		}

		if (right == null || !right.equals("skip"))
		{
			if (right != null)
			{
				this.arrowSprite.drawFrame(g, screenWidth - 12 - 5, arrowY, 1, 1);
			}
		} else
		{
			this.arrowSprite.drawFrame(g, screenWidth - 12 - 5, arrowY + this.tickCounter, 1, 2);
		}
	}

	/**
	 * Speaker name from GameMap.names, then the current page wrapped at half of textLineLength, so
	 * an 18-character page takes two rows of 9.
	 */
	private void drawDialogBox(Graphics g)
	{
		int boxY = screenHeight - 80;
		boxY += 37;
		drawOutlinedText(g, GameMap.names[this.speakerIndex] + ":", 5, boxY - 14 - 3, 0xffcc00, 0x666666);
		drawWrappedText(g, this.currentText, 5, boxY, (byte) (this.textLineLength / 2), 0xffffff);
		drawSoftKeys(g, null, "skip");
	}

	/**
	 * The pause menu replaces all in-game drawing while open; otherwise screenMode picks the
	 * scene, and a message box may be drawn on top.
	 */
	private void drawState(Graphics g) throws Exception
	{
		if (pauseOpen)
		{
			drawPauseMenu(g);
		} else
		{
			switch (screenMode)
			{
				case 1:
					this.map.draw(g, directGraphics);
					drawLetterbox(g, 15);
					// The map opening switches to free play only after the map stops scrolling and
					// a fade has been requested.
					if (!this.map.scrolling && this.fadeRequested)
					{
						this.fadeRequested = false;
						screenMode = 2;
					}
					break;
				case 2:
					this.map.draw(g, directGraphics);
					drawStatusBar(g);
					break;
				case 3:
					this.map.draw(g, directGraphics);
					drawLetterbox(g, 15);
					drawDialogBox(g);
					break;
				case 4:
					if (!mapHidden)
					{
						this.map.draw(g, directGraphics);
					}
					// While a script runs, updateEvent drives it from here, so script progress is
					// tied to the paint rate.
					if (scriptRunning)
					{
						drawLetterbox(g, 15);
						this.updateEvent(g);
						break;
					}

					drawStatusBar(g);
					break;
				case 6:
				{
					clearScreen(g);
					// The minimap is centred assuming 4 px per map column, with the current unit's
					// title and description in boxes above and below.
					short mapX = (short) ((GameCanvas.screenWidth - this.map.columns * 4) / 2);

					this.map.drawMiniMap(g, mapX, (short) 30);

					int boxY = GameCanvas.screenHeight - 38 - 5;
					int boxWidth = GameCanvas.screenWidth - 10;
					int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
					drawBorder(g, boxX, boxY, boxWidth, 38, paletteTertiary);
					drawWrappedText(g, this.currentUnit.description, (screenWidth - rowGlyphs * 12) / 2, boxY + 4, rowGlyphs, 0xffff00);
					drawBorder(g, boxX, 5, boxWidth, 20, paletteTertiary);
					int titleX = (GameCanvas.screenWidth - GameCanvas.rowGlyphs * 12) / 2;
					drawWrappedText(g, this.currentUnit.title, titleX, 8, GameCanvas.rowGlyphs, 0xffff00);
					this.map.endMiniMap();
					break;
				}
				case 13:
					if (this.clearPending)
					{
						drawLetterbox(g, 15);
					}

					if (fadeRect(g, 0, 15, screenWidth, screenHeight - 30))
					{
						this.handleTaskResult();
					}
					break;
				case 14:
					this.map.draw(g, directGraphics);
					drawLetterbox(g, 15);
					// After the fade, script-driven levels run their loaded script and playable
					// levels hand control to the current unit.
					if (fadeRect(g, 0, 15, screenWidth, screenHeight - 30))
					{
						if (levelPlayable[levelIndex] == 0)
						{
							this.runScript();
						} else
						{
							this.resumeMap();
						}
					}
					break;
				case 15:
					// When the battle ends, the enemy's death leads to the death animation
					// (screenMode 17), or to script a41.bin on level 4; the player's death leads
					// to the failure screen.
					if (this.updateBattleScene(g, battlePhases[this.levelIndex]))
					{
						this.freeImages();
						if (this.enemyUnit.hp <= 0)
						{
							if (this.levelIndex == 4)
							{
								this.startScriptScreen("/res/a" + this.levelIndex + "1.bin");
							} else
							{
								screenMode = 17;
								this.enemyUnit.die();
							}
						} else
						{
							this.setTaskFailed();
						}
					}
					break;
				case 16:
				{
					this.map.draw(g, directGraphics);
					int boxWidth = screenWidth - 20;
					int boxX = (screenWidth - boxWidth) / 2;
					int boxY = (GameCanvas.screenHeight - 24) / 2;
					// The banner slides in by 8 px per frame: offset 20, 12, 4, -4, and on the
					// next frame it is set to 0 and a key press may resume play.
					drawBorder(g, boxX + this.offset, boxY, boxWidth - this.offset * 2, 24, this.infoUnit.kind == 13 ? palettePrimary : paletteSecondary);
					g.setClip(boxX + this.offset, boxY, boxWidth - this.offset * 2, 24);
					drawText(g, this.infoUnit.info, 0, boxY + 4, (byte) 1, new int[]
					{
						0xffffff, 0xffffff
					});
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					if (this.offset > 0)
					{
						this.offset -= 8;
					} else
					{
						this.advanceReady = true;
						this.offset = 0;
					}
					drawStatusBar(g);
					break;
				}
				case 17:
					this.map.draw(g, directGraphics);
					drawStatusBar(g);
					// Waits for the defeated enemy's death animation to finish, then removes it
					// and returns to free play.
					if (this.enemyUnit.finished)
					{
						this.enemyUnit.remove();
						this.resumeMap();
					}
					break;
				case 18:
					// After fading to black, loads the script named by startScriptScreen and runs
					// it.
					if (fadeRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight))
					{
						this.loadScript(this.nextScript, false);
						this.runScript();
					}
					break;
			}

			this.drawMessage(g);
		}
	}

	private void drawUnitHp(Graphics g, int x, int y, Unit unit)
	{
		this.drawHpBar(g, x + 13, y + 4, unit);
	}

	/**
	 * Draws the left and right button icons when their labels are non-null; the label text is not
	 * drawn.
	 */
	private void drawBottomKeys(Graphics g, String left, String right)
	{
		int buttonY = screenHeight - this.buttonSprite.frameHeight - 3;
		if (left != null)
		{
			this.buttonSprite.drawFrame(g, 3, buttonY, 1, 1);
		}

		if (right != null)
		{
			this.buttonSprite.drawFrame(g, screenWidth - this.buttonSprite.frameWidth - 3, buttonY, 1, 2);
		}
	}

	private void drawLoading(Graphics g)
	{
		// A retry (mode 7) shows only a caption and marks loading done at once, so performLoading
		// finishes on its first call.
		if (loadMode == 7)
		{
			drawText(g, "读取中", 0, screenHeight / 2 - 14, (byte) 2, new int[]
			{
				0xffffff, 0
			});
			loadDone = true;
			loadReady = true;
			return;
		}
		clearScreen(g);

		if (loadMode == 6)
		{
			drawText(g, "罪恶武器", 0, screenHeight / 2 - 14 * 2, (byte) 2, new int[]
			{
				0xffffff, 0
			});
			drawText(g, "-\u00a9DevStudio", 0, screenHeight / 2 - 7, (byte) 2, new int[]
			{
				0xffffff, 0
			});
			drawText(g, "-2006-2008", 0, screenHeight / 2 - 7 + 14, (byte) 2, new int[]
			{
				0xffffff, 0
			});
		}

		int barX = (screenWidth - loadMax) / 2;
		int barY = screenHeight - 30;
		g.setColor(0x538c3b);
		drawBorder(g, barX, barY, loadMax, 11, palettePrimary);
		g.setColor(palettePrimary[0]);
		g.fillRect(barX, barY + 1, loadProgress, 9);

		// Grows the bar 3 px per frame, but never past loadMax - 1, so only performLoading fills it.
		if (loadProgress <= loadMax - 4)
		{
			loadProgress += 3;
		}

		// loadDone becomes true only after performLoading has set the bar to loadMax; loadReady
		// tells run that the loading screen has painted at least once.
		loadDone = loadProgress >= loadMax;
		loadReady = true;
	}

	/**
	 * Draws the cover image and steps two counters that wrap from -screenWidth back to
	 * screenWidth.
	 */
	private void drawCoverScroll(Graphics g)
	{
		g.drawImage(this.coverImage, 0, 0, 0);
		--this.coverScrollX;
		--this.coverScrollY;
		if (coverScrollX <= -screenWidth)
		{
			coverScrollX = (short) screenWidth;
		}

		if (coverScrollY <= -screenWidth)
		{
			coverScrollY = (short) screenWidth;
		}
	}

	/**
	 * Only the selected title item is shown, on a translucent strip, with arrows on each side that
	 * spread and close with tickCounter.
	 */
	private void drawTitle(Graphics g)
	{
		this.drawCoverScroll(g);
		int boxY = screenHeight - 14 - 14;
		directGraphics.fillPolygon(new int[]
		{
			0, screenWidth, screenWidth - 1, 0
		}, 0, new int[]
		{
			boxY, boxY, boxY + 14, boxY + 14
		}, 0, 4, 0x88000000);
		drawText(g, gameMenuItems[menuCursor], 0, boxY + 1, (byte) 2, new int[]
		{
			0xff7200, 0xffffff
		});
		int arrowX1 = (screenWidth - 60) / 2 - this.tickCounter;
		int arrowX2 = (screenWidth - 60) / 2 + 60 + this.tickCounter;
		int arrowSize = this.arrowSprite.frameWidth;
		int arrowCenterY = boxY + (14 - arrowSize) / 2;
		this.arrowSprite.drawFrame(g, arrowX1 - arrowSize, arrowCenterY, 1, 1);
		this.arrowSprite.drawFrame(g, arrowX2, arrowCenterY, 1, 4);
		drawBottomKeys(g, "", "");
	}

	/**
	 * x0 is not read: the text is placed by its markers and the returned x is where it was drawn.
	 * Style 0 is plain, 1 shadowed, 2 outlined.
	 */
	private int drawText(Graphics g, String text, int x0, int y, byte style, int[] colors)
	{
		int anchor = 0;
		int textY = y;

		int x;
		// Centring assumes 6 px per character after a leading '-' and 12 px otherwise; an
		// 8-character '+' line on 128 px starts at (128 - 96) / 2 = 16.
		if (text.startsWith("-"))
		{
			x = (screenWidth - text.length() * 6) / 2;
			text = text.substring(1, text.length());
		} else if (text.endsWith("+"))
		{
			text = text.substring(0, text.length() - 1);
			lastTextX = (short) (x = (screenWidth - text.length() * 12) / 2);
		} else if (text.endsWith("-"))
		{
			text = text.substring(0, text.length() - 1);
			x = lastTextX;
		} else
		{
			x = (screenWidth - text.length() * 12) / 2;
		}

		switch (style)
		{
			case 0:
				g.setColor(colors[0]);
				g.drawString(text, x, textY, anchor);
				break;
			case 1:
				drawShadowText(g, text, x, textY, colors[0], true);
				break;
			case 2:
				drawOutlinedText(g, text, x, textY, colors[0], colors[1]);
				break;
		}

		return x;
	}

	/**
	 * Each item is centred by drawText, which ignores the x passed; the item at menuCursor is
	 * drawn in green.
	 */
	private void drawPauseMenu(Graphics g) throws Exception
	{
		clearScreen(g);
		int lineHeight = 14;
		int boxX = (screenWidth - 100) / 2;
		int boxY = (screenWidth - lineHeight * pauseMenuItems.length) / 2;
		for (int i = 0; i < pauseMenuItems.length; ++i)
		{
			if (i == menuCursor)
			{
				drawText(g, pauseMenuItems[i], boxX + 25, boxY + 3, (byte) 2, new int[]
				{
					0x87f064, 0
				});
			} else
			{
				drawText(g, pauseMenuItems[i], boxX + 25, boxY + 3, (byte) 2, new int[]
				{
					0xffffff, 0
				});
			}
			boxY += lineHeight;
		}
		drawBottomKeys(g, "", "");
	}

	/**
	 * hpImage holds three 6 px rows: full, blinking full, empty. Clipping to 6 px and drawing at
	 * y, y - 6 or y - 12 picks the row; pips sit image width plus 2 px apart.
	 */
	private void drawHpBar(Graphics g, int x, int y, Unit unit)
	{
		for (int i = 0; i < unit.maxHp; i++)
		{
			g.setClip(x + i * hpImage.getWidth() + i * 2, y, hpImage.getWidth(), 6);

			// Example: maxHp 3 and hp 2 draw two full pips and one empty pip.
			if (i < unit.hp)
			{
				g.drawImage(hpImage, x + i * hpImage.getWidth() + i * 2, unit.hpBlink ? y - 6 : y, 0);
			} else
			{
				g.drawImage(hpImage, x + i * hpImage.getWidth() + i * 2, y - 12, 0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawStatusBar(Graphics g)
	{
		drawUnitHp(g, 10, screenHeight - 22, this.currentUnit);
	}

	/**
	 * Breaks the text into rows of lineLength characters, 14 px apart, each outlined in black; an
	 * empty string draws nothing.
	 */
	private void drawWrappedText(Graphics g, String text, int x, int y, byte lineLength, int color)
	{
		int lineX = x;
		int lineY = y;
		g.setColor(color);

		String rest;
		for (rest = text; rest.length() > lineLength; rest = rest.substring(lineLength))
		{
			drawOutlinedText(g, rest.substring(0, lineLength), lineX, lineY, color, 0);
			lineY += 14;
		}

		if (rest.length() > 0)
		{
			drawOutlinedText(g, rest, lineX, lineY, color, 0);
		}

	}

	private static void drawShadowText(Graphics g, String text, int x, int y, int color, boolean shadow)
	{
		if (shadow)
		{
			g.setColor(0);
			g.drawString(text, x + 1, y + 1, 0);
		}

		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	/**
	 * Draws one more character per call, starting a new row 14 px lower after every typeRowChars
	 * characters, and returns true once all are drawn.
	 */
	private boolean typeNextChar(Graphics g)
	{
		if (this.typeIndex >= this.typeLength)
		{
			return true;
		} else
		{
			String ch = this.typeText.substring(this.typeIndex, this.typeIndex + 1);
			if (this.typeIndex != 0 && this.typeIndex % this.typeRowChars == 0)
			{
				this.typeX = this.typeStartX;
				this.typeY += 14;
			}

			drawOutlinedText(g, ch, this.typeX, this.typeY, 0xffffff, 0x666666);
			this.typeX += 12;
			++this.typeIndex;
			return false;
		}
	}

	private static void clearScreen(Graphics g)
	{
		g.setColor(0x39495a);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void drawTextBox(Graphics g, String text)
	{
		g.setColor(0xffff00);
		int textY = screenHeight - 78;
		int boxY = screenHeight - 78 - 5;
		int boxWidth = screenWidth;
		drawBorder(g, 0, boxY, boxWidth, 78);
		int textX = (screenWidth - rowGlyphs * 12) / 2;
		drawWrappedText(g, text, textX, textY + 6, rowGlyphs, 0xffff00);
		this.drawBottomKeys(g, null, "");
	}

	/**
	 * Used both for the end sentinel and for skipping with '#'; the queue is emptied and dropped,
	 * the end fade runs, and loadScript creates a new queue next time.
	 */
	private void endScript()
	{
		scriptRunning = false;
		scriptQueue.removeAllElements();
		openEndScreen();
		scriptQueue = null;
		clearPending = true;
	}

	/**
	 * Loading mode 5 reloads the cover image and then shows the title menu.
	 */
	private void goToTitle() throws Exception
	{
		this.map.clear();
		this.menuCursor = 0;
		this.startLoading((byte) 5);
	}

	private static void drawBorder(Graphics g, int x, int y, int w, int h)
	{
		drawBorder(g, x, y, w, h, palettePrimary);
	}

	public final void openMap()
	{
		screenMode = 1;
	}

	private void startCredits() throws Exception
	{
		startLoading((byte) 3);
		this.creditsReady = false;
		this.creditsPhase = false;
	}

	/**
	 * Fades to black (screenMode 18), after which drawState loads and runs the named script.
	 */
	public final void startScriptScreen(String scriptName)
	{
		screenMode = 18;
		nextScript = scriptName;
		setFade(true, 0);
	}

	private void openEndScreen()
	{
		screenMode = 13;
		setFade(true, 0);
	}

	/**
	 * Runs when the end-of-script fade finishes, acting on the endAction byte of the script that
	 * just ended.
	 */
	private void handleTaskResult() throws Exception
	{
		switch (this.endAction)
		{
			case 0:
				this.startLoading((byte) 7);
				break;
			case 1:
				this.nextLevel();
				break;
			case 2:
				this.startCredits();
				break;
		}

		this.clearPending = false;
	}

	/**
	 * The failure screen draws its banner only once fadeRect reports done, on a frame that fills
	 * black.
	 */
	private void setTaskFailed()
	{
		state = 5;
		setFade(true, 0xffffff);
	}

	/**
	 * After the banner is confirmed, state 14 fades and nextStage loads stage script 1 for
	 * scripted levels.
	 */
	public final void showCompleteBanner()
	{
		this.levelStage = 1;
		this.bannerOffset = 20;
		setFade(true, 0);
		state = 6;
	}

	/**
	 * Scripted levels continue with /res/a<level><stage>.bin; other levels go straight to the next
	 * level.
	 */
	private void nextStage() throws Exception
	{
		if (levelScripted[levelIndex] == 1)
		{
			this.loadScript("/res/a" + this.levelIndex + "" + this.levelStage + ".bin", false);
			this.runScript();
			return;
		}
		this.nextLevel();
	}

	public final void showNotice(String text)
	{
		this.notice = text;
		state = 15;
	}

	private static String[] getAboutLines()
	{
		return new String[]
		{
			"示例数码娱乐", "工作室",
					"中国地区独家发行", "", "客服电话", "-000-55501234",
					"", "客服邮箱", "-service@publisher.example", "",
					"-DevStudio", "中国", "倾情奉献",
					"", "公司网站", "-www.devstudio.example",
					"客服邮箱", "-service@devstudio.example"
		};
	}

	/**
	 * Greedy step: scores the four neighbours of (x,y) in pathGrid and returns {mapX, mapY, gridX,
	 * gridY} of the cheapest, or null when none is open or the index falls outside pathGrid.
	 */
	private byte[] chooseStep(byte x, byte y, byte targetX, byte targetY, byte gridSize, Vector visited)
	{
		int[] costs = new int[4];
		byte[][] directions = new byte[4][];
		byte[][] moves = new byte[4][];
		for (int dir = 0; dir < 4; ++dir)
		{
			directions[dir] = neighborCell(x, y, (byte) dir, gridSize);
			if (directions[dir] != null)
			{
				byte newX = directions[dir][0];
				byte newY = directions[dir][1];
				// Blocked, visited, off-grid and avoided cells score gridSize * 2, which beats no
				// real score: in a 7-wide grid the largest is 12 + 1 = 13 against 14.
				if (avoidRecorded && newX == recordX && newY == recordY)
				{
					avoidRecorded = false;
					costs[dir] = gridSize + gridSize;
				} else if (visited.contains(newX + "" + newY))
				{
					costs[dir] = gridSize + gridSize;
				} else
				{
					byte[] cell;
					try
					{
						cell = pathGrid[newY * gridSize + newX];
					} catch (Exception ex)
					{
						ex.printStackTrace();
						return null;
					}

					if (cell != null && !this.map.isBlocked(cell[0], cell[1], false))
					{
						moves[dir] = new byte[4];
						moves[dir][0] = cell[0];
						moves[dir][1] = cell[1];
						moves[dir][2] = newX;
						moves[dir][3] = newY;
						costs[dir] = distanceCost(newX, newY, targetX, targetY, x, y);
					} else
					{
						costs[dir] = gridSize + gridSize;
					}
				}
			} else
			{
				costs[dir] = gridSize + gridSize;
			}
		}

		// Ties go to the lowest direction index (up, down, left, right); if all four are closed,
		// index 0 wins and its null move is returned.
		int bestScore = costs[0];
		int best = 0;

		for (int i = 0; i < 4; ++i)
		{
			if (costs[i] < bestScore)
			{
				best = i;
				bestScore = costs[i];
			}
		}
		// Only the first step of the first attempt is recorded, so a retry avoids that exact
		// opening move.
		if (this.recordPath)
		{
			this.recordX = directions[best][0];
			this.recordY = directions[best][1];
			this.recordPath = false;
		}
		return moves[best];
	}

	private static String[] getCreditsLines()
	{
		return new String[]
		{
			"罪恶武器", "未完待续"
		};
	}

	/**
	 * Maps the direction and centre keys and number keys 2, 4, 5, 6, 8 to game actions; any other
	 * key gets 10000, which matches no game action, so handlers fall through to raw key code
	 * checks.
	 */
	public final int getGameAction(int keyCode)
	{
		switch (keyCode)
		{
			case -5:
			case KEY_NUM5:
				return FIRE;
			case -4:
			case KEY_NUM6:
				return RIGHT;
			case -3:
			case KEY_NUM4:
				return LEFT;
			case -2:
			case KEY_NUM8:
				return DOWN;
			case -1:
			case KEY_NUM2:
				return UP;
			default:
				return 10000;
		}
	}

	/**
	 * Direction 0 is up, 1 down, 2 left, 3 right in grid coordinates; returns null when the step
	 * would leave the size x size grid.
	 */
	private static byte[] neighborCell(byte x, byte y, byte dir, byte size)
	{
		switch (dir)
		{
			case 0:
				if (y > 0)
				{
					return new byte[]
					{
						x, (byte) (y - 1)
					};
				}
				break;
			case 1:
				if (y < size - 1)
				{
					return new byte[]
					{
						x, (byte) (y + 1)
					};
				}
				break;
			case 2:
				if (x % size > 0)
				{
					return new byte[]
					{
						(byte) (x - 1), y
					};
				}
				break;
			case 3:
				if (x % size < size - 1)
				{
					return new byte[]
					{
						(byte) (x + 1), y
					};
				}
				break;
		}

		return null;
	}

	/**
	 * Builds both grids centred on the unit, finds the target map cell's index in moveGrid, and
	 * traces a path to it; the target must lie in the unit's move range.
	 */
	private Vector findPath(Unit unit, byte x, byte y)
	{
		byte range = unit.moveRange;
		this.prepareGrids(unit, range);
		return findPathWithRetry(findTileIndex(this.moveGrid, x, y), range);
	}

	/**
	 * Returns count cells in a line centred on (x,y) at index count/2, walking outward both ways
	 * with map.neighbor; each side stops at the first null or a neighbour whose third value is 2
	 * or more.
	 */
	private byte[][] scanNeighbors(byte x, byte y, int count, boolean horizontal)
	{
		byte[][] results = new byte[count][];
		byte half = (byte) (count / 2);
		byte rightIdx = (byte) (count / 2);
		byte leftIdx = (byte) (count / 2);
		results[count / 2] = new byte[]
		{
			x, y
		};
		byte[] rightPos = new byte[]
		{
			x, y
		};
		byte[] leftPos = new byte[]
		{
			x, y
		};

		for (int step = 0; step < half; ++step)
		{
			++rightIdx;
			--leftIdx;
			byte[] next;
			// Example count 5: the right or down walk fills indices 3 and 4, the left or up walk
			// fills 1 and 0, leaving gaps as null.
			if (rightPos != null && (next = this.map.neighbor(rightPos[0], rightPos[1], horizontal ? (byte) 3 : (byte) 1, false)) != null && next[2] < 2)
			{
				results[rightIdx] = new byte[2];
				results[rightIdx][0] = next[0];
				results[rightIdx][1] = next[1];
				rightPos[0] = next[0];
				rightPos[1] = next[1];
			} else
			{
				rightPos = null;
			}

			if (leftPos != null && (next = this.map.neighbor(leftPos[0], leftPos[1], horizontal ? (byte) 2 : (byte) 0, false)) != null && next[2] < 2)
			{
				results[leftIdx] = new byte[2];
				results[leftIdx][0] = next[0];
				results[leftIdx][1] = next[1];
				leftPos[0] = next[0];
				leftPos[1] = next[1];
			} else
			{
				leftPos = null;
			}
		}

		return results;
	}

	/**
	 * Builds a diamond of reachable map cells: the middle row comes from one horizontal scan, then
	 * each inner column gets a vertical scan centred on it.
	 */
	private byte[][] buildMoveGrid(Unit unit, byte size)
	{
		byte[][] tiles = new byte[size * size][];
		// unit.tileX, unit.tileY表示行动单位的当前所在位置
		byte[][] result = scanNeighbors((byte) unit.tileX, (byte) unit.tileY, size, true);

		for (int i = 0; i < size; ++i)
		{
			int centerIndex = size / 2 * size + i;
			if (result[i] != null)
			{
				tiles[centerIndex] = new byte[2];
				tiles[centerIndex][0] = result[i][0];
				tiles[centerIndex][1] = result[i][1];
			}
		}

		// Scan lengths grow by 2 up to the middle column and then shrink: size 5 gives columns 1,
		// 2, 3 lengths 3, 5, 3, a diamond of radius 2.
		int rowLength = 3;
		// 从index为1开始扫描,开始十字行动区域的扫描动作
		for (int column = 1; column < size - 1; ++column)
		{
			int rowStart = size / 2 - rowLength / 2; // 计算行扫描开始的位置
			int index = size / 2 * size + column;// 在一维数组中对应的索引
			if (tiles[index] != null)
			{
				byte[][] line = scanNeighbors(tiles[index][0], tiles[index][1], rowLength, false);

				for (int i = rowStart; i < rowStart + rowLength; ++i)
				{
					int target = i * size + column;
					if (line[i - rowStart] != null)
					{
						tiles[target] = new byte[2];
						tiles[target][0] = line[i - rowStart][0];
						tiles[target][1] = line[i - rowStart][1];
					}
				}
			}

			if (column >= size / 2)
			{
				rowLength -= 2;
			} else
			{
				rowLength += 2;
			}
		}

		return tiles;
	}

	/**
	 * Returns the stored value, or null if the store cannot be read or the key gives none.
	 */
	private static String readRecord(String store, String key)
	{
		String value = null;

		try
		{
			RecordStoreHelper helper = new RecordStoreHelper();
			helper.open(store);
			value = RecordStoreHelper.get(key);
			helper.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return value;
	}

	/**
	 * An interruption during play opens the pause menu so the game does not run on unseen.
	 */
	public final void hideNotify()
	{
		switch (state)
		{
			case 2:
				this.pauseGame();
				break;
			case 11:
				return;
			case 12:
				return;
		}

	}

	/**
	 * Starts with textHasColon so the first line may name a speaker, and switches to the dialogue
	 * screen (screenMode 3).
	 */
	private void startDialog(String[] lines)
	{
		this.textIndex = 0;
		this.textLines = lines;
		this.textDone = false;
		this.textCount = (byte) this.textLines.length;
		this.textActive = true;
		this.textHasColon = true;
		this.loadCurrentLine();
		screenMode = 3;
	}

	/**
	 * A press during the sweep decides the turn. If the cursor's centre lies within 5 px of the
	 * fire point's centre, the player strikes; otherwise the enemy does. For frame 0, that is
	 * cursorX from 44 to 54.
	 */
	private void checkHit(int gameAction)
	{
		if (gameAction == FIRE && this.standby)
		{
			int cursorCenter = this.cursorX + (this.cursorSize / 2 - this.cursorOffsets[this.frame]);
			int fireCenter = this.fireX + (this.fireWidth / 2 - this.fireOffsets[this.frame]);
			if (cursorCenter >= fireCenter - 5 && cursorCenter <= fireCenter + 5)
			{
				this.playerTurn = true;
			}

			this.standby = false;
			this.battleStarted = true;
		}

	}

	/**
	 * Keys -7 and -11 leave the page; text pages scroll with UP and DOWN, and the settings page
	 * toggles and saves the control scheme on confirm.
	 */
	private void handlePageKey(int keyCode, int gameAction)
	{
		if (keyCode != -7 && keyCode != -11)
		{
			switch (this.menuMode)
			{
				case 0:
				case 1:
				case 3:
					if (gameAction == UP)
					{
						if (this.scrollOffset > 0)
						{
							--this.scrollOffset;
						}
						return;
					}
					if (gameAction == DOWN)
					{
						if (this.scrollOffset + 6 < this.scrollMax)
						{
							++this.scrollOffset;
						}
						return;
					}
					break;
				case 2:
					if (gameAction != FIRE && keyCode != -6)
					{
						break;
					}
					switch (this.optionCursor)
					{
						case 0:
							controlMode = !controlMode;
							writeRecord("ctrl", "value", controlMode ? "0" : "1");
							return;
						default:
							return;
					}
			}
			return;
		}
		// Backing out returns to the game or the title menu, per returnToGame.
		state = this.returnToGame ? (byte) 2 : (byte) 3;
	}

	/**
	 * Each confirm shows the next page of the current line, then the next line; after the last
	 * line the script continues, or free play resumes when no script runs.
	 */
	private void processScriptLine(int keyCode, int gameAction) throws Exception
	{
		if (gameAction == FIRE || keyCode == -7 || keyCode == -11)
		{
			if (this.textDone)
			{
				if (this.textIndex < this.textCount - 1)
				{
					++this.textIndex;
					this.loadCurrentLine();
				} else
				{
					this.textActive = false;
					if (scriptRunning)
					{
						this.processScript();
					} else
					{
						screenMode = 2;
					}
				}
			} else
			{
				this.loadCurrentLine();
			}
		}

	}

	/**
	 * UP and DOWN wrap around the six items; keys -7 and -11 close the menu.
	 */
	private void handlePauseMenuKey(int keyCode, int gameAction)
	{
		if (keyCode != -7 && keyCode != -11)
		{
			if (gameAction != FIRE && keyCode != -6)
			{
				switch (gameAction)
				{
					case UP:
						if (this.menuCursor > 0)
						{
							--this.menuCursor;
							return;
						}
						this.menuCursor = (byte) (pauseMenuItems.length - 1);
						return;
					case DOWN:
						if (this.menuCursor < pauseMenuItems.length - 1)
						{
							++this.menuCursor;
							return;
						}
						this.menuCursor = 0;
						break;
				}
				return;
			}
			switch (this.menuCursor)
			{
				case 0:
					pauseOpen = false;
					break;
				case 1:
					this.openPage(true, (byte) 1);
					break;
				case 2:
					this.openPage(true, (byte) 2);
					break;
				case 3:
					this.openPage(true, (byte) 3);
					break;
				case 4:
					this.confirmLeave(true, false);
					break;
				case 5:
					this.confirmLeave(true, true);
					break;
			}
			return;
		}
		pauseOpen = false;
	}

	/**
	 * Dispatches on state; each branch reads either the game action from getGameAction or the raw
	 * key code for soft keys and '#'.
	 */
	protected final void keyPressed(int keyCode)
	{
		int gameAction = this.getGameAction(keyCode);

		try
		{
			switch (state)
			{
				// Any key skips to the next splash image.
				case 0:
					++this.splashIndex;
					this.splashTimer = 0;
					break;
				case 2:
					// Key -6 opens the pause menu; '#' skips a running script, and other keys go
					// to the current screenMode.
					if (!pauseOpen && keyCode == -6)
					{
						this.menuCursor = 0;
						this.pauseGame();
					} else if (pauseOpen)
					{
						this.handlePauseMenuKey(keyCode, gameAction);
					} else if (keyCode == KEY_POUND)
					{
						if (scriptRunning)
						{
							this.endScript();
						}
					}
					else
					{
						switch (GameCanvas.screenMode)
						{
							case 2:
								if (keyCode == KEY_NUM0)
								{
									screenMode = 6;
								}
								else
								{
									int mapped = this.remapKey(gameAction);
									this.currentUnit.handleKey(keyCode, mapped);
								}
								break;
							case 3:
								if (this.textActive)
								{
									this.processScriptLine(keyCode, gameAction);
								}
								break;
							case 4:
								if (this.currentCmd == -106 && (gameAction == FIRE || keyCode == -7 || keyCode == -11))
								{
									this.processScript();
								}
								break;
							case 15:
								this.checkHit(gameAction);
								break;
							case 16:
								if (this.advanceReady)
								{
									this.resumeMap();
								}
								break;
						}
					}
					break;
				case 3:
					if (gameAction != FIRE && keyCode != -6)
					{
						if (keyCode != -7 && keyCode != -11)
						{
							switch (gameAction)
							{
								// Without a save, moving up from entry 2 jumps to 0 and moving
								// down from 0 jumps to 2, so entry 1 is never selected.
								case UP:
								case LEFT:
									if (this.menuCursor > 0)
									{
										if (!this.hasRecord && this.menuCursor == 2)
										{
											this.menuCursor = 0;
										} else
										{
											--this.menuCursor;
										}
									} else
									{
										this.menuCursor = (byte) (gameMenuItems.length - 1);
									}
									break;
								case RIGHT:
								case DOWN:
									if (this.menuCursor < gameMenuItems.length - 1)
									{
										if (!this.hasRecord && this.menuCursor == 0)
										{
											this.menuCursor = 2;
										} else
										{
											++this.menuCursor;
										}
									} else
									{
										this.menuCursor = 0;
									}
									break;
							}
						} else
						{
							this.confirmLeave(false, true);
						}
					} else
					{
						switch (this.menuCursor)
						{
							case 0:
								if (this.hasRecord)
								{
									state = 9;
								} else
								{
									this.newGame();
								}
								break;
							case 1:
								if (this.hasRecord)
								{
									this.startLoading((byte) 4);
								}
								break;
							case 2:
								this.openPage(false, (byte) 1);
								break;
							case 3:
								this.openPage(false, (byte) 2);
								break;
							case 4:
								this.openPage(false, (byte) 3);
								break;
							case 5:
								this.confirmLeave(false, true);
								break;
						}
					}
					break;
				case 4:
					if (keyCode == -6 || gameAction == FIRE)
					{
						if (fadeDone)
						{
							this.returnToMap();
						}
					}
					break;
				// The failure screen accepts one key after it opens, and any key once the fade is
				// done: confirm reloads the saved level, back goes to the title.
				case 5:
					if (fadeDone || !this.keyHeld)
					{
						this.keyHeld = true;
						if (keyCode == -6 || gameAction == FIRE)
						{
							this.startLoading((byte) 4);
						} else if (keyCode == -7 || keyCode == -11)
						{
							this.goToTitle();
						}
					}
					break;
				case 6:
					if (keyCode == -6 || gameAction == FIRE)
					{
						state = 14;
						this.setFade(true, 0);
					}
					break;
				case 7:
					if (keyCode != -7 && keyCode != -11)
					{
						if (keyCode == -6 || gameAction == FIRE)
						{
							if (this.exitAllowed)
							{
								Main.instance.destroyApp(true);
							} else
							{
								this.goToTitle();
							}
						}
					} else
					{
						state = this.returnToGame ? (byte) 2 : (byte) 3;
					}
					break;
				case 8:
					this.handlePageKey(keyCode, gameAction);
					break;
				case 9:
					if (keyCode != -7 && keyCode != -11)
					{
						if (keyCode == -6 || gameAction == FIRE)
						{
							this.newGame();
						}
					} else
					{
						state = 3;
					}
					break;
				case 12:
					if ((keyCode == -6 || gameAction == FIRE) && this.creditsReady)
					{
						this.goToTitle();
					}
					break;
				case 13:
					if (!(gameAction != FIRE && keyCode != -6))
					{
						state = 3;
					}
					break;
				case 15:
					if (keyCode == -6 || gameAction == FIRE)
					{
						state = 2;
					}
					break;
				default:
					break;
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Every release stops the current unit's held movement; in the minimap, releasing 0 returns to
	 * play, so the map shows only while 0 is held.
	 */
	protected final void keyReleased(int keyCode)
	{
		if (this.currentUnit != null)
		{
			this.currentUnit.releaseKey();
		}

		try
		{
			switch (state)
			{
				case 2:
					switch (screenMode)
					{
						case 6:
							if (keyCode == KEY_NUM0)
							{
								screenMode = 2;
							}
							return;
						default:
							return;
					}
				default:
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Called from run on each loading tick; in most modes initDone stops the work repeating.
	 * Afterwards the bar is set full, and afterLoading runs once paint has seen the full bar.
	 */
	private void performLoading() throws Exception
	{
		if (!this.initDone)
		{
			switch (loadMode)
			{
				case 0:
				case 6:
					String record = readRecord("rms", "record");
					// A save exists only when "record" holds "0", the value saveProgress writes.
					this.hasRecord = record != null && record.equals("0");
					String tip = readRecord("ctrl", "tip");
					if (tip != null)
					{
						tip.equals("1");
					}

					String value = readRecord("ctrl", "value");
					// A stored "1" selects scheme 2. A missing value or anything else selects
					// scheme 1, which matches how handlePageKey writes it.
					controlMode = value == null || !value.equals("1");
					readRecord("ctrl", "first");
					// Writes "0" under "first" in the ctrl store after reading it.
					writeRecord("ctrl", "first", "0");
					this.loadAssets();
					this.loadCoverImage();
					this.initDone = true;
					break;
				case 2:
					// Waits until paint has set directGraphics, leaving initDone false so the
					// level loads on a later tick.
					if (directGraphics == null)
					{
						break;
					}

					this.loadLevel(false);
					this.saveProgress();
					this.initDone = true;
					break;
				case 3:
					this.scrollY = 0;
					this.map.clear();
					this.loadCoverImage();
					break;
				case 4:
					this.loadLevel(true);
					this.initDone = true;
					break;
				case 5:
					this.loadCoverImage();
					this.initDone = true;
					break;
				case 7:
					// A retry on level 4 restarts the battle between units 6 and 9 instead of
					// reloading the level data.
					if (this.levelIndex == 4)
					{
						this.startBattle(this.map.findUnit((byte) 6), this.map.findUnit((byte) 9));
						break;
					}
					this.reloadLevel();
					break;
				default:
					break;
			}
		}

		loadProgress = loadMax;
		loaderRunning = false;
		this.repaint(0, 0, screenWidth, screenHeight);
		if (loadDone)
		{
			this.afterLoading();
		}

	}

	/**
	 * File layout: unit data read by map.loadUnits, an int command count, then per command a raw
	 * code byte, an argument count byte (-1 means no payload) and the payload, and finally the
	 * endAction byte.
	 */
	private void loadScript(String scriptName, boolean restoring) throws Exception
	{
		if (scriptQueue == null)
		{
			scriptQueue = new Vector();
		} else
		{
			scriptQueue.removeAllElements();
		}
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(scriptName));
		map.loadUnits(in, restoring); //load mapIds in this scriptFile
		// Example: raw code 0 with count 2 queues "-108" and a String[2]; a count of 0 still
		// queues an empty array.
		int count = in.readInt();

		for (int i = 0; i < count; ++i)
		{
			byte code = in.readByte();
			byte entryCode = entryCodes[code];
			scriptQueue.addElement(entryCode + "");
			byte argCount = in.readByte();//参数个数用来标示循环次数 -1不循环，0无参数 1有一个参数 N-1, N-1
			// Each payload is queued right after its command code, so processScript finds it at
			// index 0 once the code is removed.
			if (argCount > -1)
			{
				byte size = kindSizes[code];
				switch (kindTable[code])
				{
					case 0:
					{
						String[] texts = new String[argCount];

						for (int k = 0; k < argCount; ++k)
						{
							texts[k] = in.readUTF();
						}

						scriptQueue.addElement(texts);
					}
					break;
					case 2:
					{
						byte[][] stepData = new byte[argCount][];

						for (int k = 0; k < argCount; ++k)
						{
							stepData[k] = GameMap.readBytes(in, size);
						}

						scriptQueue.addElement(stepData);
					}
					break;
				}
			}
		}

		// Sentinel queued after the last command; when processScript reaches it, endScript runs
		// and the level ends with endAction.
		scriptQueue.addElement("-111");
		this.endAction = in.readByte();
		in.close();
	}

	/**
	 * Loads the fire point and cursor strips and resets every battle flag so the fight starts with
	 * the slide-in; if an image fails to load, screenMode is left unchanged.
	 */
	public final void startBattle(Unit playerUnit, Unit enemyUnit)
	{
		try
		{
			this.playerUnit = playerUnit;
			this.enemyUnit = enemyUnit;
			this.fireImage = Image.createImage("/res/firePoint.png"); //攻击效果
			this.cursorImage = Image.createImage("/res/cursor.png");
			screenMode = 15;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			System.out.println("load error!!!");
		}

		// offset 100 is the slide-in distance that updateBattleScene counts down by 4.
		this.slideIn = true;
		this.standby = false;
		this.battleStarted = false;
		this.sweepRight = true;
		this.hitApplied = false;
		this.playerTurn = false;
		this.playerHitDone = false;
		this.enemyHitDone = false;
		this.playerWindup = false;
		this.enemyWindup = false;
		this.cursorX = 10;
		this.introFrames = 0;
		this.battleFrames = 0;
		this.offset = 100;
		System.out.println("load!!!");
	}

	private void loadCoverImage() throws Exception
	{
		this.coverImage = Image.createImage("/res/coverb.png");
		this.coverScrollX = 0;
		this.coverScrollY = (short) screenWidth;
	}

	/**
	 * Picks the screen that follows each loading mode: the title, the intro text, the credits, the
	 * press-to-start screen or play.
	 */
	private void afterLoading()
	{
		switch (loadMode)
		{
			case 0:
			case 5:
				state = 3;
				break;
			case 2:
				this.startIntro();
				return;
			case 3:
				this.setFade(false, 0);
				state = 12;
				return;
			case 4:
				this.startIntro();
				return;
			case 6:
				state = 13;
				return;
			case 7:
				state = 2;
				return;
			default:
				break;
		}
	}

	/**
	 * Loads <level>.bin into the map, then either the level's opening script or its .rdd data, and
	 * centres the view on currentUnit, which must be set by then.
	 */
	private void loadLevel(boolean restoring) throws Exception
	{
		if (this.spriteList == null)
		{
			this.spriteList = new Vector(5);
		}

		scriptRunning = false;
		this.processing = false;
		if (this.map == null)
		{
			// The map object and its base data are created once and cleared for each later level.
			this.map = new GameMap(this);
			this.map.init(this, "/res/0.mpd");
		}

		this.map.clear();
		this.map.loadMap("/res/" + this.levelIndex + ".bin", 0);
		this.map.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		mapHidden = false;
		this.map.paused = false;
		this.map.letterboxed = false;
		pauseOpen = false;
		if (levelPlayable[levelIndex] == 0)
		{
			this.loadScript("/res/a" + levelIndex + "0.bin", restoring);
			// On level 0 unit 6 is reset to 3 hp with power 0.
			if (levelIndex == 0)
			{
				Unit unit = this.map.findUnit((byte) 6);
				unit.hp = 3;
				unit.maxHp = 3;
				unit.power = 0;
			}
		} else
		{
			this.map.loadData("/res/" + levelIndex + ".rdd", restoring);
		}

		this.map.centerOn((byte) this.currentUnit.tileX, (byte) this.currentUnit.tileY, true);
	}

	/**
	 * Reads the saved level index from "plan", defaulting to 0; on failure levelIndex keeps its
	 * value.
	 */
	private void loadPlanIndex()
	{
		try
		{
			//current mission id
			RecordStoreHelper helper = new RecordStoreHelper();
			helper.open("rms");
			levelIndex = (byte) RecordStoreHelper.getInt("plan", 0);
			helper.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	private void loadAssets() throws Exception
	{
		this.buttonSprite = new SpriteImage("/res/button.png", 22, 22);
		shadowImage = Image.createImage("/res/shadow.png");
		tipPanel = new TipPanel("/res/atip.dat", "/res/atip.png");
		this.arrowSprite = new SpriteImage("/res/jiantou.png", 9, 9);
		this.rectImage = Image.createImage("/res/rect2.png");
		this.hpImage = Image.createImage("/res/hp.png");
	}

	private void newGame() throws Exception
	{
		this.levelIndex = 0;
		this.startLoading((byte) 2);
	}

	/**
	 * Level 4 is the last: finishing it reloads level 4.
	 */
	private void nextLevel() throws Exception
	{
		if (this.levelIndex < 4)
		{
			this.levelIndex++;
		}
		this.startLoading((byte) 2);
	}

	/**
	 * Renders the screen for the current state; any exception goes to Main.handleError.
	 */
	public final void paint(Graphics g)
	{
		// The DirectGraphics wrapper is refreshed from each paint's Graphics, and the static copy
		// is used by fadeRect and map drawing.
		directGraphics = DirectUtils.getDirectGraphics(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

		try
		{
			switch (state)
			{
				case 0:
				{
					if (this.splashIndex >= this.splashImages.length)
					{
						this.splashImages = null;
						this.startLoading((byte) 6);
						return;
					}
					g.setColor(this.splashIndex == this.splashImages.length - 1 ? 0 : 0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					Image image = this.splashImages[this.splashIndex];
					g.drawImage(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, 0);
					// Each splash stays for its splashFrames count of ticks, or until a key press
					// moves to the next. The last splash is drawn on black, the others on white.
					if (this.splashTimer >= this.splashFrames[this.splashIndex])
					{
						++this.splashIndex;
						this.splashTimer = 0;
						return;
					}

					++this.splashTimer;
					return;
				}
				case 1:
					this.drawLoading(g);
					break;
				case 2:
					this.drawState(g);
					break;
				case 3:
					this.drawTitle(g);
					break;
				case 4:
				{
					// The typewriter intro runs only on level 0; other levels go straight back to
					// the map.
					if (this.introPending)
					{
						if (!this.screenCleared)
						{
							this.screenCleared = true;
							clearScreen(g);
						}

						if (this.typeNextChar(g))
						{
							fadeDone = true;
							drawBottomKeys(g, "", null);
						}

						return;
					}

					this.returnToMap();
					break;
				}
				case 5:
				{
					// The failure banner appears only once the fade has finished.
					if (fadeRect(g, 0, 0, screenWidth, screenHeight))
					{
						int boxHeight = 38;
						int boxWidth = screenWidth - 10;
						int boxX = (screenWidth - boxWidth) / 2;
						int boxY = (screenHeight - boxHeight) / 2;
						drawBorder(g, boxX + this.bannerOffset, boxY, boxWidth, boxHeight, paletteSecondary);
						drawText(g, "任务失败!", 60, boxY + 4, (byte) 1, new int[]
						{
							0xffffff, 0
						});
						drawText(g, "是否重新开始?", 35, boxY + 4 + 14, (byte) 1, new int[]
						{
							0xffffff, 0
						});
						drawBottomKeys(g, "", "");
					}
					break;
				}
				case 6:
				{
					this.map.draw(g, directGraphics);
					int boxHeight = 24;
					int boxWidth = screenWidth - 10;
					int boxX = (screenWidth - boxWidth) / 2;
					int boxY = (screenHeight - boxHeight) / 2;

					drawBorder(g, boxX + this.bannerOffset, boxY, boxWidth, boxHeight, palettePrimary);

					drawText(g, "任务完成！", boxX + 10 - this.bannerOffset, boxY + 4, (byte) 1, new int[]
					{
						0xffffff, 0xffffff
					});
					// The completion banner slides left by 9 px per frame: 20, 11, 2, -7, then it
					// is held at 0.
					if (this.bannerOffset > 0)
					{
						this.bannerOffset -= 9;
					} else
					{
						this.bannerOffset = 0;
					}
					drawBottomKeys(g, "", null);
					break;
				}
				case 7:
					clearScreen(g);
					drawText(g, "确定要退出游戏?", 40, screenHeight / 2 - 14, (byte) 2, new int[]
					{
						0xffffff, 0x666666
					});
					drawBottomKeys(g, "", "");
					break;
				case 8:
					this.drawMenuPage(g);
					break;
				case 9:
					clearScreen(g);
					drawText(g, "游戏记录将会被删除", 40, screenHeight / 2 - 14, (byte) 2, new int[]
					{
						0xff0000, 0xffffff
					});
					drawText(g, "要继续？", 40, screenHeight / 2, (byte) 2, new int[]
					{
						0xff0000, 0xffffff
					});
					drawBottomKeys(g, "", "");
					break;
				case 11:
				{
					g.drawImage(this.coverImage, 0, 0, 0);
					break;
				}
				case 12:
				{
					int lineHeight = 16;
					int y = 50 + 5;
					int x = (screenWidth - 150) / 2;
					// First phase scrolls the credit lines up 2 px per frame within the letterbox
					// until none is visible, then fades to the closing page, which enables the
					// confirm key.
					if (!this.creditsPhase)
					{
						drawLetterbox(g, 50);
						directGraphics.fillPolygon(new int[]
						{
							0, screenWidth, screenWidth, 0
						}, 0, new int[]
						{
							50, 50, screenHeight - 50, screenHeight - 50
						}, 0, 4, 0x77000000);

						if (fadeRect(g, 0, 0, screenWidth, screenHeight))
						{
							g.setClip(0, 50, screenWidth, screenHeight - 50 - 50);
							String[] titles = getCreditsLines();
							int chapterCount = titles.length;
							int yPos = screenHeight - 50 - this.scrollY;
							boolean shown = false;

							for (int i = 0; i < chapterCount; ++i)
							{
								if (yPos + 14 > 50 + 5 || yPos < screenHeight - 50 && yPos + 14 > 50 + 5)
								{
									drawText(g, titles[i], x + 9, yPos, (byte) 1, new int[]
									{
										0xffffff, 0
									});
									shown = true;
								}

								yPos += lineHeight;
							}

							// Once no line was drawn, the scroll has passed and a new fade starts
							// the closing page.
							if (shown)
							{
								this.scrollY += 2;
								return;
							}
							this.creditsPhase = true;
							this.setFade(true, 0);
							return;
						}
						return;
					} else
					{
						g.setClip(0, 0, screenWidth, screenHeight);
						if (fadeRect(g, 0, 0, screenWidth, screenHeight))
						{
							String[] lines = new String[]
							{
								"更多精彩游戏", "-www.devstudio.example"
							};

							for (int i = 0; i < lines.length; ++i)
							{
								drawText(g, lines[i], x + 9, y, (byte) 2, new int[]
								{
									0xffffff, 0x666666
								});
								y += lineHeight;
							}

							drawBottomKeys(g, "", null);
							this.creditsReady = true;
						}
					}

					break;
				}
				case 13:
				{
					drawCoverScroll(g);
					if (!this.blinkOn)
					{
						drawText(g, "按确认键开始游戏", 40, screenHeight - 14 - 10, (byte) 2, new int[]
						{
							0xffffff, 0
						});
					}

					// The prompt toggles every 8 frames, so it blinks.
					if (this.blinkTimer >= 8)
					{
						this.blinkTimer = 0;
						this.blinkOn = !this.blinkOn;
					}

					++this.blinkTimer;
					break;
				}
				case 14:
				{
					if (fadeRect(g, 0, 0, screenWidth, screenHeight))
					{
						this.nextStage();
					}
					break;
				}
				case 15:
				{
					this.map.draw(g, directGraphics);
					int boxY = screenHeight - 56;
					g.setColor(0);
					g.fillRect(0, screenHeight - 56, screenWidth, 56);

					int textX = (GameCanvas.screenWidth - GameCanvas.rowGlyphs * 12) / 2;
					drawWrappedText(g, this.notice, textX, boxY + 5, rowGlyphs, 0xffff00);
					drawBottomKeys(g, "", null);
					break;
				}
				default:
					break;
			}
		} catch (Exception ex)
		{
			Main.handleError(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Only takes effect during play (state 2).
	 */
	private void pauseGame()
	{
		if (state == 2)
		{
			pauseOpen = true;
		}
	}

	/**
	 * Drops the battle images once the fight ends and asks for garbage collection.
	 */
	private void freeImages()
	{
		this.fireImage = null;
		this.cursorImage = null;

		System.gc();
		Thread.yield();
	}

	private void releaseCover()
	{
		this.coverImage = null;
	}

	public final void showInfo(Unit unit)
	{
		this.infoUnit = unit;
		screenMode = 16;
		this.offset = 20;
		this.advanceReady = false;
	}

	/**
	 * Draws black bars of the given height at top and bottom and tells the map it is letterboxed.
	 */
	private boolean drawLetterbox(Graphics g, int height)
	{
		this.map.letterboxed = true;
		int topHeight = height;
		int bottomY = screenHeight - height;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, topHeight);
		g.fillRect(0, bottomY, screenWidth, topHeight);
		return true;
	}

	/**
	 * Main loop: repaints each tick, runs loading work once the loading screen has painted, and
	 * delivers onMapReady; battle sleeps 30 ms instead of 35.
	 */
	public final void run()
	{
		while (this.running)
		{
			try
			{
				this.repaint();
				switch (state)
				{
					case 1:
						if (!this.loadReady)
						{
							break;
						}

						this.performLoading();
						Thread.sleep(this.frameDelay);
						break;
					case 2:
						// Battle frames use a shorter sleep, skipping the map-ready check.
						if (screenMode == 15)
						{
							Thread.sleep(30L);
							break;
						}
						if (screenMode == 1)
						{
							// Fires once per map opening: addUnit clears standbyNotified again.
							if (!this.map.scrolling && !this.standbyNotified)
							{
								this.standbyNotified = true;

								for (int i = 0; i < this.unitQueue.size(); ++i)
								{
									((Unit) this.unitQueue.elementAt(i)).onMapReady();
								}

								this.unitQueue.removeAllElements();
							}
							Thread.sleep(this.frameDelay);
							break;
						}
						Thread.sleep(this.frameDelay);
						break;
					default:
						Thread.sleep(this.frameDelay);
						break;
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			++this.tickCounter;
			if (this.tickCounter >= 5)
			{
				this.tickCounter = 0;
			}
		}
	}

	/**
	 * Marks that a save exists and stores the level index, then asks unit 6 to save its own state.
	 */
	private void saveProgress()
	{
		try
		{
			RecordStoreHelper helper = new RecordStoreHelper();
			helper.open("rms");
			helper.put("record", "0");
			this.hasRecord = true;
			helper.put("plan", this.levelIndex + "");
			helper.close();
			if (this.map == null)
			{
				return;
			}

			this.map.findUnit((byte) 6).saveState();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void writeRecord(String store, String key, String val)
	{
		try
		{
			RecordStoreHelper helper = new RecordStoreHelper();
			helper.open(store);
			helper.put(key, val);
			helper.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Walks pathGrid from its centre to the target with chooseStep, listing map cells; grid
	 * coordinates are shifted by 1 for the border, and the start cell is dropped from the result.
	 */
	private Vector tracePath(int targetIndex, byte gridSize)
	{
		Vector visited = new Vector();
		Vector path = new Vector();
		// Example gridSize 5: pathGrid is 7 wide, the start is (3,3), and target index 7 maps to
		// (7 % 5 + 1, 7 / 5 + 1) = (3,2).
		byte startX = (byte) (gridSize / 2 + 1);
		byte startY = (byte) (gridSize / 2 + 1);
		byte targetX = (byte) (targetIndex % gridSize + 1);
		byte targetY = (byte) (targetIndex / gridSize + 1);
		byte dim = (byte) (gridSize + 2);
		path.addElement(pathGrid[startY * dim + startX]);
		visited.addElement(startX + "" + startY);
		byte currentX = startX;
		byte currentY = startY;
		byte[] target = pathGrid[targetY * dim + targetX];

		byte[] nextStep;
		while ((nextStep = this.chooseStep(currentX, currentY, targetX, targetY, dim, visited)) != null)
		{
			path.addElement(new byte[]
			{
				nextStep[0], nextStep[1]
			});
			visited.addElement(nextStep[2] + "" + nextStep[3]);
			currentX = nextStep[2];
			currentY = nextStep[3];
			// Each step is added to visited, so no cell is entered twice and the loop ends either
			// here or when chooseStep returns null.
			if (nextStep[0] == target[0] && nextStep[1] == target[1])
			{
				path.removeElementAt(0);
				return path;
			}
		}

		return null;
	}

	/**
	 * Tries once; on failure retries with the first step of the failed attempt avoided. May still
	 * return null.
	 */
	private Vector findPathWithRetry(int targetIndex, byte gridSize)
	{
		this.recordPath = true;
		Vector path = tracePath(targetIndex, gridSize);
		if (path == null)
		{
			this.avoidRecorded = true;
			path = tracePath(targetIndex, gridSize);
		}

		return path;
	}

	/**
	 * Opens a help, settings or about page (state 8) scrolled to the top.
	 */
	private void openPage(boolean returnMode, byte page)
	{
		this.menuMode = page;
		state = 8;
		this.returnToGame = returnMode;
		this.optionCursor = 0;
		this.scrollOffset = 0;
	}

	public final void showNotify()
	{
	}

	/**
	 * Switches to script mode in play and starts the first queued command.
	 */
	private void runScript()
	{
		state = 2;
		screenMode = 4;
		scriptRunning = true;

		try
		{
			this.processScript();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sets up the typewriter intro and fades in; the row width comes from rowGlyphs, not from the
	 * arguments.
	 */
	private void startIntro()
	{
		this.screenCleared = false;
		this.startTypewriter((short) 5, (short) 10,
				"\u8fc8\u514b\u66fe\u662f\u56fd\u5bb6\u60c5\u62a5\u5c40\u63a2\u5458\u3002\u63a5\u4efb\u52a1\uff0c\u8981\u6c42\u5176\u8c03\u67e5\u7814\u7a76\u57fa\u5730\u795e\u79d8\u7206\u70b8\u6848\u7684\u5185\u5e55\u3002\u5f53\u4ed6\u6765\u5230\u57fa\u5730\u65f6\uff0c\u8be5\u57fa\u5730\u6212\u5907\u68ee\u4e25\uff0c\u770b\u6765\u4e8b\u6545\u4e0d\u662f\u90a3\u4e48\u7b80\u5355.....",
				(byte) 11);
		this.keyHeld = false;
		state = 4;
		this.introPending = this.levelIndex == 0;
		fadeDone = false;
		this.setFade(false, 0);
	}

	/**
	 * screenMode 14 fades out, then runs the level script or resumes play, per levelPlayable.
	 */
	private void returnToMap()
	{
		state = 2;
		screenMode = 14;
		this.setFade(false, 0);
	}

	/**
	 * Mode 4 first reads the saved level. The loading screen then repaints from a helper thread
	 * while run calls performLoading.
	 */
	private void startLoading(byte mode) throws Exception
	{
		if (mode == 4)
		{
			this.loadPlanIndex();
		}
		state = 1;
		loadMode = mode;
		this.releaseCover();
		loadProgress = 0;
		loadMax = screenWidth;
		this.loadReady = false;
		this.loadDone = false;
		this.initDone = false;
		// 加载期间持续刷新画面
		new Thread()
		{
			{
				// Set in the initializer, before start(), so the flag is already true when
				// performLoading may clear it and the thread cannot set it back afterwards.
				GameCanvas.loaderRunning = true;
			}

			// Keeps repainting every 20 ms until performLoading clears loaderRunning, then repaints
			// once more so the final bar state appears.
			public final void run()
			{
				while (true)
				{
					try
					{
						while (true)
						{
							GameCanvas.this.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							if (!GameCanvas.loaderRunning)
							{
								break;
							}
							Thread.sleep(20L);
						}
					} catch (Exception ex)
					{
						ex.printStackTrace();
						continue;
					}
					GameCanvas.this.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					return;
				}
			}
		}.start();
	}

	/**
	 * Reloads the level's .rdd data in place and resumes play.
	 */
	private void reloadLevel() throws Exception
	{
		this.map.loadData("/res/" + this.levelIndex + ".rdd", false);
		this.resumeMap();
	}

	/**
	 * Ends any script and returns control to currentUnit in free play.
	 */
	private void resumeMap()
	{
		scriptRunning = false;
		state = 2;
		screenMode = 2;
		this.currentUnit.activate(false);
	}

	/**
	 * startX and rowChars are not read. Rows are centred for rowGlyphs glyphs of 12 px each.
	 */
	private void startTypewriter(short startX, short y, String text, byte rowChars)
	{
		byte rowLength = rowGlyphs;
		short x = (short) ((screenWidth - rowGlyphs * 12) / 2);
		this.typeX = x;
		this.typeY = y;
		this.typeText = text;
		this.typeIndex = 0;
		this.typeRowChars = rowLength;
		this.typeStartX = x;
		this.typeLength = (short) text.length();
	}

	/**
	 * Removes one command code and its payload from scriptQueue and starts it; updateEvent or a
	 * key press calls this again when the command is done.
	 */
	private void processScript() throws Exception
	{
		if (this.scriptQueue.size() <= 0)
		{
			return;
		}
		// Stops a second call while one is running, since both the key handler and the
		// paint-driven updateEvent call this.
		if (this.processing)
		{
			return;
		}

		this.processing = true;
		screenMode = 4;
		byte cmd = Byte.parseByte((String) this.scriptQueue.elementAt(0));
		this.currentCmd = cmd;
		this.scriptQueue.removeElementAt(0);
		if (this.currentUnit != null)
		{
			this.currentUnit.focused = false;
		}

		this.actorIds = null;
		switch (cmd)
		{
			case -111:
				this.endScript();
				this.processing = false;
				return;
			case -110:
			case -107:
			case -103:
			case -98:
			case -97:
			case -96:
			case -92:
			case -91:
			case -90:
			case -89:
			{
				Unit unit = null;
				// Multi-actor payload: one byte[] per actor, [0] the unit id and for -107 [1], [2]
				// the target; the last actor becomes currentUnit.
				byte[][] entries = (byte[][]) this.scriptQueue.elementAt(0);
				this.actorIds = new byte[entries.length];

				for (int i = 0; i < entries.length; ++i)
				{
					unit = this.map.getUnit(entries[i][0]);
					this.actorIds[i] = entries[i][0];
					switch (cmd)
					{
						case -110:
							unit.playAction();
							break;
						case -107:
							unit.moveTo(entries[i][1], entries[i][2]);
							break;
						case -103:
							unit.startAction();
							break;
						case -97:
							unit.scriptWait = true;
							break;
						case -96:
							unit.scriptHold = true;
							break;
						case -92:
							unit.playEffect();
							break;
						case -91:
							unit.status = 13;
							break;
						case -90:
							unit.turnAround();
							break;
						case -89:
							unit.status = 15;
							break;
					}
				}

				this.currentUnit = unit;
				this.currentUnit.activate(false);
				this.scriptQueue.removeElementAt(0);
				this.cmdDelay = 20;
				break;
			}
			case -109:
			{
				byte[][] actorEntries = (byte[][]) this.scriptQueue.elementAt(0);

				for (int i = 0; i < actorEntries.length; ++i)
				{
					this.map.getUnit(actorEntries[i][0]).setDirection(actorEntries[i][1]);
				}

				this.scriptQueue.removeElementAt(0);
				this.enterScriptMode();
				break;
			}
			// Dialogue continues through processScriptLine, which calls processScript after the
			// last line.
			case -108:
			{
				String[] dialogText = (String[]) this.scriptQueue.elementAt(0);
				this.scriptQueue.removeElementAt(0);
				this.startDialog(dialogText);
				break;
			}
			// Shows a text box until a confirm key; keyPressed advances the script from screenMode
			// 4.
			case -106:
				this.enterScriptMode();
				this.dialogTitle = ((String[]) this.scriptQueue.elementAt(0))[0];
				this.scriptQueue.removeElementAt(0);
				break;
			case -105:
			{
				// Tile to pixel: x = column * tileWidth plus half a tile on odd rows, and y = row
				// * tileHeight / 2, a staggered layout.
				byte[] move = ((byte[][]) this.scriptQueue.elementAt(0))[0];
				this.map.centerOn(move[0], move[1], true);
				this.moveCurX = move[0] * this.map.tileWidth;
				if (move[1] % 2 != 0)
				{
					this.moveCurX += this.map.tileWidth / 2;
				}

				this.moveCurY = move[1] * this.map.tileHeight / 2;
				this.moveTargetX = move[2] * this.map.tileWidth;
				if (move[3] % 2 != 0)
				{
					this.moveTargetX += this.map.tileWidth / 2;
				}

				this.moveTargetY = move[3] * this.map.tileHeight / 2;
				// The step points from start toward target, since updateEvent subtracts it from
				// the current position.
				this.stepX = (byte) (move[0] == move[2] ? 0 : move[0] > move[2] ? 4 : -4);
				this.stepY = (byte) (move[1] == move[3] ? 0 : move[1] > move[3] ? 4 : -4);
				this.scriptQueue.removeElementAt(0);
				break;
			}
			// Waits the number of frames given by the payload's first byte.
			case -104:
				this.cmdDelay = ((byte[][]) this.scriptQueue.elementAt(0))[0][0];
				this.scriptQueue.removeElementAt(0);
				break;
			// Fade commands carry no payload; updateEvent waits until fadeRect reports done.
			case -95:
				this.setFade(true, 0);
				break;
			case -94:
				this.setFade(false, 0);
				break;
			case -93:
			case 2:
			{
				// Each entry is {unit id, target x, target y, focus}; the unit marked 1 takes
				// focus, every unit gets a path from findPath, and -93 also sets fast.
				byte[][] actorFlags = (byte[][]) this.scriptQueue.elementAt(0);
				boolean found = false;
				Unit unit = null;

				for (int i = 0; i < actorFlags.length; ++i)
				{
					byte[] entry = actorFlags[i];
					unit = this.map.getUnit(entry[0]);
					if (entry[3] == 1)
					{
						if (this.currentUnit != null)
						{
							this.currentUnit.focused = false;
						}

						this.currentUnit = unit;
						unit.activate(false);
						found = true;
					}

					unit.setPath(this.findPath(unit, entry[1], entry[2]));
					if (cmd == -93)
					{
						unit.fast = true;
					}
				}

				if (!found)
				{
					this.currentUnit = unit;
				}

				this.enterScriptMode();
				this.scriptQueue.removeElementAt(0);
				break;
			}
			default:
				// 8 and -4 have no payload handler: drop the payload that an argument count of zero
				// or more queued, so the next command's code comes first.
				if (!(this.scriptQueue.elementAt(0) instanceof String))
				{
					this.scriptQueue.removeElementAt(0);
				}
				break;
		}

		// Clears the guard and resets waitCounter so the new command's wait starts from 0.
		this.processing = false;
		this.currentCmd = cmd;
		this.waitCounter = 0;
	}
}
