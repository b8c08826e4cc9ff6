/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only the members the game calls: drawImage with no manipulation or mirrored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
