/*
 * Plays a single match on the booted game through key presses, then checks the debug overlay's
 * keys. Before a set's last point the scores are written straight into game, so each set ends on
 * one press. Waiting on round states keeps the test in step with the game loop: 1 before a serve,
 * 16 after a set, 10 after the match.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a_ first. b_ starts from the level list that a_ ends in, with the overlay a_
 * turned on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest
{
    static GameScreen game;

    @BeforeClass
    public static void boot()
    {
        game = Phone.boot();
    }

    @Test
    public void a_singleMatchIsBestOfThreeSetsOfNine()
    {
        Phone.startSingleMatch(1);
        assertEquals(2, game.gameMode);
        assertEquals(1, game.currentLevel);
        GameWorld world = game.gameWorld;
        assertEquals(GameWorld.LEVELS[1], world.level);

        // Fire swings the paddle, which serves the ball toward the opponent.
        Phone.press(Phone.FIRE);
        assertTrue(world.ball.velY > 0);
        Phone.hold(Phone.LEFT);
        Phone.frames(5);
        Phone.release(Phone.LEFT);
        assertTrue(world.playerPaddle.posX < 0);
        int x = world.playerPaddle.posX;
        Phone.hold(Phone.RIGHT);
        Phone.frames(5);
        Phone.release(Phone.RIGHT);
        assertTrue(world.playerPaddle.posX > x);

        // point turns the overlay on and ends the point with '#' or '*', so the score moves
        // without the point being played.
        Phone.point(true);
        assertEquals(1, game.playerScore);
        assertEquals(0, game.opponentScore);
        Phone.point(false);
        assertEquals(1, game.playerScore);
        assertEquals(1, game.opponentScore);

        playSet(true, 3);
        assertEquals(1, game.playerSets);
        assertTrue(game.detailText.toString().indexOf(Phone.text(44)) >= 0);
        playSet(false, 5);
        assertEquals(1, game.opponentSets);
        assertTrue(game.detailText.toString().indexOf(game.currentLevelName()) >= 0);
        playSet(true, 7);
        Phone.waitRound(10);
        assertEquals(2, game.playerSets);
        String summary = game.messageText.toString();
        // The summary lists each set with the player first: 9-3 from the set built with 3, 5-9
        // from the lost one, 9-7 from the last.
        assertTrue(summary, summary.indexOf("(9-3, 5-9, 9-7)") >= 0);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(12);
    }

    @Test
    public void b_debugOverlayTogglesAndEndsPointsForEitherSide()
    {
        Phone.press(Phone.FIRE);
        Phone.waitMenu(10);
        Phone.waitRound(1);
        // The overlay is still on from a_. Typing 5028 turns it off, and with it off '#' ends
        // nothing, so the round state stays 1 and the score 0.
        assertTrue(GameScreen.debugOverlay);
        Phone.type("5028");
        assertFalse(GameScreen.debugOverlay);
        Phone.press('#');
        Phone.frames(5);
        assertEquals(1, GameScreen.roundState);
        assertEquals(0, game.playerScore);
        Phone.type("5028");
        assertTrue(GameScreen.debugOverlay);
        Phone.point(true);
        assertEquals(1, game.playerScore);
        Phone.point(false);
        assertEquals(1, game.opponentScore);
    }

    /** Brings the set to 8 against loserPoints, gives the last point, and closes the set text. */
    static void playSet(boolean playerWins, int loserPoints)
    {
        // Setting the winner to 8 makes the next point close the set. The set text is text 32 with
        // %m replaced by setIndex, and FIRE dismisses it.
        Phone.waitRound(1);
        game.playerScore = (byte) (playerWins ? 8 : loserPoints);
        game.opponentScore = (byte) (playerWins ? loserPoints : 8);
        Phone.point(playerWins);
        Phone.waitRound(16);
        assertEquals(Phone.text(32).replace("%m", String.valueOf(game.setIndex)), game.messageText.toString());
        Phone.press(Phone.FIRE);
        Phone.frames(2);
    }
}
