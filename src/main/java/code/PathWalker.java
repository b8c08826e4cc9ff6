/*
 * Drives one character on a map of 14-pixel tiles read from GameScreen.mapData: each step call
 * advances the current mode by one tick, takes the sprite frame from that mode's route table and
 * moves posX and posY. setMode and enterMode pick the mode and load sequenceLength with the route
 * length; step decrements it, and while it is nonzero most one-shot modes can't be left. canMove
 * and isOpen test tiles and may themselves snap the position or switch mode, so they share state
 * with step. GameScreen.transformed selects between two sets of route tables and movement rules.
 */
package code;

public class PathWalker  {

	/**
	 * The route tables are taken from this instance in the constructor, after which the reference
	 * is dropped.
	 */
	SpriteData data = new SpriteData();
	
	int screenX;
	int screenY;

	int walkStep;
	int stepDelta;
	int posX;
	int posY;
	/**
	 * Clearance in pixels kept from the map edges and used when canMove snaps posX beside a
	 * blocking tile.
	 */
	int margin = 7;
	final int hitRadius = 7;
	final int collideSize = hitRadius;
	final int maxSpeed = 9;
	int direction ;
	int frame;
	int counter;
	/**
	 * Ticks left in the current mode; step decrements it on every call, so looping modes drive it
	 * below zero, which setMode treats like any nonzero value.
	 */
	int sequenceLength;


	int[] walkRoute;
	int[] leftRoute;
	int[] stopRoute;
	int[] activateRoute;
	int[] deactivateRoute;
	int[] reverseRoute;
	int[] chaseRoute;
	int[] limitRoute;
	int[] pointRoute;

	int[] walkRoute2;
	int[] leftRoute2;
	int[] deactivateRoute2;
	int[] reverseRoute2;
	int[] pointRoute2;

	int[] frameOffsets;

	/**
	 * Holds one of the mode constants below; forward and reverse also serve as the direction
	 * values 1 and -1.
	 */
	int mode ;

	final int modeIdle = 0;
	final int modeReverse = -1;
	final int modeForward = 1;
	final int modeTurn = 2;
	final int modeStop = 3;
	final int modeAttack = 4;
	final int modeJump = 5;
	final int modeLand = 6;
	final int modeRun = 7;
	final int modeClimbUp = 8;
	final int modeOnLadder = 9;
	final int modeClimbDown = 10;
	final int modeDie = 11;
	final int modeFall = 12;


	/**
	 * directionBackward is -1, the same value as modeReverse, so a walker moving in reverse matches
	 * directionBackward in canMove.
	 */
	int directionBackward = -1;
	int directionForward = 1;

	/**
	 * Set to 1 when a climb up runs out of ladder; nothing in this class resets it.
	 */
	int blocked = 0;
	/**
	 * True only while the attack's last frame is showing.
	 */
	boolean atEnd;
	/**
	 * Set once the die animation has played through; step then keeps showing its last frame.
	 */
	boolean finished;
	/**
	 * When true, jumps and falls also move sideways in the current direction.
	 */
	boolean steering = false;
	/**
	 * Lets one jump restart its rising frames on reaching frame 6; cleared when used.
	 */
	boolean doubleJump = false;
	/**
	 * Ticks spent in an untransformed jump; on reaching 12 the jump is forced into its falling
	 * frames.
	 */
	byte jumpTicks = 0;

	public PathWalker ( ) {
		// Starts facing backward on the first walk frame.
		direction = directionBackward;

		walkRoute = data.routeIndex[0];
		leftRoute = data.routeIndex[1];
		stopRoute = data.routeIndex[2];
		activateRoute = data.routeIndex[3];
		deactivateRoute = data.routeIndex[4];
		reverseRoute = data.routeIndex[5];
		chaseRoute = data.routeIndex[6];
		limitRoute = data.routeIndex[7];
		pointRoute = data.routeIndex[8];

		// leftRoute2 and deactivateRoute2 share one array, as do walkRoute2 and reverseRoute2.
		walkRoute2 = data.routeFrames[0];
		leftRoute2 = data.routeFrames[1];
		deactivateRoute2 = data.routeFrames[1];
		reverseRoute2 = data.routeFrames[0];
		pointRoute2 = data.routeFrames[2];

		frameOffsets = data.frameOffsets;
		data = null;
		frame = walkRoute[0];
		finished = false;

		System.gc();
	}


