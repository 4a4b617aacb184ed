package game;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMidlet in MicroEmulator's headless device and drives it with key codes, as a player
 * would. GameScreen keeps static state, so each test class runs in a JVM of its own.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameMidlet midlet;

    static GameScreen game;

    interface Condition
    {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the main menu, pressing a key to skip the splash. */
    static GameScreen boot()
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.GameMidlet" });
        waitFor(new Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() instanceof GameMidlet; } });
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        waitFor(new Condition() { public boolean holds() { return game.menuState == 1; } });
        frames(2);
        press(FIRE);
        waitFor(new Condition() { public boolean holds() { return game.menuState == 2; } });
        frames(2);
        return game;
    }

    static void waitFor(Condition condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(5);
        }
    }

    /** Waits until the game has run n more frames. */
    static void frames(int n)
    {
        final int target = GameScreen.frameCount + n;
        waitFor(new Condition() { public boolean holds() { return GameScreen.frameCount >= target; } });
    }

    static void press(int key)
    {
        hold(key);
        release(key);
    }

    static void hold(int key)
    {
        game.keyPressed(key);
        frames(2);
    }

    static void release(int key)
    {
        game.keyReleased(key);
        frames(2);
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
