/*
 * Drives the main menu and the help, service and settings screens by key taps, checking which
 * screen state and menu index each key leads to.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	GameScreen game;

	@Before
	public void atTheMenu() throws Exception {
		game = Host.game();
		Host.waitFor("the main menu", () -> GameScreen.screenState == game.menuState);
	}

	/**
	 * Sets the index directly instead of arrowing to it, then confirms with the left soft key.
	 */
	void choose(int item) throws Exception {
		game.menuIndex = item;
		Host.press(Host.SOFT_LEFT);
	}

	@Test
	public void arrowsCycleTheSixItemsAndReplayTheReveal() throws Exception {
		game.menuIndex = 0;
		// The six items wrap: UP from 0 gives 5, LEFT also steps back to 4, and DOWN then RIGHT
		// step forward through 5 to 0.
		Host.press(Host.UP);
		assertEquals(5, game.menuIndex);
		Host.press(Host.LEFT);
		assertEquals(4, game.menuIndex);
		Host.press(Host.DOWN);
		Host.press(Host.RIGHT);
		assertEquals(0, game.menuIndex);
		Host.ticks(4);
		assertTrue(game.fadeProgress > 10);
		// fadeProgress grows with ticks; any move restarts it near zero, replaying the reveal.
		Host.press(Host.DOWN);
		assertTrue(game.fadeProgress <= 5);
	}

	@Test
	public void helpScrollsAndTheRightSoftKeyGoesBack() throws Exception {
		choose(2);
		assertEquals(game.helpState, GameScreen.screenState);
		// scrollLimit turns negative once the page is drawn; each DOWN then moves scrollOffset by
		// -20, so two give -40.
		Host.waitFor("the page drawn", () -> game.scrollLimit < 0);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		assertEquals(-40, game.scrollOffset);
		Host.press(Host.UP);
		assertEquals(-20, game.scrollOffset);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(game.menuState, GameScreen.screenState);
	}

	@Test
	public void serviceInfoIsShownUntilTheRightSoftKey() throws Exception {
		choose(4);
		assertEquals(game.serviceState, GameScreen.screenState);
		assertEquals("客服电话", game.textPages[1].elementAt(0));
		Host.press(Host.SOFT_RIGHT);
		assertEquals(game.menuState, GameScreen.screenState);
	}

	@Test
	public void settingsToggleTheSound() throws Exception {
		choose(3);
		assertEquals(game.optionState, GameScreen.screenState);
		Host.press(Host.LEFT);
		assertFalse(game.soundEnabled);
		Host.press(Host.RIGHT);
		assertTrue(game.soundEnabled);
		Host.press(Host.SOFT_LEFT);
		assertEquals(game.menuState, GameScreen.screenState);
	}
}
