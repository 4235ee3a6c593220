/*
 * Checks what happens when the player meets walls and units, on levels 0 to 2, through key presses
 * on the real canvas. Each test reaches play with GameDriver.playAt and places the player by
 * setting its cell directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ContactTest
{
	@Test
	public void wallsAndUnitsStopThePlayer() throws Exception
	{
		Unit player = GameDriver.playAt(0);
		// Holding up walks the player to row 13.
		GameDriver.holdUntil(GameDriver.UP, () -> player.tileY == 13);
		assertEquals(2, player.tileX);
		// A wall lies down and left of (1,14), the notice up and right.
		GameDriver.place(1, 14);
		// Holding toward the wall and then toward the notice leaves the player on its cell.
		GameDriver.hold(GameDriver.LEFT, 300);
		GameDriver.hold(GameDriver.RIGHT, 300);
		assertEquals(1, player.tileX);
		assertEquals(14, player.tileY);
	}

	@Test
	public void confirmShowsInfoBannerAndNotice() throws Exception
	{
		GameDriver.playAt(0);
		GameDriver.place(5, 12);
		// A short press turns the player up right toward the info object.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SELECT);
		// Mode 16 shows the info object's banner.
		assertEquals(16, GameCanvas.screenMode);
		assertEquals(13, GameDriver.canvas.infoUnit.kind);
		GameDriver.waitFor(() -> GameDriver.canvas.advanceReady);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(2, GameCanvas.screenMode);

		GameDriver.place(1, 14);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SELECT);
		// State 15 shows the notice text.
		assertEquals(15, GameCanvas.state);
		assertEquals("研究院已被封锁，闲人免进！", GameDriver.canvas.notice);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void switchOpensItsDoorAndHandsBackControl() throws Exception
	{
		GameDriver.playAt(1);
		GameMap map = GameDriver.canvas.map;
		// Unit 11 is the door that the switch opens.
		Unit door = map.getUnit((byte) 11);
		// Stand next to the switch, facing it.
		GameDriver.place(2, 10);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor(() -> GameCanvas.screenMode == 2);
		assertEquals(13, door.status);
		// The door's cell no longer blocks once the door is hidden.
		assertFalse(map.isBlocked(3, 6, false));
	}

	@Test
	public void patrollingEnemyThatReachesThePlayerStartsABattle() throws Exception
	{
		GameDriver.playAt(1);
		// The guard patrols up and right from (5,11): (6,10), then (6,9).
		GameDriver.place(6, 9);
		// The player stands still; the guard's patrol alone brings it into contact.
		GameDriver.waitFor(() -> GameCanvas.screenMode == 15);
		assertEquals(1, GameDriver.canvas.enemyUnit.id);
		// The battle leaves the current unit as the player.
		assertSame(GameDriver.canvas.currentUnit, GameDriver.canvas.playerUnit);
	}

	@Test
	public void triggerPlaysItsScriptToTheNextLevel() throws Exception
	{
		GameDriver.playAt(2);
		GameDriver.place(6, 4);
		// Mode 18 is the trigger's script screen.
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameCanvas.screenMode == 18);
		GameDriver.waitFor(() -> GameCanvas.scriptRunning);
		assertEquals(2, GameDriver.canvas.levelIndex);
		// Playing the script to its end loads level 3.
		GameDriver.playScene();
		assertEquals(3, GameDriver.canvas.levelIndex);
	}
}
