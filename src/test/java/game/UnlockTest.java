/*
 * Plays single matches to unlock levels four and five, and checks both unlock paths. Progress
 * entries are set by hand so that each single win completes a condition, and the match is then
 * played from its deciding point. Each unlock is checked through the message naming the new level
 * and the menu selection moving to it. It also checks the code stored in progress bytes, and for
 * the first unlock the copy saved in the record store.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UnlockTest
{
    static GameScreen game;

    /** Plays the match from its last point: the player has a set and 8 points. */
    static void winMatch(int level)
    {
        // From one set and 8 points, the point that Phone.point plays wins the match, and the two
        // FIRE presses move past the result screens.
        Phone.startSingleMatch(level);
        game.playerSets = 1;
        game.playerScore = 8;
        Phone.point(true);
        Phone.waitRound(16);
        Phone.press(Phone.FIRE);
        Phone.waitRound(10);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void completedLevelsUnlockLevelsFourAndFive() throws Exception
    {
        game = Phone.boot();
        assertEquals(1, game.progress[0]);
        // With these entries preset, winning level 2 unlocks level 4, which the message names with
        // text 72.
        game.progress[2] = game.progress[3] = 1;
        winMatch(2);
        Phone.waitRound(15);
        assertEquals(0, game.progress[0]);
        assertEquals(1, game.progress[1]);
        assertEquals(1, game.progress[4]);
        assertEquals(Phone.text(45).replace("%n", Phone.text(72)), game.messageText.toString());
        assertTrue(game.detailText.toString().endsWith(Phone.text(48)));
        String code = new String(game.codeChars);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(12);
        assertEquals(4, game.selectedItem);
        assertEquals(Phone.text(72), game.levelName());
        // The unlock code is held in progress bytes 8 to 11 and saved at offset 16 of record 2 in
        // the config store.
        assertEquals(code, new String(game.progress, 8, 4));
        RecordStore store = RecordStore.openRecordStore("config", false);
        assertEquals(code, new String(store.getRecord(2), 16, 4, "ISO-8859-1"));
        store.closeRecordStore();

        // Level 5 needs levels 0-4: level 3 is marked done, and level 4 is won now.
        game.progress[5] = 1;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(11);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(2);
        winMatch(4);
        Phone.waitRound(15);
        assertEquals(0, game.progress[1]);
        assertEquals(Phone.text(45).replace("%n", Phone.text(75)), game.messageText.toString());
        Phone.press(Phone.FIRE);
        Phone.waitMenu(12);
        assertEquals(5, game.selectedItem);
        assertEquals(Phone.text(75), game.levelName());
        // After level 5, bytes 12 to 15 hold the game's current access code.
        assertEquals(new String(game.buildAccessCode()), new String(game.progress, 12, 4));
    }
}
