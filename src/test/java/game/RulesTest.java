/*
 * Calls GameScreen's rule methods directly on a screen made fresh for each test, so fields can be
 * set by hand without the game loop. The booted game supplies the midlet and the static texts and
 * fonts. Access codes come from AccessCodeTest.encode on hand-chosen values, so each test shows
 * which values a mode accepts and what they change.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a GameScreen of their own beside the running one. */
public class RulesTest
{
    GameScreen rules;

    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Before
    public void fresh()
    {
        rules = new GameScreen(Phone.midlet);
        // Every trace below begins from progress[0] and progress[1] both set to 1.
        rules.progress[0] = rules.progress[1] = 1;
    }

    @Test
    public void checkAccessCodeTakesTournamentCodesOnlyInTheTournament()
    {
        rules.gameMode = 1;
        // In mode 1, value 2 | 150 << 2 sets level 3 and total 150 and keeps both as codeLevel and
        // codeScore. A value with low bits 3 and bit 8 set is refused, and so is a code containing
        // a space.
        assertTrue(rules.checkAccessCode(AccessCodeTest.encode(2 | 150 << 2)));
        assertEquals(3, rules.currentLevel);
        assertEquals(150, rules.totalScore);
        assertEquals(3, rules.codeLevel);
        assertEquals(150, rules.codeScore);
        assertFalse(rules.checkAccessCode(AccessCodeTest.encode(3 | 1 << 8)));
        assertFalse(rules.checkAccessCode("3 79".toCharArray()));

        rules.gameMode = 2;
        rules.currentLevel = 4;
        // The same tournament-shaped value in mode 2 is refused, and progress is left as it was.
        assertFalse(rules.checkAccessCode(AccessCodeTest.encode(1 | 150 << 2)));
        assertEquals(1, rules.progress[0]);
    }

    @Test
    public void checkAccessCodeTakesAProgressCodeOnlyForTheLockedLevelItOpens()
    {
        rules.gameMode = 2;
        rules.currentLevel = 5;
        // This value is taken only while level 4 is current: at level 5 it is refused. Values with
        // 1 or 4 in bits 10 and up are refused too. Once it is taken, the first eight progress
        // bytes read 0,1,1,0,1,0,0,0.
        char[] opensFour = AccessCodeTest.encode(3 | 5 << 2 | 1 << 8);
        assertFalse(rules.checkAccessCode(opensFour));
        rules.currentLevel = 4;
        assertFalse(rules.checkAccessCode(AccessCodeTest.encode(3 | 1 << 8 | 1 << 10)));
        assertFalse(rules.checkAccessCode(AccessCodeTest.encode(3 | 1 << 8 | 4 << 10)));
        assertEquals(1, rules.progress[0]);
        assertTrue(rules.checkAccessCode(opensFour));
        assertArrayEquals(new byte[] { 0, 1, 1, 0, 1, 0, 0, 0 }, java.util.Arrays.copyOf(rules.progress, 8));

        rules.gameMode = 0;
        assertTrue(rules.checkAccessCode(AccessCodeTest.encode(3)));
        assertFalse(rules.checkAccessCode(AccessCodeTest.encode(1)));
    }

    @Test
    public void buildAccessCodeCarriesProgressAndTournamentPlace()
    {
        rules.gameMode = 2;
        rules.progress[0] = 0;
        rules.progress[2] = rules.progress[4] = rules.progress[5] = 1;
        // A code built in mode 2 is taken by another screen at level 4, which copies the first
        // eight progress bytes over.
        char[] code = rules.buildAccessCode();
        GameScreen other = new GameScreen(Phone.midlet);
        other.gameMode = 2;
        other.currentLevel = 4;
        assertTrue(other.checkAccessCode(code));
        assertArrayEquals(java.util.Arrays.copyOf(rules.progress, 8), java.util.Arrays.copyOf(other.progress, 8));

        rules.gameMode = 1;
        rules.codeLevel = 2;
        rules.codeScore = 480;
        code = rules.buildAccessCode();
        // In mode 1, buildAccessCode equals encodeCode of codeLevel and codeScore, and another
        // mode-1 screen reads back level 2 and score 480.
        assertArrayEquals(rules.encodeCode(2, 480), code);
        other.gameMode = 1;
        assertTrue(other.checkAccessCode(code));
        assertEquals(2, other.currentLevel);
        assertEquals(480, other.totalScore);

        // In mode 1, encodeCode gives four spaces for level 0 or -1, while in mode 2 it gives a
        // real code for level 0.
        assertEquals("    ", new String(rules.encodeCode(0, 100)));
        assertEquals("    ", new String(rules.encodeCode(-1, 100)));
        rules.gameMode = 2;
        assertFalse("    ".equals(new String(rules.encodeCode(0, 100))));
    }

    @Test
    public void unlockLevelNeedsThreeOfTheFirstFourThenTheFirstFive()
    {
        // Trace from progress {1,1}: level 0 gives false, and level 3 gives false twice with
        // progress[0] still 1. Level 1 gives true, clearing progress[0] and leaving progress[1] at
        // 1. Then level 4 gives false, level 2 gives true and clears progress[1], and level 5
        // gives false but sets progress[7].
        rules.currentLevel = 0;
        assertFalse(rules.unlockLevel());
        rules.currentLevel = 3;
        assertFalse(rules.unlockLevel());
        assertFalse(rules.unlockLevel());
        assertEquals(1, rules.progress[0]);
        rules.currentLevel = 1;
        assertTrue(rules.unlockLevel());
        assertEquals(0, rules.progress[0]);
        assertEquals(1, rules.progress[1]);

        rules.currentLevel = 4;
        assertFalse(rules.unlockLevel());
        rules.currentLevel = 2;
        assertTrue(rules.unlockLevel());
        assertEquals(0, rules.progress[1]);
        rules.currentLevel = 5;
        assertFalse(rules.unlockLevel());
        assertEquals(1, rules.progress[7]);
    }

