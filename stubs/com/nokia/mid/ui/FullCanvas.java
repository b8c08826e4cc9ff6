/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * A FullCanvas is a MIDP 2.0 Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is not refused here, unlike Nokia's.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
