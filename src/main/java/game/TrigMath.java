/*
 * Integer trigonometry where 1024 units make a full turn and a value of 256 stands for 1. The sine
 * and cosine of all four quadrants are read from one quarter-wave sine table by mirroring the
 * index. atan2 picks an octant and reads a ratio table. approxLength combines these two. Both
 * tables must be filled before any call.
 */
package game;

public final class TrigMath
{
    // Quarter-period lookup tables. 1024 = 2*PI.
    public static int[] sinTable = null;

    public static int[] atanTable = null;

    public static final int normalizeAngle(int x)
    {
        return x & 1023;
    }

    public static final int signedAngle(int x)
    {
        x &= 1023;
        if (x >= 512) return x - 1024;
        return x;
    }

    /**
     * Mirrors the angle into the first quadrant, e.g. sin(300) reads sinTable[211]; out-of-range
     * input is masked to 0..1023 first.
     */
    public static final int sin(int x)
    {
        try
        {
            if (x < 0) return sin(normalizeAngle(x));
            if (x < 256) return sinTable[x];
            if (x < 512) return sinTable[511 - x];
            if (x < 768) return -sinTable[x - 512];
            if (x < 1024) return -sinTable[1023 - x];
        }
        catch (Exception e)
        {
            System.out.print("sin " + x);
        }
        return sin(normalizeAngle(x));
    }

    public static final int cos(int x)
    {
        try
        {
            if (x < 0) return cos(normalizeAngle(x));
            if (x < 256) return sinTable[255 - x];
            if (x < 512) return -sinTable[x - 256];
            if (x < 768) return -sinTable[767 - x];
            if (x < 1024) return sinTable[x - 768];
        }
        catch (Exception e)
        {
            System.out.print("cos " + x);
        }
        return cos(normalizeAngle(x));
    }

    /**
     * Arguments are (x, y), with the angle measured from +y toward +x; each octant indexes
     * atanTable with the smaller component over the larger, shifted left by 8.
     */
    public static final int atan2(int x, int y)
    {
        try
        {
            if (x == 0 && y == 0) return 0;
            if (y > x && x > 0) return atanTable[(x << 8) / y];
            if (x >= y && y > 0) return 256 - 1 - atanTable[(y << 8) / x];
            if (x >= -y && x > 0) return 256 + atanTable[-(y << 8) / x];
            if (-y >= x && x > 0) return 512 - 1 + -atanTable[-(x << 8) / y];
            if (y <= x && y < 0) return 512 + atanTable[(x << 8) / y];
            if (y >= x && y < 0) return 768 - 1 + -atanTable[(y << 8) / x];
            if (-y >= x) return 768 + atanTable[-(y << 8) / x];
        }
        catch (Exception e)
        {
            System.out.print("arctan " + x + "/" + y);
        }
        // Reached for x below 0 with y above -x, the last octant.
        return 1024 - 1 + -atanTable[-(x << 8) / y];
    }

    // Euclidean distance without sqrt - picks the dominant side.
    public static final int approxLength(int x, int y)
    {
        if (Math.abs(x) > Math.abs(y)) return Math.abs((x << 8) / TrigMath.sin(TrigMath.atan2(x, y)));
        return Math.abs((y << 8) / TrigMath.cos(TrigMath.atan2(x, y)));
    }
}
