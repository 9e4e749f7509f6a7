import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class findTrack extends MIDlet implements Runnable {
    public static int difficulty2 = 1;
    public static int modeOptions = 1;
    public static int carCount = 3;
    public static int category = modeDefault;
    int[][] carState;
    byte[][] frameSetA = new byte[][]{new byte[]{1, 3, 3}, new byte[]{3, 1, 3}, new byte[]{3, 3, 1}};
    byte[][] altMoveCost = new byte[][]{new byte[]{1, 4, 4}, new byte[]{4, 1, 4}, new byte[]{4, 4, 1}};
    long[] frameTimes;
    long[][] lapTimes;
    long frameStamp;
    long elapsedTime;
    int[][] cells;
    int[][][] floors;
    int[] counters;
    int floorIndex;
    int[][] directions;
    int lastIndex = -1;
    int soundOn = 1;
    int levelIndex = 0;
    public GameScreen canvas;
    int moves;
    TileBackground renderer = null;
    int chosenFloor = -1;
    public static int[][] levelMap;
    public static String[][] codeGrid;
    int carX = 110;
    int carY = 365;
    private static int frameCounter;
    private static int scratchB;
    int bonus = 0;
    byte phase2 = 0;
    int animFrame;
    int flightTime;
    int flickerTick;
    public boolean active;
    int pauseCount;
    int tickCount;
    int turnCount;
    int stepCount;
    int holdCount;

    /**
     * The menu only opens while keyRight is down. It returns true only when quit is confirmed, and
     * false when resume is chosen or the key is not down.
     */
    boolean showMenu() {
        if (this.canvas.keyStates[GameScreen.keyRight]) {
            this.canvas.resumeFlag = 0;
            pauseCount = 0;
            if (this.canvas.keyStates[GameScreen.keyRight]) {
                stopMusic();
            }
            frameStamp = System.currentTimeMillis();
            this.canvas.resetKeys();
            int selected = 0;
            this.canvas.setSoftKeys(1);
            while (true) {
                this.renderer.targetGraphics.setColor(0x000000);
                this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + this.canvas.barHeight);
                for (int itemIndex = 21; itemIndex <= 23; itemIndex++) {
                    // Items are strings 21..23, spaced 12 pixels apart around the screen centre.
                    // The middle item gets the On/Off sound state appended.
                    this.canvas.drawGlyphs(this.canvas.getString(itemIndex) + ((itemIndex == 21 + 1) ? ((soundOn == 1) ? " On" : " Off") : ""), GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - (((23 - 21) * 12) >> 1) - 10 + (itemIndex - 21) * 12 + 10, 17, (selected == (itemIndex - 21)) ? 0 : 1);
                }

                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.canvas.resetKeys();
                    if (selected == 0) {
                        restartMusic();
                        this.canvas.setSoftKeys(0);
                        this.canvas.resetKeys();
                        // elapsedTime is reset here, and frameStamp was taken when the menu
                        // opened. Together they mark the span the game was paused.
                        elapsedTime = System.currentTimeMillis();
                        return false;
                    }
                    if (selected == 1) {
                        soundOn = (soundOn == 1) ? 0 : 1;
                    }
                    if (selected == 2) {
                        this.canvas.setSoftKeys(3);
                        // Quit confirmation screen
                        while (true) {
                            this.renderer.targetGraphics.setColor(0x000000);
                            this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + this.canvas.barHeight);
                            this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + this.canvas.barHeight);
                            this.canvas.drawGlyphs(this.canvas.getString(8), GameScreen.screenWidth >> 1, (GameScreen.screenHeight + this.canvas.barHeight) >> 1, 17, 0);
                            if (this.canvas.keyStates[GameScreen.keyRight]) {
                                this.canvas.setSoftKeys(1);
                                this.canvas.selectedIndex = -1;
                                this.canvas.resetKeys();
                                return true;
                            }
                            // keyLeft leaves the confirmation and redraws the menu, keeping the
                            // current selection.
                            if (this.canvas.keyStates[GameScreen.keyLeft]) {
                                this.canvas.setSoftKeys(1);
                                break;
                            }
                            this.canvas.resetKeys();
                            this.canvas.repaint();
                            this.canvas.serviceRepaints();
                        }
                    }
                }
                if (this.canvas.keyStates[6]) {
                    selected = (selected + 1) % 3;
                }
                if (this.canvas.keyStates[1]) {
                    selected = (selected > 0) ? selected - 1 : 2;
                }
                // Keys are cleared every frame, so a press moves the selection only once.
                this.canvas.resetKeys();
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
        }
        return false;
    }

    void drawScores(int level, int selectedRow) {
        if (selectedRow != -1) {
            editCode(level);
        }
        this.renderer.targetGraphics.setColor(0xFDAB21);
        this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
        this.renderer.targetGraphics.drawImage(GameScreen.patchImage, GameScreen.screenWidth >> 1, 0, 17);
        this.canvas.drawGlyphs(this.canvas.getString(12 + level), GameScreen.screenWidth >> 1, 80, 17, 1);

        int xOffset = 0;
        StringBuffer buffer = new StringBuffer(0);
        // animFrame cycles 0..9. The edited character is blanked when animFrame / 2 is even, which
        // is on frames 0, 1, 4, 5, 8 and 9.
        if (animFrame > 8) {
            animFrame = 0;
        } else {
            animFrame++;
        }

        for (int row = 0; row < levelMap[level].length; row++) {
            buffer.setLength(0);
            String entryName = codeGrid[level][row];
            // Blink the character being edited
            if (selectedRow == row && animFrame / 2 % 2 == 0) {
                StringBuffer buffer1 = new StringBuffer(entryName);
                buffer1.setCharAt(bonus, ' ');
                entryName = buffer1.toString();
            }
            if (level == modeOptions) {
                // This table has one row per floor, and only 4 floors exist, so the fifth entry is
                // skipped.
                if (row > 3) {
                    continue;
                }
                buffer.append(new StringBuffer().append(" Floor ").append(row + 1).toString());
                buffer.append('.');
                buffer.append(' ');
                // Scores here are seconds shown as m:ss. For example, 90 shows as 1:30 and 65 as
                // 1:05.
                int secs = levelMap[level][row] % 60;
                buffer.append(new StringBuffer().append(entryName).append(" ").append(levelMap[level][row] / 60).append(":").append((secs >= 10) ? new StringBuffer().append("").append(secs).toString() : new StringBuffer().append("0").append(secs).toString()).toString());
            } else {
                buffer.append(row + 1);
                buffer.append('.');
                buffer.append(' ');
                buffer.append(entryName);
                buffer.append(' ');
                // Spaces are inserted before the trailing space to pad the text to 10 characters,
                // so the scores line up. For example, "1. JACK " (8 characters) becomes 10.
                while (buffer.length() < 10) {
                    buffer.insert(buffer.length() - 1, ' ');
                }
                buffer.append(levelMap[level][row]);
                xOffset = 25;
            }
            this.canvas.drawGlyphs(buffer.toString(), xOffset, 100 + row * 12, 25, 0);
        }
    }

    private static void initData() {
        codeGrid = new String[][]{new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}};
        levelMap = new int[][]{new int[]{60, 50, 40, 30, 20}, new int[]{300, 480, 90, 120, 90}, new int[]{-10, -5, 0, 5, 10}, new int[]{30, 25, 20, 15, 10}, new int[]{60, 50, 40, 30, 20}, new int[]{70, 60, 50, 30, 20}};
    }

    /**
     * Mode 0 loads the scores and settings from record 1 and mode 1 saves them there. Both
     * branches must keep the same field order: for each of the 6 tables, every entry as a UTF name
     * then an int score, followed by soundOn and levelIndex.
     */
    private void storeRecords(byte mode) {
        RecordStore store;
        Object placeholder = null;
        Object placeholder1 = null;
        Object placeholder2 = null;
        Object placeholder3 = null;
        try {
            store = RecordStore.openRecordStore("office", true);
            if (mode == 0) {
                DataInputStream stream;
                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    if (record != null) {
                        ByteArrayInputStream stream1 = new ByteArrayInputStream(record);
                        stream = new DataInputStream(stream1);
                        for (int i = 0; i < 6; i++) {
                            for (byte index = 0; index < levelMap[i].length; index = (byte) (index + 1)) {
                                codeGrid[i][index] = stream.readUTF();
                                levelMap[i][index] = stream.readInt();
                            }
                        }
                        soundOn = stream.readInt();
                        levelIndex = stream.readInt();
                        stream.close();
                        stream1.close();
                    }
                }
            } else if (mode == 1) {
                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                DataOutputStream stream3 = new DataOutputStream(stream2);
                for (int i = 0; i < 6; i++) {
                    for (byte index = 0; index < levelMap[i].length; index = (byte) (index + 1)) {
                        stream3.writeUTF(codeGrid[i][index]);
                        stream3.writeInt(levelMap[i][index]);
                    }
                }
                stream3.writeInt(soundOn);
                stream3.writeInt(levelIndex);
                byte[] data = stream2.toByteArray();
                stream3.close();
                stream2.close();
                // The first save adds the record. The store is empty, so it becomes record 1, and
                // every later save overwrites that record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            // Any exception is swallowed. A read that fails partway leaves the fields read so far
            // updated and the rest unchanged.
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * When the value places, chosenFloor is set to the row written. Otherwise it keeps its
     * previous value, which resetLevel sets to -1.
     */
    private void insertScore(int value, boolean descending) {
        int[] scores = levelMap[category];
        String[] names = codeGrid[category];
        // This table keeps one best (lowest) time per floor rather than a ranking. A value only
        // replaces the entry for the current floor when it is strictly smaller.
        if (category == modeOptions) {
            if (scores[floorIndex] > value) {
                scores[floorIndex] = value;
                chosenFloor = floorIndex;
            }
        } else if (descending) {
            // The value is inserted above the first score it ties or beats, so among equal scores
            // the newer one ranks higher. Rows below shift down one place, and the last row is
            // dropped.
            for (byte pos = 0; pos < scores.length; pos++) {
                // If the value beats no entry, the loop ends without changing the table. The name
                // at pos is left as it was.
                if (scores[pos] <= value) {
                    for (byte shift = (byte) (scores.length - 1); shift > pos; shift--) {
                        scores[shift] = scores[shift - 1];
                        names[shift] = names[shift - 1];
                    }
                    chosenFloor = pos;
                    scores[pos] = value;
                    break;
                }
            }
        } else {
            // Ascending order works the same way: the value goes above the first score that is
            // greater than or equal to it.
            for (byte pos = 0; pos < scores.length; pos++) {
                if (scores[pos] >= value) {
                    for (byte shift = (byte) (scores.length - 1); shift > pos; shift--) {
                        scores[shift] = scores[shift - 1];
                        names[shift] = names[shift - 1];
                    }
                    chosenFloor = pos;
                    scores[pos] = value;
                    break;
                }
            }
        }
    }

    private void releaseData() {
        // The 14 sprite frames are released before the array that holds them. System.gc then gets
        // a chance to reclaim the images.
        for (int i = 0; i < 14; i++) {
            renderer.spriteFrames[i] = null;
        }
        renderer.spriteFrames = null;
        renderer.backImage = null;
        renderer.tileSheet = null;
        carState = (int[][]) null;
        cells = (int[][]) null;
        directions = (int[][]) null;
        counters = null;
        frameTimes = null;
        TileBackground.tileMap = null;
        lapTimes = (long[][]) null;
        System.gc();
    }

    private void resetLevel() {
        frameTimes = new long[3];
        carY = 0;
        carX = 0;
        frameCounter = 0;
        scratchB = 0;
        moves = 0;
        floorIndex = 0;
        floors = new int[4][][];
        floors[0] = new int[][]{new int[]{13, 100, 0, 0, 0}, new int[]{13, 37, 1, 1, 1}, new int[]{25, 10, 1, 1, 1}, new int[]{73, 10, 1, 1, 1}, new int[]{59, 41, 1, 1, 1}, new int[]{41, 61, 1, 1, 1}, new int[]{41, 101, 1, 1, 1}, new int[]{78, 101, 1, 1, 1}, new int[]{78, 120, 1, 1, 1}, new int[]{13, 120, 1, 1, 1}, new int[]{13, 100, 1, 1, 1}};
        floors[1] = new int[][]{new int[]{13, 100, 0, 0, 0}, new int[]{13, 37, 1, 1, 1}, new int[]{25, 10, 1, 1, 1}, new int[]{73, 10, 1, 1, 1}, new int[]{78, 101, 1, 1, 1}, new int[]{78, 120, 1, 1, 1}, new int[]{13, 120, 1, 1, 1}, new int[]{13, 100, 1, 1, 1}, new int[]{13, 100, 1, 1, 1}};
        floors[2] = new int[][]{new int[]{41, 61, 0, 0, 0}, new int[]{41, 120, 1, 1, 1}, new int[]{13, 120, 1, 1, 1}, new int[]{13, 37, 1, 1, 1}, new int[]{25, 10, 1, 1, 1}, new int[]{73, 10, 1, 1, 1}, new int[]{78, 101, 1, 1, 1}, new int[]{78, 120, 1, 1, 1}};
        floors[3] = new int[][]{new int[]{52, 120, 0, 0, 0}, new int[]{13, 120, 1, 1, 1}, new int[]{13, 37, 1, 1, 1}, new int[]{25, 10, 1, 1, 1}, new int[]{73, 10, 1, 1, 1}, new int[]{59, 41, 1, 1, 1}, new int[]{41, 61, 1, 1, 1}, new int[]{41, 100, 1, 1, 1}, new int[]{70, 97, 1, 1, 1}, new int[]{70, 65, 1, 1, 1}};
        // floorIndex was just set to 0, so this always selects floor 0.
        cells = floors[floorIndex];
        // Eight unit steps in screen coordinates (y grows downward), starting straight up and
        // going clockwise.
        directions = new int[][]{new int[]{0, -1}, new int[]{1, -1}, new int[]{1, 0}, new int[]{1, 1}, new int[]{0, 1}, new int[]{-1, 1}, new int[]{-1, 0}, new int[]{-1, -1}};
        this.renderer.alphaMode = this.renderer.colorMode = 20;
        lapTimes = new long[3][2];
        counters = new int[4];
        chosenFloor = -1;
        elapsedTime = 0L;
        frameStamp = 0L;
    }

    /**
     * Places a 3x3 block at every 4th column and every 3rd row. For example, (65, 60, 81, 60) puts
     * blocks centred on x = 65, 69, 73, 77 and 81 at y = 60.
     */
    private void fillRegion(int x1, int y1, int x2, int y2, int tile) {
        int length = TileBackground.tileMap.length;
        Object placeholder = null;
        for (; x1 <= x2; x1 += 4) {
            for (int y = y1; y <= y2; y += 3) {
                setTileBlock(x1, y);
            }
        }
    }

    // Writes a 3x3 block of tiles 97..105 centred on (x, y)
    void setTileBlock(int x, int y) {
        // The tile map is row-major with mapCols columns. x must stay within 1..mapCols-2 and y at
        // least 1. Otherwise a block wraps onto a neighbouring row or indexes outside the array.
        TileBackground.tileMap[x - 1 + (y - 1) * this.renderer.mapCols] = 97;
        TileBackground.tileMap[x + (y - 1) * this.renderer.mapCols] = 98;
        TileBackground.tileMap[x + 1 + (y - 1) * this.renderer.mapCols] = 99;
        TileBackground.tileMap[x - 1 + y * this.renderer.mapCols] = 100;
        TileBackground.tileMap[x + y * this.renderer.mapCols] = 101;
        TileBackground.tileMap[x + 1 + y * this.renderer.mapCols] = 102;
        TileBackground.tileMap[x - 1 + (y + 1) * this.renderer.mapCols] = 103;
        TileBackground.tileMap[x + (y + 1) * this.renderer.mapCols] = 104;
        TileBackground.tileMap[x + 1 + (y + 1) * this.renderer.mapCols] = 105;
    }

    private void initSprites(int startFrame) {
        carState = (int[][]) null;
        // Each row is one car. Positions are the first waypoint scaled by 8; for example, 13 << 3
        // = 104. Column 10 gets startFrame, +1 and +2 mod 3. startFrame must be 0..2 so these
        // three values are distinct and valid frameSetA indices.
        carState = new int[][]{new int[]{cells[0][0] << 3, cells[0][1] << 3, 0, 0, 250, 0, 0, 0, 0, 0, startFrame, 0, 1, 0, 0, 0}, new int[]{(cells[0][0] << 3) - 70, (cells[0][1] << 3) - 75, 0, 2, 250, 0, 0, 0, 0, 0, (startFrame + 1) % 3, 0, 1, 0, 0, 0}, new int[]{(cells[0][0] << 3) - 30, (cells[0][1] << 3) - 40, 0, 2, 250, 0, 0, 0, 0, 0, (startFrame + 2) % 3, 0, 1, 0, 0, 0}};
        // Columns 10 differ between cars, so this lookup lands off the diagonal of frameSetA and
        // always yields 3.
        carState[1][3] = frameSetA[carState[0][10]][carState[1][10]];
        carState[2][3] = frameSetA[carState[0][10]][carState[2][10]];
        if (floorIndex == 1) {
            int[] first = carState[0];
            int[] second = carState[1];
            carState[2][2] = 0;
            second[2] = 0;
            first[2] = 0;
            int[] first2 = carState[0];
            int[] second2 = carState[1];
            carState[2][4] = 400;
            second2[4] = 400;
            first2[4] = 400;
        } else if (floorIndex == 2) {
            carState[0][0] = (cells[0][0] << 3) + 30;
            carState[0][1] = (cells[0][1] << 3) - 45;
            carState[1][0] = (cells[0][0] << 3) - 5;
            carState[1][1] = (cells[0][1] << 3) - 18;
            carState[2][0] = (cells[0][0] << 3) - 55;
            carState[2][1] = (cells[0][1] << 3) + 30;
            int[] first = carState[0];
            int[] second = carState[1];
            carState[2][2] = 4;
            second[2] = 4;
            first[2] = 4;
        } else if (floorIndex == 3) {
            carState[0][0] = (cells[0][0] << 3) + 30;
            carState[0][1] = (cells[0][1] << 3) + 30;
            carState[1][0] = cells[0][0] << 3;
            carState[1][1] = cells[0][1] << 3;
            carState[2][0] = (cells[0][0] << 3) - 50;
            carState[2][1] = (cells[0][1] << 3) - 30;
            int[] first = carState[0];
            int[] second = carState[1];
            carState[2][2] = 6;
            second[2] = 6;
            first[2] = 6;
        }
        lastIndex = -1;
    }

    private void loadLevel() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/chair/Map"));
            loadMap(stream);
            stream.close();
        } catch (Exception ex) {
        }
        // These blocks are written after loadMap, so they overwrite whatever the map resource put
        // in those cells.
        if (floorIndex == 0) {
            fillRegion(65, 60, 81, 60, 192);
            fillRegion(32, 111, 60, 111, 192);
        } else if (floorIndex == 1) {
            fillRegion(52, 31, 52, 60, 192);
            fillRegion(61, 89, 61, 105, 192);
            fillRegion(32, 111, 60, 111, 192);
        } else if (floorIndex == 2) {
            fillRegion(52, 31, 52, 60, 192);
            fillRegion(61, 89, 61, 105, 192);
            fillRegion(63, 116, 63, 126, 192);
        } else if (floorIndex == 3) {
            fillRegion(72, 116, 84, 116, 192);
            fillRegion(65, 60, 81, 60, 192);
            fillRegion(32, 111, 60, 111, 192);
        }
        System.gc();
    }
}
