/*
 * Runs a MIDlet with two mini-games picked from a text menu: a top-down chair race against two
 * computer cars on four waypoint tracks, and a side-view game where a walking character balances a
 * growing stack of files. The run thread shows the logo, loads saved scores, then loops at one
 * frame per 75 ms. Picking the race hands control to runGame until it returns, while the stack
 * game advances one paint per menu-loop frame through paint and drawGame. Both games draw into
 * renderer.targetGraphics, read canvas.keyStates and clear them with resetKeys once a press is
 * handled. Race state lives in the carState rows and the per-car flag columns of waypoints; stack
 * state lives in the gauge, bar and block offset fields shared by drawGame, tickAi and the sway
 * methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can build gameThread around this object; startApp starts
 * it and run drives both games until running turns false.
 */
public class findTrack extends MIDlet implements Runnable {
        /**
         * Screen-state codes for the static state field. run sets state to stateMenu on every menu
         * frame and to stateLoad just before a race begins.
         */
        public static int stateMenu = 0;
        public static int difficulty2  = 1;
        public static int stateOver  = 2;
        public static int statePause = 3;
        public static int stateWin  = 4;
        public static int stateLoad = 5;
        public static int state = stateMenu;
        
        /**
         * Index of the race-time table in scoreTables and nameTables. insertScore and drawScores
         * treat this table as one best time per floor instead of a sorted list.
         */
        public static int raceTable = 1;
        /**
         * Number of cars in a race. initCars builds exactly three carState rows and the race start
         * writes fuelTimes[0..2] and lapTimes[0..2] directly, so the loops over carCount rely on
         * this being 3.
         */
        public static int carCount = 3;
        public static int modeDefault  = 2;  
        public static int modeNone  = 0;
        public static int modeBall = 5;

        public static int modeAlt = 4;
        public static int modeMax = 6;
        /**
         * Number of the MIDI resource restartMusic loads; with modeDefault it opens "/2.mid".
         */
        public static int musicTrack  = modeDefault;  
        Player player ; 
        int layout[][] ;
        /**
         * Opponent start speeds, indexed by the player's car type carState[0][10] and then the
         * opponent's type. initCars only looks up pairs of different types, which land off the
         * diagonal.
         */
        byte   startSpeeds[][] = {
                    {1, 3, 3},
                    {3, 1, 3},
                    {3, 3, 1}
            };
            byte   altMoveCost[][] = {
                    {1,4, 4},
                    {4, 1, 4},
                    {4, 4, 1}   
            };
            byte   frameSetC[][] = {
                    {1, 3, 3},
                    {3, 1, 3},
                    {4, 3, 1}
            };
        /**
         * Holds the same values as fuelCost below, with rows by completed laps and columns by
         * speed 0..5.
         */
        byte stepCosts[][] = {
                    {0,0,   1, 2,   3, 4},
                    {0,0,   1, 1,   3, 2},
                    {0,0,   1, 2,   1, 4}
            };
        /**
         * Seconds between fuel deductions, indexed by completed laps and then speed. At lap 0 and
         * speed 2 the entry is 1, so fuel drops once a second; at lap 2 and speed 1 it is 3, so
         * every third second.
         */
        byte fuelInterval[][] = {
                    {0,0,   1, 1,   1, 1},
                    {0,0,   2, 1,   2, 1},
                    {0,0,   3, 3,   1, 3} 
            };
            
        /**
         * Per-car time of the last fuel deduction in milliseconds. It is first set when the race
         * starts moving at frame 20 and refreshed only when fuel is taken.
         */
        long[] fuelTimes;    
         /**
          * Per car, [0] is the race start time and [1] the finish time, both in milliseconds.
          * Start times are moved forward by the span of any pause so the result excludes it.
          */
         long[][] lapTimes; 
        
                
         long lastTime;
         /**
          * End time of the last pause, set when the pause menu is left with its first item.
          * runGame subtracts pauseStart from it and then zeroes both.
          */
         long pauseEnd;
         /**
          * Rows of the current floor: map x, map y in 8-pixel tiles, then a flag per car in
          * columns 2..4. Flag 1 means the car has not yet passed that waypoint on this lap; row 0
          * is the start with flags 0. The rows are shared with floors, so cleared flags stay in
          * the floor data.
          */
         int[][] waypoints;  
         /**
          * The four track layouts built by resetLevel; floorIndex picks one into waypoints.
          */
         int[][][] floors;
         /**
          * Output of findNextWaypoint and of the ram move in runGame: {x step, y step, heading,
          * waypoint index}. The index entry is read as nextStep[nextStep.length - 1].
          */
         int[] nextStep;       
        int raceScreen; 
        int cursor;  
        int[][] directions;
                
         /**
          * Laps needed to finish: 2 on floor 0, 3 on floor 1 and 1 on floors 2 and 3, set from
          * floorIndex in runGame.
          */
         int lapsPerRace = 2;                           
        /**
         * Index of the waypoint the player cleared most recently, -1 at race start.
         * findNextWaypoint uses it to re-arm waypoints when the player goes back past the previous
         * one.
         */
        int lastWaypoint = -1;
         /**
          * 1 while music is on. Toggled in the pause menu, saved by storeRecords, and checked by
          * stopMusic and restartMusic before touching the player.
          */
         int soundOn = 1;            
        /**
         * Highest floor index the player may start from the floor select screen; saved and loaded
         * by storeRecords.
         */
        int  unlockedFloor = 0;
        boolean firstFrame = true;   
        
        public GameScreen canvas;
        /**
         * Set by startApp and cleared by destroyApp; the run loop and runGame both stop when it is
         * false.
         */
        public boolean running = false;

        //gameplay variables
        long frameStart;
        int aimAngle2 = 233;

        int raceFrames;
        Thread gameThread;
        TileBackground renderer = null;            
        int hoverIndex = -1;

       
        /**
         * Six tables of five scores each, filled by initData and overwritten by a saved record;
         * nameTables is parallel, one name per score.
         */
        public static int[][] scoreTables;
        
        public static String[][] nameTables;
        
        public static String[] objectNames = { "chair" };
        /**
         * Images for the stack game, loaded once by loadImages: slots 0..3 hold the backgrounds,
         * 8..13 the character poses and 14 the sheet of file frames.
         */
        public static Image[] stackImages;    
        
   
  /**
   * Pixel position of the player's car, copied from carState[0] each race frame and used to scroll
   * the view.
   */
  int carX = 110, carY = 365;
   
 private static int spawnSeed;
    private static int lastSeed;
    private static int spawnCount = 0;            
               

 int score = 0; 
 int[][] hitBoxes = new int[][] { new int[0] }; 
 
        // sin(a) * 10000 for a = 0..90 degrees.
        private static short[] sineTable = {
                0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588,
                2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150,
                5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314,
                7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910,
                8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816,
                9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000
        };

 int hitCounter=0;

   
        int pivotY = 71;
        int powerLevel = 0;

        int phase = 0;

        boolean hasFocus = true;

        //flags
        boolean paused = false;
        boolean hasWon = false;
        boolean ballLaunched = false;
        
        boolean fired = false;
        int boundaryY = 0;

        int multiplier = 1;

        byte direction = 0;
        byte facing = 0;
        byte phase2 = 0;
        short spinTimer = 0;
        int power = 0;
        int recoil = 0;
        short keyHeld = 0;
        int cameraX = 0;
        int cameraY = 0;
	int ballX;
        int ballY;
        int animFrame;
    

	int fallTimer;
        int hitRadius=13;
        int bodyRadius=26;
        int crashTicks;
        int bounceOffset;
        int maxAmmo=2;
        
        int jumpTimer;



        int chargeTime;
        int ballSpeed;
        int tilt;

        boolean facingLeft;
        Random random = new Random();


       
        int aimAngle = 90;
        int jitter;
        
        int altitude = 20;
        int clubSpeed = 20;
         int airborneFlag;
        int ballState;
        int launchAngle = 90;
        int launchPower = 10;
        int wobble;
        
	int flightTime;


        int turnAngle = 90;

  

	int blinkTimer;
	int shakeTimer;
        int centerX;
        int centerY;

	int scrollX;
	int scrollY;



        int frameIndex;
        int flickerTick;
        int lives=0;
        int livesLeft = 3; 

        int offsetX ;
                               
      	int penalty ;
	int combo;
                
	boolean aimingActive;
	boolean ballLaunchedFlag;
	boolean isVisible;

        byte dropFlag;                        
                
        int exitCode;
        
        /**
         * Which stack-game screen paint draws: 1 is play, 2 the fall screen that waits for Yes or
         * No in run.
         */
        public int stackScreen = 1;              
                
	int countdownTicks;
	int stage = 1;

                
        int friction = 10;


	int coinCount2;


                int animTick;
                int leftGauge;
               

	int pauseTimer;
                public boolean showHelp;
                int popupType;
  /**
   * Text shown near the top of the stack game. The fall screen, the lean popups and the countdown
   * all write it, and the countdown resets it every frame while not ready.
   */
  String message = " ";
  /**
   * Counts falls; paint maps it to one of the fall-screen strings.
   */
  int fallMessage = 0;
  /**
   * Set to 0 when the character falls and to -1 again on the first fallen frame or by resetState;
   * no drawing in this class reads it.
   */
  int focusIndex = -1;
  /**
   * False during the countdown before a stack run; movement keys in run and animation in drawGame
   * wait for it.
   */
  boolean isReady = false;
  int idleCount = 44;
  int slotY = 63;
  int boardWidth = 118;
  int boardHeight = 99;
  boolean gameOver = false;
  int hitIndex = 0;
  int popupTimer = 0;
  int popupVariant = 0;
  /**
   * The character falls once tickAi sees abs(offsetX) above this, so the walkable range is -60..60
   * px.
   */
  int limitX = 60;
  final int halfWidth = 62;
  final int halfHeight = 90; 
    /**
     * Top-left of the character image before offsetX is added.
     */
    int baseX = 57;
  int baseY = 80;
  /**
   * Which of the falling block's positions drawDropper shows; reset to 0 when the block lands.
   */
  int dropStep = 0;

  /**
   * stackImages slot of the character pose to draw; values above 100 mean slot value minus 100,
   * drawn mirrored.
   */
  int playerFrame = 8;
  boolean steppingLeft = false;
  boolean steppingRight = false;
    /**
     * Frame counter of the current step, idle or fall animation; its meaning depends on
     * steppingLeft, steppingRight and fallen.
     */
    public int stepFrame = 0;
    /**
     * True from the moment the stack or the character falls until the fall animation ends the run.
     */
    boolean fallen = false;
    /**
     * Offset of the stack from its base position for the current pose, added by drawStack.
     */
    int bodyDx = 0;
    int bodyDy = 0;
    /**
     * Frames since distance last grew; 15 frames, about 1.1 s at 75 ms each, make one metre.
     */
    int metreTicks = 0;
    /**
     * Metres walked in the current run, shown on screen and on the fall screen.
     */
    int distance = 0;
    int totalScore = 0;
    final int tileSize = 24;
    final int tileHalf = 18;      
    final int hudY = 74;
    final int maxHp = 100;
        
    Random randA = new Random();
    Random randB = new Random();
    /**
     * Number of blocks in the stack, 6 after resetState and at most 20.
     */
    int blockCount = 6;
    int stepCount = 0;
    /**
     * Side the next block falls from, 1 for the right edge and 0 for the left; drawGame recomputes
     * it every frame.
     */
    int dropSide = 1;
    /**
     * Set once the stack holds 20 blocks; no more blocks drop after that.
     */
    boolean stackFull = false;
    int spareCount = 0;
    int nextTick = 0;   
    int shotIndex = 0; 
    /**
     * Random source for chooseMove.
     */
    Random randC = new Random();
    /**
     * Horizontal shift in pixels of each block; 25 slots leave room for the 20-block cap.
     */
    int[] blockOffsets = new int[25];
    /**
     * Per-block sway weights, set from swayStrength and the block's index on the first sway after
     * moveCount restarts.
     */
    int[] blockWeights = new int[25];
    /**
     * Counts 1..21 and wraps; chooseMove only picks a move when it equals 10.
     */
    int aiTick = 0;
    /**
     * How hard sway pushes blocks and how wide the bar steps are; starts at 3 and is capped at 10.
     */
    int swayStrength = 3;
    /**
     * Difficulty level passed to chooseMove; it rises with the stack height.
     */
    int speedLevel = 1;    
    int lastMove = 0;                       
    /**
     * Right lean in steps of 6, kept between 0 and 36; leftGauge is the left lean from 0 down to
     * -36.
     */
    int rightGauge = 0;
    int hitBonusRaw = 0;
    /**
     * Pixels the red HUD bar moves per gauge step, chosen by drawHud from swayStrength.
     */
    int barStep = 0;
    /**
     * 1 after a lean warning popup, so the warning fires once until the gauge drops back under the
     * threshold.
     */
    int leanLatch = 0;
    /**
     * Red bar lengths in pixels; leftBar is zero or negative and fills leftward.
     */
    int leftBar = 0;
    int rightBar = 0;
    int fuel = 0;
    /**
     * Random move values chooseMove treats like a non-push result; levels 3 and 4 set them.
     */
    int forbiddenA = 2;
    int forbiddenB = 5;
    
    /**
     * Number of sway calls since the last reset; the first call after a reset fixes blockWeights.
     */
    int moveCount = 0;
    /**
     * True from each twelfth metre until the next block lands in drawGame.
     */
    boolean dropping = false;
    int kills = 0;

          
    
    
    /**
     * Splits a velocity of half radius at angle into normal and tangent parts along the line from
     * (px, py) to (cx, cy), gives half the normal part to a resting second body, and returns that
     * body's heading. A fixedAngle other than -1 replaces the result with a mirror formula: angle
     * 45 with fixedAngle 90 gives (2 * 270 - 45 + 180) % 360 = 315.
     */
    private  int computeBounceAngle(int px, int py, int angle, int radius, int cx, int cy, int fixedAngle) {
			// cosine and sine are scaled by 10000, so dividing back leaves a whole-pixel vector;
			// angle 0 with radius 26 gives a = 13 and b = 0.
			long a = cosine(angle) * (radius >> 1) / 10000;
            long b = sine(angle) * (radius >> 1) / 10000;
            long b2 = 0;
            long a2 = 0;
			long dx = px - cx;
			long dy = py - cy;
            // The point must differ from the centre, because len divides the normal below.
            long len = isqrt(dx*dx + dy*dy);
            // The unit normal is kept in 8.8 fixed point, so each product with it is shifted right
            // by 8.
            long nx = (cx - px << 8) / len;
            long ny = (cy - py << 8) / len;
            long p1 = a * nx + b * ny >> 8;
            long p2 = b2 * nx + a2 * ny >> 8;
            long q1 = a * ny - b * nx >> 8;
            long q2 = b2 * ny - a2 * nx >> 8;
            long m1 = 25;
            long m2 = 0;
            long dp = p2 - p1;
            int restitution = 10;
            // With m2 and the second body's parts at zero, newP1 works out to dp / 2 and newP2 to
            // -dp / 2, so each body ends with half of the original normal speed.
            long newP1 = (m2 + restitution * m1 * dp / 10) / (m1 << 1);
			long newP2 = (m2 - restitution * m1 * dp / 10) / (m1 << 1);
            long a1 = newP1 * nx + q1 * ny >> 8;
            long a2p = newP2 * nx + q2 * ny >> 8;
            long b1 = newP1 * ny - q1 * nx >> 8;
            long b2p = newP2 * ny - q2 * nx >> 8;
            int newAngle = atan2Deg(a2p, b2p);
            if (fixedAngle != -1) { newAngle = (2 * (360 - fixedAngle) - angle + 180) % 360; }            
            
        return newAngle;
    }  
                        
    /**
     * Returns the heading in degrees of (x, y) in the game's convention, where positive y points
     * down the screen; (10, 10) gives 315 and (10, -10) gives 45.
     */
    public final int atan2Deg(long x, long y) 
    {
            // Points on an axis are answered directly, which also keeps isqrt and the loop from
            // seeing a zero vector.
            if (x == 0) return y > 0 ? 270 : 90;   // on y axis
            else if (y == 0) return x > 0 ? 0 : 180;   // on x axis
            long x2 = x;
            long y2 = y; 
            // Example: for (10, 10) the length is isqrt(200) = 14.
            long hyp = isqrt(x2*x2 + y2*y2);
            long triY = Math.abs(x2);
            // Finds the smallest a whose cosine, as hyp * sin(90 - a), falls below abs(x). For
            // (10, 10) a = 44 gives 14 * 7193 / 10000 = 10, not below 10, and a = 45 gives 9, so a
            // = 45. The loop returns by a = 90 at the latest, since abs(x) is positive there.
            for (int a=0; a<=90; a++) {
                    // The quadrant of (x, y) turns the angle a from the x axis into a full
                    // heading.
                    if (triY > hyp*sineTable[90-a]/10000) {
							return  x2 >= 0 && y2 >= 0 ? 360 - a : 
									x2 <= 0 && y2 <= 0 ? 180 - a :
									x2 <= 0 && y2 >= 0 ? 180 + a :
									x2 >= 0 && y2 <= 0 ?a: 370 ;
                    }
            }

		// Only reached if no angle in the loop matched.
		return  370;
    }
    
    // bitwise integer square root
	private static final int isqrt(long n) { 
        // Builds the root one bit at a time from 2^14 down, so the result is floor(sqrt(n)) for n
        // below 32768 squared. For n = 200 it keeps 8, then 12 (144), then 14 (196), and rejects
        // 15 (225).
        int root = 0;
        for (int bit = 16384; bit != 0; bit >>= 1) { 
                int candidate = root | bit;
                if (candidate * candidate <= n)  
                        root = candidate; 
        } 
        return root; 
	}
        
