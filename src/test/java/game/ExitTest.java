/*
 * Pressing the left soft key in the main menu must stop the game loop: once the midlet reads
 * APP_OFF, frameCount stays still across 300 ms and curPlayer is -1.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void leftSoftKeyInMainMenuEndsTheRunLoopAndDestroysTheMidlet()
    {
        GameScreen game = Phone.boot();
        game.keyPressed(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return Phone.midlet.state == GameMidlet.APP_OFF; } });
        Phone.sleep(300);
        int frames = GameScreen.frameCount;
        Phone.sleep(300);
        assertEquals(frames, GameScreen.frameCount);
        assertEquals(-1, game.curPlayer);
    }
}
