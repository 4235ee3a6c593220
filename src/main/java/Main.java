/*
 * startApp creates the canvas and its thread only the first time it is called; later calls, such
 * as after a pause, just show it again. If the canvas constructor throws, the error is printed and
 * nothing is shown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone's application manager starts. It creates the one GameCanvas, shows
 * it and runs its loop on a thread of its own.
 */
public final class Main extends MIDlet
{
	/**
	 * Set in the constructor; the test driver reaches the canvas through it.
	 */
	public static Main instance;
	GameCanvas canvas;

	public Main()
	{
		instance = this;
	}

	protected void startApp()
	{
		if (this.canvas == null)
		{
			try
			{
				this.canvas = new GameCanvas();
			} catch (Exception ex)
			{
				handleError(ex);
				return;
			}
			new Thread(this.canvas).start();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// Reports destruction to the application manager whether or not the destroy is
		// unconditional.
		this.notifyDestroyed();
	}

	/**
	 * Reports an error on the console and never throws.
	 */
	public static void handleError(Exception ex)
	{
		System.out.println("error: " + ex);
	}
}
