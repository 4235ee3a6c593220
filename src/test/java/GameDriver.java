/*
 * Runs the game in one shared MicroEmulator session for the test JVM and drives it as a player
 * would: by key calls on the canvas from the test thread, while the game loop runs on its own
 * thread. Every helper waits on state, mode or unit conditions by polling, so a test's order of
 * calls follows the game's own order of screens. Most tests start from continueAt, which writes a
 * save and continues from the title, or from playAt, which also skips the level's scene.
 */
import org.microemu.app.Headless;

/**
 * Starts the MIDlet through Main in MicroEmulator's headless host, which paints the canvas on its
 * own loop's repaints, and drives the game by the canvas's key calls.
 */
final class GameDriver
{
	/**
	 * Raw key codes passed to keyPressed; the soft keys are -6 and -7.
	 */
	static final int SELECT = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	static GameCanvas canvas;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	private GameDriver()
	{
	}

	/** Starts the MIDlet once for the test class's JVM. */
	static GameCanvas start() throws Exception
	{
		// The MIDlet starts once; later calls reuse the same canvas, so game state carries over
		// from one test to the next.
		if (canvas != null)
		{
			return canvas;
		}
		Headless.main(new String[]
		{
			"--appclassloader", "system", "Main"
		});
		// startApp creates the canvas on the host's thread, so poll until it exists.
		waitFor(() -> Main.instance != null && Main.instance.canvas != null);
		canvas = Main.instance.canvas;
		return canvas;
	}

