/*
 * A unit is advanced and drawn together: GameMap.draw calls draw, and draw calls advance unless a
 * script holds the unit. advance works in a fixed order: the script wait counter, the shared timer
 * of actions, effects and death, the current step's slide, then a set path, the patrol, a moveTo
 * target and finally the player's held key. stepTo moves the unit onto the new cell at once and
 * lets draw slide it there over stepFrames frames. Contact and confirm hand off to the map's
 * canvas for battles, banners and scripts.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor on the map: the player (unit 6), enemies, people and objects. Kinds: 0 person, 1
 * enemy, 2 exit, 3 trigger (info names its script), 4 notice (info is its text), 5 switch (link
 * is its door's id), 6 door, 7 patrolling enemy, 12 and 13 info objects (info is the banner).
 * Its look has a row of frames per direction of GameMap.neighbor, and the columns stand, step,
 * charge, attack, hurt and death.
 */
public final class Unit
{
	public byte id;
	public int kind;
	public byte nameIndex;
	public int tileX;
	public int tileY;
	public int hp;
	public int maxHp;
	public int power;
	public byte moveRange;
	/**
	 * Status 13 hides the unit: it is not drawn, unitAt does not find it and it no longer blocks.
	 */
	public int status;
	public String title;
	public String description;
	public String info;
	public boolean hpBlink;
	public boolean focused;
	public boolean fast;
	public boolean moving;
	public boolean walking;
	public boolean acting;
	public boolean effectPlaying;
	public boolean finished;
	public boolean scriptWait;
	public boolean scriptHold;
	public boolean scriptBusy;
	private GameMap map;
	private SpriteImage look;
	private byte direction;
	private byte link;
	/**
	 * The direction of the key the player is holding, or -1 when no key is held.
	 */
	private byte heldDirection = -1;
	private boolean patrolling;
	private boolean dying;
	private byte targetX;
	private byte targetY;
	private Vector path;
	private int pathIndex;
	/**
	 * Frames left in the current step's slide; stepFrames is the step's full length.
	 */
	private int stepLeft;
	private int stepFrames;
	/**
	 * Pixel offset from the new cell back to the old one; draw shrinks it to zero as the step
	 * plays.
	 */
	private int fromX;
	private int fromY;
	/**
	 * One countdown shared by playAction, playEffect and die, so whichever of them ran last sets
	 * how long it lasts.
	 */
	private int timer;
	private int waitFrames;
	private int battleFrames;

	/**
	 * Reads one unit record: byte id, byte kind, byte nameIndex, byte look (index into the looks
	 * of 0.mpd), byte x, byte y, byte direction, byte hp (also maxHp), byte power, byte moveRange,
	 * byte link, then UTF title, UTF description and UTF info. Kind 7 starts its patrol at once.
	 */
	public Unit(GameMap map, DataInputStream in) throws IOException
	{
		this.map = map;
		this.id = in.readByte();
		this.kind = in.readByte();
		this.nameIndex = in.readByte();
		// The look index points into the map's looks, so GameMap.init must have run first.
		this.look = map.looks[in.readByte()];
		this.tileX = in.readByte();
		this.tileY = in.readByte();
		this.direction = in.readByte();
		this.hp = in.readByte();
		this.maxHp = this.hp;
		this.power = in.readByte();
		this.moveRange = in.readByte();
		this.link = in.readByte();
		this.title = in.readUTF();
		this.description = in.readUTF();
		this.info = in.readUTF();
		if (this.kind == 7)
		{
			this.startAction();
		}
	}

	/**
	 * Focuses the unit. The flag is not read: every caller passes false.
	 */
	public void activate(boolean unused)
	{
		this.focused = true;
	}

	public void setDirection(byte direction)
	{
		this.direction = direction;
	}

	public void turnAround()
	{
		// Flipping the low bit turns the unit to face the opposite way: 0 and 1 are up right and
		// down left, 2 and 3 are up left and down right.
		this.direction ^= 1;
	}

	/**
	 * Walks the cells ({x, y} each) one by one; a null path walks nowhere.
	 */
	public void setPath(Vector path)
	{
		this.path = path;
		this.pathIndex = 0;
		this.walking = path != null;
	}

	public void moveTo(byte x, byte y)
	{
		this.targetX = x;
		this.targetY = y;
		this.moving = true;
	}

