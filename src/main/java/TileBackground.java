/*
 * Scrolls a tile map through a wrap-around off-screen buffer and draws the map and sprite frames
 * into targetGraphics. The buffer is two tiles wider and taller than the view, and map tile column
 * c always sits in buffer column c % tilesWide (rows likewise), so scrolling redraws only the
 * strip that has come into view. setPosition refills the whole buffer; scrollTo walks the scroll
 * toward a target one tile boundary at a time and then copies the buffer out; both go through
 * redrawRegion. tileSheet, tileMap, mapCols, mapRows and the buffer from createBuffer must be
 * ready before either call, and targetGraphics before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class TileBackground {
	public int bufferHeight;
	public int bufferWidth;
	public int mapHeightPixels;
	public int tilesWide;
	public int tilesHigh;
	public int mapHeightTiles;
	public int mapWidthTiles;
	public int mapWidthPixels;
	private Image bufferImage;
	private Graphics bufferGraphics;
	short mapCols;
	short mapRows;
	static byte tileSize = 8;
	/**
	 * scrollX and scrollY are the view origin in map pixels; mapX and mapY are the map pixel at
	 * the buffer's start, 8 pixels behind the scroll except where clamped at the map edges.
	 */
	public short scrollX = 0;
	public short scrollY = 0;
	private short mapX;
	private short mapY;
	byte arrowOffsetX;
	byte arrowOffsetY;
	Image tileSheet;
	Image backImage;
	/**
	 * One short per tile, row-major with mapCols entries per row; it is static, so all instances
	 * share it.
	 */
	static short[] tileMap = null;
	Image[] spriteFrames;
	Graphics targetGraphics;
	Image targetImage;
	Image scratchImage = null;
	byte[][] tileData = new byte[7][];
	byte[][] spriteData = new byte[1][];
	private final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private final byte[] pngTransparencyChunk = { 0, 0, 0, 1, 116, 82, 78, 83,
			0, 64, -26, -40, 102 };
	private final byte[] pngEndChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
			96, -126 };

	/**
	 * Example: a 176 by 204 view gives 24 by 27 tiles and a 192 by 216 pixel buffer.
	 */
	TileBackground(short viewWidth, short viewHeight) {
		int viewTilesWide = viewWidth >> 3;
		int viewTilesHigh = viewHeight >> 3;
		tilesWide = viewTilesWide + 2;
		tilesHigh = viewTilesHigh + 2;
		bufferWidth = (viewTilesWide + 2) << 3;
		bufferHeight = (viewTilesHigh + 2) << 3;
	}

	void loadImage(String imageFile) {
		try {
			tileSheet = Image.createImage("/" + imageFile);
		} catch (Exception imageEx) {
			System.out.println("Problem in TIl " + imageFile);
		}
	}

	void createBuffer() {
		releaseBuffer();
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
	}

	void releaseBuffer() {
		bufferImage = null;
		bufferGraphics = null;
	}

	// redraws a region of the wrap-around tile buffer; with a non-zero
	// neighborOffset only tiles that differ from that neighbour are drawn
	private void redrawRegion(int screenX, int screenY, int width, int height,
			int neighborOffset) {

		// startTileX is the buffer column holding map column mapX >> 3, and baseTileX is the map
		// column held by buffer column 0 in the current lap. subX splits that boundary column by
		// rows in proportion to how far mapX is into its tile, and rows above subX already show
		// the next lap's tile; with tilesHigh 27 and mapX & 7 = 3, subX is 10. subY splits the
		// boundary row by columns in the same way.
		int startTileX = (mapX >> 3) % tilesWide;
		int startTileY = (mapY >> 3) % tilesHigh;
		int subX = ((mapX & 7) * tilesHigh) >> 3;
		int subY = ((mapY & 7) * tilesWide) >> 3;
		int baseTileX = (mapX >> 3) - startTileX;
		int baseTileY = (mapY >> 3) - startTileY;

		for (int currentY = screenY; height > 0;) {
			int tileHeight = 8 - (currentY & 7);
			if (tileHeight > height) {
				tileHeight = height;
			}
			for (int originX = screenX, remainingWidth = width; remainingWidth > 0;) {
				int tileWidth = 8 - (originX & 7);
				if (tileWidth > remainingWidth) {
					tileWidth = remainingWidth;
				}
				int tileXIndex = baseTileX + (originX >> 3);
				int tileYIndex = baseTileY + (currentY >> 3);
				// Cells before the start column, or on it above the seam, belong to the next lap,
				// so the map index advances by tilesWide columns; rows advance by tilesHigh in the
				// same way.
				if ((originX >> 3) < startTileX
						|| ((originX >> 3) == startTileX && (currentY >> 3) < subX)) {
					tileXIndex += tilesWide;
				}
				if ((currentY >> 3) < startTileY
						|| ((currentY >> 3) == startTileY && (originX >> 3) < subY)) {
					tileYIndex += tilesHigh;
				}
				int index = tileXIndex + tileYIndex * mapCols;
				short tile = tileMap[index];
				// A non-zero neighborOffset is the map-index distance to the tile this cell held
				// before the scroll: tilesWide across, or mapCols * tilesHigh down. Cells whose
				// tile equals that one are left as they are.
				if (neighborOffset == 0
						|| tile != tileMap[index + neighborOffset]) {
					bufferGraphics.setClip(originX, currentY, tileWidth,
							tileHeight);
					// the high bit marks a horizontally mirrored tile
					if ((tile & 0x8000) == 0) {
						// Bits 0–4 give the sheet column and bits 5–8 the row; a mirrored tile
						// uses only bits 0–3 for the column. Tile 0x43 shifts the sheet 24 px left
						// and 16 px up.
						bufferGraphics.drawImage(tileSheet, (originX & ~7)
								- ((tile & 31) << 3), (currentY & ~7)
								- ((tile & 480) >> 2), Graphics.TOP | Graphics.LEFT);
					} else {
						// For a mirrored tile, the source x is measured from the right end of the
						// sheet cell because the flip reverses the slice, so a partial cell still
						// shows the matching pixels.
						bufferGraphics.drawRegion(tileSheet,
								((tile & 15) << 3) + 8 - (originX & 7)
										- tileWidth, ((tile & 480) >> 2)
										+ (currentY & 7), tileWidth,
								tileHeight, Sprite.TRANS_MIRROR, originX, currentY,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				originX += tileWidth;
				// Positions wrap at the buffer edge, so a region can cross the seam; e.g. with a
				// 192-wide buffer, x 184 plus 8 becomes 0.
				if (originX >= bufferWidth) {
					originX -= bufferWidth;
				}
				remainingWidth -= tileWidth;
			}
			currentY += tileHeight;
			if (currentY >= bufferHeight) {
				currentY -= bufferHeight;
			}
			height -= tileHeight;
		}
	}

	private int clamp(int value, int minValue, int maxValue) {
		if (value < minValue) {
			return minValue;
		}
		if (value > maxValue) {
			return maxValue;
		}
		return value;
	}

	public void setPosition(int x, int y) {
		// The scroll may run 16 pixels past the last full buffer position, while mapX stays 8
		// behind it and within 0 to mapCols * 8 - bufferWidth. Example: 40 columns and a 192-wide
		// buffer allow scrollX 0 to 144 and mapX 0 to 128.
		scrollX = (short) clamp(x, 0, mapCols * 8 - bufferWidth + 8 + 8);
		scrollY = (short) clamp(y, 0, mapRows * 8 - bufferHeight + 8 + 8);
		mapX = (short) clamp(scrollX - 8, 0, mapCols * 8 - bufferWidth);
		mapY = (short) clamp(scrollY - 8, 0, (mapRows * 8) - bufferHeight);
		redrawRegion(0, 0, bufferWidth, bufferHeight, 0);
	}

	public void scrollTo(int x, int y) {
		int scrollEndX = clamp(x, 0, mapCols * 8 - bufferWidth + 8 + 8);
		// Each step stops at the next tile boundary, so one redraw touches at most one 8-pixel
		// column; e.g. moving left from scrollX 13 steps 5 to reach 8, then 8 to reach 0.
		while (scrollX > scrollEndX) {
			int step = scrollX - ((scrollX - 1) & ~7);
			if (step > scrollX - scrollEndX) {
				step = scrollX - scrollEndX;
			}
			scrollX -= step;
			// mapX moves only while scrollX lies inside the map; in the 8-pixel margins only the
			// scroll changes.
			if (scrollX >= 8
					&& scrollX < mapCols * 8 - (bufferWidth - 8)) {
				mapX -= step;
				// The column is refreshed in slices, each pixel of mapX covering tilesHigh / 8
				// rows. With tilesHigh 27, a full 8-pixel step covers rows 0 to 216 and a 1-pixel
				// step from 0 covers rows 0 to 24.
				int yTop = ((mapX & 7) * tilesHigh) & ~7;
				int yBottom = (((mapX & 7) + step) * tilesHigh) & ~7;
				redrawRegion((mapX & (~7)) % bufferWidth, yTop, 8, yBottom
						- yTop, tilesWide);
			}
		}
		while (scrollX < scrollEndX) {
			// Moving right, the step runs to the next multiple of 8: from 13 it is 3, and from 16
			// it is 8.
			int step = ((scrollX + 8) & ~7) - scrollX;
			if (step > scrollEndX - scrollX) {
				step = scrollEndX - scrollX;
			}
			scrollX += step;
			if (scrollX > 8
					&& scrollX <= mapCols * 8 - (bufferWidth - 8)) {
				int yTop = ((mapX & 7) * tilesHigh) & ~7;
				int yBottom = (((mapX & 7) + step) * tilesHigh) & ~7;
				short oldMapX = mapX;
				mapX += step;
				// The slice is drawn in the old mapX column, which has just left the view on the
				// left and now takes the tile tilesWide columns further on.
				redrawRegion((oldMapX & (~7)) % bufferWidth, yTop, 8, yBottom
						- yTop, -tilesWide);
			}
		}
		int scrollEndY = clamp(y, 0, (mapRows * 8) - bufferHeight + 8 + 8);
		while (scrollY > scrollEndY) {
			int step = scrollY - ((scrollY - 1) & ~7);
			if (step > scrollY - scrollEndY) {
				step = scrollY - scrollEndY;
			}
			scrollY -= step;
			if (scrollY >= 8
					&& scrollY < (mapRows * 8) - (bufferHeight - 8)) {
				mapY -= step;
				int xLeft = ((mapY & 7) * tilesWide) & ~7;
				int xRight = (((mapY & 7) + step) * tilesWide) & ~7;
				// Works like the horizontal case with rows and columns swapped; the neighbour is
				// tilesHigh rows away.
				redrawRegion(xLeft, (mapY & (~7)) % bufferHeight, xRight
						- xLeft, 8, mapCols * tilesHigh);
			}
		}
		while (scrollY < scrollEndY) {
			int step = ((scrollY + 8) & ~7) - scrollY;
			if (step > scrollEndY - scrollY) {
				step = scrollEndY - scrollY;
			}
			scrollY += step;
			if (scrollY > 8
					&& scrollY <= (mapRows * 8) - (bufferHeight - 8)) {
				int xLeft = ((mapY & 7) * tilesWide) & ~7;
				int xRight = (((mapY & 7) + step) * tilesWide) & ~7;
				short oldMapY = mapY;
				mapY += step;
				redrawRegion(xLeft, (oldMapY & (~7)) % bufferHeight, xRight
						- xLeft, 8, -mapCols * tilesHigh);
			}
		}
		// Java's % keeps the sign, so the first copy starts at an offset in (-bufferWidth, 0] and
		// a second copy fills the area past the seam. The limit bufferWidth - 16 is the view size
		// rounded down to whole tiles. This copy runs on every call, so calling scrollTo with the
		// current position simply redraws the frame.
		for (int yOffset = (-scrollY % bufferHeight); yOffset < bufferHeight
				- 16; yOffset += bufferHeight) {
			for (int xOffset = (-scrollX % bufferWidth); xOffset < bufferWidth
					- 16; xOffset += bufferWidth) {
				targetGraphics.drawImage(bufferImage, xOffset, yOffset,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	void drawSprite(int xPos, int yPos, int frameIndex, int column, int frameWidth) {

		// Positions are in world pixels, offset by the scroll. column picks which frameWidth-wide
		// cell of the strip falls inside the clip.
		targetGraphics.setClip(xPos - scrollX, yPos - scrollY,
				frameWidth, spriteFrames[frameIndex].getHeight());
		targetGraphics.drawImage(spriteFrames[frameIndex], xPos - scrollX - column
				* frameWidth, yPos - scrollY, Graphics.TOP | Graphics.LEFT);
	}

	void drawFrameMirrored(Image image, int xPos, int yPos, int frameIndex,
			int frameWidth, int frameHeight) {
		try {
			int imageWidth = image.getWidth();
			// TRANS_MIRROR reverses the strip, so frame k from the left lands in slot count - 1 -
			// k. Example: a 64-pixel strip of 16-pixel frames puts frame 1 in slot 2, so the strip
			// is drawn 32 pixels left. Any drawing exception is swallowed.
			int frameOffset = (imageWidth / frameWidth) - 1 - frameIndex;
			targetGraphics.setClip(xPos, yPos, frameWidth, frameHeight);
			targetGraphics.drawRegion(image, 0, 0, imageWidth, frameHeight, Sprite.TRANS_MIRROR,
					xPos - frameOffset * frameWidth, yPos,
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception drawEx) {
		}
	}

	void drawFrame(Image image, int xPos, int yPos, int frameIndex,
			int frameWidth, int frameHeight) {
		// Only the top frameHeight rows of the strip are used, and frame k is brought into the
		// clip by shifting the strip k frame widths left.
		int imageWidth = image.getWidth();
		int frameOffset = frameIndex;
		targetGraphics.setClip(xPos, yPos, frameWidth, frameHeight);
		// TRANS_MIRROR_ROT180 is a vertical flip: the frames keep their order, so frame k stays in
		// slot k.
		targetGraphics.drawRegion(image, 0, 0, imageWidth, frameHeight, Sprite.TRANS_MIRROR_ROT180,
				xPos - frameOffset * frameWidth, yPos,
				Graphics.TOP | Graphics.LEFT);
	}
}
