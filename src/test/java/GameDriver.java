import org.microemu.app.Headless;

/**
 * Starts the MIDlet through Main in MicroEmulator's headless host, which paints the canvas on its
 * own loop's repaints, and drives the game by the canvas's key calls.
 */
final class GameDriver
{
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

	static GameCanvas start() throws Exception
	{
		Headless.main(new String[]
		{
			"--appclassloader", "system", "Main"
		});
		waitFor(() -> Main.instance != null && Main.instance.canvas != null);
		canvas = Main.instance.canvas;
		return canvas;
	}

	static void waitFor(Condition condition) throws Exception
	{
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
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		Thread.sleep(50);
	}

	/** Presses through the splash screens and the cover to the title menu. */
	static void toTitle() throws Exception
	{
		waitFor(() -> GameCanvas.state == 0 && canvas.isShown());
		while (GameCanvas.state == 0)
		{
			press(SELECT);
		}
		waitFor(() -> GameCanvas.state == 13);
		press(SELECT);
		waitFor(() -> GameCanvas.state == 3);
	}
}
