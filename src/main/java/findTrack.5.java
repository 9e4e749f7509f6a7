import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class findTrack extends MIDlet implements Runnable
{
    public boolean running2;
    public static int carCount = 3;
    byte[][] table = {{1, 4, 4}, {4, 1, 4}, {4, 4, 1}};
    int currentIndex = -1;
    byte phase2 = (byte)0;
    public GameScreen canvas;
    public static Image[] bonusImages;
    public int cameraZoom;
    public int difficulty;
    int frameIndex2;
    int animFrame;
    int animTick;
    int baseX;
    boolean isFrozen;
    int baseY;
    int offsetX;
    boolean finished;
    int limitX;
    int bodyDy;
    int bodyDx;
    int crashTicks;
    int distance;
    boolean dirty;
    boolean gameOver;
    int hitIndex;
    int dirSign;
    int bestScore;
    int maxCharges;
    int energy;
    int popupType;
    int messageTimer;
    int focusIndex;
    boolean dropping;
    int bonusCount;
    int speedLevel;
    int initialLives;
    int chainCount;
    int keysHeld;
    int bombCount;
    int hitBonus;
    int coinCount;
    int bossHp;
    int forbiddenA;
    int forbiddenB;
    int countdownTicks;
    boolean isReady;
    TileBackground renderer = null;
    String message;
    int popupTimer;
    int flickerTick;
    int shotIndex;
    int[] history;
    int[] historyTimes;
    int moveCount;
    int lastMove;
    int aiTick;
    boolean blinking;
    Random randC;
    int flightTime;
    int lastKey;
    
    public void paint(final Graphics g) {
        switch (this.difficulty) {
            case 1: {
                this.drawGame(g);
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                // messageTimer is kept within 0..4, which selects strings 91..95 in turn across
                // runs.
                if (this.messageTimer > 4) {
                    this.messageTimer = 0;
                }
                if (this.messageTimer == 0) {
                    this.message = this.canvas.getString(91);
                }
                else if (this.messageTimer == 1) {
                    this.message = this.canvas.getString(92);
                }
                else if (this.messageTimer == 2) {
                    this.message = this.canvas.getString(93);
                }
                else if (this.messageTimer == 3) {
                    this.message = this.canvas.getString(94);
                }
                else if (this.messageTimer == 4) {
                    this.message = this.canvas.getString(95);
                }
                else if (this.messageTimer == 5) {
                    this.message = this.canvas.getString(96);
                }
                this.canvas.drawWrappedText(this.message, GameScreen.screenWidth, GameScreen.screenHeight / 12, 20, 17);
                this.canvas.drawGlyphs(String.valueOf(this.canvas.getString(39)) + " " + this.distance, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 17, 0);
                this.canvas.drawGlyphs(this.canvas.getString(126), GameScreen.screenWidth / 2, GameScreen.screenHeight * 2 / 3, 17, 0);
                break;
            }
        }
    }
    
    public void paintOverlay(final Graphics g, final int focus) {
    }
    
    public void drawGame(final Graphics g) {
        g.setColor(0);
        // The clear uses a fixed 176x220 area rather than the screen size.
        g.fillRect(0, 0, 176, 220);
        try {
            // animTick is between 0 and 3 here because it is reset at 4, so this picks bg1..bg4.
            // Transform 2 is Sprite.TRANS_MIRROR, which draws the same background flipped on the
            // left half.
            g.drawImage(findTrack.bonusImages[0 + this.animTick / 1], GameScreen.screenWidth / 2, 0, 20);
            g.drawRegion(findTrack.bonusImages[0 + this.animTick / 1], 0, 0, findTrack.bonusImages[0 + this.animTick / 1].getWidth(), findTrack.bonusImages[0 + this.animTick / 1].getHeight(), 2, 0, 0, 20);
            if (this.gameOver) {
                this.paintOverlay(g, this.hitIndex);
            }
            if (!this.isReady) {
                this.cameraZoom = 0;
                this.animTick = 0;
            }
            else if (!this.dirty) {
                ++this.animTick;
                ++this.bestScore;
            }
            this.tickAi();
            if (this.animTick % 1 == 0 && !this.dirty) {
                if (this.finished) {
                    if (this.cameraZoom == 0) {
                        this.bodyDx = 4;
                        this.bodyDy = 4;
                        this.frameIndex2 = 110;
                    }
                    else if (this.cameraZoom == 1) {
                        this.bodyDx = 6;
                        this.bodyDy = 2;
                        this.offsetX += 6;
                        this.frameIndex2 = 111;
                        this.moveRightGauge(false);
                        this.applySway(1);
                    }
                    else {
                        this.finished = false;
                        this.cameraZoom = 2;
                    }
                }
                if (this.isFrozen) {
                    if (this.cameraZoom == 0) {
                        this.bodyDx = 0;
                        this.bodyDy = 3;
                        this.frameIndex2 = 10;
                    }
                    else if (this.cameraZoom == 1) {
                        this.bodyDx = -2;
                        this.bodyDy = 2;
                        this.frameIndex2 = 11;
                        this.offsetX -= 6;
                        this.moveLeftGauge(false);
                        this.applySway(-1);
                    }
                    else {
                        this.isFrozen = false;
                        this.cameraZoom = 0;
                    }
                }
                if (!this.finished && !this.isFrozen) {
                    if (this.cameraZoom == 0) {
                        this.bodyDx = 0;
                        this.bodyDy = 0;
                        this.frameIndex2 = 8;
                    }
                    else if (this.cameraZoom == 1) {
                        this.bodyDx = 1;
                        this.bodyDy = 1;
                        this.frameIndex2 = 9;
                    }
                    else if (this.cameraZoom == 2) {
                        this.bodyDx = 4;
                        this.bodyDy = 0;
                        this.frameIndex2 = 108;
                    }
                    else if (this.cameraZoom == 3) {
                        this.bodyDx = 4;
                        this.bodyDy = 0;
                        this.frameIndex2 = 109;
                    }
                }
                ++this.cameraZoom;
                if (this.cameraZoom > 3) {
                    this.cameraZoom = 0;
                }
            }
            if (this.dirty) {
                this.isFrozen = false;
                this.finished = false;
                if (this.focusIndex == 1 || this.focusIndex == 0) {
                    this.focusIndex = -1;
                }
                // The post-increment compares the old value, so cameraZoom restarts at 0 on the
                // second fallen frame. From there it counts up to 6, which ends the run.
                if (this.crashTicks++ == 1) {
                    this.cameraZoom = 0;
                }
                ++this.animFrame;
                if (this.animFrame % 1 == 0) {
                    if (this.offsetX > this.limitX) {
                        if (this.cameraZoom == 0) {
                            this.frameIndex2 = 13;
                        }
                        else if (this.cameraZoom == 1) {
                            this.frameIndex2 = 12;
                        }
                        else if (this.cameraZoom == 2) {
                            this.frameIndex2 = 12;
                        }
                        else if (this.cameraZoom >= 6) {
                            this.frameIndex2 = 12;
                            this.dirty = false;
                            this.difficulty = 2;
                            this.canvas.setSoftKeys(3);
                            ++this.messageTimer;
                            this.isReady = false;
                            this.stopMusic();
                            this.canvas.resetKeys();
                        }
                    }
                    else if (this.offsetX < -this.limitX) {
                        if (this.cameraZoom == 0) {
                            this.frameIndex2 = 113;
                        }
                        if (this.cameraZoom == 1) {
                            this.frameIndex2 = 12;
                        }
                        else if (this.cameraZoom == 2) {
                            this.frameIndex2 = 12;
                        }
                        else if (this.cameraZoom >= 6) {
                            this.frameIndex2 = 12;
                            this.dirty = false;
                            this.difficulty = 2;
                            this.canvas.setSoftKeys(3);
                            ++this.messageTimer;
                            this.isReady = false;
                            this.stopMusic();
                            this.canvas.resetKeys();
                        }
                    }
                    else {
                        if (this.cameraZoom == 0) {
                            this.frameIndex2 = 10;
                        }
                        if (this.cameraZoom == 1) {
                            this.frameIndex2 = 10;
                        }
                        else if (this.cameraZoom == 2) {
                            this.frameIndex2 = 12;
                        }
                        else if (this.cameraZoom >= 6) {
                            this.frameIndex2 = 12;
                            this.difficulty = 2;
                            this.canvas.setSoftKeys(3);
                            ++this.messageTimer;
                            this.isReady = false;
                            this.stopMusic();
                            this.canvas.resetKeys();
                        }
                    }
                    ++this.cameraZoom;
                }
            }
            this.drawHud(g);
            // Past the third fall frame the lying-down frame 12 is forced, whichever way the stack
            // fell.
            if (this.dirty && this.cameraZoom > 2) {
                this.frameIndex2 = 12;
            }
            // Frame numbers above 100 mean "mirrored", so 110 draws image 10 flipped. Only slots
            // 8..13 hold character frames, so frameIndex2 must stay in 8..13 or 108..113.
            if (this.frameIndex2 > 100) {
                this.renderer.drawFrameMirrored(findTrack.bonusImages[this.frameIndex2 - 100], this.baseX + this.offsetX, this.baseY, 0, 62, 90);
            }
            else {
                g.drawImage(findTrack.bonusImages[this.frameIndex2], this.baseX + this.offsetX, this.baseY, 20);
            }
            // The drop side comes from the parity of maxCharges before this frame's drop adds a
            // block. An even count gives 1, which drops from the right edge.
            this.dirSign = ((this.maxCharges % 2 == 0) ? 1 : 0);
            this.drawStack(g, this.dirty, this.animFrame, this.cameraZoom);
            if (this.dropping && !this.dirty && !this.blinking) {
                this.drawDropper(g, this.dirSign);
            }
            // Distance grows by one metre every 15 ready, unfallen frames. A drop starts every 12
            // metres, which is every 180 such frames.
            if (this.bestScore >= 15) {
                ++this.distance;
                this.bestScore = 0;
                if (this.distance % 12 == 0) {
                    this.dropping = true;
                    this.gameOver = true;
                }
            }
            // A drop is completed only on the frame animTick reaches 4. That is also the frame
            // where the background index would run past bg4, so animTick is reset to 0 here.
            if (this.animTick >= 4) {
                if (this.dropping) {
                    if (!this.blinking) {
                        ++this.maxCharges;
                    }
                    // The stack is capped at 20 blocks. At the cap, blinking stops further growth
                    // and speedLevel is pinned at 6. Below the cap, every second block raises
                    // speedLevel and initialLives, and initialLives tops out at 10.
                    if (this.maxCharges >= 20) {
                        this.blinking = true;
                        this.maxCharges = 20;
                        this.speedLevel = 6;
                    }
                    else if (this.maxCharges % 2 == 0) {
                        if (this.speedLevel++ > 5) {
                            this.speedLevel = 5;
                        }
                        ++this.initialLives;
                        if (this.initialLives >= 10) {
                            this.initialLives = 10;
                        }
                    }
                    // A right-side drop moves the gauge one 6-unit step leftward and sways the
                    // stack left. A left-side drop does the mirror.
                    if (this.dirSign == 1) {
                        if (this.coinCount > 0) {
                            this.coinCount -= 6;
                            this.keysHeld -= this.chainCount;
                        }
                        else if (this.hitBonus <= 0) {
                            this.hitBonus -= 6;
                            this.bombCount -= this.chainCount;
                        }
                        this.addSway(this.initialLives, -1);
                    }
                    else {
                        if (this.hitBonus < 0) {
                            this.hitBonus += 6;
                            this.bombCount += this.chainCount;
                        }
                        else if (this.coinCount >= 0) {
                            this.coinCount += 6;
                            this.keysHeld += this.chainCount;
                        }
                        this.addSway(this.initialLives, 1);
                    }
                    // This shifts every offset up one slot so the new block at index 0 starts with
                    // offset 0. It needs the history array to hold maxCharges entries.
                    for (int j = this.maxCharges - 1; j >= 1; --j) {
                        this.history[j] = this.history[j - 1];
                        this.history[0] = 0;
                    }
                    this.dropping = false;
                    this.lastKey = 0;
                    this.bonusCount = 0;
                    this.shotIndex = 0;
                    this.moveCount = 0;
                }
                this.animTick = 0;
            }
            if (this.animFrame >= 4) {
                this.animFrame = 0;
            }
        }
        catch (Exception e) {
            System.out.println("Error" + e);
        }
        if (this.distance <= 1) {
            this.canvas.drawGlyphs(" " + this.distance + " Meter", GameScreen.screenWidth / 2, GameScreen.screenHeight - 24, 17, 0);
        }
        else {
            this.canvas.drawGlyphs(" " + this.distance + " Meters", GameScreen.screenWidth / 2, GameScreen.screenHeight - 24, 17, 0);
        }
        if (!this.dirty) {
            if (this.popupType == 1) {
                if (this.energy == 0) {
                    this.message = this.canvas.getString(87);
                }
                else if (this.energy == 1) {
                    this.message = this.canvas.getString(88);
                }
            }
            else if (this.popupType == 3) {
                if (this.energy == 0) {
                    this.message = this.canvas.getString(89);
                }
                else if (this.energy == 1) {
                    this.message = this.canvas.getString(90);
                }
            }
        }
        else {
            this.message = "";
        }
        // A popup stays for 10 frames. energy then flips between 0 and 1, so the next popup of the
        // same type uses the other string.
        if (this.popupType != 0) {
            ++this.popupTimer;
            if (this.popupTimer <= 10) {
                this.canvas.drawGlyphs(this.message, GameScreen.screenWidth / 2, 24, 17, 0);
                if (this.popupTimer >= 10) {
                    this.message = "";
                    this.popupType = 0;
                    this.popupTimer = 0;
                    if (this.energy == 0) {
                        this.energy = 1;
                    }
                    else {
                        this.energy = 0;
                    }
                }
            }
        }
        // message is reset to " " every frame, so each countdown label shows only on the exact
        // frames 10, 20, 30 and 40. At frame 50 play starts and resetState runs.
        if (!this.isReady) {
            this.message = " ";
            ++this.countdownTicks;
            if (this.countdownTicks == 10) {
                this.message = "3";
            }
            else if (this.countdownTicks == 20) {
                this.message = "2";
            }
            else if (this.countdownTicks == 30) {
                this.message = "1";
            }
            else if (this.countdownTicks == 40) {
                this.message = "Go";
            }
            this.canvas.drawGlyphs(this.message, GameScreen.screenWidth / 2, 24, 17, 0);
            if (this.countdownTicks >= 50) {
                this.countdownTicks = 0;
                this.isReady = true;
                this.message = "";
                this.focusIndex = 0;
                this.resetState();
            }
        }
    }
    
    public void drawStack(final Graphics g, final boolean hit, final int animFrame, int cameraZoom) {
        int dir = 0;
        int x = 74 + this.bodyDx + this.offsetX;
        final int y = 100 + this.bodyDy;
        int multiplier = 3;
        int add = 0;
        int ySpZ = 0;
        // The fall pose is only used from the second fallen frame on, so cameraZoom is forced to 0
        // until then.
        if (this.crashTicks <= 1) {
            cameraZoom = 0;
        }
        // When both gauges are back at zero, all block offsets and weights are cleared, and
        // moveCount restarts so the next sway recomputes weights.
        if (this.hitBonus == 0 && this.coinCount == 0) {
            for (int k = this.maxCharges - 1; k >= 0; --k) {
                this.history[k] = 0;
                this.historyTimes[k] = 0;
                this.moveCount = 0;
            }
        }
        if (!hit) {
            for (int i = 0; i < this.maxCharges; ++i) {
                final int rectWidth = 24;
                final int rectHeight = 18;
                int p = 2;
                int s = 4;
                s = ((i % 2 == 0) ? 4 : 0);
                p = 2;
                // Each block is a 24x18 window on the files.png strip. Drawing the strip shifted
                // by 24*s shows frame s, which is frame 4 for even blocks and frame 0 for odd
                // ones.
                g.setClip(x + this.history[i], y - (i * p + s / 4), rectWidth, rectHeight);
                g.drawImage(findTrack.bonusImages[14], x - rectWidth * s + this.history[i], y - (i * p + s / 4), 20);
            }
        }
        else {
            if (cameraZoom == 0) {
                dir = 5;
                ySpZ = 4;
                add = 0;
            }
            else if (cameraZoom == 1) {
                dir = 9;
                add = 15;
                ySpZ = 4;
            }
            else if (cameraZoom == 2) {
                dir = 12;
                ySpZ = 1;
                add = 40;
            }
            else if (cameraZoom >= 3) {
                dir = 15;
                add = 40;
                ySpZ = 1;
            }
            for (int i = 0; i < this.maxCharges; ++i) {
                final int rectWidth = 24;
                final int rectHeight = 18;
                final int sign = (i % 2 == 0) ? 1 : -1;
                // While falling, blocks fan out alternately left and right by dir and slide down
                // by add, both growing with the fall step.
                g.setClip(x + this.history[i] + add % this.maxCharges * -sign + dir * sign, y + i * ySpZ + add, rectWidth, rectHeight);
                int p = 2;
                int s = 4;
                s = multiplier + (i + 4) % 7 * sign;
                p = 2;
                g.drawImage(findTrack.bonusImages[14], x + this.history[i] + add % this.maxCharges * -sign + dir * sign - rectWidth * s, y + i * ySpZ + add, 20);
            }
        }
    }
    
    public void drawDropper(final Graphics g, final int moveIndex) {
        int ex = 0;
        int ey = 0;
        int offset = 0;
        // bonusCount steps the falling block through four positions. Moves from the right use
        // history[maxCharges - 2], so they need at least 2 blocks.
        if (this.animTick % 1 == 0) {
            ++this.bonusCount;
        }
        if (moveIndex == 1) {
            if (this.bonusCount == 0) {
                ex = GameScreen.screenWidth - 30;
                ey = 55;
                offset = 6;
            }
            else if (this.bonusCount == 1) {
                ex = this.offsetX + GameScreen.screenWidth - 50 + this.history[this.maxCharges - 2];
                ey = 55;
                offset = 5;
            }
            else if (this.bonusCount == 2) {
                if (this.focusIndex != 0) {
                    if (this.focusIndex == 1) {}
                }
                ex = this.offsetX + GameScreen.screenWidth - 60 + this.history[this.maxCharges - 2];
                ey = 60;
                offset = 5;
            }
            else if (this.bonusCount == 3) {
                ex = this.offsetX + GameScreen.screenWidth - 60 + this.history[this.maxCharges - 2];
                ey = 60;
                offset = 5;
            }
        }
        else if (this.bonusCount == 0) {
            ex = 10;
            ey = 55;
            offset = 1;
        }
        else if (this.bonusCount == 1) {
            ex = 30 + this.history[this.maxCharges - 2];
            ey = 55;
            offset = 2;
        }
        else if (this.bonusCount == 2) {
            ex = 40 + this.history[this.maxCharges - 2];
            ey = 60;
            offset = 2;
        }
        else if (this.bonusCount == 3) {
            ex = 40 + this.history[this.maxCharges - 2];
            ey = 60;
            offset = 2;
        }
        // Raising by maxCharges keeps the falling block above a taller stack.
        g.setClip(ex, ey - this.maxCharges, 24, 18);
        g.drawImage(findTrack.bonusImages[14], ex - 24 * offset, ey - this.maxCharges, 20);
    }
    
    public void tickAi() {
        ++this.aiTick;
        this.lastMove = this.chooseMove(this.speedLevel, this.aiTick);
        if (this.lastMove == 2) {
            if (!this.dropping && this.isReady) {
                this.addSway(this.initialLives, -1);
                this.moveLeftGauge(true);
            }
            this.lastMove = 3;
        }
        else if (this.lastMove == 5) {
            if (!this.dropping && this.isReady) {
                this.addSway(this.initialLives, 1);
                this.moveRightGauge(true);
            }
            this.lastMove = 3;
        }
        if (this.aiTick > 20) {
            this.aiTick = 0;
        }
        // Leaving the track on either side makes the stack fall. Its offsets are then held at zero
        // while it is down.
        if (Math.abs(this.offsetX) > this.limitX && !this.dirty) {
            this.dirty = true;
            this.focusIndex = 0;
        }
        if (this.dirty) {
            for (int i = this.maxCharges - 1; i >= 0; --i) {
                this.history[i] = 0;
            }
        }
    }
    
    /**
     * back = true pushes the gauge one step left. Otherwise it is a step of recovery: the left
     * part is emptied first, then the right part grows. Reaching zero shows popup 1.
     */
    public void moveLeftGauge(final boolean back) {
        if (back) {
            this.hitBonus -= 6;
            this.bombCount -= this.chainCount;
        }
        else if (this.hitBonus < 0) {
            this.hitBonus += 6;
            if (this.hitBonus == 0) {
                if (this.focusIndex != 1 && this.focusIndex == 0) {}
                this.popupType = 1;
            }
            this.bombCount += this.chainCount;
        }
        else {
            this.coinCount += 6;
            this.keysHeld += this.chainCount;
        }
        // The threshold is 10 / (initialLives - 1) * 6 with integer division, so initialLives must
        // not be 1, or this throws ArithmeticException. With initialLives 3 it is 10/2*6 = 30, and
        // with 4 it is 3*6 = 18. bossHp acts as a latch, so popup 3 fires once per crossing.
        if (this.coinCount < 10 / (this.initialLives - 1) * 6 && this.bossHp == 1) {
            this.bossHp = 0;
        }
        else if (this.hitBonus > -(10 / (this.initialLives - 1) * 6) && this.bossHp == 1) {
            this.bossHp = 0;
        }
        if (this.coinCount >= 10 / (this.initialLives - 1) * 6 && this.bossHp == 0) {
            this.bossHp = 1;
            this.popupType = 3;
        }
        else if (this.hitBonus <= -(10 / (this.initialLives - 1) * 6) && this.bossHp == 0) {
            this.bossHp = 1;
            this.popupType = 3;
        }
        // The gauges run from -36 to 36, which is six 6-unit steps each way.
        if (this.hitBonus <= -36) {
            this.hitBonus = -36;
        }
        if (this.coinCount >= 36) {
            this.coinCount = 36;
        }
    }
    
    /**
     * forward = true pushes the gauge one step right. Otherwise the right part is emptied first,
     * then the left part grows, and reaching zero shows popup 1.
     */
    public void moveRightGauge(final boolean forward) {
        if (forward) {
            this.coinCount += 6;
            this.keysHeld += this.chainCount;
        }
        else if (this.coinCount > 0) {
            this.coinCount -= 6;
            if (this.coinCount == 0) {
                if (this.focusIndex != 0 && this.focusIndex == 1) {}
                this.popupType = 1;
            }
            this.keysHeld -= this.chainCount;
        }
        else {
            this.hitBonus -= 6;
            this.bombCount -= this.chainCount;
        }
        // This side divides by initialLives, not initialLives - 1, so the two directions use
        // different thresholds. With initialLives 3 it is 10/3*6 = 18 here against 30 on the left.
        // initialLives must not be 0.
        if (this.coinCount < 10 / this.initialLives * 6 && this.bossHp == 1) {
            this.bossHp = 0;
        }
        else if (this.hitBonus > -(10 / this.initialLives * 6) && this.bossHp == 1) {
            this.bossHp = 0;
        }
        if (this.coinCount >= 10 / this.initialLives * 6 && this.bossHp == 0) {
            this.bossHp = 1;
            this.popupType = 3;
        }
        else if (this.hitBonus <= -(10 / this.initialLives * 6) && this.bossHp == 0) {
            this.bossHp = 1;
            this.popupType = 3;
        }
        if (this.coinCount >= 36) {
            this.coinCount = 36;
        }
        if (this.hitBonus <= -36) {
            this.hitBonus = -36;
        }
    }
    
    public void drawHud(final Graphics g) {
        // chainCount is the pixel step of the red bar per gauge step. With 9, four steps fill 36
        // of the 74-pixel half.
        if (this.initialLives == 3) {
            this.chainCount = 9;
        }
        else if (this.initialLives == 4) {
            this.chainCount = 14;
        }
        else if (this.initialLives == 5) {
            this.chainCount = 18;
        }
        else if (this.initialLives == 6 || this.initialLives == 7) {
            this.chainCount = 24;
        }
        else if (this.initialLives >= 8) {
            this.chainCount = 36;
        }
        // While standing, the red bar is capped at 65 pixels each way. Once fallen, the side the
        // stack fell to is filled to 72.
        if (this.keysHeld >= 65 && !this.dirty) {
            this.keysHeld = 65;
            this.bombCount = 0;
        }
        else if (this.keysHeld >= 68 || (this.offsetX > 0 && this.dirty && this.bombCount >= 0)) {
            this.keysHeld = 72;
            this.bombCount = 0;
        }
        if (this.bombCount <= -65 && !this.dirty) {
            this.keysHeld = 0;
            this.bombCount = -65;
        }
        else if (this.bombCount <= -65 || (this.offsetX < 0 && this.dirty && this.keysHeld <= 0)) {
            this.keysHeld = 0;
            this.bombCount = -72;
        }
        if (this.hitBonus == 0) {
            this.bombCount = 0;
        }
        else if (this.coinCount == 0) {
            this.keysHeld = 0;
        }
        g.setColor(0, 0, 0);
        g.fillRect(88, 5, 4, 8);
        g.fillRect(0, 0, 176, 40);
        g.setColor(0, 153, 0);
        g.fillRect(16, 5, 74, 8);
        g.setColor(0, 204, 255);
        g.fillRect(92, 5, 74, 8);
        g.setColor(255, 0, 0);
        // Red fills rightward from x=92 by keysHeld. For the left side, bombCount is negative and
        // fills leftward ending at x=90.
        g.fillRect(92, 6, this.keysHeld, 6);
        g.setColor(255, 0, 0);
        g.fillRect(90 + this.bombCount, 6, 0 - this.bombCount, 6);
    }
    
    public int chooseMove(final int level, final int ai) {
        int maxoffsetX = 10;
        // A move is chosen only when aiTick equals 10. tickAi wraps aiTick after 21, so this
        // happens once every 21 frames, and never while a block is dropping. Every other call
        // returns 3, which means no move.
        if (ai == 10 && !this.dropping) {
            if (level < 3) {
                maxoffsetX = 8;
            }
            if (level == 3) {
                maxoffsetX = 7;
                // forbiddenA and forbiddenB keep their last values, so after level 3 or 4 has set
                // them they still filter moves at later levels.
                this.forbiddenA = 1;
                this.forbiddenB = 5;
            }
            if (level == 4) {
                this.forbiddenA = 1;
                this.forbiddenB = 3;
                maxoffsetX = 6;
            }
            // nextInt() can be negative, so abs of the remainder gives 0..maxoffsetX-1. For
            // example, -13 % 8 is -5, which becomes 5.
            this.lastMove = Math.abs(this.randC.nextInt() % maxoffsetX);
            final int movemInt = this.lastMove;
            // With both gauges empty, the stack is pushed back inward at either edge. Otherwise
            // left and right are picked with equal odds.
            if (this.coinCount == 0 && this.hitBonus == 0) {
                if (Math.abs(this.offsetX) != this.limitX) {
                    return (this.lastMove < maxoffsetX / 2) ? 2 : 5;
                }
                if (this.offsetX == this.limitX) {
                    return 2;
                }
                if (this.offsetX == -this.limitX) {
                    return 5;
                }
            }
            // Moves 2 and 5 are gauge moves, and 0 and the forbidden values are excluded. From
            // level 5 on, forbiddenB is allowed again and the move follows the current lean: 2
            // while the left gauge or the top block is negative, 5 while the right one is
            // positive.
            if (this.lastMove != 2 && this.lastMove != 5 && this.lastMove != 0 && this.lastMove != this.forbiddenA && (this.lastMove != this.forbiddenB || (this.isFrozen && this.finished) || level >= 5)) {
                if (level > 4 && (!this.isFrozen || !this.finished) && (this.offsetX > 0 || this.offsetX < 0 || this.offsetX == 0)) {
                    if (this.hitBonus < 0 || this.history[this.maxCharges - 1] < 0) {
                        return 2;
                    }
                    if (this.coinCount > 0 || this.history[this.maxCharges - 1] > 0) {
                        return 5;
                    }
                }
            }
            else if (this.offsetX > 0 || this.offsetX < 0 || this.offsetX == 0) {
                if (this.hitBonus < 0 || this.history[this.maxCharges - 1] < 0) {
                    return 2;
                }
                if (this.coinCount > 0 || this.history[this.maxCharges - 1] > 0) {
                    return 5;
                }
            }
            return this.lastMove;
        }
        return 3;
    }
    
    public void applySway(final int sway) {
        ++this.moveCount;
        for (int i = this.maxCharges - 1; i >= 0; --i) {
            if (this.moveCount == 1) {
                // Per-block weights are fixed only on the first move after a reset. With
                // initialLives 5 and maxCharges 10, block 9 gets 5*9/10 = 4, and block 0 always
                // gets 0.
                this.historyTimes[i] = this.initialLives * i / this.maxCharges;
            }
        }
        for (int i = this.maxCharges - 1; i >= 0; --i) {
            if (sway == 0) {
                this.history[i] = this.history[i];
            }
            else {
                this.history[i] -= this.historyTimes[i] * sway;
            }
        }
        for (int i = this.maxCharges - 1; i >= 0; --i) {
            // The stack topples once any block sits 15 or more pixels from the bottom block's
            // offset. After that all offsets are zeroed so the fall animation draws an unskewed
            // stack.
            if (Math.abs(this.history[i]) - this.history[0] >= 15 && !this.dirty) {
                this.dirty = true;
                this.focusIndex = 0;
                System.out.println(this.offsetX);
            }
        }
        if (this.dirty) {
            for (int i = this.maxCharges - 1; i >= 0; --i) {
                this.history[i] = 0;
            }
        }
    }
    
    public void addSway(final int sway, final int mult) {
        ++this.moveCount;
        for (int i = this.maxCharges - 1; i >= 0; --i) {
            if (this.moveCount == 1) {
                this.historyTimes[i] = sway * i / this.maxCharges;
            }
            // mult is applied after the integer division, so the step is 0 or a whole number. With
            // sway 5 and maxCharges 10, block 9 moves 45/10 = 4 pixels and block 1 moves 0.
            this.history[i] += sway * i / this.maxCharges * mult;
        }
        for (int i = this.maxCharges - 1; i >= 0; --i) {
            if (Math.abs(this.history[i]) - this.history[0] >= 15 && !this.dirty) {
                this.dirty = true;
                this.focusIndex = 0;
            }
        }
        if (this.dirty) {
            for (int i = this.maxCharges - 1; i >= 0; --i) {
                this.history[i] = 0;
            }
        }
    }
    
    public void loadImages() {
        // Images are static and loaded once per VM. Slots 4..7 and 15 stay null. Slots 8..13 are
        // character1..6 and slot 14 is the block strip.
        if (findTrack.bonusImages != null) {
            return;
        }
        findTrack.bonusImages = new Image[16];
        try {
            for (int i = 0; i < 4; ++i) {
                findTrack.bonusImages[i] = Image.createImage("/stack/bg" + (i + 1) + ".png");
            }
            for (int i = 8; i < 13; ++i) {
                findTrack.bonusImages[i] = Image.createImage("/stack/character" + (i - 7) + ".png");
            }
            findTrack.bonusImages[13] = Image.createImage("/stack/character6.png");
            findTrack.bonusImages[14] = Image.createImage("/stack/files.png");
        }
        catch (Exception e) {
            System.out.println("Error in Creating Images " + e);
        }
        // initGame still runs if an image failed to load, leaving the later slots null.
        this.initGame();
        this.running2 = true;
    }
    
    protected void pauseApp() {
        // The resume flag is set only when the canvas is in mode 0.
        if (this.canvas.mode == 0) {
            this.canvas.resumeFlag = 1;
        }
    }
}
