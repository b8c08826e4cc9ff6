/*
 * Checks world objects on levels 0 and 2: a switch-driven lift, a locked door, a teleporter with
 * its save, and the altar that ends the game.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WorldTest extends InPlay {

	@Test
	public void aSwitchStartsItsPlatformAndThePlatformCarries() throws Exception {
		final int[] lift = game.platformData;
		assertEquals(-1, lift[12]);
		Host.warp(203, 84);
		// The lift's value at index 12 goes from -1 to 1 when the player reaches the switch.
		Host.waitFor("the switch", () -> lift[12] == 1);
		assertEquals("机关已打开", game.hintMessage);
		Host.ticks(1);
		// Places the player on the lift, 21 px past its x; after 5 ticks its y at index 14 has
		// moved and the player's y matches.
		player.posX = lift[13] + 21;
		player.posY = lift[14];
		int y = lift[14];
		Host.ticks(5);
		assertTrue(lift[14] != y);
		assertEquals(lift[14], player.posY);
	}

	@Test
	public void aLockedDoorNeedsAKeyThenSlidesOpen() throws Exception {
		GameScreen.playerItems[3] = 0;
		Host.warp(693, 336);
		Host.hold(Host.RIGHT, 4);
		// Without a key the player stops at 707, before door tile [21][51] = 100.
		assertEquals(707, player.posX);
		assertEquals(100, GameScreen.mapData[21][51]);
		assertEquals("没钥匙，打不开", game.hintMessage);
		GameScreen.playerItems[3] = 1;
		Host.ticks(2);
		assertEquals(0, GameScreen.playerItems[3]);
		// The key is used within 2 ticks; once row 23 of column 51 clears, row 21 must be clear
		// too.
		Host.waitFor("the open door", () -> GameScreen.mapData[23][51] == 0);
		assertEquals(0, GameScreen.mapData[21][51]);
		Host.hold(Host.RIGHT, 6);
		assertTrue(player.posX > 735);
	}

	@Test
	public void aTeleporterSavesAndLoadsTheLinkedLevel() throws Exception {
		Host.warp(1267, 378);
		Host.ticks(1);
		assertEquals("传送器启动确认传送请按3", game.hintMessage);
		Host.hold(Canvas.KEY_NUM3, 1);
		Host.waitFor("level 1", () -> GameScreen.screenState == game.gameplayState && GameScreen.currentLevel == 1);
		Host.ticks(3);
		assertEquals(686, player.posX);
		assertEquals(378, player.posY);
		String[] stores = RecordStore.listRecordStores();
		assertNotNull("no record store", stores);
		// Record stores are in memory, so the teleporter's save is the only store, with one
		// record.
		assertEquals(1, stores.length);
		assertEquals(1, RecordStore.openRecordStore(stores[0], false).getNumRecords());
	}

	@Test
	public void theAltarOpensOnlyWithTheThreeArtifacts() throws Exception {
		Host.level(2, 3);
		Host.warp(819, 364);
		Host.ticks(1);
		assertEquals("还没集齐神器不能开启祭坛", game.hintMessage);
		GameScreen.playerItems[4] = 3;
		Host.waitFor("the win screen", () -> GameScreen.screenState == game.winDisplayState);
		assertNotNull(game.eventImage);
		assertTrue(game.creditLines.size() > 0);
		// SELECT advances the credits until creditScroll reaches the line count.
		while (game.creditScroll < game.creditLines.size())
			Host.press(Host.SELECT);
		Host.press(Host.SOFT_LEFT);
		assertEquals(game.menuState, GameScreen.screenState);
	}
}
