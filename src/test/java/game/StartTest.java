/*
 * Boots the game to the splash and checks that loading ran to its end and splash frames were
 * drawn. It then checks that FIRE leaves the splash early for a four-item main menu, and that the
 * trigonometry tables answer as expected.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadingLeadsToTheSplashAndAKeySkipsItToTheMainMenu()
    {
        GameScreen game = Phone.bootToSplash();
        assertEquals(7, game.loadFlags);
        assertTrue(game.loadingStep > 2844);
        assertTrue(game.splashFrames > 0);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(2);
        // Less time than the splash duration has passed, so the key ended the splash, not its
        // timer.
        assertTrue(System.currentTimeMillis() - game.stateStartTime < game.splashDuration);
        assertEquals(4, game.visibleItems);
        assertEquals(0, game.selectedItem);

        // TrigMath's tables are D0's, which init() read.
        assertTrue(TrigMath.sin(0) == 0 || TrigMath.sin(0) == 1);
        // A quarter turn of 256 gives the peak 255, and a half turn gives -255.
        assertEquals(255, TrigMath.sin(256));
        assertEquals(-255, TrigMath.cos(512));
        int diagonal = TrigMath.atan2(1, 1);
        assertTrue(diagonal == 127 || diagonal == 128);
        assertEquals(512, TrigMath.atan2(0, -5));
        assertEquals(5000, TrigMath.approxLength(3000, 4000), 100);
    }
}
