/*
 * Checks sound on one single match started once at the first level, with the test order fixed by
 * name because each test continues from the last. a_ listens during a point with sound on. b_
 * turns sound off through the pause menu and hears nothing. c_ hides the game behind another
 * screen and checks that the players are dropped and then rebuilt.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Needs a MIDI line: on a machine with no sound card, .ci/run gives Java an ALSA null device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
    static GameScreen game;

    @BeforeClass
    public static void boot()
    {
        game = Phone.boot();
        Phone.startSingleMatch(0);
    }

    /** Watches the players for a second; true if one of them was started. */
    static boolean anyStarted()
    {
        // Polls the players for a second, rereading playersArray on each pass because the game can
        // fill or clear it meanwhile.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end)
        {
            Player[] players = game.playersArray;
            for (int i = 0; i < players.length; i++)
                if (players[i] != null && players[i].getState() == Player.STARTED) return true;
        }
        return false;
    }

    @Test
    public void a_withSoundOnThePointSoundIsCreatedFromItsSetAndStarted()
    {
        assertEquals(1, game.settings[0]);
        Phone.overlayOn();
        // The key is held while listening. Once it is released, the game moves to curPlayer 2 and
        // sound set 2.
        game.keyPressed('#');
        assertTrue(anyStarted());
        game.keyReleased('#');
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.curPlayer == 2; } });
        assertEquals(2, game.curSoundsSet);
        Phone.waitRound(1);
    }

    @Test
    public void b_withSoundOffNoneStarts()
    {
        // Left soft opens pause menu 8, and three DOWNs reach options, where FIRE turns sound off.
        // Back in menu 8, FIRE resumes the match.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(8);
        for (int i = 0; i < 3; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(6);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.settings[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(8);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(10);
        Phone.waitRound(1);
        game.keyPressed('*');
        assertFalse(anyStarted());
        game.keyReleased('*');
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return GameScreen.roundState == 1; } });
        assertEquals(1, game.opponentScore);
        assertTrue(game.curPlayer != 1);
    }

    @Test
    public void c_interruptionReleasesThePlayersAndResumesInThePauseMenu()
    {
        int set = game.curSoundsSet;
        // The player index listed first for the current set, found by reading setTable at set << 1
        // and then one past the entry stored there.
        int first = game.setTable[game.setTable[set << 1] + 1];
        assertNotNull(game.playersArray[first]);
        // Showing a Form hides the game, which must release every player. Showing the game again
        // opens the pause menu with the same set and that player rebuilt.
        Phone.midlet.display.setCurrent(new Form("call"));
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.wasHidden; } });
        for (int i = 0; i < game.playersArray.length; i++)
            assertNull(game.playersArray[i]);
        Phone.midlet.display.setCurrent(game);
        Phone.waitMenu(8);
        assertEquals(set, game.curSoundsSet);
        assertNotNull(game.playersArray[first]);
    }
}
