/*
 * Checks Sequencer movement without the game, by calling advance() on enemies built with set
 * bounds and step.
 */
package code;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SequencerTest {

	Sequencer enemy(int mode, int min, int max, int step) {
		Sequencer s = new Sequencer(mode);
		s.posX = s.minX = min;
		s.maxX = max;
		s.step = step;
		return s;
	}

	@Test
	public void anEnemyBouncesBetweenItsBounds() {
		Sequencer s = enemy(3, 0, 10, 3);
		// Past a bound the enemy turns and steps from the bound: 12 passes max 10, so next is
		// 10-3=7; -2 passes min 0, so next is 0+3=3.
		int[] path = {3, 6, 9, 12, 7, 4, 1, -2, 3};
		for (int i = 0; i < path.length; i++) {
			s.advance();
			assertEquals(path[i], s.posX);
		}
	}

	@Test
	public void aStunnedEnemyStandsStill() {
		Sequencer s = enemy(2, 0, 100, 4);
		s.advance();
		s.advance();
		s.changeMode(2);
		assertEquals(2, s.state);
		int x = s.posX;
		s.advance();
		s.changeMode(1);
		// A stunned enemy keeps state 2 when changeMode(1) is asked.
		assertEquals(2, s.state);
		for (int i = 0; i < 5; i++)
			s.advance();
		assertEquals(x, s.posX);
	}

	@Test
	public void aModeSixEnemyDipsThenTheStunLiftsIt() {
		Sequencer s = enemy(6, 0, 100, 4);
		for (int i = 0; i < 3; i++)
			s.advance();
		assertEquals(-8, s.posY);
		s.changeMode(2);
		s.advance();
		assertEquals(0, s.posY);
	}
}
