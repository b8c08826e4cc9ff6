/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Built on MIDP 2.0: mirrored drawing is Graphics.drawRegion with Sprite.TRANS_MIRROR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// Nokia's other flips and rotations are ignored here.
				int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}

	public static Image createImage(int width, int height, int argb) {
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		// The alpha byte is dropped, unlike Nokia's, which keeps it.
		g.setColor(argb);
		g.fillRect(0, 0, width, height);
		return img;
	}
}