	/**
	 * While sequenceLength is nonzero, only run, turn, reverse, forward, idle, on-ladder, climb-up and
	 * climb-down can be left, and only for another mode.
	 */
	public void setMode (int newMode ){
		// With nothing left of the current sequence any mode may start, and its animation restarts
		// from the first frame.
		if (sequenceLength == 0) {
			counter = 0;
			enterMode(newMode);
			return;
		}
		if ((mode == modeRun || mode== modeTurn || mode== modeReverse || mode== modeForward
				||mode==modeIdle || mode== modeOnLadder || mode== modeClimbUp || mode== modeClimbDown) && newMode!=mode){

			// Clearing the lock lets the recursive call take the first branch.
			sequenceLength=0;
			setMode(newMode);

		}
	}


	/**
	 * modeOnLadder and modeFall have no case, so sequenceLength keeps its current value.
	 */
	public void enterMode (int newMode ){
		mode = newMode;
		switch (mode){
		// Forward and reverse fall through to the turn case and use its route length.
		case modeReverse: case modeForward: direction=newMode;
		case modeTurn: {
			if (!GameScreen.transformed)
				sequenceLength = leftRoute.length;
			else
				sequenceLength = leftRoute2.length;
			break;
		}
		case modeIdle: {
			if (!GameScreen.transformed)
				sequenceLength = walkRoute.length;
			else
				sequenceLength = walkRoute2.length;
			break;
		}
		case modeStop: sequenceLength = stopRoute.length; break;
		case modeAttack: {
			sequenceLength = activateRoute.length;
			break;
		}
		case modeJump: {
			if (!GameScreen.transformed)
				sequenceLength = deactivateRoute.length;
			else
				sequenceLength = deactivateRoute2.length;
			break;
		}
		case modeLand: {
			if (!GameScreen.transformed)
				sequenceLength = reverseRoute.length;
			else
				sequenceLength = reverseRoute2.length;
			break;
		}
		case modeRun: sequenceLength = chaseRoute.length; break;
		case modeClimbUp : case modeClimbDown: {
			sequenceLength = limitRoute.length;
			break;
		}
		case modeDie : {
			if (!GameScreen.transformed)
				sequenceLength = pointRoute.length;
			else
				sequenceLength = pointRoute2.length;
			break;
		}
		}
	}

