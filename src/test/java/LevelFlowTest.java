/*
 * Plays the game through GameDriver. The tests cover a new game into level 0 and out of its exit
 * into level 1, then the pause menu's help page and resume. The last test follows the final
 * level's boss fight through the ending and the credits back to the title. Progress is read from
 * the canvas's static state, screenMode and pauseOpen, and from its levelIndex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFlowTest
{
	@Test
	public void newGameReachesLevelZeroPlayAndItsExitTheNextLevel() throws Exception
	{
		GameDriver.toTitle();
		GameDriver.enterLevel(GameDriver.SELECT);
		assertEquals(0, GameDriver.canvas.levelIndex);
		assertTrue(GameCanvas.scriptRunning);
		GameDriver.playScene();
		assertEquals(6, GameDriver.canvas.currentUnit.id);

		// Placed at (3,2), the player walks down until state 6, the banner shown on leaving the
		// level.
		GameDriver.place(3, 2);
		GameDriver.holdUntil(GameDriver.DOWN, () -> GameCanvas.state == 6);
		// Confirming the banner plays the level's follow-up scene (a01.bin), which ends in level 1.
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor(() -> GameCanvas.scriptRunning);
		assertEquals(0, GameDriver.canvas.levelIndex);
		GameDriver.answerUntil(() -> GameDriver.canvas.levelIndex == 1);
		GameDriver.enterLevel(GameDriver.SELECT);
		assertEquals(1, GameDriver.canvas.levelIndex);
		assertTrue(GameCanvas.scriptRunning);
	}

	@Test
	public void pauseMenuResumesAndShowsItsPages() throws Exception
	{
		// From the pause menu the second item opens the help page (state 8). Right soft goes back
		// to state 2 with the menu still open, and the first item then closes it.
		GameDriver.playAt(1);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameCanvas.pauseOpen);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(8, GameCanvas.state);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameCanvas.state);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.SELECT);
		assertFalse(GameCanvas.pauseOpen);
	}

	@Test
	public void beatingTheBossPlaysTheEndingAndTheCredits() throws Exception
	{
		GameDriver.playAt(4);
		GameDriver.place(3, 4);
		// Walking right from (3,4) leads into the boss scene, screenMode 18; answering its
		// dialogue starts the fight against unit id 9.
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameCanvas.screenMode == 18);
		GameDriver.answerUntil(() -> GameCanvas.state == 2 && GameCanvas.screenMode == 15);
		assertEquals(9, GameDriver.canvas.enemyUnit.id);
		GameDriver.fight(true);
		GameDriver.answerUntil(() -> GameCanvas.state == 12);
		GameDriver.waitFor(() -> GameDriver.canvas.map.getUnit((byte) 2) != null || GameCanvas.state == 12);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(12, GameCanvas.state);
		// The credits leave state 12 only by a key, so a press made there cannot reach the title menu.
		GameDriver.waitFor(() ->
		{
			if (GameCanvas.state == 12)
			{
				GameDriver.press(GameDriver.SELECT);
			}
			return GameCanvas.state == 3;
		});
	}
}
