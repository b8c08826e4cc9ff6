/*
 * Creates one GameScreen, makes it the current display and keeps the MIDlet in a static field so
 * shutdown can end the application; the lifecycle callbacks do nothing.
 */
package code;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BoneMIDlet extends MIDlet {

	static BoneMIDlet instance;
	GameScreen canvas;
	
	boolean initialized = false;


	public BoneMIDlet() {
		if (!initialized) {
			instance = this;
			canvas = new GameScreen(this);
			Display.getDisplay(this).setCurrent(canvas);

			initialized = true;
		}
	}
	
	
	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
