/*
 * Runs each level's opening script through to play. It also feeds a script with unhandled commands
 * to check that the script is passed over without stalling.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptsTest
{
	@Test
	public void everyLevelScriptRunsToPlay() throws Exception
	{
		for (int level = 0; level < 4; ++level)
		{
			GameDriver.continueAt(level);
			GameDriver.playScene();
			assertEquals(level, GameDriver.canvas.levelIndex);
			Unit player = GameDriver.canvas.currentUnit;
			System.out.println("level " + level + " player at " + player.tileX + "," + player.tileY + " hp " + player.hp);
		}
	}

	@Test
	public void commandsWithoutAHandlerDropTheirPayload() throws Exception
	{
		// payload.bin: command 8 with an argument count of 0, then -4 with one row, then end action 0.
		GameDriver.playAt(1);
		// Play must come back (state 2, screenMode 2) on the same level, so the unhandled commands
		// neither hang the script nor change the level.
		GameDriver.canvas.startScriptScreen("/payload.bin");
		GameDriver.waitFor(() -> GameCanvas.state == 2 && GameCanvas.screenMode == 2);
		assertEquals(1, GameDriver.canvas.levelIndex);
	}
}
