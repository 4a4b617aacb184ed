/*
 * Checks AccessCode with the shape the game uses: 20 characters over 4 positions for 13-bit
 * values, so room is 20^4 >> 13 = 160000 >> 13 = 19. One test sends every value through encode and
 * decode. The other gives decode foreign characters and one-character changes of real codes.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccessCodeTest
{
    static final String CHARSET = "3479ACDEFHJKMNPRTWXY";

    @BeforeClass
    public static void init()
    {
        // encode and decode both read the static table that init fills, so it must run before any
        // test; until then check would index a null table.
        AccessCode.init();
    }

    static char[] encode(int value)
    {
        char[] code = new char[4];
        AccessCode.encode(CHARSET, 20, value, 13, code, new int[4], 4);
        return code;
    }

    static boolean decode(char[] code, int[] result)
    {
        return AccessCode.decode(CHARSET, 20, code, 4, new char[4], result, 13);
    }

    @Test
    public void everyValueComesBack()
    {
        int[] result = new int[1];
        for (int value = 0; value < 8192; value++)
        {
            char[] code = encode(value);
            for (int i = 0; i < 4; i++)
                assertTrue(CHARSET.indexOf(code[i]) >= 0);
            assertTrue(decode(code, result));
            assertEquals(value, result[0]);
        }
    }

    @Test
    public void refusesForeignCharactersAndMostChangedCodes()
    {
        int[] result = new int[1];
        assertFalse(decode("3B79".toCharArray(), result));
        assertFalse(decode("3 79".toCharArray(), result));
        int changed = 0, accepted = 0;
        // Stepping by 7 takes 1171 values. Each gets 4 positions times 19 other characters, so 76
        // changed codes per value.
        for (int value = 0; value < 8192; value += 7)
        {
            char[] code = encode(value);
            for (int i = 0; i < 4; i++)
                for (int k = 0; k < 20; k++)
                {
                    char[] typo = code.clone();
                    typo[i] = CHARSET.charAt(k);
                    if (typo[i] == code[i]) continue;
                    changed++;
                    if (decode(typo, result)) accepted++;
                }
        }
        assertTrue(accepted + " of " + changed, accepted * 10 < changed);
    }
}
