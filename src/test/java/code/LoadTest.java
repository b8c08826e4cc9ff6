/*
 * Checks that the load-game item starts a fresh game when nothing is saved, then resumes a
 * teleporter save with its level, position, items and level object state.
 */
package code;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LoadTest {

	@Test
	public void loadGameStartsFreshThenResumesTheSave() throws Exception {
		final GameScreen game = Host.game();
		PathWalker player = game.player;
		// Main menu item 1 loads a game; no save exists yet, so play is expected to begin at the
		// level-0 spawn.
		game.menuIndex = 1;
		Host.press(Host.SOFT_LEFT);
		Host.waitFor("play", () -> GameScreen.screenState == game.gameplayState);
		assertEquals(0, GameScreen.currentLevel);
		assertEquals(868, player.posX);

		Host.warp(763, 210);
		Host.ticks(1);
		assertEquals(1, GameScreen.playerItems[3]);
		Host.warp(1267, 378);
		Host.ticks(1);
		Host.hold(Canvas.KEY_NUM3, 1);
		Host.waitFor("level 1", () -> GameScreen.screenState == game.gameplayState && GameScreen.currentLevel == 1);
		Host.toMenu();
		// Returning to the menu clears this entry, so the later 1 can only come from the save.
		assertEquals(0, game.levelObjectData[0][12]);

		game.menuIndex = 1;
		Host.press(Host.SOFT_LEFT);
		Host.waitFor("play", () -> GameScreen.screenState == game.gameplayState);
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(686, player.posX);
		assertEquals(1, GameScreen.playerItems[3]);
		assertEquals(1, game.levelObjectData[0][12]);
	}
}