	static void waitFor(Condition condition) throws Exception
	{
		// Polls every 5 ms and fails after 30 s, reporting the state and mode at that moment.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out in state " + GameCanvas.state + ", mode " + GameCanvas.screenMode);
			}
			Thread.sleep(5);
		}
	}

	static void press(int keyCode) throws Exception
	{
		hold(keyCode, 0);
	}

	static void hold(int keyCode, long millis) throws Exception
	{
		// Called straight from the test thread while the game loop runs, so the hold time decides
		// how many frames see the key.
		canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		canvas.keyReleased(keyCode);
		// The pause gives the game loop a frame to act on the release before the next call.
		Thread.sleep(50);
	}

	/** Holds the key until what it leads to has happened, such as one step or a contact. */
	static void holdUntil(int keyCode, Condition done) throws Exception
	{
		canvas.keyPressed(keyCode);
		waitFor(done);
		// The key is released only after the condition holds, so the player keeps stepping until
		// then.
		canvas.keyReleased(keyCode);
	}

	static void writeRecord(String store, String key, String value) throws Exception
	{
		// Goes through the game's own helper, so the game reads these pairs when it next opens the
		// store.
		RecordStoreHelper helper = new RecordStoreHelper();
		helper.open(store);
		helper.put(key, value);
		helper.close();
	}

	/** Starts the game once and goes to the title menu: from the splash, or from play through the pause menu. */
	static void toTitle() throws Exception
	{
		start();
		// State 8 is left with the right soft key before the title is reached.
		if (GameCanvas.state == 8)
		{
			press(RIGHT_SOFT);
		}
		if (GameCanvas.state == 0)
		{
			waitFor(() -> canvas.isShown());
			// Select is pressed until the game leaves state 0, then again once state 13 is
			// reached.
			while (GameCanvas.state == 0)
			{
				press(SELECT);
			}
			waitFor(() -> GameCanvas.state == 13);
			press(SELECT);
		} else if (GameCanvas.state != 3)
		{
			// From play: the left soft key opens the pause menu, and four downs and two selects
			// lead to the title.
			press(LEFT_SOFT);
			for (int i = 0; i < 4; ++i)
			{
				press(DOWN);
			}
			press(SELECT);
			press(SELECT);
		}
		waitFor(() -> GameCanvas.state == 3);
	}

	/** Continues the saved game at the level from the title menu. */
	static void continueAt(int level) throws Exception
	{
		start();
		// Record "0" and the plan make the title's continue load this level.
		writeRecord("rms", "record", "0");
		writeRecord("rms", "plan", level + "");
		toTitle();
		// Down moves to the title's continue entry.
		press(DOWN);
		enterLevel(SELECT);
	}

	/**
	 * Presses the key that loads a level (confirming a new game over a record), then waits
	 * through the loading and the intro text, pressing select to leave the text.
	 */
	static void enterLevel(int keyCode) throws Exception
	{
		// A marker: the level's fade sets state 2 before its mode 14, so a mode left from before
		// would look like play.
		GameCanvas.screenMode = 0;
		press(keyCode);
		if (GameCanvas.state == 9)
		{
			// Confirms starting a new game over the saved record.
			press(SELECT);
		}
		waitFor(() ->
		{
			// State 4 is the level's intro text; select leaves it.
			if (GameCanvas.state == 4)
			{
				press(SELECT);
			}
			return GameCanvas.state == 2 && GameCanvas.screenMode != 14 && GameCanvas.screenMode != 0;
		});
	}

	/** Answers each line and text box of the running script until the player has control. */
	static void playScene() throws Exception
	{
		answerUntil(() -> GameCanvas.state == 2 && GameCanvas.screenMode == 2 && !GameCanvas.scriptRunning);
	}

	static void answerUntil(Condition done) throws Exception
	{
		waitFor(() ->
		{
			// Modes 3 and 4 are a script's line and text box, which select advances.
			if (GameCanvas.state == 2 && (GameCanvas.screenMode == 3 || GameCanvas.screenMode == 4))
			{
				press(SELECT);
			}
			return done.holds();
		});
	}

	/**
	 * Plays the battle's timing game to its end: stops the sweep on the fire point, so the player
	 * strikes, or far from it, so the enemy does.
	 */
	static void fight(boolean strike) throws Exception
	{
		while (GameCanvas.state == 2 && GameCanvas.screenMode == 15)
		{
			if (canvas.standby)
			{
				// Computes the cursor and fire point centres as the canvas lays them out for the
				// current frame.
				int cursor = canvas.cursorX + canvas.cursorSize / 2 - canvas.cursorOffsets[canvas.frame];
				int target = canvas.fireX + canvas.fireWidth / 2 - canvas.fireOffsets[canvas.frame];
				// Within 2 px the player strikes; more than 20 px away ensures a miss, so the
				// enemy strikes.
				if (strike ? Math.abs(cursor - target) <= 2 : Math.abs(cursor - target) > 20)
				{
					press(SELECT);
				}
			}
			Thread.sleep(2);
		}
	}

	/** Continues at the level and skips its scene, up to the player's control. */
	static Unit playAt(int level) throws Exception
	{
		continueAt(level);
		// A level either opens with a scene or hands control straight to the player.
		waitFor(() -> GameCanvas.scriptRunning || GameCanvas.screenMode == 2);
		if (GameCanvas.scriptRunning)
		{
			skipScene();
		}
		return canvas.currentUnit;
	}

	/** Skips the running scene with '#' and waits for the player's control. */
	static void skipScene() throws Exception
	{
		waitFor(() -> GameCanvas.scriptRunning);
		// The headless host paints on the canvas's thread: let the scene's first command start
		// before the key ends it.
		Thread.sleep(100);
		// Key code 35 is '#', which skips the scene.
		press(35);
		waitFor(() -> GameCanvas.state == 2 && GameCanvas.screenMode == 2);
	}

	/** Puts the idle player on the cell, facing along the key's action when it holds that key. */
	static Unit place(int x, int y) throws Exception
	{
		Unit player = canvas.currentUnit;
		// Sets the cell directly, with no step slide and no recentring of the view; unitAt and
		// isBlocked see the new cell at once.
		player.tileX = x;
		player.tileY = y;
		return player;
	}
}
