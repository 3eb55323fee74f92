/*
 * Follows the menu theme through the sound option. With sound on, the music player starts sound 0.
 * Switching sound off stops it and sets playingSoundId to -1; switching it on starts it again.
 * After a restart, the stored off setting keeps it silent. The last part checks getTrackCount on a
 * hand-made trackTable.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void menuThemePlaysOnlyWithSoundOnAndTheChoiceIsKept() {
        GameScreen game = Emu.toMainMenu(0, true);
        Emu.until(() -> game.musicPlayer != null && game.musicPlayer.getState() == Player.STARTED, 5000, "the menu theme to start");
        assertEquals("the menu theme (sound 0) plays", 0, game.playingSoundId);

        // Options > Sound > No
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(11, 5000);
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.screen(17, 5000);
        // The right soft key answers No, so soundMode becomes 0.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(11, 5000);
        assertEquals(0, game.soundMode);
        Emu.until(() -> game.playingSoundId == -1, 5000, "the theme to stop");
        assertNotEquals(Player.STARTED, game.musicPlayer.getState());

        // Options > Sound > Yes: the stopped theme starts again
        Emu.key(Emu.FIRE);
        Emu.screen(17, 5000);
        Emu.key(Emu.FIRE);
        Emu.screen(11, 5000);
        assertEquals(1, game.soundMode);
        Emu.until(() -> game.playingSoundId == 0 && game.musicPlayer.getState() == Player.STARTED, 5000, "the theme to play again");
        // Sound is switched off once more, so the restart below begins with sound off.
        Emu.key(Emu.FIRE);
        Emu.screen(17, 5000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(11, 5000);

        GameScreen next = Emu.restart();
        Emu.screen(2, 30000);
        assertEquals("sound off was kept", 0, next.soundMode);
        // Screen 2 comes up again on the restart, and its right soft key leads on to the main
        // menu.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.screen(9, 10000);
        Emu.sleep(1000);
        assertEquals("nothing plays with sound off", -1, next.playingSoundId);

        // a track table entry whose low byte is 128 or more: offset 200 holds a count of 2
        next.paused = true;
        Emu.sleep(300);
        next.trackTable = new byte[300];
        next.trackTable[0] = (byte) 200;
        next.trackTable[200] = 2;
        next.currentTrack = 0;
        assertEquals(2, next.getTrackCount());
    }
}
