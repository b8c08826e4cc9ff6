/*
 * Shared setup for play tests, which keeps the canvas and its player in fields for each test.
 */
package code;

import org.junit.Before;

/** Each test starts a new game and plays from the new-game spawn on level 0. */
abstract class InPlay {

	GameScreen game;
	PathWalker player;

	@Before
	public void newGame() throws Exception {
		Host.newGame();
		game = Host.game;
		player = game.player;
	}
}
