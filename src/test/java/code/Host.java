/*
 * Launches the game MIDlet inside MicroEmulator's headless host and keeps its canvas in one static
 * field that every test class shares, so all tests in a JVM drive the same game. Key events are
 * queued with Display.callSerially, and the caller polls until they have run, so each key helper
 * returns only after the game has handled the key. Most helpers read the static game, so game() or
 * start() must run first.
 */
package code;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM as MicroEmulator's Headless host does, presses its keys as the
 * host does and waits on its game thread.
 */
class Host {

	/**
	 * Negative codes handed straight to keyPressed and keyReleased; number keys come from the
	 * Canvas.KEY_NUM constants instead.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameScreen game;

	interface Check {
		boolean holds();
	}

	static GameScreen start() {
		// Record stores are kept in memory, so no save outlives the JVM, and the MIDlet is loaded
		// by the system class loader, so tests read the same GameScreen statics the game uses.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "code.BoneMIDlet"});
		// Assumes BoneMIDlet.instance is set once Headless.main returns; start() itself never
		// waits, which lets StartTest watch the splash screens.
		return game = BoneMIDlet.instance.canvas;
	}

	static GameScreen game() throws InterruptedException {
		if (game == null) {
			start();
			waitFor("the main menu", () -> GameScreen.screenState == game.menuState);
		}
		return game;
	}

	static void waitFor(String what, Check check) throws InterruptedException {
		// Fails the test after 20 seconds, checking every 5 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Waits for n ticks of the game loop; it then sleeps, so the test may act. */
	static void ticks(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// A change of frameCounter counts as one tick even if it grew by more during a sleep.
			final int f = game.frameCounter;
			waitFor("a tick", () -> game.frameCounter != f);
		}
	}

	/** Runs on the host's event thread, in turn with its paints, as the host's own key events do. */
	static void onHost(final Runnable event) throws InterruptedException {
		final boolean[] done = new boolean[1];
		Display.getDisplay(BoneMIDlet.instance).callSerially(() -> {
			event.run();
			done[0] = true;
		});
		waitFor("the host's event thread", () -> done[0]);
	}

	static void down(final int key) throws InterruptedException {
		onHost(() -> game.keyPressed(key));
	}

	static void up(final int key) throws InterruptedException {
		onHost(() -> game.keyReleased(key));
	}

	/** A tap between two ticks: the game loop never sees the key held. */
	static void press(final int key) throws InterruptedException {
		onHost(() -> {
			game.keyPressed(key);
			game.keyReleased(key);
		});
	}

	static void hold(int key, int n) throws InterruptedException {
		down(key);
		ticks(n);
		up(key);
	}

	static void toMenu() throws InterruptedException {
		if (GameScreen.screenState == game.gameplayState) press(SOFT_LEFT);
		if (GameScreen.screenState == game.pauseMenuState) game.menuIndex = 0;
		if (GameScreen.screenState != game.menuState) press(SOFT_LEFT);
		waitFor("the main menu", () -> GameScreen.screenState == game.menuState);
	}

	/** From the main menu through the story and the dialog into play on level 0. */
	static void newGame() throws InterruptedException {
		game();
		toMenu();
		game.menuIndex = 0;
		press(SOFT_LEFT);
		while (GameScreen.screenState != game.gameplayState) {
			if (GameScreen.screenState == game.prologueState || GameScreen.screenState == game.dialogState)
				press(SELECT);
			Thread.sleep(20);
		}
		ticks(1);
	}

	/** Loads a level at a spawn point the way a teleporter does, without the save. */
	static void level(int level, int spawn) throws InterruptedException {
		ticks(1);
		game.nextLevel = level;
		game.startIndex = spawn;
		game.changeState(game.loadingState);
		waitFor("play", () -> GameScreen.screenState == game.gameplayState);
		ticks(1);
	}

	/** Puts the player, standing, at a place between two ticks. */
	static void warp(int x, int y) throws InterruptedException {
		ticks(1);
		game.player.sequenceLength = 0;
		game.player.setMode(game.player.modeIdle);
		game.player.posX = x;
		game.player.posY = y;
	}
}
