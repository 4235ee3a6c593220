/*
 * From the title, up then select opens state 7, and a second select ends the MIDlet; the test
 * waits until the emulator no longer reports Main.instance as the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainTest
{
	@Test
	public void startsAtTheTitleAndExitEndsTheMidlet() throws Exception
	{
		GameDriver.toTitle();
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(7, GameCanvas.state);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.instance);
		assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
	}
}
