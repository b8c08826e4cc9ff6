package code;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Starts the game once per test JVM as MicroEmulator's Headless host does, and waits on it. */
class Host {

	interface Check {
		boolean holds();
	}

	static GameScreen game() {
		if (BoneMIDlet.instance == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "code.BoneMIDlet"});
		}
		return BoneMIDlet.instance.canvas;
	}

	static void waitFor(String what, Check check) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
