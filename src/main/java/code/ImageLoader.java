/*
 * Loads PNG images from the /res/ resource folder and cuts them into pieces: equal tiles in
 * row-major order, or sprite frames whose offsets and sizes come from per-id SpriteData tables.
 * Read failures are printed and leave the image null.
 */
package code;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader {
	
	
	static Graphics graphics;
	
	
	/**
	 * Returns null when the resource can't be read; imgName is given without folder or extension.
	 */
	public static Image loadImage(String imgName) {
		
		Image v = null;
		try {
			v = Image.createImage("/res/" + imgName + ".png");
		} catch (IOException e) {
			System.out.println("create image error in " + imgName);
			e.printStackTrace();
		}
		
		return v;
	}
	
	public static Image[] loadTiles(String imgName, int tileWidth, int tileHeight) {
		Image v = loadImage(imgName);
		int width = v.getWidth();
		int height = v.getHeight();
		// Example: a 56x28 sheet of 14x14 tiles holds 8 tiles, and x=28, y=14 below gives
		// 14*56/14/14 + 28/14 = 6, row 1, column 2.
		int tileCount = (width*height) / (tileWidth*tileHeight);
		
		Image[] tiles = new Image[tileCount];
		for (int y = 0; y < height; y += tileHeight) {
			for (int x = 0; x < width; x += tileWidth) {
				tiles[(y * width)/tileWidth/tileHeight + x/tileWidth] = Image.createImage(v, x, y, tileWidth, tileHeight, 0);
			}
		}
		
		v = null;
		System.gc();
		
		return tiles;
	}


public static Image[] loadSprites(int id) {

	Image original = null;

	try {
		original = Image.createImage("/res/" + id + ".png");
	} catch (IOException e) {
		System.out.println("create image error in " + id);
		e.printStackTrace();
	}
	
	// The sprite's frame count is the length of its xOffsets row; widths, heights and yOffsets are
	// indexed the same way.
	Image[] imgs = new Image[SpriteData.xOffsets[id].length];
	
	for (int i = 0; i < SpriteData.xOffsets[id].length; ++i) {
		
		imgs [i] = DirectUtils.createImage(SpriteData.widths[id][i], SpriteData.heights[id][i], 0);
		graphics = imgs[i].getGraphics();
		graphics.drawImage(original, -SpriteData.xOffsets[id][i], -SpriteData.yOffsets[id][i], Graphics.TOP | Graphics.LEFT);
	}
	
	for (int i = 0; i < SpriteData.xOffsets[id].length; ++i) {

		// Each returned frame is the sheet region at that frame's offset, with its width and
		// height.
		imgs[i] = Image.createImage(original, SpriteData.xOffsets[id][i], SpriteData.yOffsets[id][i],
				SpriteData.widths[id][i], SpriteData.heights[id][i], 0);
	}

	original = null;

	return imgs;
}

}
