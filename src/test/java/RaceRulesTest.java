/*
 * Checks the race's rules directly against findTrack's fields and private methods once its game
 * thread has stopped, so no frame can overwrite the state under test. startAndExit selects the
 * third menu entry and confirms it, then waits until running turns false. Before each test, floor
 * one is rebuilt by calling initData, resetLevel, initCars(0) and loadLevel in that order. Results
 * come back boxed through Emulator.call, which is why byte results are compared with (byte) casts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The race's rules, on a MIDlet whose game thread has ended through Exit. */
public class RaceRulesTest {
	private static findTrack game;

	@BeforeClass
	public static void startAndExit() throws Exception {
		game = Emulator.start();
		Emulator.press(Emulator.DOWN, () -> game.canvas.selectedIndex == 1);
		Emulator.press(Emulator.DOWN, () -> game.canvas.selectedIndex == 2);
		// Waiting on running rather than on a screen ensures the game loop has left before any
		// test changes shared state.
		Emulator.press(Emulator.SOFT_RIGHT, () -> !game.running);
	}

	@Before
	public void floorOne() throws Exception {
		// The reset runs before every test because game and findTrack's static tables are shared,
		// and earlier tests change them.
		Emulator.call("initData");
		Emulator.call("resetLevel");
		Emulator.call("initCars", 0);
		Emulator.call("loadLevel");
	}

	@Test
	public void insertScoreKeepsOneBestTimePerFloorAndRanksTheOtherTables() throws Exception {
		// In the race table each floor keeps one best time at index floorIndex: 95 is slower than
		// 90 and leaves newScoreRow at -1, while 80 replaces it and sets the row to 2.
		findTrack.scoreTable = findTrack.raceTable;
		game.floorIndex = 2;
		Emulator.call("insertScore", 95, true);
		assertEquals("a slower time does not replace the best", 90, findTrack.scoreTables[1][2]);
		assertEquals(-1, game.newScoreRow);
		Emulator.call("insertScore", 80, true);
		assertEquals(80, findTrack.scoreTables[1][2]);
		assertEquals(2, game.newScoreRow);

		// Table 0 is ranked from highest to lowest: 45 goes in at row 2, between 50 and 40, and
		// the rows below it shift down by one.
		findTrack.scoreTable = 0;
		Emulator.call("insertScore", 45, true);
		assertArrayEquals(new int[] {60, 50, 45, 40, 30}, findTrack.scoreTables[0]);
		assertArrayEquals(new String[] {"JACK", "KATE", "DAVE", "DAVE", "SEAN"}, findTrack.nameTables[0]);
		assertEquals(2, game.newScoreRow);
	}

	@Test
	public void solidTilesAndMapEdgesBlock() throws Exception {
		// A result of 1 means blocked; the second and third arguments are the position tested.
		assertEquals((byte) 0, Emulator.call("isBlocked", 0, 104, 800, 0));
		// floor 1 has a row of blocks centred on row 60 from column 65
		assertEquals((byte) 0, Emulator.call("isBlocked", 0, 524, 430, 4));
		assertEquals((byte) 1, Emulator.call("isBlocked", 0, 524, 452, 4));
		// Positions near the top, left and right map edges are blocked, whatever the last
		// argument.
		assertEquals((byte) 1, Emulator.call("isBlocked", 0, 104, 20, 0));
		assertEquals((byte) 1, Emulator.call("isBlocked", 0, 5, 800, 6));
		assertEquals((byte) 1, Emulator.call("isBlocked", 0, 1020, 800, 2));
	}

	@Test
	public void theWaypointScanClearsWaypointsInOrderAndChecksTheFinish() throws Exception {
		// Column 2 + car of each waypoint is that car's pending flag, which is 0 once cleared; the
		// last waypoint is the finish line.
		int last = game.waypoints.length - 1;
		game.carState[0][0] = 104;
		game.carState[0][1] = 300;
		// With car 0 at (104, 300), waypoint 1 clears and nextStep[3] records 2 as the next
		// pending index.
		game.findNextWaypoint(0);
		assertEquals(0, game.waypoints[1][2]);
		assertEquals("the scan stops at the first pending waypoint", 2, game.nextStep[3]);

		for (int i = 1; i < last; i++) {
			game.waypoints[i][2] = 0;
		}
		// With every waypoint before the finish cleared, only the distance to the finish decides:
		// y 900 is too far, and y 810 is close enough.
		game.carState[0][1] = 900;
		game.findNextWaypoint(0);
		assertEquals("too far below the line", 1, game.waypoints[last][2]);
		game.carState[0][1] = 810;
		game.findNextWaypoint(0);
		assertEquals(0, game.waypoints[last][2]);
	}

