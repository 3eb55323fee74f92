/*
 * Checks that Continue on the main menu brings back the saved stage, lives, score and first level
 * results. It checks this once after quitting to the main menu, and again after the MIDlet is
 * ended and started anew in the same JVM, whose in-memory record store keeps the save.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    static void continueGame() {
        Emu.key(Emu.FIRE);
        Emu.screen(10, 5000);
        Emu.key(Emu.FIRE); // Continue, the first item while a game is saved
        Emu.onMap(10000);
    }

    static void assertResumed(GameScreen game, int lives, int score) {
        assertEquals(3, game.currentStage);
        assertEquals(lives, game.playerStats[17]);
        assertEquals(score, game.playerScore);
        assertArrayEquals(new int[] {0, 1, 2}, java.util.Arrays.copyOf(game.levelResults, 3));
    }

    @Test
    public void continueResumesTheSavedRouteLivesAndScoreAlsoAfterARestart() {
        GameScreen game = Emu.newGameWithSecretCode();
        Emu.skipLevel();
        Emu.skipLevel();
        // the flight level of stage 2 is played; back on the map the progress is saved
        Emu.key(Emu.FIRE);
        Emu.play(() -> game.playMode == 3, 150000, false);
        Emu.onMap(10000);
        int lives = game.playerStats[17];
        int score = game.playerScore;
        assertEquals(4, lives);

        // Soft right on the map opens screen 15; select there returns to screen 9, the main menu.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(15, 5000);
        Emu.key(Emu.FIRE);
        Emu.screen(9, 15000);
        continueGame();
        assertResumed(game, lives, score);

        // restart ends the game thread and relaunches. The test then waits for screen 2, the sound
        // choice, which soft right answers as on the first run.
        GameScreen next = Emu.restart();
        Emu.screen(2, 30000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(9, 10000);
        continueGame();
        assertResumed(next, lives, score);
    }
}