	public void step() {

		// Decremented before the mode runs, so a mode switch made during this tick starts a fresh
		// count.
		sequenceLength--;


		switch(mode){

		// Forward and reverse set the direction, then fall through to move exactly like a turn.
		case modeReverse : case modeForward: direction=mode;
		case modeTurn: {
			 if (!GameScreen.transformed) {
			        frame = leftRoute[counter];

					counter++;

					if (counter >= leftRoute.length) {
						counter = 0;
					}
					// Seven pixels per tick, -7 backward or +7 forward; canMove may refuse the
					// step and snap posX instead.
					walkStep = direction*7;

					if (canMove(posX+walkStep, posY)) posX += walkStep;
			        
			 }
			 else {
				 	frame = leftRoute2[counter];
					counter++;
					if (counter >= leftRoute2.length) {
						counter = 0;
					}

					walkStep = direction*7;
					if (canMove(posX+walkStep, posY)) posX += walkStep;
			 }
					break;
		}
		case modeIdle: {
			if (!GameScreen.transformed) {
			// Tests the tile row (posY-35)/14, e.g. posY=98 gives row 4; if it is solid the walker
			// shows frame 0 instead of cycling.
			if (GameScreen.mapData[(posY-42+7)/14][posX/14]>0) {
				frame=0;
			}
			else {
				// Increments before reading, with wraparound, so the first idle tick after setMode
				// shows walkRoute[1] rather than walkRoute[0].
				counter = counter+1>=walkRoute.length ? 0:counter+1;

				frame = walkRoute[counter];
			}
			}
			else{
				frame=walkRoute2[0];
			}
			break;
		}
		case modeStop : {

				frame = stopRoute[counter];

				counter++;

				if (counter >= stopRoute.length) {
					counter = 0;
					setMode(modeIdle);
				}


			break;
		}
		case modeAttack: {
				frame = activateRoute[counter];
				if (counter == activateRoute.length-1) atEnd =true;
				else atEnd = false;
				counter++;


				if (counter >= activateRoute.length) {
					setMode(modeIdle);
					counter = 0;
					atEnd=false;
				}



			break;
		}
		case modeJump: case modeFall:  {
			if (mode == modeFall) {
				// A fall pins counter at 6, so after the increment every tick uses frame 7 and
				// falls.
				counter = 6;
			}

			if (!GameScreen.transformed) {
				// counter stops one past the last index, and localCounter keeps reads on the last
				// frame.
				if (counter <= deactivateRoute.length-1) counter++;

			int localCounter = Math.min(counter, deactivateRoute.length-1);

			frame=deactivateRoute[localCounter];
			if (steering) {
				walkStep = direction*7;
				if (canMove(posX+walkStep, posY)) posX += walkStep;
			}

			jumpTicks++;

			// After 12 ticks the counter jumps to 7, the falling frames, whatever frame was
			// showing.
			if (jumpTicks == 12) {
				counter = 7;
				stepDelta =0;
			}

			// Frames 1-5 rise 9 px per tick and frames 7-8 fall 9 px; frame 6 sets no delta, so it
			// keeps the previous one.
			switch (localCounter) {
			case 0: stepDelta=0; break;
			case 1: case 2: case 3: case 4: case 5: stepDelta = -9; break;
			case 6: if (doubleJump) {
				counter = 1; doubleJump = false;
			} break;
			case 7: case 8: jumpTicks = 0; stepDelta = 9; break;
			}

			// isOpen may itself land or kill the walker and return false, leaving posY as it set
			// it; a rise stops at offsetY+26.
			if(localCounter > 0) {
			if (isOpen(posX, posY+stepDelta)) posY = Math.max(GameScreen.offsetY+26, posY+stepDelta);
			}
			}

			else {
				if (counter <= deactivateRoute2.length-1) counter++;

				int localCounter = Math.min(counter, deactivateRoute2.length-1);

				frame=deactivateRoute2[localCounter];
				if (steering) {
					// Half steps: 7/2 truncates, giving -3 or +3 px.
					walkStep = direction*7/2;
					if (canMove(posX+walkStep, posY)) posX += walkStep;
				}

				switch (localCounter){
				// In this form every frame except 0 and 6 moves 7 px down, so the walker never
				// rises.
				case 0: case 6: stepDelta=0; break;
				case 1: case 2: case 3: case 4: case 5: stepDelta = 7; break;
				case 7: case 8: stepDelta = 7; break;
				}

				if (localCounter > 0 && isOpen(posX, posY+stepDelta)) posY = Math.max(GameScreen.offsetY+30, posY+stepDelta);
				else System.out.println ("_______" + String.valueOf(isOpen(posX, posY+stepDelta)));
			}
			break;
		}
		case modeLand :  {

			if (!GameScreen.transformed) {
				frame = reverseRoute[counter];

				counter++;

				if (counter >= reverseRoute.length) {
					// Zeroed so setMode enters idle; landing can't be left while sequenceLength is
					// nonzero.
					sequenceLength = 0;

					setMode(modeIdle);
				}
				break;
			}

			else {
				frame=reverseRoute2[counter];

				counter++;

				if (counter >= reverseRoute2.length) {
					sequenceLength = 0;

					setMode(modeIdle);
				}

				break;
			}
		}
		case modeDie:{
			if (!GameScreen.transformed) {
				frame = pointRoute[counter];

				counter++;

				// At frame 7 it hops up one tile, then sinks one tile per tick while posY is below
				// 462.
				if (counter == 7) posY-=14;
				else if (counter > 7 && posY < 462) posY += 14;

				if (counter >= pointRoute.length) {
					finished=true;
					sequenceLength = 0;
					// Held on the last frame, with sequenceLength 0 so a later setMode can replace
					// dying.
					counter = pointRoute.length-1;
					}

			}
			else {
				frame = pointRoute2[counter];
				counter++;

				if (counter >= pointRoute2.length) {
					finished=true;
					counter =   pointRoute2.length-1;
				}
			}
			break;
		}
		case modeRun:  {
			frame = chaseRoute[counter];
			counter++;

			// The end of the run turns it into a fall; the sideways step below still happens on
			// this tick.
			if (counter >= chaseRoute.length) {
				setMode(modeFall);
			}
			walkStep = direction*7;
			if (canMove(posX+walkStep, posY)) posX += walkStep;

			break;
		}
		case modeOnLadder : {
			// Shows the ladder route's first frame and does not move.
			frame = limitRoute[0];
			break;
		}
		case modeClimbUp: case modeClimbDown: {
			// Direction flips on every even counter; y moves every second frame by (mode-9)*7:
			// climbing up -7, down +7.
			if (counter%2 == 0)
				direction = -direction;

			frame = limitRoute[counter];

			counter++;

			if (counter >= limitRoute.length) counter = 0;

			if (counter%2 == 0) {
				stepDelta = (mode - 9) * 7;
				posY += stepDelta;
			}

			// Tile one row above posY, clamped to row 0, in the walker's column.
			byte latestTile = GameScreen.mapData[Math.max(0, posY/14 - 1)][posX/14];


			// Climbing into a tile that is neither solid nor ladder ends the climb: it steps up 7
			// px and goes idle by assigning mode directly, leaving counter and sequenceLength as
			// they were.
			if (mode==modeClimbUp && latestTile <= 0 && latestTile != GameScreen.ladderTile) {
				blocked = 1;
				posY-=7;
				mode = modeIdle;
			}

			else if (mode==modeClimbDown && GameScreen.mapData[posY/14][posX/14] > 0) {
				// Climbing down stops once the tile at posY's row is solid.
				setMode(modeIdle);
			}
				break;
		}
		}


	}



