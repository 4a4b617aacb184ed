/*
 * Creates the game screen, loads its resources and starts its thread when the MIDlet is built,
 * then shows the screen on the first startApp. The state byte keeps that hand-over to one time and
 * marks the app off on destroy.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
    public static final byte APP_OFF = 0;

    public static final byte APP_INIT = 1;

    public static final byte APP_PLAYING = 2;

    public byte state = APP_INIT;

    public Display display;

    public GameScreen game;

    public GameMidlet()
    {
        display = Display.getDisplay(this);
        // The state field starts at APP_INIT, so the constructor always builds the screen.
        // initResources runs before the thread starts.
        if (state == APP_INIT)
        {
            game = new GameScreen(this);
            game.initResources();
            new Thread(game).start();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        state = APP_OFF;
    }

    public final void pauseApp()
    {
    }

    public final void startApp()
    {
        // Only the first start shows the screen; once state is APP_PLAYING, resuming after a pause
        // changes nothing.
        if (state == APP_INIT)
        {
            display.setCurrent(game);
            state = APP_PLAYING;
        }
    }
}