	/**
	 * Starts the patrol: steps on in the facing direction and turns at a blocked cell.
	 */
	public void startAction()
	{
		this.patrolling = true;
		this.moving = true;
	}

	public void playAction()
	{
		this.acting = true;
		this.scriptBusy = true;
		// After 8 frames advance clears acting and scriptBusy together.
		this.timer = 8;
	}

	public void playEffect()
	{
		this.effectPlaying = true;
		// The effect diamond shrinks as the timer runs out: 16 px on its first frame, then down by
		// 1 px each frame.
		this.timer = 12;
	}

	/**
	 * Player control with the actions after remapKey: UP up left, RIGHT up right, LEFT down left
	 * and DOWN down right face that way and step while held; FIRE uses the unit faced.
	 */
	public void handleKey(int keyCode, int action)
	{
		switch (action)
		{
			case Canvas.UP:
				this.heldDirection = 2;
				break;
			case Canvas.RIGHT:
				this.heldDirection = 0;
				break;
			case Canvas.LEFT:
				this.heldDirection = 1;
				break;
			case Canvas.DOWN:
				this.heldDirection = 3;
				break;
			case Canvas.FIRE:
				this.confirm();
				return;
			default:
				return;
		}
		// The unit turns at once; the step itself happens later in advance, and only in screen
		// mode 2.
		this.direction = this.heldDirection;
	}

	public void releaseKey()
	{
		this.heldDirection = -1;
	}

	/**
	 * Confirm toward a unit: an info object shows its banner, a notice its text, and a switch
	 * opens its door while the view visits it.
	 */
	private void confirm()
	{
		byte[] next = this.map.neighbor((byte) this.tileX, (byte) this.tileY, this.direction, false);
		// No unit off the map or on the faced cell means a confirm does nothing.
		Unit other = next == null ? null : this.map.unitAt(next[0], next[1]);
		if (other == null)
		{
			return;
		}
		GameCanvas canvas = this.map.canvas;
		if (other.kind == 12 || other.kind == 13)
		{
			canvas.showInfo(other);
		} else if (other.kind == 4)
		{
			canvas.showNotice(other.info);
		} else if (other.kind == 5)
		{
			Unit door = this.map.getUnit(other.link);
			canvas.addUnit(door);
			// Not immediate, so the view scrolls to the door over several frames.
			this.map.centerOn((byte) door.tileX, (byte) door.tileY, false);
			canvas.openMap();
		}
	}

	/**
	 * Stepping into another unit: an enemy starts a battle, the exit completes the level and a
	 * trigger plays its script.
	 */
	private void touch(Unit other)
	{
		GameCanvas canvas = this.map.canvas;
		// Clearing the held key stops tryStep from touching the same unit again on the next frame.
		this.heldDirection = -1;
		if (other.kind == 1 || other.kind == 7)
		{
			canvas.startBattle(this, other);
		} else if (other.kind == 2)
		{
			canvas.showCompleteBanner();
		} else if (other.kind == 3)
		{
			canvas.startScriptScreen(other.info);
		}
	}

	/**
	 * The door's part once the view has reached it: it opens, no longer blocking, and the view
	 * goes back to the player, who then gets the keys again.
	 */
	public void onMapReady()
	{
		// Status 13 hides the door, so its cell stops blocking.
		this.status = 13;
		Unit player = this.map.canvas.currentUnit;
		this.map.centerOn((byte) player.tileX, (byte) player.tileY, false);
		this.map.canvas.fadeRequested = true;
	}

	public void drawIdle(Graphics g, int x, int y)
	{
		this.hpBlink = false;
		this.look.drawFrame(g, x, y, this.direction + 1, 1);
	}

	public boolean drawCharge(Graphics g, int x, int y)
	{
		this.look.drawFrame(g, x, y, this.direction + 1, 3);
		return this.nextBattleFrame();
	}

	/**
	 * Lunges toward the middle of the screen.
	 */
	public boolean drawAttack(Graphics g, int x, int y)
	{
		// battleFrames runs from 0 to 9, so the lunge grows up to 27 px.
		int lunge = this.battleFrames * 3;
		this.look.drawFrame(g, x < GameCanvas.screenWidth / 2 ? x + lunge : x - lunge, y, this.direction + 1, 4);
		return this.nextBattleFrame();
	}

