/*
 * Draws the game's whole frame into the engine renderer's off-screen image, copies it to the
 * display, and turns raw key events into an array of key states that the game polls. paint creates
 * that image lazily at screen size plus the bar and points the renderer's targetGraphics at it. It
 * then draws either a loading message or the soft-key labels and blits the image; drawWrappedText
 * and drawGlyphs draw through that same targetGraphics. setSoftKeys picks the labels and stores
 * the mode, and the mode decides the keypad mapping and the resume handling across hideNotify,
 * showNotify and paint. loadStrings fills a string table that getString reads.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws everything into engine.renderer.targetImage through
 * targetGraphics, then copies that image to the real screen at the end of paint. It also holds the
 * key-state array, the soft-key labels and the bitmap-font text drawing.
 */
public class GameScreen extends Canvas {

	/**
	 * Supplies the renderer whose targetImage and targetGraphics all drawing goes through, the
	 * load state checked in paint, and resume().
	 */
	private findTrack engine;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * setKeyState writes only slots below keyCount. Slots 14 and 15 hold the left and right soft
	 * keys, above the 1 to 12 range that MIDP game actions use.
	 */
	public static int keyCount = 16;
	public static int keyLeft = 14;
	public static int keyRight = 15;
	/**
	 * Indexed by game action or soft-key slot and true while the key is held. It has keyCount + 1
	 * entries, though writes stay below keyCount.
	 */
	public boolean[] keyStates;
	public static int tickCounter = 0;
	public static Image fontImage;
	public static Image logoImage;
	public static Image patchImage;
	public static Image iconImage;
	public static Image bannerImage;

	Image[] frames;

	/**
	 * Extra rows below screenHeight in the off-screen image, which makes it 176 by 220 pixels.
	 */
	byte barHeight = 16;
	/**
	 * Set to 1 when the canvas is hidden in mode 0. showNotify then resumes the engine, and the
	 * next paint turns the flag into a right soft-key press and clears it.
	 */
	int resumeFlag = 0;

	boolean hidden = false;
	public int selectedIndex = -1;

	public Command okCommand = new Command("Ok ", Command.OK, 1);
	public Command selectCommand = new Command("Select ", Command.OK, 1);
	public Command pauseCommand = new Command("Pause ", Command.OK, 0);
	public Command menuCommand = new Command("Menu ", Command.OK, 0);
	public Command yesCommand = new Command("Yes ", Command.OK, 1);
	public Command noCommand = new Command("No ", Command.OK, 0);
	public Command saveCommand = new Command("Save ", Command.OK, 1);
	public Command primaryCommand = new Command("", Command.OK, 1);
	public Command secondaryCommand = new Command("", Command.OK, 0);
	public Command currentCommand;

	/**
	 * Holds the last value given to setSoftKeys, or -1 before the first call. Mode 0 also enables
	 * the keypad digit mapping in setKeyState and the resume flag in hideNotify.
	 */
	int mode = -1;
	String rightLabel = "";
	String leftLabel = "";
	/**
	 * Filled by loadStrings; stringData holds the resource without its three header bytes.
	 */
	int stringCount = 0;
	byte[] stringData;

	/**
	 * Index of the first text line shown. It is static, so all text drawn through drawWrappedText
	 * shares one value, and drawWrappedText clamps it into range.
	 */
	static int scrollOffset = 0;
	/**
	 * Per-line drawing state that drawWrappedText sets before each drawGlyphs call.
	 */
	int alignment = Graphics.TOP | Graphics.LEFT;
	int textX = 10;
	int lineHeight;
	int shadowFlag;
	/**
	 * Size of one glyph cell in the font sheet, which is also the advance per character.
	 */
	static int charWidth = 8;
	static int charHeight = 8;

	/**
	 * Screen size is fixed at 176 by 204 rather than read from the canvas. If an image fails to
	 * load, the exception is printed and that image and any after it stay null.
	 */
	public GameScreen(findTrack engine) {
		super();
		this.lineHeight = 12;
		this.shadowFlag = 0;

		setFullScreenMode(true);
		this.engine = engine;
		screenWidth = 176;
		screenHeight = 204;
		try {
			fontImage = Image.createImage("/font.png");
			logoImage = Image.createImage("/iglogo.png");
			patchImage = Image.createImage("/patch.png");

		} catch (Exception e) {
			System.out.println("asdfasdfasdfafd");
		}

		keyStates = new boolean[keyCount + 1];
	}

