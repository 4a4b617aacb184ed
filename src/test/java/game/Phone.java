package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    /** Starts the MIDlet and waits for its splash. */
    static GameScreen bootToSplash()
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.GameMidlet" });
        waitFor(new Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() instanceof GameMidlet; } });
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        waitFor(new Condition() { public boolean holds() { return game.menuState == 1; } });
        frames(2);
        return game;
    }

    /** Starts the MIDlet and waits for the main menu, pressing a key to skip the splash. */
    static GameScreen boot()
    {
        bootToSplash();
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

    static void waitMenu(final int state)
    {
        waitFor(new Condition() { public boolean holds() { return game.menuState == state; } });
        frames(2);
    }

    static void waitRound(final int state)
    {
        waitFor(new Condition() { public boolean holds() { return GameScreen.roundState == state; } });
        frames(2);
    }

    /** Types keypad keys: digits, '*' and '#'. */
    static void type(String keys)
    {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    static String text(int id)
    {
        return game.getText(id).toString();
    }

    /** From the main menu: Play, single match, the level at that position, then its preview. */
    static void startSingleMatch(int level)
    {
        press(FIRE);
        waitMenu(11);
        press(FIRE);
        waitMenu(12);
        for (int i = 0; i < level; i++)
            press(DOWN);
        press(FIRE);
        waitMenu(10);
        waitRound(1);
    }

    /** From the main menu: Play, tournament; leaves the tournament menu selected. */
    static void openTournamentMenu()
    {
        press(FIRE);
        waitMenu(11);
        press(DOWN);
        press(FIRE);
        waitMenu(5);
    }

    /** Turns the FPS overlay on, then ends points with '#' and '*'. */
    static void overlayOn()
    {
        if (!GameScreen.debugOverlay) type("5028");
    }

    /**
     * In play, gives the point to the player ('#') or the opponent ('*'). After a point that does
     * not end the set it waits for the next serve.
     */
    static void point(boolean toPlayer)
    {
        overlayOn();
        press(toPlayer ? '#' : '*');
        waitFor(new Condition() { public boolean holds() { return GameScreen.roundState != 1; } });
        if (GameScreen.roundState == 2 || GameScreen.roundState == 4) waitRound(1);
    }

    /** Types a code with multi-tap from the first position, letting each character settle. */
    static void typeCode(String code)
    {
        for (int i = 0; i < 3; i++)
            press(LEFT);
        for (int i = 0; i < code.length(); i++)
        {
            char c = code.charAt(i);
            int key = 0;
            while (new String(game.keypadChars[key]).indexOf(c) < 0)
                key++;
            // As a player does: press the key until the character shows.
            for (int n = 0; n == 0 || game.codeChars[i] != c; n++)
            {
                if (n > 5) throw new AssertionError("could not type " + c);
                press('0' + key);
            }
            if (i < 3) waitFor(new Condition() { public boolean holds() { return !game.cyclingKey; } });
        }
        if (!code.equals(new String(game.codeChars))) throw new AssertionError(new String(game.codeChars));
    }

    /** A Graphics that keeps the strings drawn on it. */
    static final class Screen extends Graphics
    {
        final StringBuffer drawn = new StringBuffer();

        public void drawString(String s, int x, int y, int anchor)
        {
            drawn.append(s).append('\n');
        }

        int color;

        Font font = Font.getDefaultFont();

        public void setColor(int rgb) { color = rgb; }

        public int getColor() { return color; }

        public void setFont(Font f) { font = f; }

        public Font getFont() { return font; }

        public void setClip(int x, int y, int width, int height) { }

        public void fillRect(int x, int y, int width, int height) { }

        public void drawRect(int x, int y, int width, int height) { }

        public void drawRegion(Image image, int x, int y, int width, int height, int transform, int toX, int toY, int anchor) { }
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