	public void drawHurt(Graphics g, int x, int y)
	{
		// The toggle runs on every call, so the frame shakes 2 px left and right.
		this.hpBlink = !this.hpBlink;
		this.look.drawFrame(g, x + (this.hpBlink ? 2 : -2), y, this.direction + 1, 5);
	}

	/**
	 * Counts the frames of a charge or an attack; true once its 10 frames have played.
	 */
	private boolean nextBattleFrame()
	{
		// Example: calls 1 to 9 return false; call 10 resets the count and returns true.
		if (++this.battleFrames < 10)
		{
			return false;
		}
		this.battleFrames = 0;
		return true;
	}

	public void die()
	{
		this.dying = true;
		// 16 frames of the death frame play, then advance sets finished.
		this.timer = 16;
		this.patrolling = false;
		this.moving = false;
		// Clearing the path, the patrol and moveTo makes sure advance starts no new step while the
		// unit is dying.
		this.setPath(null);
	}

	public void remove()
	{
		GameMap.units.remove(this.id + "");
	}

	/**
	 * Clears finished. The flag is not read.
	 */
	public void finish(boolean unused)
	{
		this.finished = false;
	}

	public void saveState() throws Exception
	{
		RecordStoreHelper helper = new RecordStoreHelper();
		helper.open("rms");
		helper.put("hp", this.hp + "");
		helper.put("maxHp", this.maxHp + "");
		helper.put("power", this.power + "");
		helper.close();
	}

	/**
	 * Advances the unit one frame, unless a script holds it, and draws it over the cell whose
	 * screen position is (x, y).
	 */
	void draw(Graphics g, DirectGraphics dg, int x, int y)
	{
		// A held unit still draws, but its timers and movement stop.
		if (!this.scriptHold)
		{
			this.advance();
		}
		// A hidden unit is still advanced, so its timers keep running.
		if (this.status == 13)
		{
			return;
		}
		if (this.stepLeft > 0)
		{
			// Example with 32 x 16 tiles, stepping up right from an odd row: fromX = -16 and fromY
			// = 8; with stepLeft 3 of 4 the unit is drawn 12 px left of and 6 px below its new
			// cell.
			x += this.fromX * this.stepLeft / this.stepFrames;
			y += this.fromY * this.stepLeft / this.stepFrames;
		}
		int centreX = x + this.map.tileWidth / 2;
		int centreY = y + this.map.tileHeight / 2;
		g.drawImage(GameCanvas.shadowImage, centreX - GameCanvas.shadowImage.getWidth() / 2, centreY - GameCanvas.shadowImage.getHeight() / 2, 0);
		if (this.focused)
		{
			Image marker = this.map.canvas.rectImage;
			g.drawImage(marker, centreX - marker.getWidth() / 2, centreY - marker.getHeight() / 2, 0);
		}

		// While stepping, odd and even stepLeft values alternate the step and stand columns, which
		// makes a walking cycle.
		int column = this.dying ? 6 : this.acting ? 4 : this.stepLeft % 2 != 0 ? 2 : 1;
		// The sprite's bottom sits 2 px below the cell centre, centred across it.
		this.look.drawFrame(g, centreX - this.look.frameWidth / 2, centreY + 2 - this.look.frameHeight, this.direction + 1, column);
		if (this.effectPlaying)
		{
			// A translucent white diamond 8 px above the centre, shrinking as the effect timer
			// counts down.
			int size = 4 + this.timer;
			dg.fillPolygon(new int[]
			{
				centreX, centreX + size, centreX, centreX - size
			}, 0, new int[]
			{
				centreY - 8 - size, centreY - 8, centreY - 8 + size, centreY - 8
			}, 0, 4, 0x88ffffff);
		}
	}