	/**
	 * Forces an immediate repaint while hidden, and in mode 0 records that play should resume on
	 * return.
	 */
	protected void hideNotify() {
		hidden = true;
		repaint();
		serviceRepaints();
		if (mode == 0) {
			resumeFlag = 1;
		}
	}

	/**
	 * Resumes the engine only after a hide in mode 0; paint clears resumeFlag later.
	 */
	public void showNotify() {
		hidden = false;
		if (resumeFlag == 1) {
			engine.resume();
		}
	}

	/**
	 * Labels, left then right: 1 none/Select, 2 Menu/Select, 3 No/Yes, 4 none/Ok, 5 Save/none, 6
	 * Menu/none. Once a mode has been set, both labels are cleared first, so menu 0 or an unknown
	 * value shows nothing; before the first call, menu 0 keeps the right label. mode stores
	 * whatever value was passed.
	 */
	void setSoftKeys(int whichMenu) {
		if(mode > -1)
		{
			rightLabel = "";
			leftLabel = "";
			clearSoftKeys();
		}
		if (whichMenu == 0) {
			
			leftLabel = "";
		} else if (whichMenu == 1) {
			rightLabel = "Select";
			leftLabel = "";
			
		} else if (whichMenu == 2) {
			rightLabel = "Select";
			leftLabel = "Menu";
		} else if (whichMenu == 3) {
			leftLabel = "No";
			rightLabel = "Yes";

		} else if (whichMenu == 4) {
			rightLabel = "Ok";
			leftLabel = "";

		} else if (whichMenu == 5) {
			rightLabel = "";
			leftLabel = "Save";
			
		} else if (whichMenu == 6) {
			rightLabel = "";
			leftLabel = "Menu";
		}
		mode = whichMenu;
		
	}

	/**
	 * Sets the labels to the empty literal so that paint's reference test skips them; mode is left
	 * unchanged.
	 */
	void clearSoftKeys() {
		rightLabel = "";
		leftLabel = "";
		if (mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 4
				|| mode == 5 || mode == 6) {

		}

	}

	/**
	 * An index at or past stringCount returns a placeholder, e.g. 7 gives "?7". Bytes are decoded
	 * with the platform default encoding.
	 */
	public String getString(int index) {
		if (index >= stringCount) {
			return "?" + index;
		}
		// offset table of big-endian shorts, followed by length-prefixed strings
		int offset = (stringData[2 * index] & 0xff) << 8
				| stringData[2 * index + 1] & 0xff;
		// Stored offsets count from the start of the resource, but loadStrings does not keep its
		// three header bytes. Example: entry bytes 0x00 0x10 give 16, so the two-byte length sits
		// at 13 and 14 and the text starts at 15.
		offset -= 3;
		int length = (stringData[offset] & 0xff) << 8
				| stringData[offset + 1] & 0xff;
		return new String(stringData, offset + 2, length);
	}

	/**
	 * Layout is a big-endian two-byte data length, a one-byte string count (0 to 255), then the
	 * data, which is read whole into stringData. A missing resource fails on the first read and
	 * the exception is swallowed, leaving both fields unchanged.
	 */
	public void loadStrings(String path) {
		try {
			DataInputStream dataIn = new DataInputStream(getClass()
					.getResourceAsStream(path));
			int length = (dataIn.read() & 0xff) << 8 | dataIn.read() & 0xff;
			stringCount = dataIn.read();
			stringData = new byte[length];
			dataIn.readFully(stringData);
			dataIn.close();
		} catch (Exception e) {
		}

	}

