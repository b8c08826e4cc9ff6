/*
 * Steps a sprite's animation through three states, each with its own frame pattern, and in state 1
 * also moves the sprite. The constructor picks a pattern set by mode and keeps its first three
 * rows as the per-state patterns. Callers switch state with changeMode, which calls setMode to
 * load a step count, then call advance once per tick; advance counts remaining down, and that
 * count decides when changeMode accepts a new state.
 */
package code;

public class Sequencer {

	SpriteData helper = new SpriteData();

	int mode;
	int screenX;
	int screenY;
	int posX;
	int posY;
	int pendingShift;
	int step;
	int minX;
	int maxX;
	int stunSeconds;
	int stunTicks;
	int direction;
	int frame;

	/**
	 * Starts in state 1 with remaining at 0, so the first changeMode call is accepted at once;
	 * direction starts at -1.
	 */
	public Sequencer(int newmode) {

		this.state = 1;
		this.unset = -1;
		this.flag  =  1;
		this.patterns = null;

		this.mode = newmode;
                // Modes 1 and 2 pick their own pattern set; mode 3 and any other mode take the third.
                if(newmode==1)
		this.patterns = this.helper.routeFrames;
                else if(newmode==2)
		this.patterns = this.helper.routeCount;
                else
		this.patterns = this.helper.routeLength;

		this.direction=this.unset;
		this.patternA = this.patterns[0];
		this.patternB = this.patterns[1];
		this.patternC = this.patterns[2];
		// The helper is released once the patterns are taken; the arrays stay reachable through
		// patterns.
		this.helper = null;
		this.frame = this.patternA[0];
		System.gc();
	}

	/**
	 * A new state is taken at once when remaining is 0. From state 0 or 1, a different state cuts
	 * the current pattern short by zeroing remaining and recursing. State 2 is left only after its
	 * steps run out.
	 */
	public void changeMode(int newState) {
 		if(this.remaining == 0) {
			this.index = 0;
                        this.setMode(newState);
		} else if(this.state == 1||this.state==0) {

		if(newState!=this.state) {
			this.remaining = 0;
                        this.changeMode(newState);
		}
		}
	}

	/**
	 * Any other state keeps the old remaining count.
	 */
	public void setMode(int newstate) {
                this.state=newstate;
		switch(this.state) {
		case 0:
			this.remaining = this.patternA.length;
			break;
		case 1:
			this.remaining = this.patternB.length;
			break;
		case 2:
			this.remaining = this.patternC.length;
			break;
		default:
			break;
		}
	}

	public void advance() {
		--this.remaining;

		switch(this.state) {
		case 0:
			this.frame = this.patternA[0];
			break;
		case 1:
			if (this.index >= this.patternB.length) {
			    this.index = 0;
                        }
			this.frame = this.patternB[this.index];
			++this.index;
			if(this.mode == 3) {
                        }

			if(this.mode == 6) {

				// The index is checked after the increment, so in mode 6 the frames at positions 2
				// and 3 each lower posY by 8, and positions 4 and 5 raise it back.
				if(this.index == 3||this.index == 4) {
					this.posY -= 8;
					this.pendingShift = 8;
				} else if(this.index == 5||this.index == 6) {
					this.posY += 8;
					this.pendingShift = 0;
				}
			}

			// bounce posX between its bounds
			if(this.posX >= this.maxX || this.posX <= this.minX) {
				// With min 0, max 10, step 3 and direction 1, posX goes 6, 9, 12. At 12 the direction
				// flips to -1, posX clamps to 10, and the next value is 7.
				this.direction = -this.direction;
				if(this.posX > this.maxX)
					this.posX = this.maxX;
				else if(this.posX < this.minX)
					this.posX = this.minX;
			}
			this.posX += this.direction * this.step;
			break;

		case 2:
			// Adds the offset left pending by mode 6 once, then clears it so later steps leave
			// posY alone.
			if(this.pendingShift != 0) {
				this.posY += this.pendingShift;
				this.pendingShift = 0;
			}
			this.frame = this.patternC[this.index];
			++this.index;
			// Unlike state 1, the index wraps after the read rather than before it.
			if (this.index >= this.patternC.length) {
				this.index = 0;
                        }
			break;
		default:
			break;
		}

	}

	static final int MODE_ZERO = 0;
	static final int MODE_ONE = 1;
	static final int MODE_TWO = 2;
	int index;
	int remaining;
	int[] patternA;
	int[] patternB;
	int[] patternC;
	int state;
	int unset;
	int flag;
	int[][] patterns;
}
