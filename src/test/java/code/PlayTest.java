/*
 * Plays level 0 from the new-game spawn: walking, climbing, jumps, enemy hits, deaths, the
 * transform key and pickups, read back from the player, the entities and playerItems after set
 * numbers of ticks.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest extends InPlay {

	/**
	 * Holds UP and releases it at i == ticks, that is after ticks + 1 ticks, then watches 20 more
	 * ticks and returns the smallest posY reached, the top of the jump since y grows downward.
	 */
	int highestPointOfAJump(int ticks) throws Exception {
		int top = player.posY;
		Host.down(Host.UP);
		for (int i = 0; i < ticks + 20; i++) {
			Host.ticks(1);
			top = Math.min(top, player.posY);
			if (i == ticks) Host.up(Host.UP);
		}
		return top;
	}

	@Test
	public void walkJumpClimbFallAndTheCameraFollows() throws Exception {
		int patrol = game.entities[0].posX;
		Host.hold(Host.LEFT, 3);
		Host.ticks(1);
		// Three held ticks walk 21 px left, 7 per tick, from 868 to 847; the camera keeps the
		// player at mid-screen.
		assertEquals(847, player.posX);
		assertEquals(GameScreen.viewWidth / 2 - player.posX, GameScreen.cameraOffsetX);
		Host.hold(Host.UP, 6);
		assertEquals(player.modeClimbUp, player.mode);
		assertTrue(player.posY < 210);
		Host.ticks(1);
		assertEquals(player.modeOnLadder, player.mode);
		Host.down(Host.DOWN);
		Host.waitFor("the foot of the ladder", () -> player.mode == player.modeIdle);
		Host.up(Host.DOWN);
		assertEquals(210, player.posY);
		Host.warp(630, 210);
		// A tap-length jump rises 54 px from 210 to 156; with playerItems[1] set, a 14-tick hold
		// must top that.
		assertEquals(156, highestPointOfAJump(1));
		assertEquals(210, player.posY);
		GameScreen.playerItems[1] = 1;
		assertTrue(highestPointOfAJump(14) < 156);
		assertEquals(210, player.posY);
		Host.warp(868, 336);
		Host.hold(Host.RIGHT, 4);
		// Walking off the ledge at y 336 lands on the floor below at 378.
		Host.waitFor("the landing below", () -> player.posY == 378 && player.mode == player.modeIdle);
		assertTrue(game.entities[0].posX != patrol);
	}

	@Test
	public void enemiesStunOrKillAndLivesRunOutToTheLoseScreen() throws Exception {
		Sequencer bird = game.entities[0];
		Host.warp(1358, 154);
		// SELECT held while the player is moved onto the bird stuns it: state 2 for 150 ticks, and
		// the player survives.
		Host.down(Host.SELECT);
		Host.ticks(2);
		player.posX = bird.posX;
		Host.ticks(1);
		Host.up(Host.SELECT);
		assertEquals(2, bird.state);
		assertEquals(150, bird.stunTicks);
		assertFalse(player.mode == player.modeDie);

		Sequencer bat = game.entities[4];
		Host.warp(bat.posX, bat.posY);
		Host.ticks(1);
		assertEquals(player.modeDie, player.mode);
		Host.waitFor("the fall", () -> player.finished);
		// After the death fall a key resumes, costing one of playerItems[0] (3 to 2) and
		// respawning at x 868.
		Host.hold(Host.RIGHT, 1);
		assertEquals(2, GameScreen.playerItems[0]);
		assertEquals(868, player.posX);

		GameScreen.playerItems[0] = 1;
		Host.warp(bat.posX, bat.posY);
		Host.waitFor("the fall", () -> player.finished);
		Host.hold(Host.RIGHT, 1);
		Host.waitFor("the lose screen", () -> GameScreen.screenState == game.loseState);
		assertNotNull(game.eventImage);
		Host.press(Host.SOFT_LEFT);
		assertEquals(game.menuState, GameScreen.screenState);
	}

	@Test
	public void theRedCrystalTransformsAndALowCeilingRefusesTheWayBack() throws Exception {
		Host.hold(Canvas.KEY_NUM1, 1);
		assertFalse(GameScreen.transformed);
		GameScreen.playerItems[2] = 1;
		Host.hold(Canvas.KEY_NUM1, 1);
		assertTrue(GameScreen.transformed);
		Host.ticks(6);
		Host.hold(Canvas.KEY_NUM1, 1);
		assertFalse(GameScreen.transformed);
		Host.ticks(6);
		// Under the low ceiling past x 1358 the transformed player may not turn back, so
		// transformed stays true and a hint shows.
		Host.warp(1344, 378);
		Host.hold(Canvas.KEY_NUM1, 1);
		Host.ticks(6);
		Host.hold(Host.RIGHT, 3);
		assertTrue(player.posX >= 1358);
		Host.hold(Canvas.KEY_NUM1, 1);
		assertTrue(GameScreen.transformed);
		assertEquals("太低没法变身", game.hintMessage);
	}

	@Test
	public void pickupsFillTheInventoryWithTheirMessages() throws Exception {
		final int[] items = GameScreen.playerItems;
		Host.hold(Host.LEFT, 16);
		assertEquals(1, items[3]);
		assertEquals("拣到一把钥匙", game.hintMessage);
		Host.warp(259, 210);
		Host.ticks(1);
		assertEquals(1, items[4]);
		assertEquals(1, items[6]);
		assertEquals("获得月怒之锤", game.hintMessage);
		Host.warp(1337, 378);
		Host.ticks(1);
		assertEquals(1, items[2]);
		Host.warp(28, 224);
		Host.ticks(3);
		assertEquals(4, items[0]);
		assertEquals("获得一次重生机会", game.hintMessage);
		// With 29 gems, the 30th raises playerItems[0] to 5 and drops the count below 30.
		items[5] = 29;
		Host.warp(833, 336);
		Host.hold(Host.UP, 1);
		Host.waitFor("the 30th gem", () -> items[0] == 5);
		assertTrue(items[5] < 30);
		Host.level(1, 1);
		Host.warp(987, 378);
		Host.ticks(1);
		assertEquals(1, items[1]);
		assertEquals("获得二段跳能力", game.hintMessage);
	}
}