	@Test
	public void anOpponentTakesTheFastTableOnItsSecondThird() throws Exception {
		int[] car = game.carState[1];
		// Car positions are waypoint coordinates shifted left by 3, so this puts car 1 exactly on
		// waypoint 1.
		car[0] = game.waypoints[1][0] << 3;
		car[1] = game.waypoints[1][1] << 3;
		// car[11] sits just below a third of the waypoint count, so clearing this waypoint moves
		// the car into its second third. There car[12] becomes 2, and car[3] is read from
		// fastSpeeds, indexed by the player's car[10] and its own.
		car[11] = game.waypoints.length / 3 - 1;
		game.findNextWaypoint(1);
		assertEquals(2, car[12]);
		assertEquals(game.fastSpeeds[game.carState[0][10]][car[10]], car[3]);
	}

	@Test
	public void aBumpTurnsTheOpponentWithinTheEightHeadings() throws Exception {
		int[] player = game.carState[0];
		int[] car = game.carState[1];
		player[0] = 300;
		player[1] = 500;
		car[0] = 310;
		car[1] = 510;
		car[2] = 7;
		player[8] = 0;
		car[8] = 0;
		// Cars 10 apart on each axis overlap, so pushApart returns 1. It turns car 1 from heading
		// 7 to 0, wrapping within 0..7, and sets the player's car[5] to 3.
		assertEquals((byte) 1, Emulator.call("pushApart", 1, 310, 510));
		assertEquals(0, car[2]);
		assertEquals(3, player[5]);
	}

	@Test
	public void flippedAndMirroredCarsShowTheirAnimationFrame() throws Exception {
		// Three 40-pixel colour bands let the sampled pixel show which frame drawEntity took from
		// the strip.
		Image strip = Image.createImage(120, 40);
		Graphics g = strip.getGraphics();
		int[] colours = {0xff0000, 0x00ff00, 0x0000ff};
		for (int frame = 0; frame < 3; frame++) {
			g.setColor(colours[frame]);
			g.fillRect(frame * 40, 0, 40, 40);
		}
		game.renderer.spriteFrames = new Image[14];
		java.util.Arrays.fill(game.renderer.spriteFrames, strip);
		int[] car = game.carState[0];
		// Placing the car 60 right of and below the scroll origin puts pixel (50, 50) of
		// targetImage inside the drawn sprite.
		car[0] = game.renderer.scrollX + 60;
		car[1] = game.renderer.scrollY + 60;
		car[5] = 0;
		int[] pixel = new int[1];
		for (int heading : new int[] {3, 7}) {
			for (int frame = 0; frame < 3; frame++) {
				car[2] = heading;
				car[7] = frame;
				Emulator.call("drawEntity", 0);
				// Only the RGB bits are compared; the alpha byte is masked off.
				game.renderer.targetImage.getRGB(pixel, 0, 1, 50, 50, 1, 1);
				assertEquals("heading " + heading + " frame " + frame, colours[frame], pixel[0] & 0xffffff);
			}
		}
	}

	@Test
	public void digitKeysSteerOnlyInPlay() throws Exception {
		// With soft keys set to 1, the digit '4' leaves LEFT unset; with set 0 it maps to
		// Canvas.LEFT, and -7 maps to GameScreen.keyRight.
		game.canvas.setSoftKeys(1);
		game.canvas.resetKeys();
		game.canvas.keyPressed('4');
		assertFalse(game.canvas.keyStates[Canvas.LEFT]);
		game.canvas.setSoftKeys(0);
		game.canvas.keyPressed('4');
		assertTrue(game.canvas.keyStates[Canvas.LEFT]);
		game.canvas.keyPressed(-7);
		assertTrue(game.canvas.keyStates[GameScreen.keyRight]);
	}
}
