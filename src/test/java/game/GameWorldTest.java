/*
 * Drives GameWorld without the screen loop, on a fresh level-0 world built from GameScreen's court
 * sizes before each test. update takes input bits and runs one frame, and serve places the ball
 * for one side. The tests then set positions and speeds by hand to reach the walls and the ends.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The court's rules, on a world of its own; TrigMath's tables come from the booted game. */
public class GameWorldTest
{
    GameWorld world;

    Body ball;

    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Before
    public void court()
    {
        world = new GameWorld(89, GameScreen.courtNearY, GameScreen.courtFarY, GameScreen.courtNearWidth, GameScreen.courtFarWidth, 30, 16, 13);
        world.setLevel(0);
        ball = world.ball;
    }

    @Test
    public void theServingSideHasTheBallJustOutOfReach()
    {
        world.serve(1);
        // The ball waits one unit beyond touching distance of the serving paddle (paddle radius
        // plus ball diameter plus 1), so only a swing reaches it.
        assertEquals(world.playerPaddle.posY + world.playerPaddle.radius + 2 * ball.radius + 1, ball.posY);
        assertEquals(1, world.serveContacts);
        world.serve(2);
        assertEquals(world.opponentPaddle.posY - world.opponentPaddle.radius - 2 * ball.radius - 1, ball.posY);
        assertEquals(2, world.serveContacts);
        assertEquals(0, ball.velX);
        assertEquals(0, ball.velY);
        assertEquals(GameWorld.PHASE_NORMAL, world.phase);
    }

    /** Swings the player's paddle and runs frames until the ball leaves it. */
    void swingAtServe(int paddleX)
    {
        world.serve(1);
        world.playerPaddle.posX = paddleX;
        // update(4) starts the swing. Up to ten plain frames follow, stopping early once the ball
        // has a vertical speed.
        world.update(4);
        for (int i = 0; i < 10 && ball.velY == 0; i++)
            world.update(0);
    }

    @Test
    public void aSwingSendsTheBallAwayAngledByWhereItMeetsThePaddle()
    {
        swingAtServe(0);
        assertTrue(ball.velY > 0);
        assertTrue(Math.abs(ball.velX) < ball.velY / 4);
        assertTrue(world.powerHit);

        swingAtServe(-world.playerPaddle.radius / 2);
        assertTrue(ball.velY > 0);
        // A hit left of the paddle's centre sends the ball right (positive velX), and a hit right
        // of it sends it left. The hit on the serve also clears serveContacts.
        assertTrue(ball.velX > ball.velY / 4);

        swingAtServe(world.playerPaddle.radius / 2);
        assertTrue(ball.velX < -ball.velY / 4);
        assertEquals(0, world.serveContacts);
    }

    @Test
    public void theSideWallsSendTheBallBack()
    {
        world.serve(1);
        ball.posY = 80000;
        // The ball starts 1000 inside the line at 40000 less its radius, moving 3000 outward.
        // After one frame it must be back inside, heading in, with flagged set.
        ball.posX = 39000 - ball.radius;
        ball.velX = 3000;
        ball.velY = 500;
        world.update(0);
        assertTrue(ball.velX < 0);
        assertTrue(ball.posX < 40000 - ball.radius);
        assertTrue(ball.flagged);

        ball.posX = ball.radius - 39000;
        ball.velX = -3000;
        world.update(0);
        assertTrue(ball.velX > 0);
        assertTrue(ball.posX > ball.radius - 40000);
    }

    @Test
    public void aBallPastAnEndGivesThePointToTheOtherSide()
    {
        world.serve(1);
        ball.posX = 30000;
        ball.posY = 1000;
        ball.velY = -3000;
        world.update(0);
        assertEquals(GameWorld.PHASE_OPPONENT_POINT, world.phase);
        // The point phase holds on the next frame instead of being scored again or reset.
        world.update(0);
        assertEquals(GameWorld.PHASE_OPPONENT_POINT, world.phase);

        world.serve(2);
        ball.posX = -30000;
        ball.posY = 159000;
        ball.velY = 3000;
        world.update(0);
        assertEquals(GameWorld.PHASE_PLAYER_POINT, world.phase);

        world.serve(1);
        world.update(8 | 16);
        assertEquals(GameWorld.PHASE_OPPONENT_POINT, world.phase);
    }
}