           /**
            * Opens "/" + val + ".mid" as a MIDI player and realizes it. If creation fails the
            * error is printed and player stays null.
            */
           public void loadMusic(int val) {
		try {
                    // Closing and dropping the old player and running gc before creating the next
                    // lets its resources and memory be reclaimed first.
                    if (player != null) player.close();
                    player = null;
                    System.gc();
                    player =
                    Manager.createPlayer(getClass().getResourceAsStream("/" + val + ".mid"), "audio/midi");
                    player.realize();
                }  catch (Exception e) {
                   System.out.println("ERROR LOADING SOUNDS");
                } 
        }
            /**
             * Stops and deallocates the player but keeps the object; does nothing while soundOn is
             * 0.
             */
            public void stopMusic() {
            if(soundOn==1){
		try {
                    if(player!=null){    
                      player.stop();                      
                       player.deallocate();    
                    }						
		} catch (Exception e) {
			System.out.println("ERROR stopping SOUNDS");
		} 
              } 
		
	}   
            /**
             * Reloads musicTrack from scratch and plays it with loop count -1, which repeats until
             * stopped. A failed load leaves player null, and the exception from using it is caught
             * here.
             */
            public void restartMusic() {
           if(soundOn==1){  
		try {						           
                  stopMusic();
                  loadMusic(musicTrack);
                  player.setLoopCount(-1);
		  player.start();
		} catch (Exception e) {
			System.out.println("ERROR stopping SOUNDS");
		} 
               }  		
	} 
    /**
     * Fixed-point start values use << 8 for 8.8 and << 7 for half the width in 8.8, as in the
     * other ball fields.
     */
    public findTrack()
    {             
                ballX = GameScreen.screenWidth - 20 << 7;
                ballY = GameScreen.screenHeight - 15 << 8;
                centerX = ((GameScreen.screenWidth - 7) << 7) + 10;
                centerY = ((GameScreen.screenHeight - 15) << 8) + 10;

    	            // The canvas is built before the renderer because the renderer takes its size
    	            // from canvas.screenWidth and screenHeight.
    	            canvas = new GameScreen(this);
             
                
                renderer = new TileBackground((short)canvas.screenWidth, 
                                (short)canvas.screenHeight); 
				// The buffer is created before the arrow offsets are set.
				renderer.createBuffer();
                                
                renderer.arrowOffsetX = 20;
                renderer.arrowOffsetY = 20;
                 
            
		Display.getDisplay(this).setCurrent(canvas);
    	    // The thread is only created here; startApp starts it.
    	    gameThread = new Thread(this) ;
        
    }        
    
                         
    /**
     * startApp may run again after pauseApp. running is already true then, so the thread is not
     * started a second time, which Thread.start would reject.
     */
    protected void startApp() throws MIDletStateChangeException {
    	if(!running)  
    		gameThread.start() ;                              
        running = true;
    }

    /**
     * Saves scores and settings before stopping the loops, since running false ends run and
     * runGame.
     */
    protected void destroyApp(boolean unconditional) {
    	
    	storeRecords((byte) 1);
    	running = false;
        notifyDestroyed(); 
        
    }

