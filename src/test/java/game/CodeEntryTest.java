/*
 * Plays code entry as a player would. From the level list it opens the code screen for a level the
 * fresh game has not opened. It types a refused code, then one built by a second GameScreen whose
 * progress opens level 4, and checks that only the second changes progress and starts that level.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodeEntryTest
{
    @Test
    public void aProgressCodeUnlocksTheLockedLevelAndAWrongOneIsRefused()
    {
        GameScreen game = Phone.boot();
        Phone.press(Phone.FIRE);
        Phone.waitMenu(11);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(12);
        for (int i = 0; i < 4; i++)
            Phone.press(Phone.DOWN);
        assertEquals(1, game.progress[0]);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(7);

        // The code of a player who has won level 1 and unlocked level 4.
        GameScreen other = new GameScreen(Phone.midlet);
        other.progress[0] = 0;
        other.progress[1] = 1;
        other.progress[3] = 1;
        String code = new String(other.buildAccessCode());

        char[] wrong = code.toCharArray();
        int[] value = new int[1];
        // The last character is changed until AccessCode itself refuses the result, so the first
        // entry fails on the check, not on the level rules.
        for (int k = 0; k < AccessCodeTest.CHARSET.length(); k++)
        {
            wrong[3] = AccessCodeTest.CHARSET.charAt(k);
            if (!AccessCodeTest.decode(wrong, value)) break;
        }
        Phone.typeCode(new String(wrong));
        Phone.press(Phone.FIRE);
        assertTrue(game.invalidCode);
        assertEquals(7, game.menuState);
        assertEquals(1, game.progress[0]);

        Phone.typeCode(code);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(10);
        assertEquals(4, game.currentLevel);
        assertEquals(0, game.progress[0]);
        assertEquals(1, game.progress[1]);
        assertEquals(1, game.progress[3]);
        assertEquals(new String(game.buildAccessCode()), new String(game.progress, 8, 4));
    }
}
