/*
 * Checks finer play rules on levels 0 and 2: landing, a second key, gem counts below 30, timed and
 * sinking platforms, waking from a stun and wrapping of empty text.
 */
package code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class RulesTest extends InPlay {

	@Test
	public void aFallingPlayerLandsOnAPlatform() throws Exception {
		Host.warp(952, 290);
		// A warp leaves the player in the air, so it falls to the platform at 322 and must stay
		// there.
		Host.waitFor("the landing", () -> player.mode == player.modeIdle && player.posY == 322);
		Host.ticks(5);
		assertEquals(322, player.posY);
	}

	@Test
	public void aSecondKeyStaysAndAGemBelowThirtyPassesSilently() throws Exception {
		final int[] items = GameScreen.playerItems;
		Host.level(2, 3);
		Host.warp(1281, 364);
		Host.ticks(1);
		assertEquals(1, items[3]);
		Host.warp(133, 364);
		Host.ticks(1);
		// The second key is refused with a hint, and the test expects objectData[8] to stay 0.
		assertEquals(1, items[3]);
		assertEquals("已有一把钥匙", game.hintMessage);
		assertEquals(0, game.objectData[8]);
		items[5] = 28;
		Host.warp(1134, 364);
		Host.ticks(1);
		assertEquals(29, items[5]);
		assertFalse(game.showMessage);
	}

	@Test
	public void theTimedPlatformDropsThePlayerAndComesBack() throws Exception {
		final int[] timed = game.platformData;
		Host.warp(231, 266);
		Host.ticks(1);
		assertEquals(13, timed[24]);
		Host.warp(231, 308);
		Host.ticks(1);
		assertEquals(3, timed[24]);
		assertEquals(0, timed[29]);
		// Standing at 266 runs [24] up to 23, where the platform drops the player, then back to 3.
		Host.warp(231, 266);
		Host.waitFor("the drop", () -> timed[24] == 23);
		Host.ticks(1);
		assertEquals(player.modeFall, player.mode);
		Host.waitFor("the landing", () -> player.posY == 308);
		Host.waitFor("the platform back", () -> timed[24] == 3);
	}

	@Test
	public void theSinkingPlatformSinksUnderThePlayerAndRisesBack() throws Exception {
		final int[] sinking = game.platformData;
		Host.warp(952, 182);
		Host.ticks(5);
		assertTrue(sinking[20] > 182);
		// The platform's y at index 20 sinks under the player, who rides it, and rises back once
		// the player leaves.
		assertEquals(sinking[20], player.posY);
		Host.warp(868, 210);
		Host.waitFor("the rise", () -> sinking[20] < 182);
	}

	@Test
	public void aStunnedEnemyWakesUp() throws Exception {
		Sequencer bird = game.entities[0];
		bird.changeMode(2);
		bird.stunTicks = 2;
		Host.ticks(3);
		assertEquals(1, bird.state);
	}

	@Test
	public void emptyTextsWrap() throws Exception {
		assertEquals(0, game.wrapText(GameScreen.font, "", 100).size());
		Method wrapDialog = GameScreen.class.getDeclaredMethod("wrapDialog", String.class, int.class, javax.microedition.lcdui.Font.class);
		wrapDialog.setAccessible(true);
		// wrapDialog is private, so it is reached by reflection; unlike wrapText, it gives one
		// empty line for empty text.
		Vector lines = (Vector) wrapDialog.invoke(game, "", 100, GameScreen.font);
		assertEquals(1, lines.size());
		assertEquals("", lines.elementAt(0));
	}
}
