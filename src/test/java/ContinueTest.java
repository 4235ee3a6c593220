/*
 * Checks the saved game: continuing restores the saved level and the player's stats, a new game
 * over a saved record asks first, and starting a level writes the record, the level and the
 * player's hp.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void continueLoadsTheSavedLevelAndPlayerState() throws Exception
	{
		GameDriver.start();
		// Written before continuing, so loadUnits, restoring, reads them into unit 6.
		GameDriver.writeRecord("rms", "hp", "2");
		GameDriver.writeRecord("rms", "maxHp", "6");
		GameDriver.writeRecord("rms", "power", "3");
		GameDriver.continueAt(2);
		assertEquals(2, GameDriver.canvas.levelIndex);
		Unit player = GameDriver.canvas.map.findUnit((byte) 6);
		assertEquals(2, player.hp);
		assertEquals(6, player.maxHp);
		assertEquals(3, player.power);

		// Starting a new game over the record asks first.
		GameDriver.toTitle();
		GameDriver.press(GameDriver.SELECT);
		// State 9 asks whether to start a new game over the saved record.
		assertEquals(9, GameCanvas.state);
		// The right soft key declines and returns to the title.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, GameCanvas.state);
	}

	@Test
	public void startingALevelSavesItAndThePlayer() throws Exception
	{
		GameDriver.continueAt(3);
		GameDriver.toTitle();
		GameDriver.enterLevel(GameDriver.SELECT);
		RecordStoreHelper helper = new RecordStoreHelper();
		helper.open("rms");
		// A new game saves record 0, level 0, and level 0's starting hp of 3.
		assertEquals("0", RecordStoreHelper.get("record"));
		assertEquals("0", RecordStoreHelper.get("plan"));
		assertEquals("3", RecordStoreHelper.get("hp"));
		helper.close();
	}
}
