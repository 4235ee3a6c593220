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
}