	/**
	 * Returns whether x=mx is passable at height my, and when not, snaps posX beside the blocking
	 * tile. Outside run mode an untransformed walker tests three tiles, at my-1, my-15 and my-29;
	 * otherwise only the tile at my-1. Example: mx=30 is column 2, so backward snaps posX to
	 * 28+7+7=42 and forward to 28-7=21.
	 */
	private boolean canMove(int mx, int my) {

		// Within margin of either map edge the step is refused and posX is snapped the same way.
		if ((mx > margin && mx+margin < GameScreen.mapWidth) ){

		if (!GameScreen.transformed && mode != modeRun) {
		if(GameScreen.mapData[ (my-1)/14][mx/14] > 0 || GameScreen.mapData[ (my-15)/14][mx/14] > 0 || GameScreen.mapData[ (my-29)/14][mx/14] > 0) {
			if (direction == directionBackward) posX =mx/14*14+7 - direction*margin;
			else if(direction == directionForward) posX =mx/14*14 - direction*margin;
			return false;
		}
		}
		else
		if ((!GameScreen.transformed && mode == modeRun) || GameScreen.transformed)
			if (GameScreen.mapData[ (my-1)/14][mx/14] > 0) {
				if (direction == directionBackward) posX =mx/14*14+7 - direction*margin;
				else if(direction == directionForward) posX =mx/14*14 - direction*margin;
				return false;
			}
		return true;
		}
		if (direction == directionBackward) posX =mx/14*14+7 - direction*margin;
		else if(direction == directionForward) posX =mx/14*14 - direction*margin;
		return false;
		}


	/**
	 * Refuses my <= 43; may set y and mode: past mapHeight it starts dying, on ground it snaps to
	 * the tile top and lands.
	 */
	private boolean isOpen(int mx, int my) {
		if ( my-1 -42 <= 0) return false;

		if ( my-1 >= GameScreen.mapHeight) {
			posY = GameScreen.mapHeight;
			// Zeroing sequenceLength lets setMode replace a jump or fall, which it would otherwise
			// refuse.
			sequenceLength = 0;
			setMode(modeDie);
			return false;
		}

		// A ladder tile counts as ground only for the untransformed walker, and only with a solid
		// tile to its left or right.
		if(GameScreen.mapData[ (my-1)/14][mx/14] > 0 || (!GameScreen.transformed && GameScreen.mapData[ (my-1)/14][mx/14] == GameScreen.ladderTile
				&& (GameScreen.mapData[ (my-1)/14][mx/14-1] > 0 || GameScreen.mapData[ (my-1)/14][mx/14+1] > 0) )) {
			// Snaps to the top of the tile row; for example my=100 gives 98.
			posY = my/14* 14;
			sequenceLength = 0;
			setMode(modeLand);
			return false;
		}

		// While still rising (counter below 6), an untransformed walker is stopped by a solid tile
		// two rows above my-1.
		if (counter < 6 && ((!GameScreen.transformed && GameScreen.mapData[ (my-1)/14-2][mx/14] > 0) || (GameScreen.transformed &&  GameScreen.mapData[ (my-1)/14][mx/14] > 0))) return false;

	return true;
	}

	/**
	 * Starts a fall when the walker stands on no solid or ladder tile.
	 */
	public void checkFall(){

		// Only attack, idle, run and the walking modes are checked; setMode still refuses while an
		// attack's sequence runs.
		if (mode == modeAttack || mode ==modeIdle || mode == modeRun || mode == modeTurn || mode==modeReverse || mode==modeForward){
			// Ground is the tile at posY+2, and an untransformed walker is also held by a ladder
			// tile at posY+7.
			if (GameScreen.mapData[ (posY+2)/14][posX/14] <= 0 && (GameScreen.transformed || GameScreen.mapData[ (posY+7)/14][posX/14] != GameScreen.ladderTile))
				setMode(modeFall);
		}

	}
}