	private void advance()
	{
		// A script wait lasts 10 frames.
		if (this.scriptWait && ++this.waitFrames >= 10)
		{
			this.scriptWait = false;
			this.waitFrames = 0;
		}
		if (this.timer > 0 && --this.timer == 0)
		{
			this.acting = false;
			this.scriptBusy = false;
			this.effectPlaying = false;
			// finished is set only when the timer that ran out belonged to a death.
			this.finished = this.dying;
		}
		// During a slide, stepLeft counts down and nothing else runs; on the frame it reaches 0
		// the next step can start, so walking never pauses between cells.
		if (this.dying || this.stepLeft > 0 && --this.stepLeft > 0)
		{
			return;
		}

		// A path takes priority over the patrol, moveTo and the player's keys.
		if (this.path != null)
		{
			if (this.pathIndex < this.path.size())
			{
				byte[] cell = (byte[]) this.path.elementAt(this.pathIndex++);
				this.stepTo(cell[0], cell[1]);
				return;
			}
			this.path = null;
			this.walking = false;
			this.fast = false;
		}

		if (this.patrolling)
		{
			this.patrol();
		} else if (this.moving)
		{
			if (this.tileX == this.targetX && this.tileY == this.targetY)
			{
				this.moving = false;
			} else
			{
				this.stepToward();
			}
		} else if (this.heldDirection >= 0 && GameCanvas.screenMode == 2)
		{
			this.tryStep();
		}
	}

	/**
	 * One step of the player in the held direction: into a unit it touches it, onto floor it
	 * walks and the view follows.
	 */
	private void tryStep()
	{
		byte[] next = this.map.neighbor((byte) this.tileX, (byte) this.tileY, this.heldDirection, false);
		if (next == null)
		{
			return;
		}
		// Units are checked before the cell kind, so a unit is touched whatever the cell under it.
		Unit other = this.map.unitAt(next[0], next[1]);
		if (other != null)
		{
			this.touch(other);
		} else if (next[2] < 2)
		{
			this.stepTo(next[0], next[1]);
			// The camera follows each step of the player.
			this.map.centerOn(next[0], next[1], false);
		}
	}

	/**
	 * Walking into the player while the player has control starts a battle.
	 */
	private void patrol()
	{
		byte[] next = this.map.neighbor((byte) this.tileX, (byte) this.tileY, this.direction, false);
		Unit other = next == null ? null : this.map.unitAt(next[0], next[1]);
		// The player goes first in the startBattle arguments, whichever of the two made contact.
		if (other != null && other.id == 6 && GameCanvas.screenMode == 2)
		{
			this.map.canvas.startBattle(other, this);
		} else if (next == null || this.map.isBlocked(next[0], next[1], false))
		{
			// At the map's edge or at a blocked cell the unit only turns, so it tries the opposite
			// way on the next frame.
			this.turnAround();
		} else
		{
			this.stepTo(next[0], next[1]);
		}
	}

	/**
	 * A step of moveTo: to the neighbour nearest the target, counting a step's width and height
	 * alike.
	 */
	private void stepToward()
	{
		byte[] best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (byte dir = 0; dir < 4; ++dir)
		{
			byte[] next = this.map.neighbor((byte) this.tileX, (byte) this.tileY, dir, false);
			if (next != null)
			{
				// Each axis is weighted by the other tile side so both axes count a step alike:
				// with 32 x 16 tiles, one diagonal step is 16 px across, giving 16 * 16 = 256, and
				// 8 px down, giving 8 * 32 = 256.
				int distance = Math.abs(this.map.cellX(next[0], next[1]) - this.map.cellX(this.targetX, this.targetY)) * this.map.tileHeight
						+ Math.abs(this.map.cellY(next[1]) - this.map.cellY(this.targetY)) * this.map.tileWidth;
				// The strict < keeps the lowest direction when two neighbours tie.
				if (distance < bestDistance)
				{
					best = next;
					bestDistance = distance;
				}
			}
		}
		this.stepTo(best[0], best[1]);
	}

	/**
	 * Starts the step to a neighbouring cell, facing it; the unit takes the cell at once and is
	 * drawn sliding from the old one.
	 */
	private void stepTo(byte x, byte y)
	{
		// If the cell is not a neighbour, the direction stays as it was and the slide still runs
		// from the old cell.
		for (byte dir = 0; dir < 4; ++dir)
		{
			byte[] next = this.map.neighbor((byte) this.tileX, (byte) this.tileY, dir, false);
			if (next != null && next[0] == x && next[1] == y)
			{
				this.direction = dir;
			}
		}
		this.fromX = this.map.cellX(this.tileX, this.tileY) - this.map.cellX(x, y);
		this.fromY = this.map.cellY(this.tileY) - this.map.cellY(y);
		this.tileX = x;
		this.tileY = y;
		// Paths marked fast take 2 frames a step, patrols 8 and all others 4.
		this.stepFrames = this.fast ? 2 : this.patrolling ? 8 : 4;
		this.stepLeft = this.stepFrames;
	}
}
