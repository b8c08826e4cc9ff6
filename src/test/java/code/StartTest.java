package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashScreensLeadToTheMainMenu() throws Exception {
		final GameScreen game = Host.game();
		Host.waitFor("the box splash", () -> GameScreen.screenState == game.boxState);
		assertEquals(game.introState, game.lastState);
		Host.waitFor("the main menu", () -> GameScreen.screenState == game.menuState);
		assertNotNull(game.levelObjectData);
	}
}
