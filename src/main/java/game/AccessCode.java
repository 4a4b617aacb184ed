package game;

// AccessCode = turns a value of a few bits into a short code of charset characters and back.
//
// * The number written is value * room + check, where room = base^length >> bits is how many
//   numbers each value has to itself (19 for 4 of 20 characters and 13 bits).
// * check is taken from a table, so a code that encode never made is refused by decode about
//   18 times in 19, and every code past the last value too.
// * Each character position is shifted by its own offset, so neighbouring values do not give
//   neighbouring codes.
public final class AccessCode
{
    // Shared by encode and decode: check values and position offsets.
    private static int[] mix;

    public static final void init()
    {
        mix = new int[256];
        int seed = 0x2F6E;
        for (int i = 0; i < 256; i++)
        {
            seed = seed * 1103515245 + 12345;
            mix[i] = (seed >>> 16) & 0x7fff;
        }
    }

    private static int room(int base, int bits, int length)
    {
        long codes = 1;
        for (int i = 0; i < length; i++)
            codes *= base;
        return (int) (codes >> bits);
    }

    private static int check(int value, int room)
    {
        return mix[(value ^ value >> 5 ^ value >> 10) & 255] % room;
    }

    /**
     * Writes length characters of charset into code. work holds the digits, lowest first.
     */
    public static final void encode(String charset, int base, int value, int bits, char[] code, int[] work, int length)
    {
        int room = room(base, bits, length);
        int n = value * room + check(value, room);
        for (int i = 0; i < length; i++)
        {
            work[i] = n % base;
            n /= base;
        }
        for (int i = 0; i < length; i++)
            code[i] = charset.charAt((work[length - 1 - i] + mix[i]) % base);
    }

    /**
     * Puts the value back in result[0]. False for a character outside charset or a code that
     * encode cannot make. work holds the characters read.
     */
    public static final boolean decode(String charset, int base, char[] code, int length, char[] work, int[] result, int bits)
    {
        int n = 0;
        for (int i = 0; i < length; i++)
        {
            work[i] = code[i];
            int digit = charset.indexOf(work[i]);
            if (digit < 0) return false;
            n = n * base + (digit - mix[i] % base + base) % base;
        }
        int room = room(base, bits, length);
        int value = n / room;
        if (value >= 1 << bits || n % room != check(value, room)) return false;
        result[0] = value;
        return true;
    }
}
