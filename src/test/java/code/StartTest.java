/*
 * Watches start-up from the first splash, through the box splash, to the main menu; each splash
 * image is freed once the next screen shows.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashScreensLeadToTheAnimatedMenu() throws Exception {
		// start() does not wait, so the first splash can still be seen.
		final GameScreen game = Host.start();
		Host.waitFor("the first splash", () -> GameScreen.screenState == game.introState);
		assertNotNull(game.introImage);
		Host.waitFor("the box splash", () -> GameScreen.screenState == game.boxState);
		assertNotNull(game.boxImage);
		assertNull(game.introImage);
		Host.waitFor("the main menu", () -> GameScreen.screenState == game.menuState);
		assertNull(game.boxImage);
		assertNotNull(game.logoImage);
		assertNotNull(game.logoFrames[3]);
		assertEquals("开始游戏", GameScreen.mainMenuItems[game.menuIndex]);
		Host.ticks(3);
		// The menu reveal advances with ticks.
		assertTrue(game.fadeProgress > 0);
	}
}
