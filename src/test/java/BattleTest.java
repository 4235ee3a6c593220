/*
 * Drives the real game through GameDriver into a battle on level 0: the player is placed below the
 * enemy and walks up into it. The win test checks that the enemy dies and play resumes; the loss
 * test checks the retry prompt, that the retry restores level 0's player, and that a second loss
 * can return to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest
{
	@Test
	public void wonBattlePlaysTheEnemysDeathAndReturnsToPlay() throws Exception
	{
		Unit player = GameDriver.playAt(0);
		GameDriver.place(3, 9);
		// Screen mode 15 is the battle; walking into the enemy starts it.
		GameDriver.holdUntil(GameDriver.UP, () -> GameCanvas.screenMode == 15);
		Unit enemy = GameDriver.canvas.enemyUnit;
		GameDriver.fight(true);
		// Right after the win the game is in mode 17, before play resumes.
		assertEquals(17, GameCanvas.screenMode);
		GameDriver.waitFor(() -> GameCanvas.screenMode == 2);
		assertTrue(enemy.finished);
		assertTrue(enemy.hp <= 0);
		// The defeated enemy, unit 1, is gone from the map.
		assertNull(GameDriver.canvas.map.getUnit((byte) 1));
		assertTrue(player.hp > 0);
	}

	@Test
	public void lostBattleRetriesTheLevelOrGoesToTheTitle() throws Exception
	{
		GameDriver.playAt(0);
		GameDriver.place(3, 9);
		GameDriver.holdUntil(GameDriver.UP, () -> GameCanvas.screenMode == 15);
		GameDriver.fight(false);
		assertEquals(5, GameCanvas.state);
		assertTrue(GameDriver.canvas.playerUnit.hp <= 0);
		GameDriver.enterLevel(GameDriver.SELECT);
		// The retry reloads level 0 with the player's hp back at 3.
		assertEquals(0, GameDriver.canvas.levelIndex);
		assertEquals(3, GameDriver.canvas.currentUnit.hp);

		GameDriver.skipScene();
		GameDriver.place(3, 9);
		GameDriver.holdUntil(GameDriver.UP, () -> GameCanvas.screenMode == 15);
		GameDriver.fight(false);
		GameDriver.waitFor(() -> GameCanvas.state == 5);
		// From the loss screen, state 5, the right soft key goes to the title, state 3.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(() -> GameCanvas.state == 3);
	}
}
