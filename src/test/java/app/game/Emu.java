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
    /**
     * The negative codes are the handset's soft, arrow and fire keys. Digits and '*' are passed as
     * their characters, which MIDP uses as key codes.
     */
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
        // Headless.main starts the emulator once per JVM; later starts reuse it and only start the
        // MIDlet again.
        if (!launched) {
            launched = true;
            Headless.main(new String[] {"--usesystemclassloader", "--device", "handset/device.xml", "app.game.MainMidlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Also waits for an instance other than the previous one, so a restart never returns the
        // ended MIDlet.
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet
                && ((MainMidlet) MIDletBridge.getCurrentMIDlet()).gameCanvas != null
                && MIDletBridge.getCurrentMIDlet() != midlet, 10000, "the MIDlet to start");
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameCanvas;
        screens.clear();
        GameScreen watched = game;
        // Polls the scene every 2 ms and records each change; a scene held for less than that may
        // be missed. The thread stops once a later start replaces game.
        Thread recorder = new Thread(() -> {
            while (game == watched) {
                if (screens.isEmpty() || screens.get(screens.size() - 1) != watched.scene) {
                    screens.add(watched.scene);
                }
                sleep(2);
            }
        });
        // A daemon, so a recorder never keeps the JVM alive.
        recorder.setDaemon(true);
        recorder.start();
        return game;
    }

    /** Ends the running MIDlet the way the game does on exit, then starts it again. */
    static GameScreen restart() {
        // Setting appState to 0 is the game's own exit. The MIDlet starts again only after its run
        // loop is gone.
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
        // On the sound screen FIRE answers yes and the right soft key no.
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

    /** First run with sound off, then Play > New game: waits for the stage map. */
    static GameScreen newGame() {
        toMainMenu(0, false);
        key(FIRE);
        screen(10, 5000);
        key(FIRE);
        return onMap(10000);
    }

    /** As {@link #newGame}, with the secret code typed on the main menu first. */
    static GameScreen newGameWithSecretCode() {
        toMainMenu(0, false);
        typeSecretCode();
        key(FIRE);
        screen(10, 5000);
        key(FIRE);
        return onMap(10000);
    }

    /** Waits for the stage map to take input (its choice is shown). */
    static GameScreen onMap(long millis) {
        until(() -> game.scene == 0 && game.playMode == 3 && (game.mapState == 4 || game.mapState == 1), millis,
            "the stage map");
        // Lets the map settle before the next key.
        sleep(300);
        return game;
    }

    /** Types the secret code on the main menu, then puts the cursor back on Play. */
    static void typeSecretCode() {
        // In D0's menu map, 8 gives down and 3 and 1 give up, so the code steps up once more than
        // down. The DOWN returns the cursor to Play.
        keys('8', '4', '8', '3', '6', '3', '1', '6');
        key(DOWN);
    }

    /** The map's skip key (after the secret code): the shown level counts as done. */
    static void skipLevel() {
        int stage = game.currentStage;
        key('*');
        // The stage must move on, then the map must be ready for input again.
        until(() -> game.currentStage == stage + 1, 5000, "the map to move on");
        onMap(10000);
    }

    private static final java.util.Set<Integer> held = new java.util.HashSet<>();

    /**
     * Releases keys no longer wanted before pressing new ones. A key is pressed only if not
     * already held, so it sends one press per hold.
     */
    private static void hold(java.util.Set<Integer> wanted) {
        for (Integer k : new java.util.HashSet<>(held)) {
            if (!wanted.contains(k)) {
                release(k);
                held.remove(k);
            }
        }
        for (Integer k : wanted) {
            if (held.add(k)) {
                press(k);
            }
        }
    }

    /**
     * Plays as a person would, by the keys, until the condition holds: in a battle it walks to
     * the nearest enemy, lines up and attacks, then picks up what lies on screen and walks on; in
     * a flight level it steers to the enemy and attacks while the energy lasts (or, with
     * {@code fail}, steers into it and never attacks); text boxes and results are closed with
     * select. The stage map and the menus are left to the caller.
     */
    static void play(BooleanSupplier done, long millis, boolean fail) {
        long end = System.currentTimeMillis() + millis;
        long lastTap = 0;
        try {
            while (!done.getAsBoolean()) {
                assertTrue("timed out playing", System.currentTimeMillis() < end);
                java.util.Set<Integer> want = new java.util.HashSet<>();
                boolean fire = false;
                // Each entity row starts x, y, kind, and row 0 is the hero.
                int[][] e = game.entities;
                if (game.scene == 0 && game.playMode == 0 && e != null) {
                    int[] p = e[0];
                    int best = -1;
                    // Pass 0 looks for any foe. Only when none is left does pass 1 look for
                    // pickups (kinds 4 and 6) from 4 to 128 past the camera.
                    for (int pass = 0; pass < 2 && best < 0; pass++) {
                        int bestDistance = Integer.MAX_VALUE;
                        for (int i = 1; i < e.length; i++) {
                            int kind = e[i][2];
                            boolean wanted = pass == 0 ? isFoe(kind)
                                : (kind == 4 || kind == 6) && e[i][0] >= game.cameraPos + 4 && e[i][0] <= game.cameraPos + 128;
                            int distance = Math.abs(e[i][0] - p[0]) + Math.abs(e[i][1] - p[1]);
                            if (wanted && distance < bestDistance) {
                                bestDistance = distance;
                                best = i;
                            }
                        }
                    }
                    // Nothing is in reach: walks right to bring on the next section.
                    if (best < 0) {
                        want.add(RIGHT);
                    } else {
                        int dx = e[best][0] - p[0], dy = e[best][1] - p[1];
                        if (isFoe(e[best][2])) {
                            // playerStats[10] == 1 means the hero faces left.
                            int facing = game.playerStats[10] == 1 ? -1 : 1;
                            if (Math.abs(dy) > 4) {
                                want.add(dy > 0 ? DOWN : UP);
                            }
                            // The move thresholds (4 down, 26 across) lie inside the attack window
                            // (6 and 30), so the hero stops moving while still in range. Turning
                            // needs a step toward the foe.
                            if (Math.abs(dx) > 26 || dx != 0 && Integer.signum(dx) != facing) {
                                want.add(dx > 0 ? RIGHT : LEFT);
                            }
                            fire = Math.abs(dy) <= 6 && Math.abs(dx) <= 30 && (dx == 0 || Integer.signum(dx) == facing);
                        } else {
                            if (Math.abs(dx) > 2) {
                                want.add(dx > 0 ? RIGHT : LEFT);
                            }
                            if (Math.abs(dy) > 2) {
                                want.add(dy > 0 ? DOWN : UP);
                            }
                        }
                    }
                } else if (game.scene == 0 && game.playMode == 5 && e != null && game.enemies != null) {
                    int target = -1;
                    for (int i = 0; i < 3; i++) {
                        // Chooses the leftmost enemy whose first value is not 14; its second value
                        // is its entity row.
                        if (game.enemies[i][0] != 14 && (target < 0 || e[game.enemies[i][1]][0] < e[target][0])) {
                            target = game.enemies[i][1];
                        }
                    }
                    if (target >= 0) {
                        // Keeps the hero's y 7 more than the target's; with fail, equal to it.
                        int dy = e[0][1] - (fail ? 0 : 7) - e[target][1];
                        if (Math.abs(dy) > 6) {
                            want.add(dy > 0 ? UP : DOWN);
                        }
                        // FIRE is held, not tapped, while in line, with the target within 140 of
                        // the camera and energy above 10.
                        if (!fail && Math.abs(dy) < 18 && e[target][0] < game.cameraPos + 140 && game.energy > 10) {
                            want.add(FIRE);
                        }
                    }
                } else if (game.scene != 0 || game.playMode == 1 || game.playMode == 2) {
                    // Menus, text boxes and results: taps select at most every 600 ms.
                    fire = System.currentTimeMillis() - lastTap > 600;
                }
                hold(want);
                // A tap is 90 ms down, and taps are at least 250 ms apart.
                if (fire && System.currentTimeMillis() - lastTap > 250) {
                    press(FIRE);
                    sleep(90);
                    release(FIRE);
                    lastTap = System.currentTimeMillis();
                }
                sleep(40);
            }
        } finally {
            // Releases every held key so later taps are not combined with a direction still down.
            hold(new java.util.HashSet<>());
        }
    }

    /** An enemy (kind 2) or a barrier (kind 7): what the hero attacks. */
    private static boolean isFoe(int kind) {
        return kind == 2 || kind == 7;
    }

    static boolean isAlive() {
        // The game loop is alive while any thread is inside GameScreen.run.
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

    /** Waits until the menus show the given screen (scene). */
    static void screen(int scene, long millis) {
        // menuActive == 1 waits until the menu takes input, not only for the scene number; then
        // 300 ms to settle.
        until(() -> game.scene == scene && game.menuActive == 1, millis, "screen " + scene + " (at " + game.scene + ")");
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
        press(code);
        // 250 ms down and 250 ms up, so two taps in a row never merge.
        sleep(250);
        release(code);
        sleep(250);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Holds a key down until {@link #release}. */
    static void press(int code) {
        display().keyPressed(code);
    }

    static void release(int code) {
        display().keyReleased(code);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }
}
