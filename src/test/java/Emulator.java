/*
 * Drives one shared findTrack MIDlet for every test class: start boots MicroEmulator's Headless
 * once, waits until the MIDlet is current and its canvas shows the menu, and caches it in game.
 * press and waitFor poll a condition on the game thread's state every 20 ms. call reaches declared
 * methods by reflection on that same cached instance, so start must run before either press or
 * call.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts findTrack once per test JVM in MicroEmulator's Headless and presses its keys. */
final class Emulator {
	/**
	 * Negative key codes passed straight to canvas.keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static findTrack game;

	static synchronized findTrack start() throws Exception {
		if (game == null) {
			Headless.main(new String[] {"--appclassloader", "system", "findTrack"});
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof findTrack);
			game = (findTrack) MIDletBridge.getCurrentMIDlet();
			waitFor(() -> game.canvas.mode == 1 && findTrack.state == findTrack.stateMenu);
		}
		return game;
	}

	/** Presses and releases a key as a player would, again if no frame saw it, until the game shows it. */
	static void press(int code, Callable<Boolean> until) throws Exception {
		// Five press-and-release rounds, each followed by a one-second poll, give a key about 5.6
		// s (5 × (0.12 + 1)) before the test fails.
		for (int attempt = 0; attempt < 5; attempt++) {
			game.canvas.keyPressed(code);
			Thread.sleep(120);
			game.canvas.keyReleased(code);
			long end = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < end) {
				if (until.call()) {
					return;
				}
				Thread.sleep(20);
			}
		}
		throw new AssertionError("key " + code + " had no effect");
	}

	/**
	 * Polls for up to 20 s; the condition is checked before the deadline, so one already true
	 * returns at once.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Calls one of findTrack's own (often private) methods by name and argument count. */
	static Object call(String name, Object... args) throws Exception {
		for (Method method : findTrack.class.getDeclaredMethods()) {
			// The first declared method with a matching name and argument count wins, so overloads
			// of equal arity are not told apart; primitive arguments arrive boxed, for example 0
			// as an Integer.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(game, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
