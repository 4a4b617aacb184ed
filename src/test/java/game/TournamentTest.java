/*
 * Drives tournament mode through simulated key presses and checks its codes. Test a wins level 0,
 * keeps the code and score it earns, then loses level 1 to end the run. Test b enters that code
 * and checks the level and score it restores, and that pausing keeps or abandons the match. Test c
 * encodes a code for level 3 and checks the total shown once that level is won. Each test backs
 * out to menu 2 for the next.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tests run in order: a code won in the first starts the second. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest
{
    /**
     * One booted game shared by all three tests, so each one starts where the last left off.
     */
    static GameScreen game;

    /**
     * Set by test a and entered by test b, which fails if a did not run first.
     */
    static String wonCode;

    static int wonScore;

    @BeforeClass
    public static void boot()
    {
        game = Phone.boot();
    }

    /** From the level card: plays the level from 8 points of the side that wins it. */
    static void playLevel(boolean win)
    {
        Phone.waitRound(14);
        Phone.press(Phone.FIRE);
        Phone.waitRound(1);
        // From 8 points, the single point that Phone.point plays ends the level for that side.
        if (win) game.playerScore = 8;
        else game.opponentScore = 8;
        Phone.point(win);
    }

    static void enterCode(String code)
    {
        Phone.openTournamentMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(7);
        Phone.typeCode(code);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(10);
    }

    /** Decodes a tournament code as the game does; returns {level, score}. */
    static int[] decode(String code)
    {
        // A separate instance decodes, so the shared game's level and score stay untouched.
        GameScreen other = new GameScreen(Phone.midlet);
        other.gameMode = 1;
        // Passing the code as the message shows which code the game rejected.
        assertTrue(code, other.checkAccessCode(code.toCharArray()));
        return new int[] { other.currentLevel, other.totalScore };
    }

    @Test
    public void a_wonLevelGivesACodeAndTheNextCardLostLevelEndsTheTournament()
    {
        Phone.openTournamentMenu();
        Phone.press(Phone.FIRE);
        Phone.waitMenu(10);
        assertEquals(1, game.gameMode);
        assertEquals(0, game.currentLevel);
        playLevel(true);
        Phone.waitRound(7);
        wonCode = new String(game.codeChars);
        wonScore = game.totalScore;
        assertTrue(wonScore > 0);
        // Winning level 0 gives a code for level 1 that carries the running total, and the message
        // shows that total.
        assertArrayEquals(new int[] { 1, wonScore }, decode(wonCode));
        assertTrue(game.messageText.toString().indexOf(String.valueOf(wonScore)) >= 0);
        Phone.press(Phone.FIRE);
        Phone.waitRound(14);
        assertEquals(1, game.currentLevel);
        assertEquals(0, game.playerScore);
        playLevel(false);
        Phone.waitRound(8);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(5);
        // Two soft-left presses pass menu 11 and reach menu 2, where the next test starts.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(11);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(2);
    }

    @Test
    public void b_codeStartsAtItsLevelWithItsScoreAndPauseKeepsOrAbandonsIt()
    {
        enterCode(wonCode);
        assertEquals(1, game.currentLevel);
        assertEquals(wonScore, game.totalScore);
        Phone.press(Phone.FIRE);
        Phone.waitRound(1);
        Phone.point(true);
        assertEquals(1, game.playerScore);

        // Soft-left mid-round opens menu 8, whose title shows the entered code in place of %c.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(8);
        Phone.frames(2);
        assertEquals(wonCode, new String(game.codeChars));
        Phone.Screen screen = new Phone.Screen();
        game.drawMenuTitle(screen, 42, 52, 51);
        assertTrue(screen.drawn.toString().indexOf(Phone.text(47).replace("%c", wonCode)) >= 0);
        // FIRE resumes the round with the point won before the pause kept.
        Phone.press(Phone.FIRE);
        Phone.waitMenu(10);
        assertEquals(1, game.playerScore);
        assertEquals(1, GameScreen.roundState);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(8);
        // The second entry abandons the match, returns to menu 2 and flags a new match.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(2);
        assertTrue(game.newMatchPending);
    }

    @Test
    public void c_lastLevelWonGivesTheFinalText()
    {
        GameScreen other = new GameScreen(Phone.midlet);
        other.gameMode = 1;
        // The code names level 3 with a total of 700, so the total after winning it is 700 plus
        // the set score.
        String code = new String(other.encodeCode(3, 700));
        enterCode(code);
        assertEquals(3, game.currentLevel);
        assertEquals(0, game.playerScore);
        playLevel(true);
        Phone.waitRound(12);
        assertTrue(game.totalScore > 700);
        assertEquals(game.totalScore, 700 + game.setScore);
        assertTrue(game.messageText.toString().indexOf(String.valueOf(game.totalScore)) >= 0);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(11);
    }
}
