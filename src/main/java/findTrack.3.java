import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class findTrack extends MIDlet implements Runnable {

    public static int difficulty = 1;

    public static int carCount = 3;

    public static int category = findTrack.modeDefault;

    int[][] carState;

    byte[][] altMoveCost = {{1, 4, 4}, {4, 1, 4}, {4, 4, 1}};

    /**
     * Rows are completed laps and columns are speed 0..5. Speeds 0 and 1 cost nothing.
     */
    byte[][] fuelCost = {{0, 0, 1, 2, 3, 4}, {0, 0, 1, 1, 3, 2}, {0, 0, 1, 2, 1, 4}};

    byte[][] fuelInterval = {{0, 0, 1, 1, 1, 1}, {0, 0, 2, 1, 2, 1}, {0, 0, 3, 3, 1, 3}};

    long[] frameTimes;

    long[][] lapTimes;

    long frameStamp;

    long elapsedTime;

    int[][] cells;

    int[][][] floors;

    int[] counters;

    int count;

    int floorIndex;

    int[][] directions;

    int lapsPerRace = 2;

    int levelIndex = 0;

    public GameScreen canvas;

    public boolean running = false;

    long frameStart;

    int moves;

    TileBackground renderer = null;

    int chosenFloor = -1;

    int carX = 110;

    int carY = 365;

    /**
     * Camera look-ahead offsets in pixels, -8..8. They are static, so they carry over between
     * races.
     */
    private static int frameCounter;

    private static int scratchB;

    int bonus = 0;

    int airborneFlag;

    int flickerTick;

    int exitCode;

    int idleCount;

    int hitIndex;

    int baseX;

    int frameIndex2;

    int hitBonus;

    // Main game loop: floor select, player select, the race and the result screens.
    private void runGame() {
        int playerSlot = 0;
        int bumpTarget = -1;
        // Frames left before car 1 may bump the player again.
        int bumpCooldown = 0;
        int menuItem = 0;
        int nameMode = 0;
        long introScroll = 0;
        long eyeBlinkTick = 0;
        String[] playerNames = {"Player 1", "Player 2", "Player 3"};
        Random rng = new Random();
        int lapBannerTimer = 0;
        try {
            this.renderer.spriteFrames = new Image[14];
            // Frames 0..13 come from /chair/. A failed load is only logged, and the entries after
            // it stay null.
            for (int spriteIndex = 0; spriteIndex < 14; spriteIndex++) {
                this.renderer.spriteFrames[spriteIndex] = Image.createImage("/chair/" + spriteIndex + ".png");
            }
        } catch (Exception e) {
            System.out.println("loading Sprte " + e);
        }
        this.renderer.loadImage("chair/til.PNG");
        GameScreen.scrollOffset = 0;
        // nextInt() % 4 is -3..3, so after abs the intro text index is 54..57.
        long menuScrollY = (54 + Math.abs(rng.nextInt() % 4));
        // count is the screen state: 14 intro text, 9 character select, 7 floor select, 13
        // loading, 4 race, 11 win, 12 lose, 5 scores, 15 next-floor preview.
        this.count = 14;
        int previousState = -1;
        this.canvas.resetKeys();
        this.canvas.setSoftKeys(4);
        this.exitCode = 0;
        // showMenu is only called in the race state (count 4). A true result ends the loop, as
        // does running turning false.
        while (this.running && !(this.count == 4 && showMenu())) {
            if (this.count == 7) {
                drawBackdrop();
                this.cells = this.floors[this.floorIndex];
                this.renderer.targetGraphics.translate((GameScreen.screenWidth >> 2) + 10, (GameScreen.screenHeight >> 2) + 5);
                // Floor 0 has 2 laps, floor 1 has 3 and the rest have 1. The later lapsPerRace
                // assignments use the same rule.
                this.lapsPerRace = this.floorIndex == 0 ? 2 : this.floorIndex == 1 ? 3 : 1;
                for (int segIndex = 1; segIndex < this.cells.length; segIndex++) {
                    drawSegment(segIndex, 18, 5);
                }
                this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
                this.canvas.drawText(new StringBuffer().append("Floor ").append(this.floorIndex + 1).toString(), (GameScreen.screenWidth >> 2) + 9, GameScreen.screenHeight - (this.floorIndex < 2 ? 12 : 16), 20, 1);
                if (this.floorIndex < 2) {
                    this.canvas.drawText(new StringBuffer().append("Laps : ").append(this.lapsPerRace).toString(), (GameScreen.screenWidth >> 2) + 9, GameScreen.screenHeight - 22, 20, 1);
                }
                // A floor past levelIndex is shown but cannot be started; the confirm key checks
                // the same condition.
                if (this.floorIndex > this.levelIndex) {
                    this.canvas.drawText("Locked", (GameScreen.screenWidth >> 2) + 8, GameScreen.screenHeight - 38, 20, 0);
                }
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                this.renderer.targetGraphics.setColor(0);
                if (this.floorIndex + 1 < this.floors.length) {
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) + 42, GameScreen.screenHeight - 12, ((GameScreen.screenWidth >> 1) + 42) - 5, (GameScreen.screenHeight - 12) - 3);
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) + 42, GameScreen.screenHeight - 12, ((GameScreen.screenWidth >> 1) + 42) - 5, (GameScreen.screenHeight - 12) + 3);
                }
                if (this.floorIndex - 1 >= 0) {
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) - 55, GameScreen.screenHeight - 12, ((GameScreen.screenWidth >> 1) - 55) + 5, (GameScreen.screenHeight - 12) - 3);
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) - 55, GameScreen.screenHeight - 12, ((GameScreen.screenWidth >> 1) - 55) + 5, (GameScreen.screenHeight - 12) + 3);
                }
                if (this.canvas.keyStates[2]) {
                    if (this.floorIndex - 1 >= 0) {
                        this.floorIndex--;
                    }
                } else if (this.canvas.keyStates[5]) {
                    if (this.floorIndex + 1 < this.floors.length) {
                        this.floorIndex++;
                    }
                } else if (this.canvas.keyStates[GameScreen.keyRight]) {
                    if (this.levelIndex >= this.floorIndex) {
                        this.canvas.resetKeys();
                        this.canvas.clearSoftKeys();
                        this.lapsPerRace = this.floorIndex < 2 ? 2 + this.floorIndex : 1;
                        this.count = 13;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        // This must run before nameMode is reset below.
                        initSprites(nameMode);
                        loadLevel();
                        // Cells are in 8-pixel tiles, so << 3 turns tile 12 into pixel 96.
                        this.renderer.setPosition(this.cells[0][0] << 3, this.cells[0][1] << 3);
                        playerSlot = 0;
                        bumpTarget = -1;
                        bumpCooldown = 0;
                        menuItem = 0;
                        nameMode = 0;
                        // The race uses menuScrollY as the turbo timer, so it must start at 0.
                        menuScrollY = 0;
                        eyeBlinkTick = 0;
                    }
                }
                // State 13 only lasts through the repaint done before the blocking loads. It turns
                // into the race state here.
                if (this.count == 13) {
                    this.count = 4;
                    this.exitCode = 0;
                    restartMusic();
                    this.canvas.setSoftKeys(0);
                }
                this.canvas.resetKeys();
            } else if (this.count == 14) {
                drawBackdrop();
                this.canvas.drawWrappedText(this.canvas.getString((int) menuScrollY), GameScreen.screenWidth, GameScreen.screenHeight / 12, 60, 17);
                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.count = 9;
                    this.canvas.setSoftKeys(4);
                    this.canvas.resetKeys();
                    menuScrollY = 0;
                }
            } else if (this.count == 11) {
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                this.renderer.targetGraphics.setColor(0);
                this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                // Whole seconds between the player's start and finish, printed below as m:ss, so
                // 83 shows as 1:23 and 65 as 1:05.
                int totalDelta = ((int) ((this.lapTimes[0][1] - this.lapTimes[0][0]) / 1000L));
                this.canvas.drawMessage(this.canvas.getString((int) menuScrollY), GameScreen.screenWidth, (GameScreen.screenHeight + 16) / 12, 40);
                this.canvas.drawText(new StringBuffer().append("Time : ").append(totalDelta / 60).append(":").append((totalDelta % 60 >= 10 ? new StringBuffer().append("").append(totalDelta % 60).toString() : new StringBuffer().append("0").append(totalDelta % 60).toString())).toString(), (GameScreen.screenWidth >> 1) - 40, ((GameScreen.screenHeight + 16) >> 1) + 40, 35, 0);
                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.canvas.setSoftKeys(this.chosenFloor != -1 ? 5 : 4);
                    this.count = 5;
                    this.canvas.resetKeys();
                }
            } else if (this.count == 12) {
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                this.renderer.targetGraphics.setColor(0);
                this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                this.canvas.drawMessage(this.canvas.getString((int) menuScrollY), GameScreen.screenWidth, (GameScreen.screenHeight + 16) / 12, 40);
                this.canvas.drawText(this.canvas.getString(126), (GameScreen.screenWidth >> 1) - 40, ((GameScreen.screenHeight + 16) >> 1) + 40, 35, 0);
                // The left key, or the canvas holding noCommand, leaves the loop, which then stops
                // the music.
                if (this.canvas.keyStates[GameScreen.keyLeft] || (this.canvas.currentCommand == this.canvas.noCommand)) {
                    this.canvas.setSoftKeys(1);
                    break;
                } else {
                    if (this.canvas.keyStates[GameScreen.keyRight]) {
                        this.canvas.resetKeys();
                        this.count = 13;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        playerSlot = 0;
                        this.lapsPerRace = (this.floorIndex < 2 ? 2 + this.floorIndex : 1);
                        this.cells = this.floors[this.floorIndex];
                        for (int rx = 1; rx < this.cells.length; rx++) {
                            this.cells[rx][4] = 1;
                            this.cells[rx][3] = 1;
                            this.cells[rx][2] = 1;
                        }
                        // This uses carState[0][10] instead of nameMode, which is reset to 0
                        // further down.
                        initSprites(this.carState[0][10]);
                        this.count = 4;
                        this.exitCode = 0;
                        this.renderer.setPosition(this.cells[0][0] << 3, this.cells[0][1] << 3);
                        this.moves = 0;
                        bumpTarget = -1;
                        bumpCooldown = 0;
                        menuItem = 0;
                        nameMode = 0;
                        menuScrollY = 0;
                        eyeBlinkTick = 0;
                        restartMusic();
                        this.canvas.setSoftKeys(0);
                    }
                    this.canvas.resetKeys();
                }
            } else if (this.count == 9) {
                drawBackdrop();
                // Frames 0, 5 and 9 are the portraits for the three characters.
                Image portrait = nameMode == 0 ? this.renderer.spriteFrames[0] : (nameMode == 1 ? this.renderer.spriteFrames[5] : this.renderer.spriteFrames[9]);
                this.renderer.drawFrameMirrored(portrait, (GameScreen.screenWidth >> 2) + 23, GameScreen.screenHeight >> 1, 0, 40, 40);
                this.canvas.drawText(playerNames[nameMode], GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + 40, 17, 1);
                if (this.canvas.keyStates[2]) {
                    if (nameMode - 1 >= 0) {
                        nameMode--;
                    }
                } else if (this.canvas.keyStates[5]) {
                    if (nameMode + 1 < playerNames.length) {
                        nameMode++;
                    }
                }
                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.count = 7;
                    this.canvas.setSoftKeys(4);
                    this.canvas.resetKeys();
                }
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                this.renderer.targetGraphics.setColor(0);
                if (nameMode + 1 < playerNames.length) {
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) + 42, (GameScreen.screenHeight >> 1) + 5, ((GameScreen.screenWidth >> 1) + 42) - 5, ((GameScreen.screenHeight >> 1) + 5) - 3);
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) + 42, (GameScreen.screenHeight >> 1) + 5, ((GameScreen.screenWidth >> 1) + 42) - 5, ((GameScreen.screenHeight >> 1) + 5) + 3);
                }
                if (nameMode - 1 >= 0) {
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) - 42, (GameScreen.screenHeight >> 1) + 5, ((GameScreen.screenWidth >> 1) - 42) + 5, ((GameScreen.screenHeight >> 1) + 5) - 3);
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) - 42, (GameScreen.screenHeight >> 1) + 5, ((GameScreen.screenWidth >> 1) - 42) + 5, ((GameScreen.screenHeight >> 1) + 5) + 3);
                }
                this.canvas.resetKeys();
            } else if (this.count == 4) {
                // Shift the race clocks by the time spent paused.
                if (this.frameStamp > 0) {
                    long elapsedNow = this.elapsedTime - this.frameStamp;
                    for (int tIndex = 0; tIndex < 3; tIndex++) {
                        this.lapTimes[tIndex][0] += elapsedNow;
                    }
                    this.frameStamp = 0;
                    this.elapsedTime = 0;
                }
                this.moves++;
                this.frameStart = System.currentTimeMillis();
                // The first 20 frames are a start delay, 1.5 s at 75 ms each. At frame 20 all cars
                // start moving, the per-car clocks begin and the player gets speed 1. Later checks
                // for moves > 20 keep steering from starting the car, and keep fuel use off,
                // before then.
                if (this.moves == 20) {
                    for (int tIndex = 0; tIndex < 3; tIndex++) {
                        this.carState[tIndex][5] = 1;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    this.frameTimes[2] = currentTimeMillis;
                    this.frameTimes[1] = currentTimeMillis;
                    this.frameTimes[0] = currentTimeMillis;
                    long currentTimeMillis2 = System.currentTimeMillis();
                    this.lapTimes[2][0] = currentTimeMillis2;
                    this.lapTimes[1][0] = currentTimeMillis2;
                    this.lapTimes[0][0] = currentTimeMillis2;
                    this.carState[0][3] = 1;
                }
                // cells[rx][2..4] are per-car flags for each segment, set to 1 at race start. When
                // a car's flag on the last segment is no longer 1, that car has crossed the line.
                // Cars are checked in order 0..2, so the player wins a same-frame tie.
                for (int tIndex = 0; tIndex < 3; tIndex++) {
                    if (this.cells[this.cells.length - 1][2 + tIndex] != 1) {
                        // The first car to finish its last lap ends the race. It is a win (state
                        // 11) with a saved time only if that car is the player after the start
                        // delay; otherwise it is a loss (state 12).
                        if (this.carState[tIndex][9] >= this.lapsPerRace) {
                            this.carState[tIndex][9]++;
                            this.lapTimes[tIndex][1] = System.currentTimeMillis();
                            if (tIndex == 0 && this.moves > 20) {
                                // The score is in whole seconds, e.g. 83,500 ms gives 83.
                                insertScore(((int) (this.lapTimes[tIndex][1] - this.lapTimes[tIndex][0])) / 1000, true);
                                rng.nextInt();
                                // Math.abs(Integer.MIN_VALUE) stays negative, so the remainder can
                                // be negative and the sum can drop below 64. The checks below
                                // force anything outside 64..67 back to 64. The normal result is
                                // 64..66, the index of the win message.
                                menuScrollY = (64 + Math.abs(rng.nextInt()) % 3);
                                if (menuScrollY >= 64) {
                                    if (menuScrollY > 67) {
                                        menuScrollY = 64;
                                    }
                                } else {
                                    menuScrollY = 64;
                                }
                                this.count = 11;
                                this.canvas.setSoftKeys(4);
                                stopMusic();
                            } else {
                                rng.nextInt();
                                // rng.nextInt() % 6 lies in -5..5, so this gives 58..63, the index
                                // of the lose message, and the checks below keep that range.
                                menuScrollY = (58 + Math.abs(rng.nextInt() % 6));
                                if (menuScrollY >= 58) {
                                    if (menuScrollY > 63) {
                                        menuScrollY = 58;
                                    }
                                } else {
                                    menuScrollY = 58;
                                }
                                this.count = 12;
                                this.canvas.setSoftKeys(3);
                                stopMusic();
                            }
                            break;
                        } else {
                            // playerSlot counts the laps finished by all three cars together.
                            // Reaching 3 * lapsPerRace stops the checking for this frame.
                            playerSlot++;
                            this.carState[tIndex][9]++;
                            if (playerSlot == 3 * this.lapsPerRace) {
                                break;
                            }
                            if (this.floorIndex < 2 && tIndex == 0) {
                                lapBannerTimer = 80;
                            }
                            // A car's segment flags are reset only while it has laps left. The AI
                            // cars also get [11] and [12] set to 1.
                            for (int rx = 1; rx < this.cells.length; rx++) {
                                if (this.carState[tIndex][9] < this.lapsPerRace) {
                                    this.cells[rx][2 + tIndex] = 1;
                                    if (tIndex > 0) {
                                        this.carState[tIndex][11] = 1;
                                        this.carState[tIndex][12] = 1;
                                    }
                                }
                            }
                        }
                    }
                }
                for (int tIndex = 0; tIndex < 3; tIndex++) {
                    int[] tState = this.carState[tIndex];
                    // Speed rises only while there is fuel, and stays at most 5, the last column
                    // of the fuel tables.
                    if (this.canvas.keyStates[1] && this.carState[0][4] > 0) {
                        if (this.carState[0][3] + 1 < 6) {
                            this.carState[0][3]++;
                        }
                        this.canvas.resetKeys();
                    } else if (this.canvas.keyStates[6]) {
                        // Braking never takes the speed below 1.
                        this.carState[0][3] = (this.carState[0][3] - 1) > 0 ? this.carState[0][3] - 1 : this.carState[0][3];
                        this.canvas.resetKeys();
                    } else if (this.canvas.keyStates[2]) {
                        // A car in state 3 cannot turn.
                        if (this.carState[0][5] != 3) {
                            int angle = this.carState[0][2];
                            // Headings 0..7 wrap round and index directions. The probe looks two
                            // steps ahead on the new heading. Only a free probe after the start
                            // delay sets a stopped car moving.
                            angle = angle == 0 ? 7 : angle - 1;
                            this.carState[0][2] = angle;
                            byte occupied = isBlocked(0, this.carState[0][0] + (this.directions[angle][0] * 2), this.carState[0][1] + (this.directions[angle][1] * 2), angle);
                            if (this.carState[0][5] == 0 && this.moves > 20 && occupied == 0) {
                                this.carState[0][5] = 1;
                            }
                        }
                        this.canvas.resetKeys();
                    } else if (this.canvas.keyStates[5]) {
                        if (this.carState[0][5] != 3) {
                            int angle = (this.carState[0][2] + 1) % 8;
                            this.carState[0][2] = angle;
                            byte occupied = isBlocked(0, this.carState[0][0] + (this.directions[angle][0] * 2), this.carState[0][1] + (this.directions[angle][1] * 2), angle);
                            if (this.carState[0][5] == 0 && this.moves > 20 && occupied == 0) {
                                this.carState[0][5] = 1;
                            }
                        }
                        this.canvas.resetKeys();
                    } else if (this.canvas.keyStates[8]) {
                        // During a race menuScrollY doubles as the turbo timer. It must be 0, so
                        // no turbo is running, and fewer than three turbos may have been used. The
                        // current speed goes into carState[0][15] so it can be restored.
                        if (this.carState[0][14] < 3 && menuScrollY == 0) {
                            this.carState[0][15] = this.carState[0][3];
                            this.carState[0][3] = 5;
                            this.canvas.resetKeys();
                        }
                    }
                    // Ease the camera offset towards the player's heading.
                    if (this.carState[0][5] != 10 && this.carState[0][5] != 3) {
                        // A heading with % 4 in {0, 2} eases the horizontal offset back to 0 and
                        // pushes the vertical one to -8 or 8. Odd values do the reverse. Steps of
                        // 4 keep both offsets at -8, -4, 0, 4 or 8. This runs once per car, so the
                        // offsets can move three steps in one frame.
                        if ((this.carState[0][2] % 4 & 1) == 0) {
                            if (frameCounter > 0) {
                                frameCounter -= 4;
                            }
                            if (frameCounter < 0) {
                                frameCounter += 4;
                            }
                            if ((this.carState[0][2] % 4 & 2) == 0) {
                                if (scratchB > -8) {
                                    scratchB -= 4;
                                }
                            } else {
                                if (scratchB < 8) {
                                    scratchB += 4;
                                }
                            }
                        } else {
                            if (scratchB > 0) {
                                scratchB -= 4;
                            }
                            if (scratchB < 0) {
                                scratchB += 4;
                            }
                            if ((this.carState[0][2] % 4 & 2) == 0) {
                                if (frameCounter < 8) {
                                    frameCounter += 4;
                                }
                            } else {
                                if (frameCounter > -8) {
                                    frameCounter -= 4;
                                }
                            }
                        }
                    }
                    if (this.carState[0][4] <= 0 && this.carState[0][15] == 0) {
                        this.carState[0][3] = 1;
                    }
                    if (tIndex == 0) {
                        this.carX = this.carState[0][0];
                        this.carY = this.carState[0][1];
                        // Centres the view on the player. With a 176 x 208 screen, (176 >> 3) * 4
                        // = 88 and ((208 >> 3) - 2) * 4 + 8 = 104, half of each side. The >> 3
                        // rounds the screen down to whole 8-pixel tiles.
                        this.renderer.scrollTo((short) ((this.carX + frameCounter) - (GameScreen.screenWidth >> 3) * 4), (short) ((this.carY + scratchB) - (((GameScreen.screenHeight >> 3) - 2) * 4 + 8)));
                    }
                    if (tState[5] > 0 && tState[5] != 3 && tState[5] != 0 && tState[5] != 10) {
                        byte moved = 0;
                        stepEntity(tIndex);
                        // Car 1 chases the player. Within 30 px on both axes it turns towards the
                        // player and knocks the player round one heading step. The 15-frame
                        // cooldown keeps this from repeating every frame.
                        if (tIndex == 1 && tState[5] == 1 && bumpCooldown == 0) {
                            int ox = this.carState[0][0] - tState[0];
                            int oy = this.carState[0][1] - tState[1];
                            if (Math.abs(ox) <= 30 && Math.abs(oy) <= 30) {
                                if (this.carState[0][3] == 0) {
                                    this.carState[0][3] = 1;
                                }
                                int angle = directionOf(ox, oy);
                                if (angle > -1) {
                                    this.carState[tIndex][2] = angle;
                                    this.counters[0] = this.directions[this.carState[tIndex][2]][0];
                                    this.counters[1] = this.directions[this.carState[tIndex][2]][1];
                                    this.counters[2] = this.carState[tIndex][2];
                                    this.counters[3] = 1;
                                    this.carState[0][2] = (this.carState[0][2] + 1) % 8;
                                    this.carState[0][5] = 1;
                                    moved = 1;
                                    bumpCooldown = 15;
                                }
                            }
                        }
                        if (bumpCooldown - 1 >= 0) {
                            bumpCooldown--;
                        }
                        int stepY = 1;
                        int stepX = 1;
                        if (this.counters[3] < this.cells.length) {
                            // Within one step of the target cell, an AI car moves 1 px on that
                            // axis so it does not overshoot. The player always moves at full
                            // speed. Cell coordinates are in 8-pixel tiles.
                            if (Math.abs((this.cells[this.counters[this.counters.length - 1]][0] << 3) - tState[0]) <= tState[3] && tIndex > 0) {
                                stepX = 1;
                            } else {
                                stepX = tState[3];
                            }
                            if (Math.abs((this.cells[this.counters[this.counters.length - 1]][1] << 3) - tState[1]) <= tState[3] && tIndex > 0) {
                                stepY = 1;
                            } else {
                                stepY = tState[3];
                            }
                        }
                        if (moved == 0) {
                            moved = chooseMove(tIndex, tState[0] + (this.counters[0] * stepX), tState[1] + (this.counters[1] * stepY));
                        }
                        byte ownerHit = 0;
                        if (moved == 0) {
                            ownerHit = isBlocked(tIndex, tState[0] + (this.counters[0] * stepX), tState[1] + (this.counters[1] * stepY), this.counters[2]);
                            if (tIndex == 0 && ownerHit == 1) {
                                // Try shorter steps until the player's car fits.
                                for (int scaled = stepY; scaled > 0; scaled--) {
                                    ownerHit = isBlocked(tIndex, tState[0] + (this.counters[0] * scaled), tState[1] + (this.counters[1] * scaled), this.counters[2]);
                                    if (ownerHit == 0) {
                                        stepX = scaled;
                                        stepY = scaled;
                                        tState[0] = tState[0] + (this.counters[0] * stepX);
                                        tState[1] = tState[1] + (this.counters[1] * stepY);
                                        break;
                                    }
                                }
                            }
                            if (ownerHit == 0) {
                                tState[0] = tState[0] + (this.counters[0] * stepX);
                                tState[1] = tState[1] + (this.counters[1] * stepY);
                                if (tIndex > 0) {
                                    tState[2] = this.counters[2];
                                }
                            }
                        }
                        // Any collision sends the player into state 3.
                        if ((moved == 1 || ownerHit == 1) && tIndex == 0) {
                            tState[5] = 3;
                        }
                    } else if (tState[5] == 3) {
                        // State 3 holds for six frames. [7] is reset only when [8] is 100, so
                        // otherwise the speed drops by one on every later frame, never below 1
                        // from a positive start.
                        tState[7]++;
                        if (tState[7] > 5) {
                            if (tState[8] == 100) {
                                if (tIndex > 0) {
                                    tState[5] = 1;
                                } else {
                                    tState[5] = 10;
                                }
                                tState[7] = 0;
                                tState[8] = 0;
                            } else if (tIndex == 0) {
                                tState[5] = 0;
                            }
                            int speed = tState[3];
                            tState[3] = speed - 1 == 0 ? 1 : speed - 1;
                        }
                    } else if (tState[5] == 10) {
                        // State 10 turns the car one heading step per frame, seven times, then
                        // sets it moving again.
                        tState[7]++;
                        if (tState[7] >= 8) {
                            tState[7] = 0;
                            tState[5] = 1;
                        } else {
                            tState[2] = (tState[2] + 1) % 8;
                        }
                    }
                    // Once a second: turbo countdown and fuel consumption.
                    if (System.currentTimeMillis() - this.frameTimes[tIndex] >= 1000 && this.moves > 20 && this.carState[tIndex][9] < this.lapsPerRace && tState[5] == 1) {
                        // While a turbo is held, menuScrollY counts up here. At 40 the saved speed
                        // returns and the use is counted. The -1 plus the increment below leave it
                        // at 0, so another turbo may start.
                        if (this.carState[0][15] > 0 && this.carState[0][14] < 3) {
                            if (menuScrollY == 40) {
                                this.carState[0][3] = this.carState[0][15];
                                this.carState[0][14]++;
                                this.carState[0][15] = 0;
                                menuScrollY = -1;
                            }
                            menuScrollY = menuScrollY + 1;
                        }
                        this.carState[tIndex][13]++;
                        // Once the player's fuel reaches 5 or less it is emptied. The check
                        // further up then holds the player at speed 1 unless a turbo is running.
                        if (this.carState[0][4] <= 5) {
                            this.carState[0][4] = 0;
                            this.carState[tIndex][13] = 0;
                        }
                        // Both fuel tables are indexed by completed laps (row) and speed 0..5
                        // (column). The outer condition keeps laps below lapsPerRace, at most 3,
                        // which matches the three rows. No fuel is taken while [15] is non-zero.
                        // frameTimes is only refreshed here, so in that case the outer check stays
                        // true on later frames.
                        if (tState[15] == 0 && this.carState[tIndex][13] >= this.fuelInterval[this.carState[tIndex][9]][this.carState[tIndex][3]]) {
                            this.carState[tIndex][13] = 0;
                            this.carState[tIndex][4] = this.carState[tIndex][4] - this.fuelCost[this.carState[tIndex][9]][this.carState[tIndex][3]];
                            if (this.carState[tIndex][4] <= 0) {
                                this.carState[tIndex][4] = 0;
                            }
                            this.frameTimes[tIndex] = System.currentTimeMillis();
                        }
                    }
                }
                boolean outsideCorner = true;
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // While the player is within x 0..53 and y 0..51, the mini map is drawn shifted to
                // the lower right instead of at the origin.
                if (this.carState[0][0] >= 0 && this.carState[0][0] <= 53 && this.carState[0][1] >= 0 && this.carState[0][1] <= 51) {
                    outsideCorner = false;
                }
                if (!outsideCorner) {
                    this.renderer.targetGraphics.translate(GameScreen.screenWidth - 25, GameScreen.screenHeight - 45);
                }
                int miniW = 3;
                int miniH = 10;
                int gridStep = -1;
                for (int rx = 1; rx < this.cells.length; rx++) {
                    drawSegment(rx, miniH, miniW);
                    int angle = directionOf((this.cells[rx][0] << 3) - (this.cells[rx - 1][0] << 3), (this.cells[rx][1] << 3) - (this.cells[rx - 1][1] << 3));
                    drawPlayer(this.cells[rx - 1][0] << 3, this.cells[rx - 1][1] << 3, angle, outsideCorner);
                }
                if (!outsideCorner) {
                    // The translation is cleared and applied again, so the car markers share the
                    // map's origin whatever the track drawing left behind.
                    this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
                    this.renderer.targetGraphics.translate(GameScreen.screenWidth - 25, GameScreen.screenHeight - 45);
                }
                // Car markers on the mini map.
                for (int tIndex = 0; tIndex < 3; tIndex++) {
                    // RGB colours: the player is yellow 0xFFFF33, car 1 green 0x33FF00, car 2
                    // white.
                    this.renderer.targetGraphics.setColor(tIndex == 0 ? 16777011 : tIndex == 1 ? 3407616 : 16777215);
                    // The position is in 8-pixel tiles, scaled by 10/100 and then by 3 with
                    // integer division. For example, x = 800 gives 100 tiles, then 10, then 30 + 4
                    // = 34.
                    this.renderer.targetGraphics.fillRect((this.carState[tIndex][0] >> 3) * miniH / 100 * miniW + 4, (this.carState[tIndex][1] >> 3) * miniH / 100 * miniW + 1, 2, 2);
                }
                if (!outsideCorner) {
                    this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
                }
                // The banner lasts 80 frames, about 6 s at 75 ms. It is only started for the
                // player on floors 0 and 1.
                if (lapBannerTimer > 0) {
                    this.canvas.drawText(new StringBuffer().append("Lap : ").append(this.carState[0][9]).append(" Ended").toString(), GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - 12, 17, 0);
                    lapBannerTimer--;
                }
                for (int tIndex = 0; tIndex < 3; tIndex++) {
                    drawEntity(tIndex);
                }
            } else if (this.count == 5) {
                drawBackdrop();
                if ((this.canvas.mode == 5 && (this.canvas.keyStates[8] || this.canvas.keyStates[GameScreen.keyLeft])) || (this.canvas.mode == 4 && this.canvas.keyStates[GameScreen.keyRight])) {
                    this.chosenFloor = -1;
                    this.bonus = 0;
                    this.canvas.resetKeys();
                    playerSlot = 0;
                    // Finishing floor index 3 ends the game instead of loading a fifth floor.
                    if (this.floorIndex + 1 >= 4) {
                        this.canvas.setSoftKeys(1);
                        break;
                    } else {
                        this.floorIndex++;
                        lapBannerTimer = 0;
                        this.levelIndex = (this.levelIndex != 3 ? this.floorIndex : this.levelIndex);
                        this.lapsPerRace = (this.floorIndex < 2 ? 2 + this.floorIndex : 1);
                        this.cells = this.floors[this.floorIndex];
                        initSprites(this.carState[0][10]);
                        for (int rx = 1; rx < this.cells.length; rx++) {
                            this.cells[rx][4] = 1;
                            this.cells[rx][3] = 1;
                            this.cells[rx][2] = 1;
                        }
                        this.count = 13;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        // The old tile map is dropped and a collection requested before loadLevel
                        // builds the next one.
                        TileBackground.tileMap = null;
                        System.gc();
                        try {
                            Thread.sleep(40);
                        } catch (Exception e2) {
                        }
                        loadLevel();
                        // After loading, the next floor is previewed (state 15), and the race
                        // starts on the confirm key.
                        this.count = 15;
                        this.renderer.setPosition(this.cells[0][0] << 3, this.cells[0][1] << 3);
                        this.moves = 0;
                        menuScrollY = 0;
                        this.canvas.setSoftKeys(4);
                    }
                }
                if (this.count != 15) {
                    drawScores(category, this.chosenFloor);
                }
            } else if (this.count == 15) {
                drawBackdrop();
                this.cells = this.floors[this.floorIndex];
                this.renderer.targetGraphics.translate((GameScreen.screenWidth >> 2) + 10, (GameScreen.screenHeight >> 2) + 5);
                for (int rx = 1; rx < this.cells.length; rx++) {
                    drawSegment(rx, 18, 5);
                }
                this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
                this.canvas.drawText(new StringBuffer().append("Floor ").append(this.floorIndex + 1).toString(), (GameScreen.screenWidth >> 2) + 9, GameScreen.screenHeight - (this.floorIndex < 2 ? 12 : 16), 20, 1);
                if (this.floorIndex < 2) {
                    this.canvas.drawText(new StringBuffer().append("Laps : ").append(this.lapsPerRace).toString(), (GameScreen.screenWidth >> 2) + 9, GameScreen.screenHeight - 22, 20, 1);
                }
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.count = 4;
                    this.exitCode = 0;
                    restartMusic();
                    this.canvas.setSoftKeys(0);
                }
                this.canvas.resetKeys();
            }
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            // Hold the frame rate at one frame per 75 ms.
            while (System.currentTimeMillis() - this.frameStart < 75) {
                Thread.yield();
            }
        }
        stopMusic();
    }

}
