package app.game;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MainMidlet in MicroEmulator, headless, in the test JVM, with the handset profile
 * of emulator/handset/device.xml and the record store in memory, and drives it with key events.
 * Each test class gets a JVM of its own (see pom.xml), so each starts from an empty record store.
 */
final class Emu {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -5;

    static MainMidlet midlet;
    static GameScreen game;
    private static boolean launched;
    /** Every screen the menus entered, in order, since the last start. */
    static final List<Integer> screens = new CopyOnWriteArrayList<>();

    private Emu() {
    }

    /** Launches the MIDlet (the first time) and waits for its canvas. */
    static GameScreen start() {
        if (!launched) {
            launched = true;
            Headless.main(new String[] {"--usesystemclassloader", "--device", "handset/device.xml", "app.game.MainMidlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet
                && ((MainMidlet) MIDletBridge.getCurrentMIDlet()).gameCanvas != null
                && MIDletBridge.getCurrentMIDlet() != midlet, 10000, "the MIDlet to start");
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameCanvas;
        screens.clear();
        GameScreen watched = game;
        Thread recorder = new Thread(() -> {
            while (game == watched) {
                if (screens.isEmpty() || screens.get(screens.size() - 1) != watched.animCodeA) {
                    screens.add(watched.animCodeA);
                }
                sleep(2);
            }
        });
        recorder.setDaemon(true);
        recorder.start();
        return game;
    }

    /** Ends the running MIDlet the way the game does on exit, then starts it again. */
    static GameScreen restart() {
        midlet.appState = 0;
        until(() -> !isAlive(), 10000, "the game thread to end");
        return start();
    }

    /** First run: start, choose the given language and sound, and wait for the main menu. */
    static GameScreen toMainMenu(int languageSteps, boolean sound) {
        start();
        screen(1, 30000);
        for (int i = 0; i < languageSteps; i++) {
            key(DOWN);
        }
        key(FIRE);
        screen(2, 5000);
        key(sound ? FIRE : SOFT_RIGHT);
        screen(9, 10000);
        return game;
    }

    /** The text of a string id, as the game reads it for its current language. */
    static String text(int id) {
        return new String(game.getString(id));
    }

    static String label(char[] label) {
        return label == null ? null : new String(label);
    }

    static boolean isAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(GameScreen.class.getName()) && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    static void until(BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    /** Waits until the menus show the given screen (animCodeA). */
    static void screen(int scene, long millis) {
        until(() -> game.animCodeA == scene && game.menuActive == 1, millis, "screen " + scene + " (at " + game.animCodeA + ")");
        sleep(300);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key tap through the emulator's display: pressed for a few frames, then released. */
    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        sleep(250);
        display.keyReleased(code);
        sleep(250);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }
}
