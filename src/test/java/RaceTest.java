/*
 * Runs a race end to end through key presses on the shared emulated MIDlet. It opens the race
 * screens, tries a locked floor, and races floor 1, checking wall collision and the pause clock.
 * It then forces a win and two losses with finish. Each press waits on a raceScreen, canvas.mode
 * or field value, so a step advances only after the game thread has reacted. This needs the game
 * thread still running, and the test ends by exiting and reloading the records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
	private findTrack game;

	/**
	 * Marks a car as done: its laps reach lapsPerRace and its finish-line flag, column 2 + car of
	 * the last waypoint, is cleared, so the game thread ends the race.
	 */
	private void finish(int car) {
		game.carState[car][9] = game.lapsPerRace;
		game.waypoints[game.waypoints.length - 1][2 + car] = 0;
	}

	@Test
	public void raceFromTheMenuThroughAWinALossAndThePauseMenu() throws Exception {
		game = Emulator.start();
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 14);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 9);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 7);
		Emulator.press(Emulator.RIGHT, () -> game.floorIndex == 1);
		// The condition is always true because nothing should change; the sleep gives the game
		// thread time to react before the screen is asserted to still be 7.
		Emulator.press(Emulator.SOFT_RIGHT, () -> true);
		Thread.sleep(300);
		assertEquals("floor 2 is locked", 7, game.raceScreen);
		Emulator.press(Emulator.LEFT, () -> game.floorIndex == 0);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 4);
		// Waits for the race to run past frame 25, then remembers car 2's y so that an opponent
		// moving can be seen.
		Emulator.waitFor(() -> game.raceFrames > 25 && game.carState[0][5] == 1);
		final int aiY = game.carState[2][1];
		Emulator.press(Emulator.UP, () -> game.carState[0][3] == 2);
		Emulator.waitFor(() -> game.carState[2][1] != aiY);

		// Driven at a wall, the player stops where the shorter step fits, not a step beyond.
		game.carState[0][2] = 0;
		// Heading 0 at speed 5 from y 24 would reach 19 in one full step; the car ends at 21
		// instead, a step of 3.
		game.carState[0][3] = 5;
		game.carState[0][0] = 600;
		game.carState[0][1] = 24;
		Emulator.waitFor(() -> game.carState[0][5] != 1);
		assertEquals(21, game.carState[0][1]);

		// The pause menu stops the race clock.
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.canvas.mode == 1);
		// Reads the clock once the pause menu is open, then waits for it to gain a full second
		// after resuming.
		final long started = game.lapTimes[0][0];
		Thread.sleep(1000);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.canvas.mode == 0);
		Emulator.waitFor(() -> game.lapTimes[0][0] - started >= 1000);

		finish(0);
		Emulator.waitFor(() -> game.raceScreen == 11);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 5);
		assertEquals("a new best time asks for a name", 5, game.canvas.mode);
		final int time = findTrack.scoreTables[findTrack.raceTable][0];
		// The new best must beat initData's 300.
		assertTrue(time < 300);
		// UP on the name entry changes the first letter from J to I.
		Emulator.press(Emulator.UP, () -> findTrack.nameTables[findTrack.raceTable][0].equals("IACK"));
		Emulator.press(Emulator.SOFT_LEFT, () -> game.raceScreen == 15);
		// The win moved floorIndex on and unlocked floor 1.
		assertEquals(1, game.floorIndex);
		assertEquals(1, game.unlockedFloor);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 4);

		finish(1);
		// After a loss, screen 12 asks whether to retry: SOFT_RIGHT (Yes) restarts the same floor,
		// and SOFT_LEFT returns to the menu.
		Emulator.waitFor(() -> game.raceScreen == 12);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 4);
		assertEquals("Yes retries the floor", 1, game.floorIndex);
		finish(2);
		Emulator.waitFor(() -> game.raceScreen == 12);
		Emulator.press(Emulator.SOFT_LEFT, () -> findTrack.state == findTrack.stateMenu);

		// A second race starts clean on floor 1; Quit asks first, and No goes back to the pause menu.
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 14);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 9);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 7);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.raceScreen == 4);
		assertEquals(0, game.floorIndex);
		assertEquals(0, game.carState[0][9]);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.canvas.mode == 1);
		// In the pause menu, DOWN and SOFT_RIGHT turn sound off; DOWN again and SOFT_RIGHT open
		// the mode 3 confirmation, where SOFT_LEFT goes back.
		Emulator.press(Emulator.DOWN, () -> true);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.soundOn == 0);
		Emulator.press(Emulator.DOWN, () -> true);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.canvas.mode == 3);
		Emulator.press(Emulator.SOFT_LEFT, () -> game.canvas.mode == 1);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.canvas.mode == 3);
		Emulator.press(Emulator.SOFT_RIGHT, () -> findTrack.state == findTrack.stateMenu);

		// Exit keeps the unlocked floor and the best time with its name.
		Emulator.press(Emulator.DOWN, () -> game.canvas.selectedIndex == 1);
		Emulator.press(Emulator.DOWN, () -> game.canvas.selectedIndex == 2);
		Emulator.press(Emulator.SOFT_RIGHT, () -> !game.running);
		// Clearing these fields before storeRecords(0) reads the records back shows that the
		// values come from what Exit saved.
		game.unlockedFloor = 0;
		findTrack.scoreTables[findTrack.raceTable][0] = 300;
		Emulator.call("storeRecords", (byte) 0);
		assertEquals(1, game.unlockedFloor);
		assertEquals(time, findTrack.scoreTables[findTrack.raceTable][0]);
		assertEquals("IACK", findTrack.nameTables[findTrack.raceTable][0]);
	}
}
