/*
 * Exercises the stacking minigame. One test plays it through key presses: start, sway, fall, play
 * again, fall again, return to the menu, resume and quit from pause. The other tests call its
 * public rule methods directly after resetState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StackTest {
	private static findTrack game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start();
	}

	private static void stepUntilTheStackFalls() throws Exception {
		// Each LEFT press must lower offsetX or topple the stack, so the loop either progresses or
		// fails inside press.
		while (!game.fallen && game.stackScreen == 1) {
			final int before = game.offsetX;
			Emulator.press(Emulator.LEFT, () -> game.offsetX < before || game.fallen);
		}
		Emulator.waitFor(() -> game.stackScreen == 2);
	}

	@Test
	public void playFallPlayAgainAndGoBackToTheMenu() throws Exception {
		Emulator.press(Emulator.DOWN, () -> game.canvas.selectedIndex == 1);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.stackRunning);
		// isReady is false right after the start and turns true later.
		assertFalse(game.isReady);
		Emulator.waitFor(() -> game.isReady);
		Emulator.waitFor(() -> game.distance > 0);
		// LEFT steps offsetX by 6 and RIGHT steps it back.
		Emulator.press(Emulator.LEFT, () -> game.offsetX == -6);
		Emulator.press(Emulator.RIGHT, () -> game.offsetX == 0);

		stepUntilTheStackFalls();
		assertEquals("Yes / No", 3, game.canvas.mode);
		// SOFT_RIGHT on the Yes/No screen plays again, resetting offsetX and distance to 0.
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.stackScreen == 1);
		assertEquals(0, game.offsetX);
		assertEquals(0, game.distance);
		Emulator.waitFor(() -> game.isReady);

		stepUntilTheStackFalls();
		// SOFT_LEFT ends the run and returns to menu mode 1, where SOFT_RIGHT starts a new run.
		Emulator.press(Emulator.SOFT_LEFT, () -> !game.stackRunning);
		Emulator.waitFor(() -> game.canvas.mode == 1);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.stackRunning);
		assertFalse(game.isReady);
		Emulator.waitFor(() -> game.isReady);

		// Quit in the pause menu ends the run.
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.canvas.mode == 1);
		Emulator.press(Emulator.UP, () -> true);
		Emulator.press(Emulator.SOFT_RIGHT, () -> game.canvas.mode == 3);
		Emulator.press(Emulator.SOFT_RIGHT, () -> !game.stackRunning);
	}

	@Test
	public void gaugesStepBySixWithinThirtySix() {
		game.resetState();
		// Seven steps of 6 would reach -42, but the gauge stops at -36; six steps back reach 0,
		// which raises popup type 1.
		for (int i = 0; i < 7; i++) {
			game.moveLeftGauge(true);
		}
		assertEquals(-36, game.leftGauge);
		for (int i = 0; i < 6; i++) {
			game.moveLeftGauge(false);
		}
		assertEquals(0, game.leftGauge);
		assertEquals("back to zero shows the popup", 1, game.popupType);
		for (int i = 0; i < 7; i++) {
			game.moveRightGauge(true);
		}
		assertEquals(36, game.rightGauge);
		// From the cap of 36, one step back gives 30.
		game.moveRightGauge(false);
		assertEquals(30, game.rightGauge);
	}

	@Test
	public void aSwayOfFifteenPixelsTipsTheStack() {
		game.resetState();
		game.moveCount = 0;
		// Seven sways leave the top block offset at 14, two per sway; the eighth would pass the
		// limit of 15, so the stack falls and the offset returns to 0.
		for (int i = 0; i < 7; i++) {
			game.applySway(-1);
		}
		assertFalse(game.fallen);
		assertEquals(14, game.blockOffsets[game.blockCount - 1]);
		game.applySway(-1);
		assertTrue(game.fallen);
		assertEquals(0, game.blockOffsets[game.blockCount - 1]);
	}

	@Test
	public void theOpponentPushesBackFromTheTrackEdge() {
		game.resetState();
		game.offsetX = game.limitX;
		// At +limitX the chosen move is 2 and at -limitX it is 5; at tick 9 rather than 10 the
		// result is 3.
		assertEquals(2, game.chooseMove(1, 10));
		game.offsetX = -game.limitX;
		assertEquals(5, game.chooseMove(1, 10));
		assertEquals("only every tenth tick", 3, game.chooseMove(1, 9));
		// One past limitX, tickAi topples the stack.
		game.offsetX = game.limitX + 1;
		game.tickAi();
		assertTrue("off the track the stack falls", game.fallen);
	}
}
