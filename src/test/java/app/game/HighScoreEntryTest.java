package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreEntryTest {
    @Test
    public void finishingTheGameWithAHighScoreEntersTheNameIntoTheTableAndTheRecordStore() throws Exception {
        GameScreen game = Emu.newGameWithSecretCode();
        // The secret code lets skipLevel pass each stage. At a fork the left level is taken.
        while (game.currentStage < 9) {
            if (game.mapState == 1) {
                Emu.key(Emu.LEFT); // a fork: take the left path
                Emu.onMap(5000);
            }
            Emu.skipLevel();
        }
        // the last level is played; after it the game is complete
        assertEquals(11, game.chosenLevel);
        Emu.key(Emu.FIRE);
        Emu.play(() -> game.scene == 28, 400000, false);
        Emu.screen(28, 5000);
        assertEquals(1, game.gameCompleted);
        int score = game.playerScore;
        // 1000 is the lowest default score, so the run must beat it to be entered.
        assertTrue("above the fifth best", score > 1000);
        assertEquals("AAA", new String(game.editText));

        // multi-tap 2 twice: B; 3 moves on: D; right, then down: B; left, then up: C
        Emu.keys('2', '2', '3', Emu.RIGHT, Emu.DOWN, Emu.LEFT, Emu.UP);
        assertEquals("BCB", new String(game.editText));
        Emu.key(Emu.FIRE);
        Emu.screen(13, 5000);
        int rank = 0;
        while (game.highScores[rank] != score) {
            rank++;
        }
        assertEquals("BCB", new String(game.highScoreNames[rank]));
        // Record 1 of store S0 holds scores as 4-byte ints from offset 76 and 3-byte names from
        // 96. For rank 2 that means bytes 84 and 102.
        byte[] record = RecordStore.openRecordStore("S0", false).getRecord(1);
        assertEquals(score, GameScreen.readInt(record, 76 + 4 * rank));
        assertEquals("BCB", new String(record, 96 + 3 * rank, 3, "US-ASCII"));

        // after the list, the Play menu shows the one-time congratulation first
        Emu.key(Emu.FIRE);
        Emu.screen(21, 5000);
        assertEquals(131091, game.dialogTextId);
    }
}
