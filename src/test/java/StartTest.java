/*
 * Checks the first boot: the menu has loaded 127 strings with the first entry selected, and with
 * no saved records the race table still holds initData's 300. The test then exits through the
 * third menu entry, overwrites unlockedFloor and the name in memory, and calls storeRecords(0) to
 * read back the values saved on exit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesTheMenuAndExitStoresTheRecords() throws Exception {
		final findTrack game = Emulator.start();
		assertEquals(127, game.canvas.stringCount);
		assertEquals("Quit to the menu?", game.canvas.getString(8));
		assertEquals(0, game.canvas.selectedIndex);
		// Nothing was saved yet, so the read left initData's tables.
		assertEquals(300, findTrack.scoreTables[findTrack.raceTable][0]);

		game.unlockedFloor = 2;
		findTrack.nameTables[findTrack.raceTable][0] = "ZOEY";
		Emulator.press(Emulator.DOWN, () -> game.canvas.selectedIndex == 1);
		Emulator.press(Emulator.DOWN, () -> game.canvas.selectedIndex == 2);
		Emulator.press(Emulator.SOFT_RIGHT, () -> !game.running);

		game.unlockedFloor = 0;
		findTrack.nameTables[findTrack.raceTable][0] = "JACK";
		Emulator.call("storeRecords", (byte) 0);
		assertEquals(2, game.unlockedFloor);
		assertEquals("ZOEY", findTrack.nameTables[findTrack.raceTable][0]);
	}
}