    @Test
    public void addScoreGivesTheWonSetABonusLessTheHits()
    {
        // Level 1 with 9 points and 20 hits gives 360 for a won set. A lost set with 4 points
        // gives 80, and totalScore adds both: 360 + 80 = 440.
        rules.currentLevel = 1;
        rules.playerScore = 9;
        rules.hitCount = 20;
        rules.addScore(true);
        assertEquals(360, rules.setScore);
        rules.playerScore = 4;
        rules.addScore(false);
        assertEquals(80, rules.setScore);
        assertEquals(440, rules.totalScore);
    }

    @Test
    public void matchSummariesDropTheThirdSetWhenTwoWereEnough()
    {
        GameScreen game = Phone.game;
        // setResults keeps each set opponent first, so the pairs 3,9 and 5,9 print as 9-3, 9-5.
        // The empty third pair is left out because two sets decided the match, and the template's
        // last character follows the list.
        game.setResults = new byte[] { 3, 9, 5, 9, 0, 0 };
        game.playerSets = 2;
        game.opponentSets = 0;
        game.prepareMatchWonText();
        String won = game.messageText.toString();
        String template = Phone.text(40);
        assertTrue(won, won.endsWith("9-3, 9-5" + template.charAt(template.length() - 1)));
        assertTrue(won, won.indexOf('%') < 0);
        game.opponentSets = 2;
        game.playerSets = 0;
        game.prepareMatchLostText();
        assertTrue(game.messageText.toString().indexOf('%') < 0);
    }

    /**
     * Each drawString call is one drawn line, so splitting on newlines gives the lines.
     */
    static String[] lines(Phone.Screen screen)
    {
        return screen.drawn.toString().split("\n");
    }

    static Phone.Screen draw(String text, int width, int maxHeight, int flags)
    {
        Phone.Screen screen = new Phone.Screen();
        GameScreen.drawWrappedText(new StringBuffer(text), screen, 0, 0, 20, 0, 0, 0, 10, width, maxHeight, 0, flags, 0, 0);
        return screen;
    }

    @Test
    public void drawWrappedTextWrapsBreaksInsertsAndPages()
    {
        String text = "one two three four five six seven eight nine ten eleven twelve";
        int width = GameScreen.fontText.stringWidth("one two three ");
        String[] lines = lines(draw(text, width, 1000, 0));
        assertTrue(lines.length > 3);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            // Each line must fit the width of "one two three ", and the joined lines must give
            // back the text, so wrapping drops no word.
            assertTrue(lines[i], GameScreen.fontText.stringWidth(lines[i].trim()) <= width);
            words.append(lines[i]);
        }
        assertEquals(text, words.toString().trim());
        // Passing null for the Graphics still returns a value: the single line "a" starting from
        // 10 gives 20.
        assertEquals(2 * 10, GameScreen.drawWrappedText(new StringBuffer("a"), null, 0, 10, 20, 0, 0, 0, 10, width, 1000, 0, 0, 0, 0));

        // \n and \@ each start a new line, \&1 inserts texts[0], and two \n in a row leave one
        // empty line.
        assertArrayEquals(new String[] { "a b", "c", "d " + GameScreen.texts[0] }, lines(draw("a b\\nc\\@d \\&1", 170, 1000, 0)));
        assertArrayEquals(new String[] { "a", "", "b" }, lines(draw("a\\n\\nb", 170, 1000, 0)));

        // Paged: two lines a page, each page goes on where the last stopped.
        GameScreen.textOffset = 0;
        StringBuffer all = new StringBuffer();
        int pages = 0;
        do
        {
            Phone.Screen screen = draw(text, width, 20, 4);
            assertTrue(lines(screen).length <= 2);
            all.append(screen.drawn);
            pages++;
        }
        while (GameScreen.textOffset != 0 && pages < 10);
        assertEquals((lines.length + 1) / 2, pages);
        assertEquals(draw(text, width, 1000, 0).drawn.toString(), all.toString());
    }

    @Test
    public void theKeyRingShowsEachPressOnceAndKeepsAShortTapForAFrame()
    {
        rules.pressedQueue = new int[16];
        rules.releasedQueue = new int[16];
        // resetKeys empties both 16-slot rings before the frames below are traced.
        rules.resetKeys();
        // The first frame reads the slot behind the first one written.
        rules.updateKeys();
        rules.pressKeys(4);
        rules.updateKeys();
        assertEquals(4, rules.newKeys);
        rules.updateKeys();
        assertEquals(4, rules.keys);
        assertEquals(0, rules.newKeys);
        // Release 4, then press and release 8, all between two frames. The first frame after shows
        // no key held, the next shows 8 as new, and the one after clears both, so a tap shorter
        // than a frame is still seen once.
        rules.releaseKeys(4);
        rules.pressKeys(8);
        rules.releaseKeys(8);
        rules.updateKeys();
        assertEquals(0, rules.keys);
        rules.updateKeys();
        assertEquals(8, rules.newKeys);
        rules.updateKeys();
        assertEquals(0, rules.keys);
        assertEquals(0, rules.newKeys);
    }
}