	protected synchronized void paint(Graphics g) {
		try
		{
			// The off-screen image is created only once, at 176 by 220 with the default sizes. If
			// creation throws, it stays null and the drawing below goes straight to the screen's
			// Graphics.
			if ((engine.renderer != null)&&(engine.renderer.targetImage == null)) {
				engine.renderer.targetImage = Image.createImage(screenWidth,
						screenHeight + barHeight);
			}
		}
		catch(Exception e)
		{
			
		}
		// Keeps the screen's Graphics for the final copy, because g is switched to the off-screen
		// image.
		Graphics tempG = g;
		if (engine.renderer.targetImage != null) {
			g = engine.renderer.targetImage.getGraphics();
			if (engine.renderer != null) {
				engine.renderer.targetGraphics = g;
			}
		} else {
			if (engine.renderer != null) {
				engine.renderer.targetGraphics = g;

			}

		}
		// During loading on race screen 13, the whole image is cleared to black and "Loading..."
		// is centred at (88, 110); the soft-key labels are skipped.
		if (findTrack.state == findTrack.stateLoad
				&& engine.raceScreen == 13) {
			g.setClip(0, 0, screenWidth, screenHeight + barHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight + barHeight);
			drawGlyphs("Loading...", screenWidth >> 1,
					(screenHeight + barHeight) >> 1,
					Graphics.TOP | Graphics.HCENTER, 0);
		}
		if (findTrack.state == findTrack.stateLoad
				&& engine.raceScreen == 13)
			;
		else {
			// These are reference comparisons. Labels are only ever assigned string literals, so
			// an empty label is the interned "" and is skipped. rightLabel is drawn right-aligned
			// at the right edge, and leftLabel at the left edge.
			if (rightLabel != "") {
				drawGlyphs(rightLabel, getWidth() - 2, getHeight() - 12 + 2,
						Graphics.TOP | Graphics.RIGHT, 0);
			}
			if (leftLabel != "") {
				drawGlyphs(leftLabel, 2, getHeight() - 12 + 2,
						Graphics.TOP | Graphics.LEFT, 0);
			}
		}
		// drawGlyphs leaves the clip on the last glyph cell it drew, so the full area is restored
		// here for later drawing.
		g.setClip(0, 0, screenWidth, screenHeight + barHeight);
		if (resumeFlag == 1) {

			// A return from hiding in mode 0 arrives as a right soft-key press, which stays held
			// until a release or resetKeys.
			keyStates[keyRight] = true;
			resumeFlag = 0;
		}
		if(engine.renderer.targetImage != null)
		{
			// When there is no off-screen image, drawing already went straight to the screen and
			// nothing is copied.
			tempG.drawImage(engine.renderer.targetImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Align -1 means left-aligned with the shadow flag set, and lines starting with '~' are
	 * centred.
	 */
	public void drawText(String text, int maxWidth, int breakoutLine, int yPos) {
		drawWrappedText(text, maxWidth, breakoutLine, yPos, -1);
	}

	/**
	 * Wraps text to maxWidth pixels and draws breakoutLine + 1 lines starting at scrollOffset,
	 * each 12 pixels below the last, beginning at yPos + 10. With TOP|HCENTER lines are centred on
	 * the screen and with TOP|LEFT they start at x 10; any other align except -1 reuses the textX
	 * left by the previous call.
	 */
	public void drawWrappedText(String text, int maxWidth, int breakoutLine,
			int yPos, int align) {
		int lastLine = -1;

		char[] data = text.toCharArray();
		int length = text.length();

		// charMap[k + 1] holds the index of the separator or end that closes line k, and
		// charMap[0] = -1, so line k runs from charMap[k] + 1 to charMap[k + 1]; charCounts holds
		// each line's width. The array size is the estimated line count plus 50, e.g. 200
		// characters at maxWidth 160 give 60.
		int[] charMap = new int[length * charWidth / maxWidth + 50];
		int[] charCounts = new int[charMap.length - 1];
		int runLength = 0;

		charMap[0] = -1;

		// split into lines at spaces; '^' forces a line break
		for (int i = 0; i < length; i++) {
			// Each visible character adds 9 pixels (charWidth + 1) to the current word.
			if (data[i] != ' ' && data[i] != '^') {
				runLength += charWidth + 1;
			}
			if (i == length - 1 || data[i] == ' ' || data[i] == '^') {

				if (lastLine != -1
						&& charCounts[lastLine] + runLength + 8 <= maxWidth) {
					charCounts[lastLine] += charWidth;
				} else {
					lastLine++;
				}

				charCounts[lastLine] += runLength;

				charMap[lastLine + 1] = i == length - 1 ? i + 1 : i;
				runLength = 0;

				// After a '^', the next word starts a fresh line. The '^' is never drawn, because
				// each line begins after its closing separator.
				if (data[i] == '^') {
					data[i] = ' ';
					lastLine++;
				}
			}
		}
		char linePrefix = 0;
		StringBuffer sb = new StringBuffer(0);
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		if (lastLine >= breakoutLine) {
			if (scrollOffset >= lastLine - breakoutLine) {
				scrollOffset = lastLine - breakoutLine;
			}
		} else {
			scrollOffset = 0;
		}
		shadowFlag = 0;
		alignment = Graphics.TOP | Graphics.LEFT;
		for (int i = scrollOffset; i <= scrollOffset + breakoutLine; i++) {
			// shadowFlag is passed to drawGlyphs as the glyph set: 1, used for align -1, selects
			// the top rows of the sheet, while 0 selects the set 5 rows lower.
			if (align == -1) {
				shadowFlag = 1;
				alignment = Graphics.TOP | Graphics.LEFT;
				textX = 10;
			}
			if (align == (Graphics.TOP | Graphics.HCENTER)) {
				alignment = Graphics.TOP | Graphics.HCENTER;
				textX = screenWidth >> 1;
			}
			if (align == (Graphics.TOP | Graphics.LEFT)) {
				alignment = Graphics.TOP | Graphics.LEFT;
				textX = 10;
			}
			if (i < lastLine + 1 && i > -1) {
				sb.setLength(0);
				sb.insert(0,
						(text.substring(charMap[i] + 1, charMap[i + 1])));
				linePrefix = sb.length() > 0 ? sb.charAt(0) : '\0';

				// a leading '~' marks a centred line
				if (linePrefix == '~') {
					// With align -1 the '~' is removed and the line is drawn centred in set 0;
					// with the other two aligns the '~' stays in the text.
					if (align == -1) {
						sb = sb.deleteCharAt(0);
						shadowFlag = 0;
						alignment = Graphics.TOP | Graphics.HCENTER;
						textX = screenWidth >> 1;
					}
					if (align == (Graphics.TOP | Graphics.HCENTER)) {
						alignment = Graphics.TOP | Graphics.HCENTER;
						textX = screenWidth >> 1;
					}

					if (align == (Graphics.TOP | Graphics.LEFT)) {
						alignment = Graphics.TOP | Graphics.LEFT;
						textX = 10;
					}

				}

				drawGlyphs(sb.toString(), textX, yPos + (i - scrollOffset)
						* lineHeight + 10, alignment, shadowFlag);

			}
		}
		int w2 = getWidth() / 2;

		// scroll indicator arrows
		if (lastLine > breakoutLine) {
			engine.renderer.targetGraphics.setClip(0, 0, screenWidth,
					screenHeight + barHeight);
			engine.renderer.targetGraphics.setColor(0x00FFFFFF);
			int y = textX;
			int x = w2;
			int length2 = 0;
			// Each arrow is five rows of 10, 8, 6, 4 and 2 pixels that shrink by one pixel per
			// side. The down arrow (rows 212 to 216, widest on top) shows when lines remain below,
			// and the up arrow (rows 206 to 210, widest at the bottom) shows when scrollOffset is
			// past 0. Both stay at fixed positions whatever yPos is.
			if (scrollOffset < lastLine - breakoutLine) {
				x = 83;
				y = 212;
				length2 = 9;

				engine.renderer.targetGraphics.drawLine(x, y, x + length2, y);
				x++;
				y++;
				length2 -= 2;
				engine.renderer.targetGraphics.drawLine(x, y, x + length2, y);
				x++;
				y++;
				length2 -= 2;
				engine.renderer.targetGraphics.drawLine(x, y, x + length2, y);
				x++;
				y++;
				length2 -= 2;
				engine.renderer.targetGraphics.drawLine(x, y, x + length2, y);
				x++;
				y++;
				length2 -= 2;
				engine.renderer.targetGraphics.drawLine(x, y, x + length2, y);

			}

			if (scrollOffset > 0) {
				x = 83;
				y = 206;
				length2 = 9;

				engine.renderer.targetGraphics.drawLine(x, y + 4, x
						+ length2, y + 4);
				x++;
				length2 -= 2;

				engine.renderer.targetGraphics.drawLine(x, y + 3, x
						+ length2, y + 3);
				x++;
				length2 -= 2;

				engine.renderer.targetGraphics.drawLine(x, y + 2, x
						+ length2, y + 2);
				x++;
				length2 -= 2;

				engine.renderer.targetGraphics.drawLine(x, y + 1, x
						+ length2, y + 1);
				x++;
				length2 -= 2;

				engine.renderer.targetGraphics.drawLine(x, y, x + length2, y);
			}
		}

	}

	/**
	 * The anchor shifts x: TOP|RIGHT subtracts the full width and TOP|HCENTER half of it, with
	 * half a cell more for odd lengths, so "Yes" moves left 8 + 4 = 12 pixels. Any other anchor
	 * draws from x as given.
	 */
	public final void drawGlyphs(String str, int x, int y, int anchor,
			int set) {
		// the font sheet holds 13 glyphs per row; a second set lies 5 rows below
		int shadow = set == 0 ? charHeight * 5 : 0;
		char ch = 0;
		int strLength = str.length();
		int xOffset = 0;

		if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
			x -= strLength * charWidth;
		} else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
			if (strLength % 2 == 0) {
				x -= strLength / 2 * charWidth;
			} else {
				x -= strLength / 2 * charWidth;
				x -= charWidth / 2;
			}

		}
		char[] buffer = str.toCharArray();

		for (int i = 0; i < strLength; i++) {
			// Letters are upper-cased; spaces and control characters draw nothing but still take
			// up a cell.
			ch = Character.toUpperCase(buffer[i]);

			if (ch > ' ') {
				// Glyph n = ch - 32 sits at column n % 13 and row n / 13, and the whole sheet is
				// drawn shifted so that this glyph lands in the clipped cell. For 'A', n is 33, so
				// the sheet is drawn 56 pixels left and 16 pixels up, plus the set offset.
				engine.renderer.targetGraphics
						.setClip(x + i * charWidth + xOffset, y, charWidth,
								charHeight);
				engine.renderer.targetGraphics.drawImage(fontImage, x + i
						* charWidth - (ch - ' ') % 13 * charWidth, y - shadow
						- (ch - ' ') / 13 * charHeight, Graphics.TOP | Graphics.LEFT);
			}

		}

	}

	/**
	 * Returns null if reading throws an IOException, such as when the resource ends before length
	 * values have been read.
	 */
	public short[] loadShorts(String path, int length) {
		short[] data = null;
		try {
			DataInputStream dataIn = new DataInputStream(getClass()
					.getResourceAsStream(path));
			data = readShorts(dataIn, length);
			dataIn.close();
		} catch (IOException ioe) {
		}
		return data;
	}

	/**
	 * Reads length big-endian shorts and throws EOFException if the stream runs out first.
	 */
	public static short[] readShorts(DataInputStream dataIn, int length)
			throws IOException {
		short[] data = new short[length];
		for (int i = 0; i < length; i++) {
			data[i] = dataIn.readShort();
		}
		return data;
	}

	/**
	 * Digits, * and # are mapped only in mode 0, where 2, 4, 6, 8 and 5 give UP, LEFT, RIGHT, DOWN
	 * and FIRE; every other such key, and all of them outside mode 0, set slot 0. Raw codes 2 and
	 * 5 give LEFT and RIGHT, 22 or -7 the right soft key, and 21 or -6 the left. All other codes
	 * go through getGameAction, which yields 0 for a key with no game action.
	 */
	private void setKeyState(int code, boolean state) {
		int ga;
		ga = 0;
		if ((code >= '1' && code <= '9') || code == '*' || code == '#') {
			if (mode == 0) {
				if (code == '2') {
					ga = Canvas.UP;

				}
				if (code == '4') {
					ga = Canvas.LEFT;

				}
				if (code == '6') {
					ga = Canvas.RIGHT;

				}
				if (code == '8') {
					ga = Canvas.DOWN;

				}
				if (code == '5') {
					ga = Canvas.FIRE;

				}
			}

		} else if (code == 2) {
			ga = Canvas.LEFT;
		} else if (code == 5) {
			ga = Canvas.RIGHT;
		} else if (code == 22 || code == -7) {
			ga = keyRight;
		} else if (code == 21 || code == -6) {
			ga = keyLeft;
		} else {
			ga = getGameAction(code);
		}

		if (ga < keyCount) {
			keyStates[ga] = state;
		}
	}

	/**
	 * Clears slots 0 to 15, leaving the extra slot untouched, and drops the pending command.
	 */
	protected void resetKeys() {
		for (int i = 0; i < keyCount; i++) {
			keyStates[i] = false;
		}
		currentCommand = null;

	}

	protected void keyPressed(int code) {

		setKeyState(code, true);

	}

	protected void keyReleased(int code) {

		setKeyState(code, false);

	}
}
