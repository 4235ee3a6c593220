/*
 * Drives the help page from the title menu and checks, by sampling pixel colours of a fresh paint,
 * that its up and down arrows disappear exactly at the first and last line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpPageTest
{
	/** The colour at (x, y) of the canvas painted now; the arrow frames have colours of their own. */
	private static int pixel(int x, int y)
	{
		// The whole screen is painted afresh into an offscreen image on each call, so a sample
		// reflects the latest key press.
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameDriver.canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static boolean upArrow()
	{
		return pixel(63, 112) == 0xff66cc;
	}

	private static boolean downArrow()
	{
		return pixel(63, 122) == 0x00ccff;
	}

	@Test
	public void helpScrollStopsAtItsFirstAndLastLine() throws Exception
	{
		GameDriver.toTitle();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(8, GameCanvas.state);
		GameDriver.press(GameDriver.UP);
		assertFalse(upArrow());
		assertTrue(downArrow());

		// Thirty presses overshoot the end; the arrows then show that scrolling stopped at the
		// last line.
		for (int i = 0; i < 30; ++i)
		{
			GameDriver.press(GameDriver.DOWN);
		}
		assertTrue(upArrow());
		assertFalse(downArrow());
		GameDriver.press(GameDriver.UP);
		assertTrue(downArrow());

		for (int i = 0; i < 30; ++i)
		{
			GameDriver.press(GameDriver.UP);
		}
		assertFalse(upArrow());
		GameDriver.press(GameDriver.DOWN);
		assertTrue(upArrow());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, GameCanvas.state);
	}
}
