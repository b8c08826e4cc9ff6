/*
 * Quits from the pause menu, item 4, and waits until destroying the MIDlet clears
 * BoneMIDlet.instance.
 */
package code;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {

	@Test
	public void quitFromThePauseMenuDestroysTheMidlet() throws Exception {
		Host.newGame();
		Host.press(Host.SOFT_LEFT);
		Host.game.menuIndex = 4;
		assertEquals("退出游戏", GameScreen.pauseMenuItems[Host.game.menuIndex]);
		Host.press(Host.SOFT_LEFT);
		Host.waitFor("the MIDlet destroyed", () -> BoneMIDlet.instance == null);
	}
}
