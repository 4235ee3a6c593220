/*
 * Checks that the control scheme stored under "ctrl" is read at the title and toggled from the
 * settings page, with each change written back. It also checks that the scheme turns what up does
 * in play, and that absent keys read as null or a given default.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
	/**
	 * Opens the named store, reads one key through the static get, and closes the store again
	 * before returning.
	 */
	private static String stored(String store, String key) throws Exception
	{
		RecordStoreHelper helper = new RecordStoreHelper();
		helper.open(store);
		String value = RecordStoreHelper.get(key);
		helper.close();
		return value;
	}

	@Test
	public void schemeIsReadFromTheStoreToggledThroughItAndTurnsTheKeys() throws Exception
	{
		GameDriver.start();
		// A stored value of "1" must come up as controlMode false at the title, which also leaves
		// "first" stored as "0".
		GameDriver.writeRecord("ctrl", "value", "1");
		GameDriver.toTitle();
		assertFalse(GameCanvas.controlMode);
		assertEquals("0", stored("ctrl", "first"));

		// Without a record, down skips 继续游戏: 游戏帮助, then 游戏设置.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(8, GameCanvas.state);
		// Each select flips controlMode and stores it inverted: true is saved as "0" and false as
		// "1".
		GameDriver.press(GameDriver.SELECT);
		assertTrue(GameCanvas.controlMode);
		assertEquals("0", stored("ctrl", "value"));
		GameDriver.press(GameDriver.SELECT);
		assertFalse(GameCanvas.controlMode);
		assertEquals("1", stored("ctrl", "value"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, GameCanvas.state);

		// In play, up steps up and left in scheme 1 but up and right in scheme 2.
		// Up from 游戏设置: 游戏帮助, then 开始游戏, skipping 继续游戏.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		GameDriver.enterLevel(GameDriver.SELECT);
		GameDriver.skipScene();
		Unit player = GameDriver.place(3, 14);
		// With the scheme back at "1", up moves from (3,14) to (3,13), the same cell GameMapTest
		// expects for step 0 from there.
		GameDriver.holdUntil(GameDriver.UP, () -> player.tileY == 13);
		assertEquals(3, player.tileX);
	}

	@Test
	public void missingKeysReadAsNullOrTheDefault() throws Exception
	{
		GameDriver.start();
		RecordStoreHelper helper = new RecordStoreHelper();
		helper.open("empty");
		assertEquals(null, RecordStoreHelper.get("plan"));
		assertEquals(7, RecordStoreHelper.getInt("plan", 7));
		helper.close();
	}
}
