package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void losingAllHealthCostsALifeAndTheLastLifeEndsTheGame() {
        GameScreen game = Emu.newGame();
        InGameMenuTest.toBattle(game);
        // the hero only walks on, into the enemies, and is beaten
        Emu.press(Emu.RIGHT);
        // playerStats[17] counts lives, starting at 3 (see NewGameTest), so 2 means the first life
        // is gone.
        Emu.until(() -> game.playerStats[17] == 2, 120000, "a life to be lost");
        assertEquals("respawned with full health", game.playerStats[3], game.playerStats[2]);
        Emu.until(() -> game.scene == 22, 300000, "the game over");
        Emu.release(Emu.RIGHT);
        Emu.sleep(300);
        assertEquals("game over", 14, game.dialogTextId);
        assertEquals(1, game.gameOver);
        assertEquals("no life left", 0, game.playerStats[17]);
        Emu.key(Emu.FIRE);
        Emu.until(() -> game.playMode == 1, 10000, "the results");
        // a score below the fifth best goes to the list, then the Play menu
        Emu.play(() -> game.scene == 13, 20000, false);
        Emu.screen(13, 5000);
        Emu.key(Emu.FIRE);
        Emu.screen(10, 5000);
        // The fifth default score is 1000 (see HighScoreListTest), and slot 4 must still hold it
        // after this run.
        assertEquals(1000, game.highScores[4]);
    }
}
