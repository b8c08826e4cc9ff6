/*
 * Follows a new game from the main menu through the story and the dialog into level 0, then
 * exercises the pause menu and the pause that hideNotify starts.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameTellsTheStoryThenStartsLevelZero() throws Exception {
		final GameScreen game = Host.game();
		// Set beforehand so the assertions below show that a new game resets playerItems[3] to 0
		// and playerItems[0] to 3.
		GameScreen.playerItems[3] = 1;
		game.menuIndex = 0;
		Host.press(Host.SOFT_LEFT);
		assertEquals(game.prologueState, GameScreen.screenState);
		assertEquals(3, GameScreen.playerItems[0]);
		assertEquals(0, GameScreen.playerItems[3]);
		Host.ticks(2);
		int scrolled = game.frameCounter;
		Host.press(Host.SELECT);
		// During the story SELECT skips ahead, moving frameCounter on by at least 40.
		assertTrue(game.frameCounter >= scrolled + 40);
		// Keys stop well before the story's end, so that none lands in the dialog.
		int end = game.textPages[2].size() * 20 + 30;
		// Stops once another skip could pass end - 5; with 10 lines end is 230, so presses go on
		// while frameCounter is below 185.
		while (game.frameCounter + 40 < end - 5)
			Host.press(Host.SELECT);
		Host.waitFor("the dialog", () -> GameScreen.screenState == game.dialogState);
		assertNotNull(game.expressionImages[3]);
		Host.press(Host.SELECT);
		assertTrue(game.textScroll == 3 || game.dialogIndex == 1);
		int texts = 0;
		while (GameScreen.screenState == game.dialogState) {
			int index = game.dialogIndex;
			Host.press(Host.SELECT);
			if (game.dialogIndex != index) texts++;
		}
		assertEquals(10, texts);
		assertEquals(game.loadingState, GameScreen.screenState);
		Host.waitFor("play", () -> GameScreen.screenState == game.gameplayState);
		assertNotNull(game.stageNameImage);
		assertEquals(0, GameScreen.currentLevel);
		assertEquals(868, game.player.posX);
		Host.ticks(5);
		assertEquals(210, game.player.posY);
	}

	void play() throws Exception {
		// Starts a new game only when an earlier test has not left one in play.
		if (GameScreen.screenState != Host.game().gameplayState) Host.newGame();
	}

	@Test
	public void pauseMenuItemsWorkAndTheRightSoftKeyResumes() throws Exception {
		play();
		GameScreen game = Host.game;
		Host.press(Host.SOFT_LEFT);
		assertEquals(game.pauseMenuState, GameScreen.screenState);
		game.menuIndex = 0;
		// Pause menu indexes as traced here: 1 help, 2 settings (SELECT works like the left soft
		// key), 3 service; three UPs from the kept index 3 reach the return-to-main-menu item.
		Host.press(Host.DOWN);
		Host.press(Host.SOFT_LEFT);
		assertEquals(game.helpState, GameScreen.screenState);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(game.pauseMenuState, GameScreen.screenState);
		Host.press(Host.DOWN);
		Host.press(Host.SELECT);
		assertEquals(game.optionState, GameScreen.screenState);
		Host.press(Host.SOFT_LEFT);
		Host.press(Host.DOWN);
		Host.press(Host.SOFT_LEFT);
		assertEquals(game.serviceState, GameScreen.screenState);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(game.pauseMenuState, GameScreen.screenState);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(game.gameplayState, GameScreen.screenState);
		Host.press(Host.SOFT_LEFT);
		Host.press(Host.UP);
		Host.press(Host.UP);
		Host.press(Host.UP);
		assertEquals("回主菜单", GameScreen.pauseMenuItems[game.menuIndex]);
		GameScreen.playerItems[0] = 1;
		Host.press(Host.SOFT_LEFT);
		assertEquals(game.menuState, GameScreen.screenState);
		assertEquals(3, GameScreen.playerItems[0]);
	}

	@Test
	public void hidingTheCanvasPausesPlayUntilAKey() throws Exception {
		play();
		GameScreen game = Host.game;
		Host.ticks(1);
		Host.onHost(() -> game.hideNotify());
		assertTrue(game.paused);
		int frame = game.frameCounter;
		Thread.sleep(400);
		// No tick runs while paused; the LEFT tap below only resumes, leaving the player at the
		// spawn x of 868.
		assertEquals(frame, game.frameCounter);
		Host.press(Host.LEFT);
		assertFalse(game.paused);
		Host.ticks(2);
		assertEquals(868, game.player.posX);
	}
}
