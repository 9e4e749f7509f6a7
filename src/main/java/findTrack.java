import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class findTrack extends MIDlet implements Runnable {
        public static int stateMenu = 0;
        public static int difficulty2  = 1;
        public static int stateOver  = 2;
        public static int statePause = 3;
        public static int stateWin  = 4;
        public static int stateLoad = 5;
        
        public static int modeOptions = 1;
        public static int carCount = 3;
        public static int modeDefault  = 2;  
        public static int modeNone  = 0;
        public static int modeBall = 5;

        public static int modeAlt = 4;
        public static int modeMax = 6;
        /**
         * musicTrack starts at modeDefault, i.e. 2.
         */
        public static int musicTrack  = modeDefault;  
        Player player ; 
        int layout[][] ;
        byte   frameSetA[][] = {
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
        byte stepCosts[][] = {
                    {0,0,   1, 2,   3, 4},
                    {0,0,   1, 1,   3, 2},
                    {0,0,   1, 2,   1, 4}
            };
        byte fuelInterval[][] = {
                    {0,0,   1, 1,   1, 1},
                    {0,0,   2, 1,   2, 1},
                    {0,0,   3, 3,   1, 3} 
            };
            
        long[] frameTimes;    
         long[][] lapTimes; 
        
                
         long lastTime;
         long elapsedTime;
         int[][] cells;  
         int[][][] floors;
         int[] counters;       
        int count; 
        int cursor;  
        int[][] directions;
                
         int lapsPerRace = 2;                           
        int lastIndex = -1;
         int soundOn = 1;            
        int  levelIndex = 0;
        boolean firstFrame = true;   
        
        public GameScreen screen;
        public boolean running = false;

        //gameplay variables
        long frameStart;
        int aimAngle2 = 233;

        int moves;
        Thread gameThread;
        TileBackground tiles = null;            
        int hoverIndex = -1;

       
        public static int[][] levelMap;
        
        public static String[][] codeGrid;
        
        public static String[] objectNames = { "chair" };
        public static Image[] bonusImages;    
        
   
  int carX = 110, carY = 365;
   
 private static int spawnSeed;
    private static int lastSeed;
    private static int spawnCount = 0;            
               

 int score = 0; 
 int[][] hitBoxes = new int[][] { new int[0] }; 
 
        private static short[] sineTable;  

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
        
        public int difficulty = 1;              
                
	int countdownTicks;
	int stage = 1;

                
        int friction = 10;


	int coinCount2;


                int animTick;
                int hitBonus;
               

	int pauseTimer;
                public boolean showHelp;
                int popupType;
  String message = " ";
  int messageTimer = 0;
  int focusIndex = -1;
  boolean isReady = false;
  int idleCount = 44;
  int slotY = 63;
  int boardWidth = 118;
  int boardHeight = 99;
  boolean gameOver = false;
  int hitIndex = 0;
  int popupTimer = 0;
  int energy = 0;
  int limitX = 60;
  final int halfWidth = 62;
  final int halfHeight = 90; 
    int baseX = 57;
  int baseY = 80;
  int bonusCount = 0;

  int frameIndex2 = 8;
  boolean isFrozen = false;
  boolean finished = false;
    public int cameraZoom = 0;
    boolean dirty = false;
    int bodyDx = 0;
    int bodyDy = 0;
    int bestScore = 0;
    int distance = 0;
    int totalScore = 0;
    final int tileSize = 24;
    final int tileHalf = 18;      
    final int hudY = 74;
    final int maxHp = 100;
        
    Random randA = new Random();
    Random randB = new Random();
    int maxCharges = 6;
    int stepCount = 0;
    int dirSign = 1;
    boolean blinking = false;
    int spareCount = 0;
    int nextTick = 0;   
    int shotIndex = 0; 
    Random randC = new Random();
    int[] history = new int[25];
    int[] historyTimes = new int[25];
    int aiTick = 0;
    int initialLives = 3;
    int speedLevel = 1;    
    int lastMove = 0;                       
    int coinCount = 0;
    int hitBonusRaw = 0;
    int chainCount = 0;
    int bossHp = 0;
    int bombCount = 0;
    int keysHeld = 0;
    int fuel = 0;
    int forbiddenA = 2;
    int forbiddenB = 5;
    
    int moveCount = 0;
    boolean dropping = false;
    int kills = 0;

          
    
    
    private  int computeBounceAngle(int px, int py, int angle, int radius, int cx, int cy, int fixedAngle) {
			long a = cosine(angle) * (radius >> 1) / 10000;
            long b = sine(angle) * (radius >> 1) / 10000;
            long b2 = 0;
            long a2 = 0;
			long dx = px - cx;
			long dy = py - cy;
            long len = isqrt(dx*dx + dy*dy);
            // The normals are scaled by 256 (<<8) and the products shifted back by 8; len is zero
            // when (px,py) equals (cx,cy), so the two points must differ.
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
            // With restitution 10 the factor restitution/10 is 1 and m2 is 0, so newP1 reduces to
            // dp/2, e.g. p1 = -40 gives dp = 40, newP1 = 20 and newP2 = -20.
            long newP1 = (m2 + restitution * m1 * dp / 10) / (m1 << 1);
			long newP2 = (m2 - restitution * m1 * dp / 10) / (m1 << 1);
            long a1 = newP1 * nx + q1 * ny >> 8;
            long a2p = newP2 * nx + q2 * ny >> 8;
            long b1 = newP1 * ny - q1 * nx >> 8;
            long b2p = newP2 * ny - q2 * nx >> 8;
            // The returned angle comes from the second body's resolved velocity (a2p, b2p), not
            // from the first.
            int newAngle = atan2Deg(a2p, b2p);
            // A fixedAngle of -1 means no fixed surface; otherwise the incoming angle is mirrored,
            // e.g. fixedAngle 0 and angle 30 give (720 - 30 + 180) % 360 = 150.
            if (fixedAngle != -1) { newAngle = (2 * (360 - fixedAngle) - angle + 180) % 360; }            
            
        return newAngle;
    }  
                        
    public final int atan2Deg(long x, long y) 
    {
            if (x == 0) return y > 0 ? 270 : 90;   // on y axis
            else if (y == 0) return x > 0 ? 0 : 180;   // on x axis
            long x2 = x;
            long y2 = y; 
            long hyp = isqrt(x2*x2 + y2*y2);
            long triY = Math.abs(x2);
            // Returns at the first a where |x| exceeds hyp times the table value, then maps that a
            // into the quadrant given by the signs of x and y.
            for (int a=0; a<=90; a++) {
                    if (triY > hyp*sineTable[90-a]/10000) {
							return  x2 >= 0 && y2 >= 0 ? 360 - a : 
									x2 <= 0 && y2 <= 0 ? 180 - a :
									x2 <= 0 && y2 >= 0 ? 180 + a :
									x2 >= 0 && y2 <= 0 ?a: 370 ;
                    }
            }

		// 370 lies outside 0..359, so callers can tell it from a real angle.
		return  370;
    }
    
    // bitwise integer square root
	private static final int isqrt(long n) { 
        int root = 0;
        // Starting at bit 16384 caps the root at 32767, so candidate*candidate stays within int; n
        // from 0 to about 2^30 gives floor(sqrt(n)), e.g. 100 gives 10 and 99 gives 9.
        for (int bit = 16384; bit != 0; bit >>= 1) { 
                int candidate = root | bit;
                if (candidate * candidate <= n)  
                        root = candidate; 
        } 
        return root; 
	}
        
           public void loadMusic(int val) {
		try {
                    // Dropping the old player and running gc before creating the next lets its
                    // memory be reclaimed first.
                    player = null;
                    System.gc();
                    player =
                    Manager.createPlayer(getClass().getResourceAsStream("/" + val + ".mid"), "audio/midi");
                    player.realize();
                }  catch (Exception e) {
                   System.out.println("ERROR LOADING SOUNDS");
                } 
        }
            public void stopMusic() {
            // Nothing is stopped while sound is off.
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
            public void restartMusic() {
           if(soundOn==1){  
		try {						           
                  // The previous player is stopped and deallocated before the new one is loaded.
                  stopMusic();
                  loadMusic(musicTrack);
                  // A loop count of -1 makes the player repeat indefinitely.
                  player.setLoopCount(-1);
		  player.start();
		} catch (Exception e) {
			System.out.println("ERROR stopping SOUNDS");
		} 
               }  		
	} 
    public findTrack()
    {             
                // The shift binds after the subtraction, so this is (screenWidth - 20) << 7.
                ballX = GameScreen.screenWidth - 20 << 7;
                ballY = GameScreen.screenHeight - 15 << 8;
                centerX = ((GameScreen.screenWidth - 7) << 7) + 10;
                centerY = ((GameScreen.screenHeight - 15) << 8) + 10;

    	            screen = new GameScreen(this);
             
                
                tiles = new TileBackground((short)screen.screenWidth, 
                                (short)screen.screenHeight); 
				// The buffer is created before the alpha and colour modes are set.
				tiles.createBuffer();
                                
                tiles.alphaMode = 20;
                tiles.colorMode = 20;
                 
            
		Display.getDisplay(this).setCurrent(screen);
    	    // The thread is only created here; startApp starts it.
    	    gameThread = new Thread(this) ;
        
    }        
    
                         
    protected void startApp() throws MIDletStateChangeException {
    	// startApp can be called again after a pause; Thread.start on a started thread throws, so
    	// the flag keeps it to one start.
    	if(!running)  
    		gameThread.start() ;                              
        running = true;
    }

    protected void destroyApp(boolean unconditional) {
    	
    	// Records are stored before running is cleared and the MIDlet reports itself destroyed.
    	storeRecords((byte) (1));
    	running = false;
        notifyDestroyed(); 
        
    }
    
  

   
    private int reflectAngle(int x0, int y0, int vx, int vy, 
    		int angle, int x1, int y1, int width, int height) {
    	int ballSize = 3;
    	// Positions here are fixed point with 8 fraction bits, so the 3 pixel ball is 768 and x1,
    	// y1, width and height are shifted the same way.
    	int ballSize2 = ballSize << 8;
                int x = x1 << 8;  
                int y = y1 << 8;  
                int w = width << 8;
                int h = height << 8;
                        
                       // Sides are tested left, right, top, bottom in an else chain, so at most
                       // one reflection happens per call, and the angle changes only when the
                       // velocity points into that side.
                       if (x0 + vx <= x) { // on left side
                                if (vx < 0) {
                                        // Left side: angle 120 becomes 60, and angle 200 becomes
                                        // 270 + 70 = 340.
                                        angle = angle < 180 ? Math.abs(180 - angle) :
                                                270 + (270 - angle);
                                int delta = x - (x0 + ballSize2);
                                }
                        } else {
                                if (x0 + ballSize2 + vx >= x + w) { // on right side
                                        if (vx > 0) {
                                                angle = angle < 90 ? 90 + (90-angle) : 
                                                        270 + (270 - angle);
                                int delta = (x + w) - ((x0 - ballSize2));
                                     }
                                } else {
                                        if (y0 + vy <= y) { // on top
                                                if (vy < 0) {
                                                        // Top and bottom mirror vertically, e.g. 45 becomes
                                                        // 315.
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
      
        
         public static final int cosine(int angle) {
                // The table is read only at indexes 0..90, so angle must be non-negative; after %
                // 360 it is 0..359.
                angle %= 360;
                if (angle <= 90) return sineTable[90-angle];
                if (angle >  90 && angle <= 180) return -sineTable[angle-90];
                if (angle > 180 && angle <= 270) return -sineTable[270-angle];
                if (angle > 270 && angle <= 360) return  sineTable[angle-270];
                return 0;
        } 
         public static final int sine(int angle) {
                angle %= 360;
                // Sine is negative from 0 to 180, e.g. sine(90) = -sineTable[90], while cosine(0)
                // = sineTable[90].
                if (angle <= 90) return -sineTable[angle];
                if (angle >  90 && angle <= 180) return -sineTable[180-angle];
                if (angle > 180 && angle <= 270) return  sineTable[angle-180];
                if (angle > 270 && angle <= 360) return  sineTable[360-angle];
                return 0;
        }

	public void reset() {
		keyHeld = 0;
		fired = false;
		pivotY=71;
		multiplier = 1;
		phase2 = 0;
		spinTimer = 0;
		ballLaunched = false;
		flightTime = 0;
		ballX = screen.screenWidth  / 2 - 35 << 8;
		ballY = screen.screenHeight - 45 << 8;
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
	
         
       public void respawn() {
     	 // facingLeft is chosen at the end of this method, so the tilt set here uses the value
     	 // picked by the previous respawn.
     	 if (facingLeft)  { 
             tilt = 128;
         	} else { 
         tilt = 0;
         } 
         frameIndex = 0;
         centerX = ((screen.screenWidth - 7) << 7) + 19;
         centerY = ((screen.screenHeight - 15) << 8) + 18;
         aimingActive = true;
 		 ballLaunchedFlag = false;
 		 wobble = 0;
 		 // jitter lands between 1 and 10.
 		 jitter= (1+Math.abs(random.nextInt())%10);
                 crashTicks=0;
                 chargeTime=0;

        aimAngle2 = 90;
        flightTime = 0;
		ballState = 0;
		ballX = screen.screenWidth  - 20 << 7;
		ballY = screen.screenHeight - 15 << 8;

		// nextInt can be negative, where % 2 gives 0 or -1, so the test still splits roughly in
		// half.
		facingLeft = random.nextInt() % 2 == 0 ? true: false;
         dropFlag = 0;
	}
	
	
	private void drawBackdrop() {
		// The clip and fill reach 20 pixels below the screen height.
		tiles.targetGraphics.setClip(0,0,
			screen.screenWidth, screen.screenHeight + 20); 
		tiles.targetGraphics.setColor(0xFDAB21);
		tiles.targetGraphics.fillRect(0,0, 
			screen.screenWidth, screen.screenHeight + 20);
		// Anchor 0x11 is HCENTER | TOP, so the patch is centred horizontally with its top at y =
		// 1.
		tiles.targetGraphics.drawImage(screen.patchImage, screen.screenWidth >> 1, 1, 0x11);
	}                  
}