    /**
     * Thread body: loads data, waits for the first paint, shows the logo for at least 2 s, then
     * loops over the main menu and the stack game until running is false.
     */
    public void run() {
        // initData must come first, because loading the record writes into the tables it creates.
        initData();
        storeRecords((byte) 0);
        // Strings must be loaded before any getString call in the menus.
        canvas.loadStrings("/strings.dat");
        // The first paint makes renderer.targetImage and targetGraphics, which all drawing uses.
        while (renderer.targetGraphics == null) {
            canvas.repaint();
            canvas.serviceRepaints();
            Thread.yield();
        }
        // frameStart here marks when the logo appeared, for the 2 s wait below.
        frameStart = System.currentTimeMillis();
        renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + canvas.barHeight);
        renderer.targetGraphics.setColor(0);
        renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + canvas.barHeight);
        renderer.targetGraphics.drawImage(GameScreen.logoImage, GameScreen.screenWidth >> 1, (GameScreen.screenHeight + canvas.barHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
        canvas.repaint();
        canvas.serviceRepaints();
        // startApp sets running just after it starts this thread, so the logo waits for both.
        while (!running || System.currentTimeMillis() - frameStart < 2000) {
            Thread.yield();
        }
        // Menu items, drawn 12 px apart below the screen middle; selectedIndex 0..2 picks one.
        String[] items = {"Chair Race", "File Stack", "Exit"};
        canvas.selectedIndex = 0;
        canvas.setSoftKeys(1);
        canvas.resetKeys();
        // One pass per frame: either a stack-game frame or a menu frame, then repaint and a wait
        // to fill 75 ms.
        while (running) {
            frameStart = System.currentTimeMillis();
            // While a stack run is live the menu is not drawn; paint below draws the game frame.
            if (stackRunning) {
                // The file stack: Yes / No on the game-over screen, the pause menu and steps in play.
                if (stackScreen == 2) {
                    if (canvas.keyStates[GameScreen.keyRight]) {
                        initGame();
                    } else if (canvas.keyStates[GameScreen.keyLeft]) {
                        stackRunning = false;
                    }
                } else if (showMenu()) {
                    stackRunning = false;
                } else if (isReady && !fallen && !steppingLeft && !steppingRight
                        && (canvas.keyStates[Canvas.LEFT] || canvas.keyStates[Canvas.RIGHT])) {
                    // A step starts from its first pose, stepFrame 0.
                    steppingLeft = canvas.keyStates[Canvas.LEFT];
                    steppingRight = !steppingLeft;
                    stepFrame = 0;
                }
                paint(renderer.targetGraphics);
                // When the run ends, the menu highlight goes back to the File Stack item.
                if (!stackRunning) {
                    canvas.selectedIndex = 1;
                    canvas.setSoftKeys(1);
                }
            } else {
                state = stateMenu;
                drawBackdrop();
                for (int item = 0; item < items.length; item++) {
                    canvas.drawGlyphs(items[item], GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + item * 12, Graphics.TOP | Graphics.HCENTER, (canvas.selectedIndex == item) ? 0 : 1);
                }
                // Down wraps from the last item to the first; up from 0 wraps to items.length - 1,
                // which is 2.
                if (canvas.keyStates[Canvas.DOWN]) {
                    canvas.selectedIndex = (canvas.selectedIndex + 1) % items.length;
                }
                if (canvas.keyStates[Canvas.UP]) {
                    canvas.selectedIndex = (canvas.selectedIndex > 0) ? canvas.selectedIndex - 1 : items.length - 1;
                }
                if (canvas.keyStates[GameScreen.keyRight]) {
                    // Race: the race table receives scores, resetLevel allocates per-race arrays
                    // and runGame blocks until the race screens are left, after which releaseData
                    // frees the race images and map.
                    if (canvas.selectedIndex == 0) {
                        scoreTable = raceTable;
                        state = stateLoad;
                        resetLevel();
                        runGame();
                        releaseData();
                        canvas.selectedIndex = 0;
                        canvas.setSoftKeys(1);
                    } else if (canvas.selectedIndex == 1) {
                        // loadImages begins the first run; later runs begin here.
                        loadImages();
                        // loadImages sets stackRunning on its first call, so initGame only runs
                        // here on later visits.
                        if (!stackRunning) {
                            initGame();
                            stackRunning = true;
                        }
                    } else if (canvas.selectedIndex == 2) {
                        destroyApp(true);
                    }
                }
            }
            // Keys are cleared after every frame, so a press acts on one frame only.
            canvas.resetKeys();
            canvas.repaint();
            canvas.serviceRepaints();
            // Yields until 75 ms have passed since frameStart, which gives about 13 frames a
            // second.
            while (System.currentTimeMillis() - frameStart < 75) {
                Thread.yield();
            }
        }
    }

    // Called when the canvas comes back during play; the paint that follows opens the pause menu.
    public void resume() {
        canvas.repaint();
    }
    
  

   
    /**
     * Reflects angle when the ball at (x0, y0) with step (vx, vy), all in 8.8 fixed point, reaches
     * a wall of the pixel rectangle (x1, y1, width, height) while moving toward it. Left, right,
     * top and bottom are tested in that order, so only one wall reflects per call; an angle moving
     * away or not at a wall comes back unchanged.
     */
    private int reflectAngle(int x0, int y0, int vx, int vy, 
    		int angle, int x1, int y1, int width, int height) {
    	int ballSize = 3;
    	int ballSize2 = ballSize << 8;
                // Converts the rectangle to 8.8 fixed point to match the ball coordinates.
                int x = x1 << 8;  
                int y = y1 << 8;  
                int w = width << 8;
                int h = height << 8;
                        
                       if (x0 + vx <= x) { // on left side
                                if (vx < 0) {
                                        // Left wall: 135 becomes 45, and 225 becomes 540 - 225 =
                                        // 315.
                                        angle = angle < 180 ? Math.abs(180 - angle) :
                                                270 + (270 - angle);
                                int delta = x - (x0 + ballSize2);
                                }
                        } else {
                                // The ball's width is added on the right and bottom tests because
                                // x0 and y0 are its top-left.
                                if (x0 + ballSize2 + vx >= x + w) { // on right side
                                        if (vx > 0) {
                                                angle = angle < 90 ? 90 + (90-angle) : 
                                                        270 + (270 - angle);
                                int delta = (x + w) - ((x0 - ballSize2));
                                     }
                                } else {
                                        if (y0 + vy <= y) { // on top
                                                if (vy < 0) {
                                                        // Top wall: 45 becomes 315, flipping the vertical
                                                        // part under the game's y-down angles.
                                                        angle = Math.abs(360 - angle);
                                int delta = y - ((y0 + ballSize2));
                                            }
                                        } else {
                                                if ((y0 + ballSize2 + vy >= y + h)) { // on bottom
                                                        if (vy > 0) {
                                                                angle = Math.abs(360 - angle);
                                int delta = (y + h) - ((y0 - ballSize2));
                                                        }
                                                }
                                        }
                                }
                        }
                return angle;   
        }  
      
        
         /**
          * Cosine scaled by 10000 from the quarter-wave table: cosine(120) = -sineTable[30] =
          * -5000. The angle must be non-negative, since a negative remainder passes the first test
          * and indexes past the table's 91 entries.
          */
         public static final int cosine(int angle) {
                angle %= 360;
                if (angle <= 90) return sineTable[90-angle];
                if (angle >  90 && angle <= 180) return -sineTable[angle-90];
                if (angle > 180 && angle <= 270) return -sineTable[270-angle];
                if (angle > 270 && angle <= 360) return  sineTable[angle-270];
                return 0;
        } 
         /**
          * Returns minus the usual sine, so angles 0..180 point up the screen where y grows
          * downward: sine(30) = -5000 and sine(270) = sineTable[90] = 10000.
          */
         public static final int sine(int angle) {
                angle %= 360;
                if (angle <= 90) return -sineTable[angle];
                if (angle >  90 && angle <= 180) return -sineTable[180-angle];
                if (angle > 180 && angle <= 270) return  sineTable[angle-180];
                if (angle > 270 && angle <= 360) return  sineTable[360-angle];
                return 0;
        }

	/**
	 * Resets the ball-game fields; carX and carY get random cells, 5..9 and 0..2.
	 */
	public void reset() {
		keyHeld = 0;
		fired = false;
		pivotY=71;
		multiplier = 1;
		phase2 = 0;
		spinTimer = 0;
		ballLaunched = false;
		flightTime = 0;
		ballX = canvas.screenWidth  / 2 - 35 << 8;
		ballY = canvas.screenHeight - 45 << 8;
		ballState = 0;
		aimAngle2 = 90;
		powerLevel =9;
		power=10;
		recoil=0;
		animFrame=0;
		phase=0;
                carX = 5+Math.abs(random.nextInt())%5;
                carY =Math.abs(random.nextInt())%3;
                direction = 0;
                facing = 0;
                hasFocus = true;
	}
	
         
       /**
        * The tilt uses facingLeft from the previous call, and a new random facingLeft is chosen at
        * the end for the next one.
        */
       public void respawn() {
     	 if (facingLeft)  { 
             tilt = 128;
         	} else { 
         tilt = 0;
         } 
         frameIndex = 0;
         centerX = ((canvas.screenWidth - 7) << 7) + 19;
         centerY = ((canvas.screenHeight - 15) << 8) + 18;
         aimingActive = true;
 		 ballLaunchedFlag = false;
 		 wobble = 0;
 		 jitter= (1+Math.abs(random.nextInt())%10);
                 crashTicks=0;
                 chargeTime=0;

        aimAngle2 = 90;
        flightTime = 0;
		ballState = 0;
		ballX = canvas.screenWidth  - 20 << 7;
		ballY = canvas.screenHeight - 15 << 8;

		// nextInt() % 2 is 0, 1 or -1, and only 0 counts, so about half the calls face left.
		facingLeft = random.nextInt() % 2 == 0 ? true: false;
         dropFlag = 0;
	}
	
	
	/**
	 * Orange backdrop for the menus and race screens, covering the screen plus the 20 px bar below
	 * it, with the patch image centred at the top.
	 */
	private void drawBackdrop() {
		renderer.targetGraphics.setClip(0,0,
			canvas.screenWidth, canvas.screenHeight + 20); 
		renderer.targetGraphics.setColor(0xFDAB21);
		renderer.targetGraphics.fillRect(0,0, 
			canvas.screenWidth, canvas.screenHeight + 20);
		// The patch is centred horizontally with its top at y = 1.
		renderer.targetGraphics.drawImage(canvas.patchImage, canvas.screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
	}                  

    /**
     * Index of the score table that insertScore writes and runGame's score screen shows.
     */
    public static int scoreTable = modeDefault;
    int[][] carState;
    long pauseStart;
    /**
     * Current race floor, 0..3; it picks the waypoints, the barriers loadLevel adds and the laps
     * per race.
     */
    int floorIndex;
    /**
     * Row of the score just placed, or -1; while it is set, drawScores lets the player edit that
     * name.
     */
    int newScoreRow = -1;
    /**
     * Camera lead toward the player's heading, kept between -8 and 8 in steps of 4.
     */
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    /**
     * Letter of the name being edited.
     */
    int nameCursor = 0;
    public boolean active;
    int pauseCount;
    int tickCount;
    int turnCount;
    int holdCount;

    /**
     * Pause menu. It returns false at once unless the confirm key is down; otherwise it runs its
     * own loop until Continue (false) or a confirmed quit (true). Music is stopped on entry and
     * restarted only by Continue.
     */
    boolean showMenu() {
        if (this.canvas.keyStates[GameScreen.keyRight]) {
            this.canvas.resumeFlag = 0;
            pauseCount = 0;
            if (this.canvas.keyStates[GameScreen.keyRight]) {
                stopMusic();
            }
            // If the menu ends with quit, pauseStart stays set until resetLevel zeroes it before
            // the next race.
            pauseStart = System.currentTimeMillis();
            this.canvas.resetKeys();
            int selected = 0;
            this.canvas.setSoftKeys(1);
            while (true) {
                this.renderer.targetGraphics.setColor(0x000000);
                this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + this.canvas.barHeight);
                // Items are strings 21..23; the middle one gets " On" or " Off". The y expression
                // reduces to half the screen height minus 12 plus 12 per row.
                for (int itemIndex = 21; itemIndex <= 23; itemIndex++) {
                    this.canvas.drawGlyphs(this.canvas.getString(itemIndex) + ((itemIndex == 21 + 1) ? ((soundOn == 1) ? " On" : " Off") : ""), GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - (((23 - 21) * 12) >> 1) - 10 + (itemIndex - 21) * 12 + 10, Graphics.TOP | Graphics.HCENTER, (selected == (itemIndex - 21)) ? 0 : 1);
                }

                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.canvas.resetKeys();
                    if (selected == 0) {
                        restartMusic();
                        this.canvas.setSoftKeys(0);
                        this.canvas.resetKeys();
                        // pauseEnd is reset here, and pauseStart was taken when the menu
                        // opened. Together they mark the span the game was paused.
                        pauseEnd = System.currentTimeMillis();
                        return false;
                    }
                    if (selected == 1) {
                        // Toggling only changes soundOn; the choice takes effect when Continue
                        // calls restartMusic.
                        soundOn = (soundOn == 1) ? 0 : 1;
                    }
                    if (selected == 2) {
                        this.canvas.setSoftKeys(3);
                        // Quit confirmation screen
                        while (true) {
                            this.renderer.targetGraphics.setColor(0x000000);
                            this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + this.canvas.barHeight);
                            this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + this.canvas.barHeight);
                            this.canvas.drawGlyphs(this.canvas.getString(8), GameScreen.screenWidth >> 1, (GameScreen.screenHeight + this.canvas.barHeight) >> 1, Graphics.TOP | Graphics.HCENTER, 0);
                            // Confirm quits; selectedIndex -1 leaves no menu item highlighted on
                            // return.
                            if (this.canvas.keyStates[GameScreen.keyRight]) {
                                this.canvas.setSoftKeys(1);
                                this.canvas.selectedIndex = -1;
                                this.canvas.resetKeys();
                                return true;
                            }
                            // Left cancels and goes back to the pause list, which is redrawn on
                            // its next pass.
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
                // Up and down wrap over the three items like the main menu.
                if (this.canvas.keyStates[Canvas.DOWN]) {
                    selected = (selected + 1) % 3;
                }
                if (this.canvas.keyStates[Canvas.UP]) {
                    selected = (selected > 0) ? selected - 1 : 2;
                }
                this.canvas.resetKeys();
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
        }
        return false;
    }

    /**
     * Draws a score table on the backdrop; when selectedRow is a row, that name can be edited
     * first and its current letter blinks.
     */
    void drawScores(int tableIndex, int selectedRow) {
        if (selectedRow != -1) {
            editName(tableIndex);
        }
        this.renderer.targetGraphics.setColor(0xFDAB21);
        this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
        this.renderer.targetGraphics.drawImage(GameScreen.patchImage, GameScreen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        this.canvas.drawGlyphs(this.canvas.getString(12 + tableIndex), GameScreen.screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER, 1);

        int xOffset = 0;
        StringBuffer buffer = new StringBuffer(0);
        // animFrame cycles 0..9. The blink test animFrame / 2 % 2 == 0 blanks the letter at 0, 1,
        // 4, 5, 8 and 9.
        if (animFrame > 8) {
            animFrame = 0;
        } else {
            animFrame++;
        }

        for (int row = 0; row < scoreTables[tableIndex].length; row++) {
            buffer.setLength(0);
            String entryName = nameTables[tableIndex][row];
            // Blink the character being edited
            if (selectedRow == row && animFrame / 2 % 2 == 0) {
                StringBuffer buffer1 = new StringBuffer(entryName);
                buffer1.setCharAt(nameCursor, ' ');
                entryName = buffer1.toString();
            }
            // The race table shows one best time per floor for rows 0..3. A time of 90 s shows as
            // 1:30, and 65 s as 1:05 with the zero padding.
            if (tableIndex == raceTable) {
                if (row > 3) {
                    continue;
                }
                buffer.append(" Floor " + (row + 1));
                buffer.append('.');
                buffer.append(' ');
                int secs = scoreTables[tableIndex][row] % 60;
                buffer.append(entryName + " " + scoreTables[tableIndex][row] / 60 + ":" + ((secs >= 10) ? "" + secs : "0" + secs));
            } else {
                buffer.append(row + 1);
                buffer.append('.');
                buffer.append(' ');
                buffer.append(entryName);
                buffer.append(' ');
                // Spaces go in before the last character, the trailing space, until the text is 10
                // long: "1. JACK " gains two, then the score follows.
                while (buffer.length() < 10) {
                    buffer.insert(buffer.length() - 1, ' ');
                }
                buffer.append(scoreTables[tableIndex][row]);
                xOffset = 25;
            }
            this.canvas.drawGlyphs(buffer.toString(), xOffset, 100 + row * 12, 25, 0);
        }
    }

    /**
     * Default names and scores for all six tables; storeRecords overwrites them when a saved
     * record exists.
     */
    private static void initData() {
        nameTables = new String[][]{new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}, new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"}};
        // Race table defaults, index 1, are best times in seconds for floors 1..4: 300, 480, 90
        // and 120. Its fifth entry is not drawn.
        scoreTables = new int[][]{new int[]{60, 50, 40, 30, 20}, new int[]{300, 480, 90, 120, 90}, new int[]{-10, -5, 0, 5, 10}, new int[]{30, 25, 20, 15, 10}, new int[]{60, 50, 40, 30, 20}, new int[]{70, 60, 50, 30, 20}};
    }

    /**
     * Mode 0 loads the scores and settings from record 1 and mode 1 saves them there. Both
     * branches must keep the same field order: for each of the 6 tables, every entry as a UTF name
     * then an int score, followed by soundOn and unlockedFloor.
     */
    private void storeRecords(byte mode) {
        RecordStore store = null;
        try {
            // Opened with create set, so the first run gets an empty store and the load branch
            // finds no records.
            store = RecordStore.openRecordStore("office", true);
            if (mode == 0) {
                DataInputStream stream;
                // With no records the defaults from initData stay in place.
                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    if (record != null) {
                        ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                        stream = new DataInputStream(bytesIn);
                        for (int i = 0; i < 6; i++) {
                            for (byte index = 0; index < scoreTables[i].length; index++) {
                                nameTables[i][index] = stream.readUTF();
                                scoreTables[i][index] = stream.readInt();
                            }
                        }
                        soundOn = stream.readInt();
                        unlockedFloor = stream.readInt();
                        stream.close();
                        bytesIn.close();
                    }
                }
            } else if (mode == 1) {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);
                for (int i = 0; i < 6; i++) {
                    for (byte index = 0; index < scoreTables[i].length; index++) {
                        dataOut.writeUTF(nameTables[i][index]);
                        dataOut.writeInt(scoreTables[i][index]);
                    }
                }
                dataOut.writeInt(soundOn);
                dataOut.writeInt(unlockedFloor);
                byte[] data = bytesOut.toByteArray();
                dataOut.close();
                bytesOut.close();
                // The first record added to an empty store gets ID 1, which is the ID both
                // branches use afterwards.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            // Any exception is swallowed, and the store is closed. A read that fails partway leaves
            // the fields read so far updated and the rest unchanged.
            store.closeRecordStore();
        } catch (Exception ex) {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Exception closeEx) { }
            }
        }
    }

    /**
     * When the value places, newScoreRow is set to the row written. Otherwise it keeps its
     * previous value, which resetLevel sets to -1.
     */
    private void insertScore(int value, boolean descending) {
        // Writes value into the current table. The race table keeps one best time per floor and
        // replaces it only with a strictly lower time; the others keep a sorted list of five and
        // drop the last entry.
        int[] scores = scoreTables[scoreTable];
        String[] names = nameTables[scoreTable];
        if (scoreTable == raceTable) {
            // Example: floor 2 holding 90 s and a new time of 75 s stores 75 and sets newScoreRow
            // to 2; an equal time is not stored.
            if (scores[floorIndex] > value) {
                scores[floorIndex] = value;
                newScoreRow = floorIndex;
            }
        } else if (descending) {
            // Descending: the value goes above the first entry it matches or beats. With {60, 50,
            // 40, 30, 20} and 45 it lands at row 2, giving {60, 50, 45, 40, 30}.
            for (byte pos = 0; pos < scores.length; pos++) {
                if (scores[pos] <= value) {
                    // Entries below pos shift down one and the last falls off. names[pos] is left
                    // holding the shifted name, which editName then changes.
                    for (byte shift = (byte) (scores.length - 1); shift > pos; shift--) {
                        scores[shift] = scores[shift - 1];
                        names[shift] = names[shift - 1];
                    }
                    newScoreRow = pos;
                    scores[pos] = value;
                    break;
                }
            }
        } else {
            // Ascending: the value goes above the first entry that is equal or larger, for tables
            // where lower is better.
            for (byte pos = 0; pos < scores.length; pos++) {
                if (scores[pos] >= value) {
                    for (byte shift = (byte) (scores.length - 1); shift > pos; shift--) {
                        scores[shift] = scores[shift - 1];
                        names[shift] = names[shift - 1];
                    }
                    newScoreRow = pos;
                    scores[pos] = value;
                    break;
                }
            }
        }
    }

    /**
     * Frees the race images, map and per-race arrays after runGame, then asks for garbage
     * collection.
     */
    private void releaseData() {
        // 14 matches the number of sprite frames runGame creates.
        for (int i = 0; i < 14; i++) {
            renderer.spriteFrames[i] = null;
        }
        renderer.spriteFrames = null;
        renderer.backImage = null;
        renderer.tileSheet = null;
        carState = null;
        waypoints = null;
        directions = null;
        nextStep = null;
        fuelTimes = null;
        TileBackground.tileMap = null;
        lapTimes = null;
        System.gc();
    }

    /**
     * Allocates the per-race arrays and rebuilds the four tracks, so every race started from the
     * menu begins with fresh waypoint flags.
     */
    private void resetLevel() {
        fuelTimes = new long[carCount];
        carY = 0;
        carX = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        raceFrames = 0;
        floorIndex = 0;
        floors = new int[4][][];
        // Waypoint rows are {x, y, flag car 0, flag car 1, flag car 2} in 8-pixel tiles. The start
        // row has flags 0 and every later row starts at 1, pending.
        floors[0] = new int[][]{new int[]{13, 100, 0, 0, 0}, new int[]{13, 37, 1, 1, 1}, new int[]{25, 10, 1, 1, 1}, new int[]{73, 10, 1, 1, 1}, new int[]{59, 41, 1, 1, 1}, new int[]{41, 61, 1, 1, 1}, new int[]{41, 101, 1, 1, 1}, new int[]{78, 101, 1, 1, 1}, new int[]{78, 120, 1, 1, 1}, new int[]{13, 120, 1, 1, 1}, new int[]{13, 100, 1, 1, 1}};
        floors[1] = new int[][]{new int[]{13, 100, 0, 0, 0}, new int[]{13, 37, 1, 1, 1}, new int[]{25, 10, 1, 1, 1}, new int[]{73, 10, 1, 1, 1}, new int[]{78, 101, 1, 1, 1}, new int[]{78, 120, 1, 1, 1}, new int[]{13, 120, 1, 1, 1}, new int[]{13, 100, 1, 1, 1}, new int[]{13, 100, 1, 1, 1}};
        floors[2] = new int[][]{new int[]{41, 61, 0, 0, 0}, new int[]{41, 120, 1, 1, 1}, new int[]{13, 120, 1, 1, 1}, new int[]{13, 37, 1, 1, 1}, new int[]{25, 10, 1, 1, 1}, new int[]{73, 10, 1, 1, 1}, new int[]{78, 101, 1, 1, 1}, new int[]{78, 120, 1, 1, 1}};
        floors[3] = new int[][]{new int[]{52, 120, 0, 0, 0}, new int[]{13, 120, 1, 1, 1}, new int[]{13, 37, 1, 1, 1}, new int[]{25, 10, 1, 1, 1}, new int[]{73, 10, 1, 1, 1}, new int[]{59, 41, 1, 1, 1}, new int[]{41, 61, 1, 1, 1}, new int[]{41, 100, 1, 1, 1}, new int[]{70, 97, 1, 1, 1}, new int[]{70, 65, 1, 1, 1}};
        waypoints = floors[floorIndex];
        // Unit steps for headings 0..7, clockwise from up: 0 is (0, -1), 2 is (1, 0), 4 is (0, 1),
        // 6 is (-1, 0).
        directions = new int[][]{new int[]{0, -1}, new int[]{1, -1}, new int[]{1, 0}, new int[]{1, 1}, new int[]{0, 1}, new int[]{-1, 1}, new int[]{-1, 0}, new int[]{-1, -1}};
        this.renderer.arrowOffsetX = this.renderer.arrowOffsetY = 20;
        lapTimes = new long[carCount][2];
        nextStep = new int[4];
        // No row is being named until insertScore places a score.
        newScoreRow = -1;
        pauseEnd = 0L;
        pauseStart = 0L;
    }

    /**
     * Stamps 3x3 blocks with centres every 4 columns and every 3 rows from (x1, y1) through (x2,
     * y2). For example (65, 60, 81, 60) puts centres at columns 65, 69, 73, 77 and 81 on row 60.
     * Their tiles 97..105 exceed 37, so isBlocked treats them as walls.
     */
    private void fillRegion(int x1, int y1, int x2, int y2, int tile) {
        for (; x1 <= x2; x1 += 4) {
            for (int y = y1; y <= y2; y += 3) {
                setTileBlock(x1, y);
            }
        }
    }

    // Writes a 3x3 block of tiles 97..105 centred on (x, y)
    void setTileBlock(int x, int y) {
        // The map is row-major, index x + y * mapCols, so x must be 1..mapCols-2 and y
        // 1..mapRows-2 for all nine writes to land inside.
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

    /**
     * Builds the three car rows for the current waypoints and floor, with the player in row 0 and
     * carType as the player's car type.
     */
    private void initCars(int carType) {
        // Columns: 0 and 1 are x and y in pixels, 2 heading 0..7, 3 speed, 4 fuel, 5 movement
        // state (0 stopped, 1 moving, 3 bumped, 10 spinning), 7 animation and recovery count, 8
        // bump mark, 9 laps done, 10 car type, 11 waypoints cleared since the last speed change,
        // 12 speed phase, 13 seconds since fuel was last taken, 14 turbos used and 15 the speed
        // saved during a turbo.
        carState = null;
        // Each row is one car. Positions are the first waypoint scaled by 8; for example, 13 << 3
        // = 104. Column 10 gets carType, +1 and +2 mod 3. carType must be 0..2 so these
        // three values are distinct and valid startSpeeds indices.
        carState = new int[][]{new int[]{waypoints[0][0] << 3, waypoints[0][1] << 3, 0, 0, 250, 0, 0, 0, 0, 0, carType, 0, 1, 0, 0, 0}, new int[]{(waypoints[0][0] << 3) - 70, (waypoints[0][1] << 3) - 75, 0, 2, 250, 0, 0, 0, 0, 0, (carType + 1) % 3, 0, 1, 0, 0, 0}, new int[]{(waypoints[0][0] << 3) - 30, (waypoints[0][1] << 3) - 40, 0, 2, 250, 0, 0, 0, 0, 0, (carType + 2) % 3, 0, 1, 0, 0, 0}};
        // Columns 10 differ between cars, so this lookup lands off the diagonal of startSpeeds and
        // always yields 3.
        carState[1][3] = startSpeeds[carState[0][10]][carState[1][10]];
        carState[2][3] = startSpeeds[carState[0][10]][carState[2][10]];
        // Floor 1 starts everyone with more fuel, 400 against 250; floors 2 and 3 move the grid
        // and face the cars down (4) or left (6).
        if (floorIndex == 1) {
            carState[0][2] = carState[1][2] = carState[2][2] = 0;
            carState[0][4] = carState[1][4] = carState[2][4] = 400;
        } else if (floorIndex == 2) {
            carState[0][0] = (waypoints[0][0] << 3) + 30;
            carState[0][1] = (waypoints[0][1] << 3) - 45;
            carState[1][0] = (waypoints[0][0] << 3) - 5;
            carState[1][1] = (waypoints[0][1] << 3) - 18;
            carState[2][0] = (waypoints[0][0] << 3) - 55;
            carState[2][1] = (waypoints[0][1] << 3) + 30;
            carState[0][2] = carState[1][2] = carState[2][2] = 4;
        } else if (floorIndex == 3) {
            carState[0][0] = (waypoints[0][0] << 3) + 30;
            carState[0][1] = (waypoints[0][1] << 3) + 30;
            carState[1][0] = waypoints[0][0] << 3;
            carState[1][1] = waypoints[0][1] << 3;
            carState[2][0] = (waypoints[0][0] << 3) - 50;
            carState[2][1] = (waypoints[0][1] << 3) - 30;
            carState[0][2] = carState[1][2] = carState[2][2] = 6;
        }
        // No waypoint is cleared yet on the new race.
        lastWaypoint = -1;
    }

    /**
     * Reads the tile map from the "/chair/Map" resource, then adds this floor's barriers with
     * fillRegion. Read errors are ignored.
     */
    private void loadLevel() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/chair/Map"));
            loadMap(stream);
            stream.close();
        } catch (Exception ex) {
        }
        // Each floor closes different map areas, so one shared map serves four tracks.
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

    /**
     * Fuel taken per deduction, indexed by completed laps and speed 0..5. At lap 0 and speed 5 it
     * is 4 each second, so 250 fuel lasts about a minute at full speed.
     */
    byte[][] fuelCost = {{0, 0, 1, 2, 3, 4}, {0, 0, 1, 1, 3, 2}, {0, 0, 1, 2, 1, 4}};

    // Main game loop: floor select, player select, the race and the result screens.
    private void runGame() {
        // Laps finished by all cars together in the current race.
        int lapsFinished = 0;
        // Frames before opponent 1 may ram the player again.
        int bumpCooldown = 0;
        // Car type picked on the select screen, 0..2.
        int characterIndex = 0;
        String[] playerNames = {"Player 1", "Player 2", "Player 3"};
        Random rng = new Random();
        // Frames left for the "Lap : n Ended" banner.
        int lapBannerTimer = 0;
        try {
            // Frames 0..3, 5..8 and 9..12 are the three car types, one frame set per heading
            // group; 4 holds the arrows and 13 the HUD panel.
            this.renderer.spriteFrames = new Image[14];
            for (int spriteIndex = 0; spriteIndex < 14; spriteIndex++) {
                this.renderer.spriteFrames[spriteIndex] = Image.createImage("/chair/" + spriteIndex + ".png");
            }
        } catch (Exception e) {
            System.out.println("loading Sprte " + e);
        }
        this.renderer.loadImage("chair/til.PNG");
        GameScreen.scrollOffset = 0;
        // Picks one of strings 54..57 for the intro text; during a race the same variable serves
        // as the turbo timer, and on the result screens as the message string.
        long messageIndex = (54 + Math.abs(rng.nextInt() % 4));
        // raceScreen is the screen state: 14 intro text, 9 character select, 7 floor select, 13
        // loading, 4 race, 11 win, 12 lose, 5 scores, 15 next-floor preview.
        this.raceScreen = 14;
        // previousState and exitCode are kept here without being read by the loop.
        int previousState = -1;
        this.canvas.resetKeys();
        this.canvas.setSoftKeys(4);
        this.exitCode = 0;
        // showMenu is only called in the race state (raceScreen 4). A true result ends the loop, as
        // does running turning false.
        while (this.running && !(this.raceScreen == 4 && showMenu())) {
            // Floor select: a preview of the track, its laps, a lock note and arrows toward
            // neighbouring floors.
            if (this.raceScreen == 7) {
                drawBackdrop();
                this.waypoints = this.floors[this.floorIndex];
                // The preview uses scale 18 and zoom 5: waypoint x 13 maps to 13 * 18 / 100 * 5 =
                // 10 px, after the integer division.
                this.renderer.targetGraphics.translate((GameScreen.screenWidth >> 2) + 10, (GameScreen.screenHeight >> 2) + 5);
                // Same values as the formula used when the race starts: 2, 3, then 1.
                this.lapsPerRace = this.floorIndex == 0 ? 2 : this.floorIndex == 1 ? 3 : 1;
                for (int segIndex = 1; segIndex < this.waypoints.length; segIndex++) {
                    drawSegment(segIndex, 18, 5);
                }
                this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
                this.canvas.drawGlyphs("Floor " + (this.floorIndex + 1), (GameScreen.screenWidth >> 2) + 9, GameScreen.screenHeight - (this.floorIndex < 2 ? 12 : 16), Graphics.TOP | Graphics.LEFT, 1);
                if (this.floorIndex < 2) {
                    this.canvas.drawGlyphs("Laps : " + this.lapsPerRace, (GameScreen.screenWidth >> 2) + 9, GameScreen.screenHeight - 22, Graphics.TOP | Graphics.LEFT, 1);
                }
                // A floor past unlockedFloor is shown but cannot be started; the confirm key checks
                // the same condition.
                if (this.floorIndex > this.unlockedFloor) {
                    this.canvas.drawGlyphs("Locked", (GameScreen.screenWidth >> 2) + 8, GameScreen.screenHeight - 38, Graphics.TOP | Graphics.LEFT, 0);
                }
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                this.renderer.targetGraphics.setColor(0);
                // Right arrow only while a higher floor exists, left only above floor 0.
                if (this.floorIndex + 1 < this.floors.length) {
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) + 42, GameScreen.screenHeight - 12, ((GameScreen.screenWidth >> 1) + 42) - 5, (GameScreen.screenHeight - 12) - 3);
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) + 42, GameScreen.screenHeight - 12, ((GameScreen.screenWidth >> 1) + 42) - 5, (GameScreen.screenHeight - 12) + 3);
                }
                if (this.floorIndex - 1 >= 0) {
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) - 55, GameScreen.screenHeight - 12, ((GameScreen.screenWidth >> 1) - 55) + 5, (GameScreen.screenHeight - 12) - 3);
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) - 55, GameScreen.screenHeight - 12, ((GameScreen.screenWidth >> 1) - 55) + 5, (GameScreen.screenHeight - 12) + 3);
                }
                // Left and right change the shown floor; the confirm key starts it if unlocked.
                if (this.canvas.keyStates[Canvas.LEFT]) {
                    if (this.floorIndex - 1 >= 0) {
                        this.floorIndex--;
                    }
                } else if (this.canvas.keyStates[Canvas.RIGHT]) {
                    if (this.floorIndex + 1 < this.floors.length) {
                        this.floorIndex++;
                    }
                } else if (this.canvas.keyStates[GameScreen.keyRight]) {
                    if (this.unlockedFloor >= this.floorIndex) {
                        this.canvas.resetKeys();
                        this.canvas.clearSoftKeys();
                        // Screen 13 is set and painted before the car setup and map load, which
                        // can take a moment.
                        this.lapsPerRace = this.floorIndex < 2 ? 2 + this.floorIndex : 1;
                        this.raceScreen = 13;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        // This must run before characterIndex is reset below.
                        initCars(characterIndex);
                        loadLevel();
                        // Starts the view at the first waypoint, scaled from tiles to pixels.
                        this.renderer.setPosition(this.waypoints[0][0] << 3, this.waypoints[0][1] << 3);
                        lapsFinished = 0;
                        bumpCooldown = 0;
                        characterIndex = 0;
                        // The race uses messageIndex as the turbo timer, so it must start at 0.
                        messageIndex = 0;
                    }
                }
                // Screen 13 only lasts until the end of this branch; the race starts on the next
                // pass.
                if (this.raceScreen == 13) {
                    this.raceScreen = 4;
                    this.exitCode = 0;
                    restartMusic();
                    this.canvas.setSoftKeys(0);
                }
                this.canvas.resetKeys();
            } else if (this.raceScreen == 14) {
                drawBackdrop();
                this.canvas.drawWrappedText(this.canvas.getString((int) messageIndex), GameScreen.screenWidth, GameScreen.screenHeight / 12, 60, 17);
                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.raceScreen = 9;
                    this.canvas.setSoftKeys(4);
                    this.canvas.resetKeys();
                    messageIndex = 0;
                }
            } else if (this.raceScreen == 11) {
                // Win screen: shows a random win string and the finish time.
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                this.renderer.targetGraphics.setColor(0);
                this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                // Seconds between start and finish; 95 s shows as "Time : 1:35".
                int totalDelta = ((int) ((this.lapTimes[0][1] - this.lapTimes[0][0]) / 1000L));
                this.canvas.drawText(this.canvas.getString((int) messageIndex), GameScreen.screenWidth, (GameScreen.screenHeight + 16) / 12, 40);
                this.canvas.drawGlyphs("Time : " + totalDelta / 60 + ":" + (totalDelta % 60 >= 10 ? "" + totalDelta % 60 : "0" + totalDelta % 60), (GameScreen.screenWidth >> 1) - 40, ((GameScreen.screenHeight + 16) >> 1) + 40, 35, 0);
                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    // The scores screen below reads canvas.mode 5 or 4 to pick which keys leave
                    // it.
                    this.canvas.setSoftKeys(this.newScoreRow != -1 ? 5 : 4);
                    this.raceScreen = 5;
                    this.canvas.resetKeys();
                }
            } else if (this.raceScreen == 12) {
                // Lose screen: left or the no command returns to the main menu, right retries the
                // same floor.
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                this.renderer.targetGraphics.setColor(0);
                this.renderer.targetGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                this.canvas.drawText(this.canvas.getString((int) messageIndex), GameScreen.screenWidth, (GameScreen.screenHeight + 16) / 12, 40);
                this.canvas.drawGlyphs(this.canvas.getString(126), (GameScreen.screenWidth >> 1) - 40, ((GameScreen.screenHeight + 16) >> 1) + 40, 35, 0);
                // Breaking out ends runGame, so run frees the race data next.
                if (this.canvas.keyStates[GameScreen.keyLeft] || (this.canvas.currentCommand == this.canvas.noCommand)) {
                    this.canvas.setSoftKeys(1);
                    break;
                } else {
                    if (this.canvas.keyStates[GameScreen.keyRight]) {
                        this.canvas.resetKeys();
                        this.raceScreen = 13;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        lapsFinished = 0;
                        this.lapsPerRace = (this.floorIndex < 2 ? 2 + this.floorIndex : 1);
                        this.waypoints = this.floors[this.floorIndex];
                        // The flags must be reset because findNextWaypoint cleared them during the
                        // lost race.
                        for (int rx = 1; rx < this.waypoints.length; rx++) {
                            this.waypoints[rx][4] = 1;
                            this.waypoints[rx][3] = 1;
                            this.waypoints[rx][2] = 1;
                        }
                        // This uses carState[0][10] instead of characterIndex, which is reset to 0
                        // further down.
                        initCars(this.carState[0][10]);
                        this.raceScreen = 4;
                        this.exitCode = 0;
                        this.renderer.setPosition(this.waypoints[0][0] << 3, this.waypoints[0][1] << 3);
                        this.raceFrames = 0;
                        bumpCooldown = 0;
                        characterIndex = 0;
                        messageIndex = 0;
                        restartMusic();
                        this.canvas.setSoftKeys(0);
                    }
                    this.canvas.resetKeys();
                }
            } else if (this.raceScreen == 9) {
                drawBackdrop();
                // The portrait is the first frame of each car type's sprite set.
                Image portrait = characterIndex == 0 ? this.renderer.spriteFrames[0] : (characterIndex == 1 ? this.renderer.spriteFrames[5] : this.renderer.spriteFrames[9]);
                this.renderer.drawFrameMirrored(portrait, (GameScreen.screenWidth >> 2) + 23, GameScreen.screenHeight >> 1, 0, 40, 40);
                this.canvas.drawGlyphs(playerNames[characterIndex], GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + 40, Graphics.TOP | Graphics.HCENTER, 1);
                if (this.canvas.keyStates[Canvas.LEFT]) {
                    if (characterIndex - 1 >= 0) {
                        characterIndex--;
                    }
                } else if (this.canvas.keyStates[Canvas.RIGHT]) {
                    if (characterIndex + 1 < playerNames.length) {
                        characterIndex++;
                    }
                }
                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.raceScreen = 7;
                    this.canvas.setSoftKeys(4);
                    this.canvas.resetKeys();
                }
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                this.renderer.targetGraphics.setColor(0);
                if (characterIndex + 1 < playerNames.length) {
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) + 42, (GameScreen.screenHeight >> 1) + 5, ((GameScreen.screenWidth >> 1) + 42) - 5, ((GameScreen.screenHeight >> 1) + 5) - 3);
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) + 42, (GameScreen.screenHeight >> 1) + 5, ((GameScreen.screenWidth >> 1) + 42) - 5, ((GameScreen.screenHeight >> 1) + 5) + 3);
                }
                if (characterIndex - 1 >= 0) {
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) - 42, (GameScreen.screenHeight >> 1) + 5, ((GameScreen.screenWidth >> 1) - 42) + 5, ((GameScreen.screenHeight >> 1) + 5) - 3);
                    this.renderer.targetGraphics.drawLine((GameScreen.screenWidth >> 1) - 42, (GameScreen.screenHeight >> 1) + 5, ((GameScreen.screenWidth >> 1) - 42) + 5, ((GameScreen.screenHeight >> 1) + 5) + 3);
                }
                this.canvas.resetKeys();
            } else if (this.raceScreen == 4) {
                // Shift the race clocks by the time spent paused.
                if (this.pauseStart > 0) {
                    // Only start times move, so finish minus start no longer counts the pause.
                    long pausedFor = this.pauseEnd - this.pauseStart;
                    for (int tIndex = 0; tIndex < carCount; tIndex++) {
                        this.lapTimes[tIndex][0] += pausedFor;
                    }
                    this.pauseStart = 0;
                    this.pauseEnd = 0;
                }
                this.raceFrames++;
                this.frameStart = System.currentTimeMillis();
                // The first 20 frames are a start delay, 1.5 s at 75 ms each. At frame 20 all cars
                // start moving, the per-car clocks begin and the player gets speed 1. Later checks
                // for raceFrames > 20 keep steering from starting the car, and keep fuel use off,
                // before then.
                if (this.raceFrames == 20) {
                    for (int tIndex = 0; tIndex < carCount; tIndex++) {
                        this.carState[tIndex][5] = 1;
                    }
                    this.fuelTimes[0] = this.fuelTimes[1] = this.fuelTimes[2] = System.currentTimeMillis();
                    this.lapTimes[0][0] = this.lapTimes[1][0] = this.lapTimes[2][0] = System.currentTimeMillis();
                    this.carState[0][3] = 1;
                }
                // waypoints[rx][2..4] are per-car flags for each segment, set to 1 at race start. When
                // a car's flag on the last segment is no longer 1, that car has crossed the line.
                // Cars are checked in order 0..2, so the player wins a same-frame tie.
                for (int tIndex = 0; tIndex < carCount; tIndex++) {
                    if (this.waypoints[this.waypoints.length - 1][2 + tIndex] != 1) {
                        // A car on its last lap finishing here ends the race; the first car in
                        // this loop to finish decides win or lose.
                        if (this.carState[tIndex][9] >= this.lapsPerRace) {
                            this.carState[tIndex][9]++;
                            this.lapTimes[tIndex][1] = System.currentTimeMillis();
                            if (tIndex == 0 && this.raceFrames > 20) {
                                // Score in whole seconds from start to finish.
                                insertScore(((int) (this.lapTimes[tIndex][1] - this.lapTimes[tIndex][0])) / 1000, true);
                                rng.nextInt();
                                // Picks one of strings 64..66; the range checks only matter if the
                                // random value fell outside.
                                messageIndex = (64 + Math.abs(rng.nextInt()) % 3);
                                if (messageIndex >= 64) {
                                    if (messageIndex > 67) {
                                        messageIndex = 64;
                                    }
                                } else {
                                    messageIndex = 64;
                                }
                                this.raceScreen = 11;
                                this.canvas.setSoftKeys(4);
                                stopMusic();
                            } else {
                                rng.nextInt();
                                // Opponents finishing first pick one of strings 58..63.
                                messageIndex = (58 + Math.abs(rng.nextInt() % 6));
                                if (messageIndex >= 58) {
                                    if (messageIndex > 63) {
                                        messageIndex = 58;
                                    }
                                } else {
                                    messageIndex = 58;
                                }
                                this.raceScreen = 12;
                                this.canvas.setSoftKeys(3);
                                stopMusic();
                            }
                            break;
                        } else {
                            // lapsFinished counts the laps finished by all three cars together.
                            // Reaching 3 * lapsPerRace stops the checking for this frame.
                            lapsFinished++;
                            this.carState[tIndex][9]++;
                            // Once every car has finished every lap, the check stops for this
                            // frame.
                            if (lapsFinished == carCount * this.lapsPerRace) {
                                break;
                            }
                            // The lap banner shows only for the player and only on floors with
                            // more than one lap.
                            if (this.floorIndex < 2 && tIndex == 0) {
                                lapBannerTimer = 80;
                            }
                            // If the car has laps left, all its waypoint flags are re-armed;
                            // opponents also restart their speed-phase counters.
                            for (int rx = 1; rx < this.waypoints.length; rx++) {
                                if (this.carState[tIndex][9] < this.lapsPerRace) {
                                    this.waypoints[rx][2 + tIndex] = 1;
                                    if (tIndex > 0) {
                                        this.carState[tIndex][11] = 1;
                                        this.carState[tIndex][12] = 1;
                                    }
                                }
                            }
                        }
                    }
                }
                // Per-car update. The key handling sits inside this loop, but each handled key
                // clears the key states, so a press acts on the first pass only.
                for (int tIndex = 0; tIndex < carCount; tIndex++) {
                    int[] tState = this.carState[tIndex];
                    // Up raises the player's speed to at most 5 while fuel remains; down lowers it
                    // to at least 1.
                    if (this.canvas.keyStates[Canvas.UP] && this.carState[0][4] > 0) {
                        if (this.carState[0][3] + 1 < 6) {
                            this.carState[0][3]++;
                        }
                        this.canvas.resetKeys();
                    } else if (this.canvas.keyStates[Canvas.DOWN]) {
                        this.carState[0][3] = (this.carState[0][3] - 1) > 0 ? this.carState[0][3] - 1 : this.carState[0][3];
                        this.canvas.resetKeys();
                    } else if (this.canvas.keyStates[Canvas.LEFT]) {
                        // Steering is locked while bumped. A stopped car starts moving once the
                        // start delay is over and the spot two steps ahead is clear.
                        if (this.carState[0][5] != 3) {
                            int angle = this.carState[0][2];
                            // Left turns counterclockwise and wraps 0 to 7; right turns clockwise
                            // with % 8.
                            angle = angle == 0 ? 7 : angle - 1;
                            this.carState[0][2] = angle;
                            byte occupied = isBlocked(0, this.carState[0][0] + (this.directions[angle][0] * 2), this.carState[0][1] + (this.directions[angle][1] * 2), angle);
                            if (this.carState[0][5] == 0 && this.raceFrames > 20 && occupied == 0) {
                                this.carState[0][5] = 1;
                            }
                        }
                        this.canvas.resetKeys();
                    } else if (this.canvas.keyStates[Canvas.RIGHT]) {
                        if (this.carState[0][5] != 3) {
                            int angle = (this.carState[0][2] + 1) % 8;
                            this.carState[0][2] = angle;
                            byte occupied = isBlocked(0, this.carState[0][0] + (this.directions[angle][0] * 2), this.carState[0][1] + (this.directions[angle][1] * 2), angle);
                            if (this.carState[0][5] == 0 && this.raceFrames > 20 && occupied == 0) {
                                this.carState[0][5] = 1;
                            }
                        }
                        this.canvas.resetKeys();
                    } else if (this.canvas.keyStates[Canvas.FIRE]) {
                        // During a race messageIndex doubles as the turbo timer. It must be 0, so
                        // no turbo is running, and fewer than three turbos may have been used. The
                        // current speed goes into carState[0][15] so it can be restored.
                        if (this.carState[0][14] < 3 && messageIndex == 0) {
                            this.carState[0][15] = this.carState[0][3];
                            this.carState[0][3] = 5;
                            this.canvas.resetKeys();
                        }
                    }
                    // Ease the camera offset towards the player's heading.
                    if (this.carState[0][5] != 10 && this.carState[0][5] != 3) {
                        // Headings 0 and 4 pull cameraOffsetY to -8, and 2 and 6 to +8, while
                        // easing X to 0. Headings 1 and 5 pull X to +8, and 3 and 7 to -8, while
                        // easing Y to 0. The block runs once per car pass, so it can move 4 px up
                        // to three times a frame.
                        if ((this.carState[0][2] % 4 & 1) == 0) {
                            if (cameraOffsetX > 0) {
                                cameraOffsetX -= 4;
                            }
                            if (cameraOffsetX < 0) {
                                cameraOffsetX += 4;
                            }
                            if ((this.carState[0][2] % 4 & 2) == 0) {
                                if (cameraOffsetY > -8) {
                                    cameraOffsetY -= 4;
                                }
                            } else {
                                if (cameraOffsetY < 8) {
                                    cameraOffsetY += 4;
                                }
                            }
                        } else {
                            if (cameraOffsetY > 0) {
                                cameraOffsetY -= 4;
                            }
                            if (cameraOffsetY < 0) {
                                cameraOffsetY += 4;
                            }
                            if ((this.carState[0][2] % 4 & 2) == 0) {
                                if (cameraOffsetX < 8) {
                                    cameraOffsetX += 4;
                                }
                            } else {
                                if (cameraOffsetX > -8) {
                                    cameraOffsetX -= 4;
                                }
                            }
                        }
                    }
                    // An empty tank without a turbo drops the player to speed 1.
                    if (this.carState[0][4] <= 0 && this.carState[0][15] == 0) {
                        this.carState[0][3] = 1;
                    }
                    // Player's pass only: centre the view on the car plus the camera lead.
                    if (tIndex == 0) {
                        this.carX = this.carState[0][0];
                        this.carY = this.carState[0][1];
                        this.renderer.scrollTo((short) ((this.carX + cameraOffsetX) - (GameScreen.screenWidth >> 3) * 4), (short) ((this.carY + cameraOffsetY) - (((GameScreen.screenHeight >> 3) - 2) * 4 + 8)));
                    }
                    // Only moving cars advance: state 1 or another positive value that is not 3 or
                    // 10.
                    if (tState[5] > 0 && tState[5] != 3 && tState[5] != 0 && tState[5] != 10) {
                        byte moved = 0;
                        findNextWaypoint(tIndex);
                        // Opponent 1 rams the player when within 30 px on both axes. It heads
                        // toward the player, the player is turned one step clockwise and set
                        // moving, and moved = 1 skips this pass's own step.
                        if (tIndex == 1 && tState[5] == 1 && bumpCooldown == 0) {
                            int ox = this.carState[0][0] - tState[0];
                            int oy = this.carState[0][1] - tState[1];
                            if (Math.abs(ox) <= 30 && Math.abs(oy) <= 30) {
                                if (this.carState[0][3] == 0) {
                                    this.carState[0][3] = 1;
                                }
                                // directionOf on the offset from the opponent to the player gives
                                // the opponent's new heading.
                                int angle = directionOf(ox, oy);
                                if (angle > -1) {
                                    this.carState[tIndex][2] = angle;
                                    this.nextStep[0] = this.directions[this.carState[tIndex][2]][0];
                                    this.nextStep[1] = this.directions[this.carState[tIndex][2]][1];
                                    this.nextStep[2] = this.carState[tIndex][2];
                                    this.nextStep[3] = 1;
                                    this.carState[0][2] = (this.carState[0][2] + 1) % 8;
                                    this.carState[0][5] = 1;
                                    moved = 1;
                                    bumpCooldown = 15;
                                }
                            }
                        }
                        // The cooldown drops on each moving car's pass, so up to three per frame.
                        if (bumpCooldown - 1 >= 0) {
                            bumpCooldown--;
                        }
                        int stepY = 1;
                        int stepX = 1;
                        // nextStep[3] equals waypoints.length when no waypoint is pending; the
                        // step then stays 1.
                        if (this.nextStep[3] < this.waypoints.length) {
                            // Opponents slow to 1 px on an axis once within their speed of the
                            // target waypoint, so they do not overshoot it; the player always
                            // moves at full speed.
                            if (Math.abs((this.waypoints[this.nextStep[this.nextStep.length - 1]][0] << 3) - tState[0]) <= tState[3] && tIndex > 0) {
                                stepX = 1;
                            } else {
                                stepX = tState[3];
                            }
                            if (Math.abs((this.waypoints[this.nextStep[this.nextStep.length - 1]][1] << 3) - tState[1]) <= tState[3] && tIndex > 0) {
                                stepY = 1;
                            } else {
                                stepY = tState[3];
                            }
                        }
                        if (moved == 0) {
                            // pushApart returns 1 when the move would touch another car, and may
                            // already have shoved the cars apart.
                            moved = pushApart(tIndex, tState[0] + (this.nextStep[0] * stepX), tState[1] + (this.nextStep[1] * stepY));
                        }
                        byte ownerHit = 0;
                        if (moved == 0) {
                            // Tests the probe area ahead for walls at the intended new position.
                            ownerHit = isBlocked(tIndex, tState[0] + (this.nextStep[0] * stepX), tState[1] + (this.nextStep[1] * stepY), this.nextStep[2]);
                            if (tIndex == 0 && ownerHit == 1) {
                                // Try shorter steps until the player's car fits.
                                for (int scaled = stepY; scaled > 0; scaled--) {
                                    ownerHit = isBlocked(tIndex, tState[0] + (this.nextStep[0] * scaled), tState[1] + (this.nextStep[1] * scaled), this.nextStep[2]);
                                    if (ownerHit == 0) {
                                        stepX = scaled;
                                        stepY = scaled;
                                        break;
                                    }
                                }
                            }
                            // Only a clear position is taken; opponents also take the heading
                            // found by findNextWaypoint.
                            if (ownerHit == 0) {
                                tState[0] = tState[0] + (this.nextStep[0] * stepX);
                                tState[1] = tState[1] + (this.nextStep[1] * stepY);
                                if (tIndex > 0) {
                                    tState[2] = this.nextStep[2];
                                }
                            }
                        }
                        // The player becomes bumped after touching a car or a wall; a blocked
                        // opponent just stays put this frame.
                        if ((moved == 1 || ownerHit == 1) && tIndex == 0) {
                            tState[5] = 3;
                        }
                    } else if (tState[5] == 3) {
                        // Bumped cars wait until count [7] passes 5. pushApart sets [7] to -5 for
                        // a pushed opponent, so its wait is 11 frames instead of 6.
                        tState[7]++;
                        if (tState[7] > 5) {
                            // Cars marked 100 by pushApart recover: opponents resume moving and
                            // the player spins first; an unmarked bumped player stops.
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
                            // Each bumped frame past the wait lowers speed by 1, but not below 1.
                            int speed = tState[3];
                            tState[3] = speed - 1 == 0 ? 1 : speed - 1;
                        }
                    } else if (tState[5] == 10) {
                        // Spinning turns the heading one step clockwise per frame for 7 frames, so
                        // the car ends one step counterclockwise of where it began.
                        tState[7]++;
                        if (tState[7] >= 8) {
                            tState[7] = 0;
                            tState[5] = 1;
                        } else {
                            tState[2] = (tState[2] + 1) % 8;
                        }
                    }
                    // Once a second: turbo countdown and fuel consumption.
                    if (System.currentTimeMillis() - this.fuelTimes[tIndex] >= 1000 && this.raceFrames > 20 && this.carState[tIndex][9] < this.lapsPerRace && tState[5] == 1) {
                        // While a turbo is held, messageIndex counts up here. At 40 the saved speed
                        // returns and the use is counted. The -1 plus the increment below leave it
                        // at 0, so another turbo may start.
                        if (this.carState[0][15] > 0 && this.carState[0][14] < 3) {
                            if (messageIndex == 40) {
                                this.carState[0][3] = this.carState[0][15];
                                this.carState[0][14]++;
                                this.carState[0][15] = 0;
                                messageIndex = -1;
                            }
                            messageIndex = messageIndex + 1;
                        }
                        // Column 13 counts the seconds since fuel was last taken from this car.
                        this.carState[tIndex][13]++;
                        // The player's fuel reaching 5 or less is set to 0, and the current car's
                        // second count restarts.
                        if (this.carState[0][4] <= 5) {
                            this.carState[0][4] = 0;
                            this.carState[tIndex][13] = 0;
                        }
                        // Both fuel tables are indexed by completed laps (row) and speed 0..5
                        // (column). The outer condition keeps laps below lapsPerRace, at most 3,
                        // which matches the three rows. No fuel is taken while [15] is non-zero.
                        // fuelTimes is only refreshed here, so in that case the outer check stays
                        // true on later frames.
                        if (tState[15] == 0 && this.carState[tIndex][13] >= this.fuelInterval[this.carState[tIndex][9]][this.carState[tIndex][3]]) {
                            this.carState[tIndex][13] = 0;
                            // Example: on lap 1 at speed 3 both tables give 1, so one fuel per
                            // second.
                            this.carState[tIndex][4] = this.carState[tIndex][4] - this.fuelCost[this.carState[tIndex][9]][this.carState[tIndex][3]];
                            if (this.carState[tIndex][4] <= 0) {
                                this.carState[tIndex][4] = 0;
                            }
                            this.fuelTimes[tIndex] = System.currentTimeMillis();
                        }
                    }
                }
                // When the player is in the top-left 54 by 52 px of the map, the mini map moves to
                // the bottom-right corner.
                boolean outsideCorner = true;
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.carState[0][0] >= 0 && this.carState[0][0] <= 53 && this.carState[0][1] >= 0 && this.carState[0][1] <= 51) {
                    outsideCorner = false;
                }
                if (!outsideCorner) {
                    this.renderer.targetGraphics.translate(GameScreen.screenWidth - 25, GameScreen.screenHeight - 45);
                }
                // Mini-map points are tile * 10 / 100 * 3 + 4: waypoint x 78 maps to 7 * 3 + 4 =
                // 25 px.
                int miniZoom = 3;
                int miniScale = 10;
                for (int rx = 1; rx < this.waypoints.length; rx++) {
                    drawSegment(rx, miniScale, miniZoom);
                    // Each segment gets an arrow in world space at its start, pointing toward the
                    // next waypoint.
                    int angle = directionOf((this.waypoints[rx][0] << 3) - (this.waypoints[rx - 1][0] << 3), (this.waypoints[rx][1] << 3) - (this.waypoints[rx - 1][1] << 3));
                    drawArrow(this.waypoints[rx - 1][0] << 3, this.waypoints[rx - 1][1] << 3, angle, outsideCorner);
                }
                if (!outsideCorner) {
                    this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
                    this.renderer.targetGraphics.translate(GameScreen.screenWidth - 25, GameScreen.screenHeight - 45);
                }
                // Car markers on the mini map.
                for (int tIndex = 0; tIndex < carCount; tIndex++) {
                    // The player is drawn in 0xFFFF33, opponent 1 in 0x33FF00 and opponent 2 in
                    // white.
                    this.renderer.targetGraphics.setColor(tIndex == 0 ? 16777011 : tIndex == 1 ? 3407616 : 16777215);
                    // Car pixels are shifted down by 3 to tiles before the same mini-map scale.
                    this.renderer.targetGraphics.fillRect((this.carState[tIndex][0] >> 3) * miniScale / 100 * miniZoom + 4, (this.carState[tIndex][1] >> 3) * miniScale / 100 * miniZoom + 1, 2, 2);
                }
                if (!outsideCorner) {
                    this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
                }
                if (lapBannerTimer > 0) {
                    this.canvas.drawGlyphs("Lap : " + this.carState[0][9] + " Ended", GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - 12, Graphics.TOP | Graphics.HCENTER, 0);
                    lapBannerTimer--;
                }
                // Each drawEntity call also redraws the HUD bar over the cars.
                for (int tIndex = 0; tIndex < carCount; tIndex++) {
                    drawEntity(tIndex);
                }
            } else if (this.raceScreen == 5) {
                drawBackdrop();
                // Leaving the scores screen moves on to the next floor, or ends the race run after
                // the last floor.
                if ((this.canvas.mode == 5 && (this.canvas.keyStates[Canvas.FIRE] || this.canvas.keyStates[GameScreen.keyLeft])) || (this.canvas.mode == 4 && this.canvas.keyStates[GameScreen.keyRight])) {
                    this.newScoreRow = -1;
                    this.nameCursor = 0;
                    this.canvas.resetKeys();
                    lapsFinished = 0;
                    // After floor 4, index 3, the race run ends and run frees the data.
                    if (this.floorIndex + 1 >= 4) {
                        this.canvas.setSoftKeys(1);
                        break;
                    } else {
                        this.floorIndex++;
                        lapBannerTimer = 0;
                        // unlockedFloor becomes the new floorIndex unless it was already 3.
                        this.unlockedFloor = (this.unlockedFloor != 3 ? this.floorIndex : this.unlockedFloor);
                        this.lapsPerRace = (this.floorIndex < 2 ? 2 + this.floorIndex : 1);
                        this.waypoints = this.floors[this.floorIndex];
                        // The player keeps the car type chosen at the start, stored in
                        // carState[0][10].
                        initCars(this.carState[0][10]);
                        for (int rx = 1; rx < this.waypoints.length; rx++) {
                            this.waypoints[rx][4] = 1;
                            this.waypoints[rx][3] = 1;
                            this.waypoints[rx][2] = 1;
                        }
                        this.raceScreen = 13;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        // The old map is dropped and collected before the next one is read.
                        TileBackground.tileMap = null;
                        System.gc();
                        try {
                            Thread.sleep(40);
                        } catch (Exception e2) {
                        }
                        loadLevel();
                        // Screen 15 previews the new floor and waits for the confirm key before
                        // racing.
                        this.raceScreen = 15;
                        this.renderer.setPosition(this.waypoints[0][0] << 3, this.waypoints[0][1] << 3);
                        this.raceFrames = 0;
                        messageIndex = 0;
                        this.canvas.setSoftKeys(4);
                    }
                }
                // Scores are drawn unless the floor just advanced to the preview.
                if (this.raceScreen != 15) {
                    drawScores(scoreTable, this.newScoreRow);
                }
            } else if (this.raceScreen == 15) {
                drawBackdrop();
                // Same preview as floor select, without the lock note or floor arrows.
                this.waypoints = this.floors[this.floorIndex];
                this.renderer.targetGraphics.translate((GameScreen.screenWidth >> 2) + 10, (GameScreen.screenHeight >> 2) + 5);
                for (int rx = 1; rx < this.waypoints.length; rx++) {
                    drawSegment(rx, 18, 5);
                }
                this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
                this.canvas.drawGlyphs("Floor " + (this.floorIndex + 1), (GameScreen.screenWidth >> 2) + 9, GameScreen.screenHeight - (this.floorIndex < 2 ? 12 : 16), Graphics.TOP | Graphics.LEFT, 1);
                if (this.floorIndex < 2) {
                    this.canvas.drawGlyphs("Laps : " + this.lapsPerRace, (GameScreen.screenWidth >> 2) + 9, GameScreen.screenHeight - 22, Graphics.TOP | Graphics.LEFT, 1);
                }
                this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.canvas.keyStates[GameScreen.keyRight]) {
                    this.raceScreen = 4;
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
        // Music stops when leaving the race, whatever screen ended it.
        stopMusic();
    }


	/**
	 * Opponent speeds by the player's car type (row) and the opponent's type (column).
	 * findNextWaypoint alternates an opponent's phase [12] between 1 and 2, choosing normalSpeeds
	 * and fastSpeeds; for player type 0 and opponent type 1 that is 3 then 4.
	 */
	byte[][] normalSpeeds = {{1, 3, 3}, {3, 1, 3}, {3, 3, 1}};
	byte[][] fastSpeeds = {{1, 4, 4}, {4, 1, 4}, {4, 4, 1}};
	byte[][] mixedSpeeds = {{1, 3, 3}, {3, 1, 3}, {4, 3, 1}};
	int chosenLevel;
	int chosenStage;
	int frameCount;

	// Edits the letter under the cursor of a name with the keypad.
	void editName(int tableIndex) {
		// Each key changes one step and clears the keys, so a held key acts once per press.
		// Letters wrap between A and Z; nameCursor is the cursor and must stay below the name's
		// length.
		if (this.canvas.keyStates[Canvas.UP]) {
			// Up steps the letter back toward A and wraps from A to Z; down goes forward and wraps
			// from Z to A.
			StringBuffer buffer = new StringBuffer(nameTables[tableIndex][newScoreRow]);
			if (buffer.charAt(nameCursor) != 'A') {
				buffer.setCharAt(nameCursor, (char) (buffer.charAt(nameCursor) - 1));
			} else {
				buffer.setCharAt(nameCursor, 'Z');
			}

			nameTables[tableIndex][newScoreRow] = new String(buffer);
			this.canvas.resetKeys();
		}

		if (this.canvas.keyStates[Canvas.DOWN]) {
			StringBuffer buffer = new StringBuffer(nameTables[tableIndex][newScoreRow]);
			if (buffer.charAt(nameCursor) != 'Z') {
				buffer.setCharAt(nameCursor, (char) (buffer.charAt(nameCursor) + 1));
			} else {
				buffer.setCharAt(nameCursor, 'A');
			}

			nameTables[tableIndex][newScoreRow] = new String(buffer);
			this.canvas.resetKeys();
		}

		if (this.canvas.keyStates[Canvas.RIGHT]) {
			// Right and left move the cursor and wrap at both ends of the name.
			if (nameCursor < nameTables[tableIndex][newScoreRow].length() - 1) {
				++nameCursor;
			} else {
				nameCursor = 0;
			}

			this.canvas.resetKeys();
		}

		if (this.canvas.keyStates[Canvas.LEFT]) {
			if (nameCursor > 0) {
				--nameCursor;
			} else {
				nameCursor = nameTables[tableIndex][newScoreRow].length() - 1;
			}

			this.canvas.resetKeys();
		}

	}

	/**
	 * Draws the line from waypoint index - 1 to index, in tiles * scale / 100 * zoom plus a (4, 1)
	 * offset, at the graphics' current translation.
	 */
	void drawSegment(int index, int scale, int zoom) {
		// Mini-map lines (zoom 3) are 0x000099; preview lines are white.
		renderer.targetGraphics.setColor(zoom == 3 ? 153 : 16777215);
		int startX = waypoints[index][0] * scale / 100 * zoom;
		int startY = waypoints[index][1] * scale / 100 * zoom;
		int endX = waypoints[index - 1][0] * scale / 100 * zoom;
		int endY = waypoints[index - 1][1] * scale / 100 * zoom;
		renderer.targetGraphics.drawLine(startX + 4, startY + 1, endX + 4, endY + 1);
	}

	/**
	 * Draws the direction arrow at a world pixel point using the arrow sheet in sprite frame 4,
	 * where frames are 15 px wide.
	 */
	void drawArrow(int pointX, int pointY, int direction, boolean outsideCorner)     {
		int frameW = 15;
		int frameH = 15;
		// Maps headings to arrow frames. Headings 5, 6 and 7 reuse the frames of 3, 2 and 1 drawn
		// mirrored, and -1 draws nothing.
		byte[] frameOf = new byte[]{1, 4, 0, 3, 2, 3, 0, 4};
		Image arrowImage = renderer.spriteFrames[4];

		// Arrows are in world space, so the mini-map translation is removed for the draw and put
		// back at the end.
		if (!outsideCorner) {
			this.renderer.targetGraphics.translate(-this.renderer.targetGraphics.getTranslateX(), -this.renderer.targetGraphics.getTranslateY());
		}

		// World to screen: subtract the scroll and the arrow's centre offset of 20 px.
		int drawX = pointX - renderer.scrollX - renderer.arrowOffsetX;
		int drawY = pointY - renderer.scrollY - renderer.arrowOffsetY;
		if (direction != 4 && direction != 0 && direction != 2 && direction != 3 && direction != 1) {
			if (direction != -1) {
				this.renderer.drawFrameMirrored(arrowImage, drawX, drawY, frameOf[direction], frameW, frameH);
			}
		} else {
			// The sum rebuilds pointX and pointY, so this is floor 3's waypoint (41, 100). Its
			// segment to (70, 97) would give heading 1, and the arrow is drawn as heading 2
			// instead.
			if (floorIndex == 3
					&& drawX + renderer.scrollX + renderer.arrowOffsetX >> 3 == 41
					&& drawY + renderer.scrollY + renderer.arrowOffsetY >> 3 == 100) {
				direction = 2;
			}

			this.renderer.targetGraphics.setClip(drawX, drawY, frameW, frameH);
			// Frames lie side by side 15 px wide; the clip shows one.
			this.renderer.targetGraphics.drawImage(arrowImage, drawX - frameW * frameOf[direction], drawY, Graphics.TOP | Graphics.LEFT);
		}

		// The full-screen clip is restored for later drawing.
		this.renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (!outsideCorner) {
			this.renderer.targetGraphics.translate(GameScreen.screenWidth - 25, GameScreen.screenHeight - 45);
		}

	}

	// Maps a movement vector to one of eight directions (0 = up, clockwise), or -1 for no movement.
	int directionOf(int dx, int dy) {
		// Example: (5, -3) gives 1, up-right; (0, 0) gives -1.
		int direction = -1;
		if (dx > 0 && dy > 0) {
			direction = 3;
		} else if (dx > 0 && dy < 0) {
			direction = 1;
		} else if (dx < 0 && dy > 0) {
			direction = 5;
		} else if (dx < 0 && dy < 0) {
			direction = 7;
		} else if (dx == 0 && dy < 0) {
			direction = 0;
		} else if (dx == 0 && dy > 0) {
			direction = 4;
		} else if (dx < 0 && dy == 0) {
			direction = 6;
		} else if (dx > 0 && dy == 0) {
			direction = 2;
		}
		return direction;
	}

	// Finds the next track waypoint for a car and stores the step, heading and waypoint index in nextStep.
	void findNextWaypoint(int car) {
		// Scans waypoints from index 1 and stops at the first one still pending for this car,
		// clearing any the car has reached on the way, so a car can clear several in one frame.
		int[] step = null;
		int heading = 0;
		int extraRange = 0;
		int carX = carState[car][0];
		int carY = carState[car][1];
		// Speed doubles as reach: an opponent counts a waypoint reached when within its speed on
		// both axes.
		int reach = carState[car][3];
		int index = 1;
		while (index < waypoints.length) {
			int[] cell = waypoints[index];
			int dx = (cell[0] << 3) - carX;
			int dy = (cell[1] << 3) - carY;
			// Unless the player is within 60 by 30 px of the already cleared waypoint just before
			// lastWaypoint, the normal scan runs; otherwise that waypoint and lastWaypoint are
			// re-flagged pending and the scan stops.
			if (car != 0 || lastWaypoint <= 0 || Math.abs(dx) >= 60 || Math.abs(dy) >= 30 || waypoints[index][2] != 0 || lastWaypoint - 1 != index) {
				// Only pending waypoints are tested; cleared ones are skipped by the index++
				// below.
				if (waypoints[index][2 + car] == 1) {
					// These two waypoints get wider boxes, 80 and 50 px more, for clearing by the
					// player.
					if (cell[0] == 73 && cell[1] == 10) {
						extraRange = 80;
					} else if (cell[0] == 59 && cell[1] == 41) {
						extraRange = 50;
					}
					// The player clears a waypoint within 60 by 70 px plus extraRange, except the
					// last two, which use the rules below.
					if (Math.abs(dx) < 60 + extraRange && Math.abs(dy) < 70 + extraRange && car == 0 && index < waypoints.length - 2) {
						lastWaypoint = index;
						waypoints[index][2 + car] = 0;
					} else if (car == 0 && index == waypoints.length - 1) {
						// The last waypoint is cleared when the player is in a band from x 0 to
						// its x plus 300 and from 20 px above to 20 px below it, or 80 px below on
						// floor 3.
						dx = waypoints[waypoints.length - 1][0] << 3;
						dy = waypoints[waypoints.length - 1][1] << 3;
						if (floorIndex == 3 && carX >= 0 && carX <= dx + 300 && carY >= dy - 20 && carY <= dy + 80
								|| carX >= 0 && carX <= dx + 300 && carY >= dy - 20 && carY <= dy + 20) {
							lastWaypoint = index;
							waypoints[index][2 + car] = 0;
						}
					} else if (floorIndex < 2 && Math.abs(dx) <= 40 && Math.abs(dy) <= 90 && car == 0 && index >= waypoints.length - 3) {
						// On floors 0 and 1 the last three waypoints also clear within 40 by 90
						// px.
						lastWaypoint = index;
						waypoints[index][2 + car] = 0;
					} else if (Math.abs(dx) <= 70 + extraRange && Math.abs(dy) <= 20 + extraRange && car == 0 && index >= waypoints.length - 2) {
						lastWaypoint = index;
						waypoints[index][2 + car] = 0;
					}
					// Opponents inside their reach clear the waypoint; otherwise a heading toward
					// it is worked out.
					if (Math.abs(dx) <= reach && Math.abs(dy) <= reach && car != 0) {
						waypoints[index][2 + car] = 0;
					} else {
						// Axes within reach count as zero, so an opponent near a waypoint's column
						// moves straight along the other axis.
						int headX = Math.abs(dx) <= reach ? 0 : dx;
						int headY = Math.abs(dy) <= reach ? 0 : dy;
						// Each test holds for an opponent by the signs of headX and headY, or for
						// the player by its own heading, so the player always keeps the heading it
						// steers.
						if (headX > 0 && headY > 0 && car > 0 || car == 0 && carState[car][2] == 3) {
							heading = 3;
						} else if (headX > 0 && headY < 0 && car > 0 || car == 0 && carState[car][2] == 1) {
							heading = 1;
						} else if (headX < 0 && headY > 0 && car > 0 || car == 0 && carState[car][2] == 5) {
							heading = 5;
						} else if (headX < 0 && headY < 0 && car > 0 || car == 0 && carState[car][2] == 7) {
							heading = 7;
						} else if (headX == 0 && headY < 0 && car > 0 || car == 0 && carState[car][2] == 0) {
							heading = 0;
						} else if (headX == 0 && headY > 0 && car > 0 || car == 0 && carState[car][2] == 4) {
							heading = 4;
						} else if (headX < 0 && headY == 0 && car > 0 || car == 0 && carState[car][2] == 6) {
							heading = 6;
						} else if (headX > 0 && headY == 0 && car > 0 || car == 0 && carState[car][2] == 2) {
							heading = 2;
						}
						step = directions[heading];
					}
					// Opponents change their speed every third of the track
					if (car > 0 && waypoints[index][2 + car] == 0 && carState[car][4] > 0) {
						carState[car][11]++;
						if (carState[car][11] >= waypoints.length / 3) {
							carState[car][11] = 0;
							if (carState[car][12] + 1 == 3) {
								carState[car][12] = 1;
							} else {
								carState[car][12]++;
							}
							byte[] speeds;
							if (carState[car][12] == 1) {
								speeds = normalSpeeds[carState[0][10]];
							} else if (carState[car][12] == 2) {
								speeds = fastSpeeds[carState[0][10]];
							} else {
								speeds = mixedSpeeds[carState[0][10]];
							}
							carState[car][3] = speeds[carState[car][10]];
						}
					}
					// A waypoint still pending for this car ends the scan; index stays on it.
					if (waypoints[index][2 + car] != 0) {
						break;
					}
				}
				index++;
				continue;
			}
			// The player went back near the previous waypoint, so that waypoint and the last
			// cleared one become pending again in the player's flag column.
			waypoints[lastWaypoint][2] = 1;
			waypoints[lastWaypoint - 1][2] = 1;
			if (lastWaypoint - 1 < 0) {
				lastWaypoint--;
			}
			break;
		}
		if (step != null) {
			nextStep[0] = step[0];
			nextStep[1] = step[1];
		} else {
			nextStep[1] = 0;
			nextStep[0] = 0;
		}
		nextStep[2] = heading;
		// index is waypoints.length when every waypoint is cleared.
		nextStep[3] = index;
	}

	/**
	 * Draws one car sprite and then the HUD bar with nitro charges, fuel and speed.
	 */
	void drawEntity(int carIndex) {
		if (carIndex == 3) {
			return;
		}
		int[] car = carState[carIndex];
		int offX = 20;
		int offY = 20;
		int spriteW = 40;
		int spriteH = 40;
		int frameSet;
		// Frame set by heading: 0 for vertical headings, 1 for diagonals 1, 3 and 7, 2 for
		// horizontal headings and 3 for heading 5.
		if (car[2] == 0 || car[2] == 4) {
			frameSet = 0;
		} else if (car[2] == 1 || car[2] == 3 || car[2] == 7) {
			frameSet = 1;
		} else if (car[2] == 2 || car[2] == 6) {
			frameSet = 2;
		} else {
			frameSet = 3;
		}

		// Car types 0, 1 and 2 use sprite frames from 0, 5 and 9.
		Image carImage;
		if (carState[carIndex][10] == 0) {
			carImage = this.renderer.spriteFrames[frameSet];
		} else if (carState[carIndex][10] == 1) {
			carImage = renderer.spriteFrames[5 + frameSet];
		} else {
			carImage = this.renderer.spriteFrames[9 + frameSet];
		}

		// Sprites are 40 px squares centred on the car position.
		int drawX = car[0] - renderer.scrollX - offX;
		int drawY = car[1] - renderer.scrollY - offY;
		if (car[5] == 10 || car[5] == 1 || car[5] == 0 || car[5] == 3) {
			// Headings 3 and 4 use drawFrame, 6 and 7 the mirrored draw, and 0, 1, 2 and 5 a
			// clipped draw of the frame strip.
			if (car[2] != 0 && car[2] != 1 && car[2] != 2 && car[2] != 5) {
				if (car[2] != 6 && car[2] != 7) {
					this.renderer.drawFrame(carImage, drawX, drawY, Math.abs(car[7] % 3), spriteW, spriteH);
				} else {
					this.renderer.drawFrameMirrored(carImage, drawX, drawY, Math.abs(car[7] % 3), spriteW, spriteH);
				}
			} else {
				renderer.targetGraphics.setClip(drawX, drawY, spriteW, spriteH);
				renderer.targetGraphics.drawImage(carImage, drawX - spriteW * Math.abs(car[7] % 3), drawY, Graphics.TOP | Graphics.LEFT);
			}

			// The three-frame animation only advances while the car moves. abs keeps the frame
			// valid after pushApart sets [7] to -5.
			if (car[5] > 0 && car[5] != 3 && car[5] != 10) {
				car[7] = Math.abs((car[7] + 1) % 3);
			}
		}

		// Status bar
		int hudHeight = 8;
		// The bar is 19 px high with its bottom at y 220.
		int hudBottom = 220;
		renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, hudBottom);
		renderer.targetGraphics.setColor(0);
		renderer.targetGraphics.fillRect(0, hudBottom - (11 + hudHeight), GameScreen.screenWidth, 11 + hudHeight);
		renderer.targetGraphics.setColor(65280);
		// "Nitro" shows while turbos remain.
		if (carState[0][14] < 3) {
			this.canvas.drawGlyphs("Nitro", GameScreen.screenWidth >> 1, 2, 35 - hudHeight, 0);
		}

		renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, hudBottom);
		// One dot per turbo left: with [14] = 0 the loop draws charges 2, 1 and 0; with [14] = 3
		// it draws none.
		for (int charge = 2; charge >= carState[0][14]; --charge) {
			renderer.targetGraphics.fillArc(GameScreen.screenWidth - 35 + charge * 10, 2, 5, 5, 0, 360);
		}

		// Two clipped parts of the HUD panel image frame the fuel and speed bars.
		renderer.targetGraphics.setClip(2, hudBottom - 10 - hudHeight, 26, 10);
		renderer.targetGraphics.drawImage(renderer.spriteFrames[13], 2, hudBottom - 10 - hudHeight, Graphics.TOP | Graphics.LEFT);
		renderer.targetGraphics.setClip(69, hudBottom - 10 - hudHeight, 22, 10);
		renderer.targetGraphics.drawImage(renderer.spriteFrames[13], 43, hudBottom - 10 - hudHeight, Graphics.TOP | Graphics.LEFT);
		renderer.targetGraphics.setClip(0, 0, GameScreen.screenWidth, hudBottom);
		// Fuel bar: 60 on floor 0 gives 60 / 25 * 4 = 8 px; positive values at or below the
		// divisor would round to 0, so they show as 1 px.
		int fuelWidth = carState[0][4] / (floorIndex == 1 ? 40 : 25) * 4;
		if (carState[0][4] > 0 && carState[0][4] <= 25 && floorIndex != 1 || carState[0][4] <= 40 && floorIndex == 1) {
			fuelWidth = 1;
		}
		renderer.targetGraphics.setColor(16711680);
		renderer.targetGraphics.fillRect(29, hudBottom - (8 + hudHeight), fuelWidth, 7);
		renderer.targetGraphics.setColor(65280);
		// Speed bar of 8 px per level: speed 5 gives 40 px.
		renderer.targetGraphics.fillRect(91, hudBottom - (8 + hudHeight), carState[0][3] % 6 * 8, 7);
	}

	/**
	 * Contact test only, with the same 30 px square as pushApart and no push.
	 */
	private byte collidesWithOther(int car, int posX, int posY) {
		// Returns 1 if any other car's centre lies within 30 px on both axes of (posX, posY).
		for (int other = 0; other < carCount; ++other) {
			if (car != other) {
				int dx = posX - carState[other][0];
				int dy = posY - carState[other][1];
				if (Math.abs(dx) <= 30 && Math.abs(dy) <= 30) {
					return 1;
				}
			}
		}
		return 0;
	}

	// Pushes colliding cars apart; returns 1 while the car touches another one.
	private byte pushApart(int car, int posX, int posY) {
		// Push sign factors; they are later reused to hold the player's new position.
		int pushX = 1;
		int pushY = 1;
		for (int other = 0; other < carCount; ++other) {
			if (car != other) {
				int dx = posX - carState[other][0];
				int dy = posY - carState[other][1];
				int carDir = carState[car][2];
				int otherDir = carState[other][2];
				// Cars already marked with [8] = 100 do not push again until that mark is cleared.
				if (Math.abs(dx) <= 30 && Math.abs(dy) <= 30 && carState[car][8] == 0) {
					// With the player in the contact, the push sign follows the relative position
					// when both share a heading, or is -2 on both axes when they differ.
					if (other == 0 || car == 0) {
						int opponent = other == 0 ? car : other;
						if (carDir == otherDir) {
							if (carDir == 2) {
								pushX = carState[0][0] - carState[opponent][0] > 0 ? 2 : -2;
							} else if (carDir == 6) {
								pushX = carState[0][0] - carState[opponent][0] < 0 ? 2 : -2;
							} else if (carDir != 1 && carDir != 0 && carDir != 7) {
								if (carDir == 3 || carDir == 4 || carDir == 5) {
									pushY = carState[0][1] - carState[opponent][1] > 0 ? 2 : -2;
								}
							} else {
								pushY = carState[0][1] - carState[opponent][1] < 0 ? 2 : -2;
							}
						} else {
							pushY = -2;
							pushX = -2;
						}

						// The step is read before the player's heading turns, so the push follows
						// the old heading times speed times sign.
						int[] step = directions[carState[0][2]];
						int turned = other == 0 ? car : other;
						// The opponent in the contact turns one step clockwise, and so does the
						// player.
						carState[turned][2] = (carState[turned][2] + 1) % 8;
						if (carState[0][3] == 0) {
							carState[0][3] = 1;
						}

						carState[0][2] = (carState[0][2] + 1) % 8;
						int moveX = step[0] * carState[0][3] * pushX;
						int moveY = step[1] * carState[0][3] * pushY;
						pushX = carState[0][0] + moveX;
						pushY = carState[0][1] + moveY;
						// The push is applied only if the new spot is free of walls and other
						// cars.
						if (isBlocked(0, pushX, pushY, directionOf(moveX, moveY)) == 0 && collidesWithOther(0, pushX, pushY) == 0) {
							carState[0][0] = pushX;
							carState[0][1] = pushY;
						}

						// The player is marked and bumped; runGame's bumped state handles the
						// recovery.
						carState[0][8] = 100;
						carState[0][5] = 3;
					}

					// Between two opponents only the moving car is pushed, with larger factors of
					// 3 or 4.
					if (car > 0 && other > 0) {
						int opponent = other;
						if (carDir == otherDir) {
							if (carDir == 2) {
								pushX = carState[car][0] - carState[opponent][0] > 0 ? 3 : -3;
							} else if (carDir == 6) {
								pushX = carState[car][0] - carState[opponent][0] < 0 ? 3 : -3;
							} else if (carDir != 1 && carDir != 0 && carDir != 7) {
								if (carDir == 3 || carDir == 4 || carDir == 5) {
									pushY = carState[car][1] - carState[opponent][1] > 0 ? 3 : -3;
								}
							} else {
								pushY = carState[car][1] - carState[opponent][1] < 0 ? 3 : -3;
							}
						} else {
							pushY = -4;
							pushX = -4;
						}

						int moved = car;
						// The moved car's count starts at -5, so it stays bumped longer than the
						// other car, whose count restarts at 0.
						carState[moved][7] = -5;
						carState[moved][2] = (carState[moved][2] + 1) % 8;
						carState[moved == car ? other : car][7] = 0;
						int[] step = directions[carState[moved][2]];
						int moveX = step[0] * carState[moved][3] * pushX;
						int moveY = step[1] * carState[moved][3] * pushY;
						int newX = carState[moved][0] + moveX;
						int newY = carState[moved][1] + moveY;
						int direction = directionOf(moveX, moveY);
						if (collidesWithOther(moved, newX, newY) == 0 && isBlocked(moved, newX, newY, direction) == 0) {
							carState[moved][0] = newX;
							carState[moved][1] = newY;
						}

						// Both opponents become marked and bumped.
						carState[car][8] = carState[other][8] = 100;
						carState[car][5] = carState[other][5] = 3;
					}

					return 1;
				}
			}
		}

		// No new contact at the target: the result still reports whether the car's current
		// position touches another car.
		if (collidesWithOther(car, carState[car][0], carState[car][1]) == 0) {
			return 0;
		}
		return 1;
	}

	// Tests the area in front of a car, facing the given direction, against solid map tiles.
	private byte isBlocked(int car, int posX, int posY, int direction) {
		// The probe is a rectangle about 20 px across in front of the car, shifted by heading.
		int width = 20;
		int height = 20;
		int tileCount = TileBackground.tileMap.length;
		// The hole is an 11 px rectangle inside diagonal probes that is left out of the test; -1
		// means no hole.
		int holeH = -1;
		int holeW = -1;
		int holeY = -1;
		int holeX = -1;
		int left;
		int right;
		int top;
		int bottom;
		// Vertical headings 0 and 4 probe above or below the centre, 2 and 6 to the side, and the
		// diagonals off a corner.
		if (direction != 0 && direction != 4) {
			if (direction != 1 && direction != 7) {
				if (direction != 2 && direction != 6) {
					left = direction == 3 ? posX - width / 5 + 2 : posX - width / 2 - 10;
					right = direction == 3 ? posX + width / 2 + 10 : posX + width / 5 - 2;
					top = posY + 3;
					bottom = direction == 3 ? posY + 7 + height / 3 + 4 : posY + 7 + height / 3 + 4;
					holeX = direction == 3 ? (left + right) / 2 + 1 : (left + right) / 2 - 10;
					holeY = (top + bottom) / 2 - 2;
					holeW = 11;
					holeH = 11;
				} else {
					left = direction == 2 ? posX + 4 : posX - 7 - width / 2 - 5;
					right = direction == 2 ? posX + 4 + width / 2 + 5 : posX - 7;
					top = posY - width / 2 - 4;
					bottom = posY + width / 2 + 4;
				}
			} else {
				left = direction == 1 ? posX - width / 5 + 2 : posX - width / 2 - 9;
				right = direction == 1 ? posX + width / 2 + 9 : posX + width / 5 - 3;
				top = posY - 7 - height / 2 - 2;
				bottom = posY - 3;
				holeX = direction == 1 ? (left + right) / 2 + 1 : (left + right) / 2 - 3 - 10;
				holeY = top;
				holeW = 11;
				holeH = 9;
			}
		} else {
			// Heading 0 at (100, 200) probes x 90..110 and y 179..196, which is tile columns
			// 11..13 on rows 22..24.
			left = posX - width / 2;
			right = posX + width / 2;
			top = direction == 0 ? posY - 4 - height / 2 - 7 : posY + 4;
			bottom = direction == 0 ? posY - 4 : posY + 4 + height / 2 + 7;
		}

		// A probe reaching past any map edge counts as blocked.
		if (left >= 0 && top >= 0 && right < renderer.mapCols << 3 && bottom < renderer.mapRows << 3) {
			for (int y = top; y <= bottom; ++y) {
				for (int x = left; x <= right; ++x) {
					if (holeX <= -1 || x < holeX || x > holeX + holeW || y < holeY || y > holeY + holeH) {
						// Pixels map to tiles by >> 3, in row-major order.
						int tile = (x >> 3) + (y >> 3) * renderer.mapCols;
						if (tile <= -1 || tile >= tileCount) {
							return 1;
						}
						// Only the low 12 bits name the tile; anything above 37 is solid,
						// including the barrier tiles 97..105.
						if ((TileBackground.tileMap[tile] & 0xfff) > 37) {
							return 1;
						}
					}
				}
			}
			return 0;
		}
		return 1;
	}

	/**
	 * The map header is two bytes, each a power of two: 7 means 128 tiles. Then cols * rows shorts
	 * follow in row-major order.
	 */
	public void loadMap(DataInputStream stream) throws IOException {
		short cols = (short) (1 << stream.readUnsignedByte());
		short rows = (short) (1 << stream.readUnsignedByte());
		this.renderer.mapCols = cols;
		this.renderer.mapRows = rows;
		this.renderer.mapWidthTiles = cols;
		this.renderer.mapHeightTiles = rows;
		this.renderer.mapWidthPixels = cols << 3;
		this.renderer.mapHeightPixels = rows << 3;
		TileBackground.tileMap = GameScreen.readShorts(stream, cols * rows);
	}

	/**
	 * Clears a stack run back to its start: 6 blocks, swayStrength 3, speed 1, no lean, the play
	 * screen and the countdown not yet passed.
	 */
	public void resetState() {
		coinCount2 = 0;
		gameOver = false;
		playerFrame = 8;
		blockCount = 6;
		swayStrength = 3;
		dropSide = -1;
		speedLevel = 1;
		offsetX = 0;
		kills = 0;
		bodyDx = 0;
		bodyDy = 0;
		rightGauge = 0;
		leftGauge = 0;
		leftBar = 0;
		rightBar = 0;
		stackScreen = 1;
		isReady = false;
		steppingLeft = false;
		steppingRight = false;
		dropping = false;
		fallen = false;
		stackFull = false;
		distance = 0;
		crashTicks = 0;
		animTick = 0;
		moveCount = 0;
		stepFrame = 0;
		metreTicks = 0;
		focusIndex = -1;
		message = "";
		// blockOffsets and blockWeights need at least blockCount entries, which is set to 6 just
		// above.
		for (int i = 0; i < blockCount; i++) {
			blockOffsets[i] = 0;
			blockWeights[i] = 0;
		}
	}

    /**
     * True while a stack run owns the run loop, from loadImages or the menu until the quit or No
     * choice.
     */
    public boolean stackRunning;
    byte[][] table = {{1, 4, 4}, {4, 1, 4}, {4, 4, 1}};
    int currentIndex = -1;
    int lastKey;
    
    /**
     * Draws the stack game: the play frame through drawGame, or the fall screen with its message,
     * the distance and the Yes/No prompt.
     */
    public void paint(final Graphics g) {
        switch (this.stackScreen) {
            case 1: {
                this.drawGame(g);
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight + 20);
                // fallMessage is kept within 0..4, which selects strings 91..95 in turn across
                // runs.
                if (this.fallMessage > 4) {
                    this.fallMessage = 0;
                }
                if (this.fallMessage == 0) {
                    this.message = this.canvas.getString(91);
                }
                else if (this.fallMessage == 1) {
                    this.message = this.canvas.getString(92);
                }
                else if (this.fallMessage == 2) {
                    this.message = this.canvas.getString(93);
                }
                else if (this.fallMessage == 3) {
                    this.message = this.canvas.getString(94);
                }
                else if (this.fallMessage == 4) {
                    this.message = this.canvas.getString(95);
                }
                else if (this.fallMessage == 5) {
                    this.message = this.canvas.getString(96);
                }
                this.canvas.drawWrappedText(this.message, GameScreen.screenWidth, GameScreen.screenHeight / 12, 20, 17);
                // String 39 labels the metres reached in this run.
                this.canvas.drawGlyphs(this.canvas.getString(39) + " " + this.distance, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0);
                this.canvas.drawGlyphs(this.canvas.getString(126), GameScreen.screenWidth / 2, GameScreen.screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER, 0);
                break;
            }
        }
    }
    
    public void paintOverlay(final Graphics g, final int focus) {
    }
    
    /**
     * One play frame: background, AI step, player animation, HUD, player, stack, falling block,
     * distance, popups and countdown, in that order.
     */
    public void drawGame(final Graphics g) {
        g.setColor(0);
        // Clears a fixed 176 by 220 area.
        g.fillRect(0, 0, 176, 220);
        try {
            // animTick is between 0 and 3 here because it is reset at 4, so this picks bg1..bg4.
            // Sprite.TRANS_MIRROR draws the same background flipped on the left half.
            g.drawImage(findTrack.stackImages[0 + this.animTick / 1], GameScreen.screenWidth / 2, 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(findTrack.stackImages[0 + this.animTick / 1], 0, 0, findTrack.stackImages[0 + this.animTick / 1].getWidth(), findTrack.stackImages[0 + this.animTick / 1].getHeight(), Sprite.TRANS_MIRROR, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (this.gameOver) {
                this.paintOverlay(g, this.hitIndex);
            }
            // During the countdown the character stands still and the animation counter is held at
            // 0.
            if (!this.isReady) {
                this.stepFrame = 0;
                this.animTick = 0;
            }
            else if (!this.fallen) {
                ++this.animTick;
                ++this.metreTicks;
            }
            // tickAi runs before the player moves, and it also detects falls from walking past
            // limitX.
            this.tickAi();
            // animTick % 1 is 0 for any value, so this runs on every frame the character has not
            // fallen.
            if (this.animTick % 1 == 0 && !this.fallen) {
                // A step right: the first frame sets pose 110, the second moves 6 px, counters the
                // lean and sways the stack, the third ends it. stepFrame is then 3, so the idle
                // pose 109 follows.
                if (this.steppingRight) {
                    if (this.stepFrame == 0) {
                        this.bodyDx = 4;
                        this.bodyDy = 4;
                        this.playerFrame = 110;
                    }
                    else if (this.stepFrame == 1) {
                        this.bodyDx = 6;
                        this.bodyDy = 2;
                        this.offsetX += 6;
                        this.playerFrame = 111;
                        this.moveRightGauge(false);
                        this.applySway(1);
                    }
                    else {
                        this.steppingRight = false;
                        this.stepFrame = 2;
                    }
                }
                // A step left ends with stepFrame 0, which the increment below turns into 1, so
                // the idle pose 9 follows.
                if (this.steppingLeft) {
                    if (this.stepFrame == 0) {
                        this.bodyDx = 0;
                        this.bodyDy = 3;
                        this.playerFrame = 10;
                    }
                    else if (this.stepFrame == 1) {
                        this.bodyDx = -2;
                        this.bodyDy = 2;
                        this.playerFrame = 11;
                        this.offsetX -= 6;
                        this.moveLeftGauge(false);
                        this.applySway(-1);
                    }
                    else {
                        this.steppingLeft = false;
                        this.stepFrame = 0;
                    }
                }
                // Idle cycle through poses 8, 9, 108 and 109.
                if (!this.steppingRight && !this.steppingLeft) {
                    if (this.stepFrame == 0) {
                        this.bodyDx = 0;
                        this.bodyDy = 0;
                        this.playerFrame = 8;
                    }
                    else if (this.stepFrame == 1) {
                        this.bodyDx = 1;
                        this.bodyDy = 1;
                        this.playerFrame = 9;
                    }
                    else if (this.stepFrame == 2) {
                        this.bodyDx = 4;
                        this.bodyDy = 0;
                        this.playerFrame = 108;
                    }
                    else if (this.stepFrame == 3) {
                        this.bodyDx = 4;
                        this.bodyDy = 0;
                        this.playerFrame = 109;
                    }
                }
                ++this.stepFrame;
                if (this.stepFrame > 3) {
                    this.stepFrame = 0;
                }
            }
            // Fall animation: the pose depends on the side, walked past the right edge, the left
            // edge or fell in place, and it ends the run once stepFrame reaches 6.
            if (this.fallen) {
                this.steppingLeft = false;
                this.steppingRight = false;
                if (this.focusIndex == 1 || this.focusIndex == 0) {
                    this.focusIndex = -1;
                }
                // The post-increment compares the old value, so stepFrame restarts at 0 on the
                // second fallen frame. From there it counts up to 6, which ends the run.
                if (this.crashTicks++ == 1) {
                    this.stepFrame = 0;
                }
                ++this.animFrame;
                if (this.animFrame % 1 == 0) {
                    // Each branch shows a first fall pose and then pose 12 until the run ends.
                    if (this.offsetX > this.limitX) {
                        if (this.stepFrame == 0) {
                            this.playerFrame = 13;
                        }
                        else if (this.stepFrame == 1) {
                            this.playerFrame = 12;
                        }
                        else if (this.stepFrame == 2) {
                            this.playerFrame = 12;
                        }
                        else if (this.stepFrame >= 6) {
                            this.playerFrame = 12;
                            this.fallen = false;
                            this.stackScreen = 2;
                            this.canvas.setSoftKeys(3);
                            ++this.fallMessage;
                            this.isReady = false;
                            this.stopMusic();
                            this.canvas.resetKeys();
                        }
                    }
                    else if (this.offsetX < -this.limitX) {
                        if (this.stepFrame == 0) {
                            this.playerFrame = 113;
                        }
                        if (this.stepFrame == 1) {
                            this.playerFrame = 12;
                        }
                        else if (this.stepFrame == 2) {
                            this.playerFrame = 12;
                        }
                        else if (this.stepFrame >= 6) {
                            this.playerFrame = 12;
                            this.fallen = false;
                            this.stackScreen = 2;
                            this.canvas.setSoftKeys(3);
                            ++this.fallMessage;
                            this.isReady = false;
                            this.stopMusic();
                            this.canvas.resetKeys();
                        }
                    }
                    else {
                        if (this.stepFrame == 0) {
                            this.playerFrame = 10;
                        }
                        if (this.stepFrame == 1) {
                            this.playerFrame = 10;
                        }
                        else if (this.stepFrame == 2) {
                            this.playerFrame = 12;
                        }
                        else if (this.stepFrame >= 6) {
                            this.playerFrame = 12;
                            this.stackScreen = 2;
                            this.canvas.setSoftKeys(3);
                            ++this.fallMessage;
                            this.isReady = false;
                            this.stopMusic();
                            this.canvas.resetKeys();
                        }
                    }
                    ++this.stepFrame;
                }
            }
            // The HUD is drawn before the character and stack so they appear over its bars.
            this.drawHud(g);
            if (this.fallen && this.stepFrame > 2) {
                this.playerFrame = 12;
            }
            // Frame numbers above 100 mean "mirrored", so 110 draws image 10 flipped. Only slots
            // 8..13 hold character frames, so playerFrame must stay in 8..13 or 108..113.
            if (this.playerFrame > 100) {
                this.renderer.drawFrameMirrored(findTrack.stackImages[this.playerFrame - 100], this.baseX + this.offsetX, this.baseY, 0, 62, 90);
            }
            else {
                g.drawImage(findTrack.stackImages[this.playerFrame], this.baseX + this.offsetX, this.baseY, Graphics.TOP | Graphics.LEFT);
            }
            // The drop side comes from the parity of blockCount before this frame's drop adds a
            // block. An even count gives 1, which drops from the right edge.
            this.dropSide = ((this.blockCount % 2 == 0) ? 1 : 0);
            this.drawStack(g, this.fallen, this.animFrame, this.stepFrame);
            if (this.dropping && !this.fallen && !this.stackFull) {
                this.drawDropper(g, this.dropSide);
            }
            // Every 12 metres a new block is due to drop.
            if (this.metreTicks >= 15) {
                ++this.distance;
                this.metreTicks = 0;
                if (this.distance % 12 == 0) {
                    this.dropping = true;
                    this.gameOver = true;
                }
            }
            // A pending drop lands once animTick reaches 4, which happens every fourth playing
            // frame.
            if (this.animTick >= 4) {
                if (this.dropping) {
                    if (!this.stackFull) {
                        ++this.blockCount;
                    }
                    // The stack is capped at 20 blocks. At the cap, stackFull stops further growth
                    // and speedLevel is pinned at 6. Below the cap, every second block raises
                    // speedLevel and swayStrength, and swayStrength tops out at 10.
                    if (this.blockCount >= 20) {
                        this.stackFull = true;
                        this.blockCount = 20;
                        this.speedLevel = 6;
                    }
                    else if (this.blockCount % 2 == 0) {
                        // The post-increment compares the old value: at 5 it becomes 6, and at 6
                        // it goes back to 5.
                        if (this.speedLevel++ > 5) {
                            this.speedLevel = 5;
                        }
                        ++this.swayStrength;
                        if (this.swayStrength >= 10) {
                            this.swayStrength = 10;
                        }
                    }
                    // A block from the right first undoes a right lean, otherwise deepens a left
                    // lean, then sways the stack left.
                    if (this.dropSide == 1) {
                        if (this.rightGauge > 0) {
                            this.rightGauge -= 6;
                            this.rightBar -= this.barStep;
                        }
                        else if (this.leftGauge <= 0) {
                            this.leftGauge -= 6;
                            this.leftBar -= this.barStep;
                        }
                        this.addSway(this.swayStrength, -1);
                    }
                    else {
                        // A block from the left undoes a left lean first, otherwise leans right,
                        // then sways right.
                        if (this.leftGauge < 0) {
                            this.leftGauge += 6;
                            this.leftBar += this.barStep;
                        }
                        else if (this.rightGauge >= 0) {
                            this.rightGauge += 6;
                            this.rightBar += this.barStep;
                        }
                        this.addSway(this.swayStrength, 1);
                    }
                    // This shifts every offset up one slot so the new block at index 0 starts with
                    // offset 0. It needs the blockOffsets array to hold blockCount entries.
                    for (int j = this.blockCount - 1; j >= 1; --j) {
                        this.blockOffsets[j] = this.blockOffsets[j - 1];
                        this.blockOffsets[0] = 0;
                    }
                    // Landing ends the drop and restarts the falling block's position for the next
                    // one.
                    this.dropping = false;
                    this.lastKey = 0;
                    this.dropStep = 0;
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
        // "Meter" is used for 0 and 1 metres, "Meters" from 2 on.
        if (this.distance <= 1) {
            this.canvas.drawGlyphs(" " + this.distance + " Meter", GameScreen.screenWidth / 2, GameScreen.screenHeight - 24, Graphics.TOP | Graphics.HCENTER, 0);
        }
        else {
            this.canvas.drawGlyphs(" " + this.distance + " Meters", GameScreen.screenWidth / 2, GameScreen.screenHeight - 24, Graphics.TOP | Graphics.HCENTER, 0);
        }
        // Popup type 1 (strings 87 and 88) follows a balanced lean; type 3 (strings 89 and 90)
        // follows a lean warning.
        if (!this.fallen) {
            if (this.popupType == 1) {
                if (this.popupVariant == 0) {
                    this.message = this.canvas.getString(87);
                }
                else if (this.popupVariant == 1) {
                    this.message = this.canvas.getString(88);
                }
            }
            else if (this.popupType == 3) {
                if (this.popupVariant == 0) {
                    this.message = this.canvas.getString(89);
                }
                else if (this.popupVariant == 1) {
                    this.message = this.canvas.getString(90);
                }
            }
        }
        else {
            this.message = "";
        }
        // A popup stays for 10 frames. popupVariant then flips between 0 and 1, so the next popup of
        // the same type uses the other string.
        if (this.popupType != 0) {
            ++this.popupTimer;
            if (this.popupTimer <= 10) {
                this.canvas.drawGlyphs(this.message, GameScreen.screenWidth / 2, 24, Graphics.TOP | Graphics.HCENTER, 0);
                if (this.popupTimer >= 10) {
                    this.message = "";
                    this.popupType = 0;
                    this.popupTimer = 0;
                    if (this.popupVariant == 0) {
                        this.popupVariant = 1;
                    }
                    else {
                        this.popupVariant = 0;
                    }
                }
            }
        }
        // message is reset to " " every frame, so each countdown label shows only on the exact
        // frames 10, 20, 30 and 40. At frame 50 resetState runs and play starts.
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
            this.canvas.drawGlyphs(this.message, GameScreen.screenWidth / 2, 24, Graphics.TOP | Graphics.HCENTER, 0);
            if (this.countdownTicks >= 50) {
                this.resetState();
                this.countdownTicks = 0;
                this.isReady = true;
                this.message = "";
                this.focusIndex = 0;
            }
        }
    }
    
    /**
     * Draws the blocks upward from (74, 100) plus the body offset and walking shift; when hit it
     * spreads them as a falling pile by the fall step.
     */
    public void drawStack(final Graphics g, final boolean hit, final int animFrame, int stepFrame) {
        int dir = 0;
        int x = 74 + this.bodyDx + this.offsetX;
        final int y = 100 + this.bodyDy;
        int multiplier = 3;
        int add = 0;
        int spacingY = 0;
        // The fall pose is only used from the second fallen frame on, so stepFrame is forced to 0
        // until then.
        if (this.crashTicks <= 1) {
            stepFrame = 0;
        }
        // With no lean on either side the stack straightens and the sway counter restarts.
        if (this.leftGauge == 0 && this.rightGauge == 0) {
            for (int k = this.blockCount - 1; k >= 0; --k) {
                this.blockOffsets[k] = 0;
                this.blockWeights[k] = 0;
                this.moveCount = 0;
            }
        }
        if (!hit) {
            for (int i = 0; i < this.blockCount; ++i) {
                final int rectWidth = 24;
                final int rectHeight = 18;
                int p = 2;
                int s = 4;
                // Even blocks use file frame 4 and sit 1 px higher; odd blocks use frame 0. Block
                // 3 is drawn 6 px up, block 4 is 9 px up.
                s = ((i % 2 == 0) ? 4 : 0);
                p = 2;
                g.setClip(x + this.blockOffsets[i], y - (i * p + s / 4), rectWidth, rectHeight);
                // Frames are 24 px wide; drawing the sheet left by 24 * s under the clip shows
                // frame s.
                g.drawImage(findTrack.stackImages[14], x - rectWidth * s + this.blockOffsets[i], y - (i * p + s / 4), Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            // Each later fall step spreads the blocks further: even blocks go right by dir, odd
            // ones left, and all drop by add.
            if (stepFrame == 0) {
                dir = 5;
                spacingY = 4;
                add = 0;
            }
            else if (stepFrame == 1) {
                dir = 9;
                add = 15;
                spacingY = 4;
            }
            else if (stepFrame == 2) {
                dir = 12;
                spacingY = 1;
                add = 40;
            }
            else if (stepFrame >= 3) {
                dir = 15;
                add = 40;
                spacingY = 1;
            }
            for (int i = 0; i < this.blockCount; ++i) {
                final int rectWidth = 24;
                final int rectHeight = 18;
                final int sign = (i % 2 == 0) ? 1 : -1;
                g.setClip(x + this.blockOffsets[i] + add % this.blockCount * -sign + dir * sign, y + i * spacingY + add, rectWidth, rectHeight);
                int p = 2;
                int s = 4;
                s = multiplier + (i + 4) % 7 * sign;
                p = 2;
                g.drawImage(findTrack.stackImages[14], x + this.blockOffsets[i] + add % this.blockCount * -sign + dir * sign - rectWidth * s, y + i * spacingY + add, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Draws the falling block on its path from the given screen edge toward the top of the stack.
     */
    public void drawDropper(final Graphics g, final int side) {
        int ex = 0;
        int ey = 0;
        int offset = 0;
        // dropStep steps the falling block through four positions. Moves from the right use
        // blockOffsets[blockCount - 2], so they need at least 2 blocks.
        if (this.animTick % 1 == 0) {
            ++this.dropStep;
        }
        // From the right it starts 30 px in from the edge and then follows the player's offset and
        // the top block's shift.
        if (side == 1) {
            if (this.dropStep == 0) {
                ex = GameScreen.screenWidth - 30;
                ey = 55;
                offset = 6;
            }
            else if (this.dropStep == 1) {
                ex = this.offsetX + GameScreen.screenWidth - 50 + this.blockOffsets[this.blockCount - 2];
                ey = 55;
                offset = 5;
            }
            else if (this.dropStep == 2) {
                if (this.focusIndex != 0) {
                    if (this.focusIndex == 1) {}
                }
                ex = this.offsetX + GameScreen.screenWidth - 60 + this.blockOffsets[this.blockCount - 2];
                ey = 60;
                offset = 5;
            }
            else if (this.dropStep == 3) {
                ex = this.offsetX + GameScreen.screenWidth - 60 + this.blockOffsets[this.blockCount - 2];
                ey = 60;
                offset = 5;
            }
        }
        else if (this.dropStep == 0) {
            // From the left the path is fixed except for the top block's shift.
            ex = 10;
            ey = 55;
            offset = 1;
        }
        else if (this.dropStep == 1) {
            ex = 30 + this.blockOffsets[this.blockCount - 2];
            ey = 55;
            offset = 2;
        }
        else if (this.dropStep == 2) {
            ex = 40 + this.blockOffsets[this.blockCount - 2];
            ey = 60;
            offset = 2;
        }
        else if (this.dropStep == 3) {
            ex = 40 + this.blockOffsets[this.blockCount - 2];
            ey = 60;
            offset = 2;
        }
        // Raising by blockCount keeps the falling block above a taller stack.
        g.setClip(ex, ey - this.blockCount, 24, 18);
        g.drawImage(findTrack.stackImages[14], ex - 24 * offset, ey - this.blockCount, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Once per frame: advances the AI tick, applies a left or right push from chooseMove unless a
     * block is dropping or play has not started, then checks for a fall.
     */
    public void tickAi() {
        ++this.aiTick;
        this.lastMove = this.chooseMove(this.speedLevel, this.aiTick);
        // Move 2 pushes the stack left and 5 pushes it right; after acting lastMove becomes 3.
        if (this.lastMove == 2) {
            if (!this.dropping && this.isReady) {
                this.addSway(this.swayStrength, -1);
                this.moveLeftGauge(true);
            }
            this.lastMove = 3;
        }
        else if (this.lastMove == 5) {
            if (!this.dropping && this.isReady) {
                this.addSway(this.swayStrength, 1);
                this.moveRightGauge(true);
            }
            this.lastMove = 3;
        }
        if (this.aiTick > 20) {
            this.aiTick = 0;
        }
        // Walking more than limitX from the centre is a fall.
        if (Math.abs(this.offsetX) > this.limitX && !this.fallen) {
            this.fallen = true;
            this.focusIndex = 0;
        }
        // A fallen stack loses its sway so drawStack starts the pile from straight.
        if (this.fallen) {
            for (int i = this.blockCount - 1; i >= 0; --i) {
                this.blockOffsets[i] = 0;
            }
        }
    }
    
    /**
     * back is the AI pushing left, so the left lean deepens; otherwise it is the player stepping
     * left, which undoes a left lean or, with none, leans right.
     */
    public void moveLeftGauge(final boolean back) {
        if (back) {
            this.leftGauge -= 6;
            this.leftBar -= this.barStep;
        }
        else if (this.leftGauge < 0) {
            // Bringing the left lean back to exactly 0 shows the balanced popup.
            this.leftGauge += 6;
            if (this.leftGauge == 0) {
                if (this.focusIndex != 1 && this.focusIndex == 0) {}
                this.popupType = 1;
            }
            this.leftBar += this.barStep;
        }
        else {
            this.rightGauge += 6;
            this.rightBar += this.barStep;
        }
        // The threshold is 10 / (swayStrength - 1) * 6 with integer division, so swayStrength must
        // not be 1, or this throws ArithmeticException. With swayStrength 3 it is 10/2*6 = 30, and
        // with 4 it is 3*6 = 18. leanLatch acts as a latch, so popup 3 fires once per crossing.
        if (this.rightGauge < 10 / (this.swayStrength - 1) * 6 && this.leanLatch == 1) {
            this.leanLatch = 0;
        }
        else if (this.leftGauge > -(10 / (this.swayStrength - 1) * 6) && this.leanLatch == 1) {
            this.leanLatch = 0;
        }
        if (this.rightGauge >= 10 / (this.swayStrength - 1) * 6 && this.leanLatch == 0) {
            this.leanLatch = 1;
            this.popupType = 3;
        }
        else if (this.leftGauge <= -(10 / (this.swayStrength - 1) * 6) && this.leanLatch == 0) {
            this.leanLatch = 1;
            this.popupType = 3;
        }
        // Both gauges are clamped to 6 steps of 6.
        if (this.leftGauge <= -36) {
            this.leftGauge = -36;
        }
        if (this.rightGauge >= 36) {
            this.rightGauge = 36;
        }
    }
    
    /**
     * forward is the AI pushing right; otherwise it is the player stepping right, which undoes a
     * right lean or, with none, leans left.
     */
    public void moveRightGauge(final boolean forward) {
        if (forward) {
            this.rightGauge += 6;
            this.rightBar += this.barStep;
        }
        else if (this.rightGauge > 0) {
            // Reaching exactly 0 shows the balanced popup, as on the left.
            this.rightGauge -= 6;
            if (this.rightGauge == 0) {
                if (this.focusIndex != 0 && this.focusIndex == 1) {}
                this.popupType = 1;
            }
            this.rightBar -= this.barStep;
        }
        else {
            this.leftGauge -= 6;
            this.leftBar -= this.barStep;
        }
        // This side divides by swayStrength, not swayStrength - 1, so the two directions use
        // different thresholds. With swayStrength 3 it is 10/3*6 = 18 here against 30 on the left.
        // swayStrength must not be 0.
        if (this.rightGauge < 10 / this.swayStrength * 6 && this.leanLatch == 1) {
            this.leanLatch = 0;
        }
        else if (this.leftGauge > -(10 / this.swayStrength * 6) && this.leanLatch == 1) {
            this.leanLatch = 0;
        }
        if (this.rightGauge >= 10 / this.swayStrength * 6 && this.leanLatch == 0) {
            this.leanLatch = 1;
            this.popupType = 3;
        }
        else if (this.leftGauge <= -(10 / this.swayStrength * 6) && this.leanLatch == 0) {
            this.leanLatch = 1;
            this.popupType = 3;
        }
        // Same 36 px clamps as moveLeftGauge.
        if (this.rightGauge >= 36) {
            this.rightGauge = 36;
        }
        if (this.leftGauge <= -36) {
            this.leftGauge = -36;
        }
    }
    
    /**
     * Draws the lean HUD: a green left half and a blue right half 74 px wide, with red bars
     * growing out from the middle.
     */
    public void drawHud(final Graphics g) {
        // barStep is the pixel step of the red bar per gauge step. With 9, four steps fill 36
        // of the 74-pixel half.
        if (this.swayStrength == 3) {
            this.barStep = 9;
        }
        else if (this.swayStrength == 4) {
            this.barStep = 14;
        }
        else if (this.swayStrength == 5) {
            this.barStep = 18;
        }
        else if (this.swayStrength == 6 || this.swayStrength == 7) {
            this.barStep = 24;
        }
        else if (this.swayStrength >= 8) {
            this.barStep = 36;
        }
        // While standing the bars stop at 65 px; after a fall the leaning side fills to 72.
        if (this.rightBar >= 65 && !this.fallen) {
            this.rightBar = 65;
            this.leftBar = 0;
        }
        else if (this.rightBar >= 68 || (this.offsetX > 0 && this.fallen && this.leftBar >= 0)) {
            this.rightBar = 72;
            this.leftBar = 0;
        }
        if (this.leftBar <= -65 && !this.fallen) {
            this.rightBar = 0;
            this.leftBar = -65;
        }
        else if (this.leftBar <= -65 || (this.offsetX < 0 && this.fallen && this.rightBar <= 0)) {
            this.rightBar = 0;
            this.leftBar = -72;
        }
        // A side whose gauge is back at 0 shows no red.
        if (this.leftGauge == 0) {
            this.leftBar = 0;
        }
        else if (this.rightGauge == 0) {
            this.rightBar = 0;
        }
        g.setColor(0, 0, 0);
        g.fillRect(88, 5, 4, 8);
        // Blacks out the top 40 px before the bars go on top.
        g.fillRect(0, 0, 176, 40);
        g.setColor(0, 153, 0);
        g.fillRect(16, 5, 74, 8);
        g.setColor(0, 204, 255);
        g.fillRect(92, 5, 74, 8);
        g.setColor(255, 0, 0);
        // Red fills rightward from x=92 by rightBar. For the left side, leftBar is negative and
        // fills leftward ending at x=90.
        g.fillRect(92, 6, this.rightBar, 6);
        g.setColor(255, 0, 0);
        g.fillRect(90 + this.leftBar, 6, 0 - this.leftBar, 6);
    }
    
    /**
     * Returns 2 to push left, 5 to push right, or anything else for no push. It picks a move only
     * on tick 10 when no block is dropping, and returns 3 on every other tick.
     */
    public int chooseMove(final int level, final int tick) {
        int moveRange = 10;
        if (tick == 10 && !this.dropping) {
            // Lower levels draw from a smaller range, so 2 and 5 come up more often; level 5 and
            // up keeps a range of 10.
            if (level < 3) {
                moveRange = 8;
            }
            if (level == 3) {
                moveRange = 7;
                this.forbiddenA = 1;
                this.forbiddenB = 5;
            }
            if (level == 4) {
                this.forbiddenA = 1;
                this.forbiddenB = 3;
                moveRange = 6;
            }
            // nextInt() can be negative, so abs of the remainder gives 0..moveRange-1. For
            // example, -13 % 8 is -5, which becomes 5.
            this.lastMove = Math.abs(this.randC.nextInt() % moveRange);
            // With no lean the AI starts one on a random side, but pushes back toward the centre
            // when the character stands exactly at limitX.
            if (this.rightGauge == 0 && this.leftGauge == 0) {
                if (Math.abs(this.offsetX) != this.limitX) {
                    return (this.lastMove < moveRange / 2) ? 2 : 5;
                }
                if (this.offsetX == this.limitX) {
                    return 2;
                }
                if (this.offsetX == -this.limitX) {
                    return 5;
                }
            }
            // A random result that is not a push, not 0 and not forbidden only leads to a push at
            // levels above 4, and then on the side already leaning.
            if (this.lastMove != 2 && this.lastMove != 5 && this.lastMove != 0 && this.lastMove != this.forbiddenA && (this.lastMove != this.forbiddenB || (this.steppingLeft && this.steppingRight) || level >= 5)) {
                if (level > 4 && (!this.steppingLeft || !this.steppingRight) && (this.offsetX > 0 || this.offsetX < 0 || this.offsetX == 0)) {
                    if (this.leftGauge < 0 || this.blockOffsets[this.blockCount - 1] < 0) {
                        return 2;
                    }
                    if (this.rightGauge > 0 || this.blockOffsets[this.blockCount - 1] > 0) {
                        return 5;
                    }
                }
            }
            else if (this.offsetX > 0 || this.offsetX < 0 || this.offsetX == 0) {
                // A random push, 0 or forbidden value is turned into a push on the side already
                // leaning, judged by the gauges or the last block's offset.
                if (this.leftGauge < 0 || this.blockOffsets[this.blockCount - 1] < 0) {
                    return 2;
                }
                if (this.rightGauge > 0 || this.blockOffsets[this.blockCount - 1] > 0) {
                    return 5;
                }
            }
            // A random 2 or 5 reaches here when nothing leans, and is then used as the push as
            // drawn.
            return this.lastMove;
        }
        return 3;
    }
    
    /**
     * Moves each block opposite to sway by its weight, so a positive sway shifts the stack left.
     * Any block 15 px or more beyond the bottom block makes the stack fall.
     */
    public void applySway(final int sway) {
        ++this.moveCount;
        for (int i = this.blockCount - 1; i >= 0; --i) {
            if (this.moveCount == 1) {
                // Per-block weights are fixed only on the first move after a reset. With
                // swayStrength 5 and blockCount 10, block 9 gets 5*9/10 = 4, and block 0 always
                // gets 0.
                this.blockWeights[i] = this.swayStrength * i / this.blockCount;
            }
        }
        for (int i = this.blockCount - 1; i >= 0; --i) {
            if (sway == 0) {
                this.blockOffsets[i] = this.blockOffsets[i];
            }
            else {
                this.blockOffsets[i] -= this.blockWeights[i] * sway;
            }
        }
        // Example: with block 0 at 0 and block 9 at -16, abs(-16) - 0 = 16 is at least 15, so the
        // stack falls.
        for (int i = this.blockCount - 1; i >= 0; --i) {
            if (Math.abs(this.blockOffsets[i]) - this.blockOffsets[0] >= 15 && !this.fallen) {
                this.fallen = true;
                this.focusIndex = 0;
                System.out.println(this.offsetX);
            }
        }
        if (this.fallen) {
            for (int i = this.blockCount - 1; i >= 0; --i) {
                this.blockOffsets[i] = 0;
            }
        }
    }
    
    /**
     * Like applySway but adds sway * i / blockCount * mult to each block directly, so the upper
     * blocks move most; mult gives the direction.
     */
    public void addSway(final int sway, final int mult) {
        ++this.moveCount;
        for (int i = this.blockCount - 1; i >= 0; --i) {
            if (this.moveCount == 1) {
                this.blockWeights[i] = sway * i / this.blockCount;
            }
            // mult is applied after the integer division, so the step is 0 or a whole number. With
            // sway 5 and blockCount 10, block 9 moves 45/10 = 4 pixels and block 1 moves 0.
            this.blockOffsets[i] += sway * i / this.blockCount * mult;
        }
        // The same 15 px fall test as in applySway.
        for (int i = this.blockCount - 1; i >= 0; --i) {
            if (Math.abs(this.blockOffsets[i]) - this.blockOffsets[0] >= 15 && !this.fallen) {
                this.fallen = true;
                this.focusIndex = 0;
            }
        }
        if (this.fallen) {
            for (int i = this.blockCount - 1; i >= 0; --i) {
                this.blockOffsets[i] = 0;
            }
        }
    }
    
    // Begins a stack run from scratch: cleared state, the countdown from its start, play keys and music.
    public void initGame() {
        resetState();
        countdownTicks = 0;
        canvas.setSoftKeys(0);
        restartMusic();
    }

    /**
     * Loads the stack images the first time and starts the first run; later calls return at once
     * and run starts the next runs.
     */
    public void loadImages() {
        if (findTrack.stackImages != null) {
            return;
        }
        // 16 slots so pose numbers 8..13 and the files sheet at 14 can be used directly as
        // indexes.
        findTrack.stackImages = new Image[16];
        try {
            for (int i = 0; i < 4; ++i) {
                findTrack.stackImages[i] = Image.createImage("/stack/bg" + (i + 1) + ".png");
            }
            // Files character1..character5 fill slots 8..12, and character6 goes in 13.
            for (int i = 8; i < 13; ++i) {
                findTrack.stackImages[i] = Image.createImage("/stack/character" + (i - 7) + ".png");
            }
            findTrack.stackImages[13] = Image.createImage("/stack/character6.png");
            findTrack.stackImages[14] = Image.createImage("/stack/files.png");
        }
        catch (Exception e) {
            System.out.println("Error in Creating Images " + e);
        }
        this.initGame();
        this.stackRunning = true;
    }
    
    /**
     * Sets resumeFlag to 1 when the MIDlet is paused while canvas.mode is 0; showMenu sets it back
     * to 0 when the pause menu opens.
     */
    protected void pauseApp() {
        if (this.canvas.mode == 0) {
            this.canvas.resumeFlag = 1;
        }
    }
}
