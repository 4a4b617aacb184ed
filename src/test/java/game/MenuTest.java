/*
 * Drives the main menu and its Play, Options, Help and About screens by key presses on one booted
 * game, comparing menuState with the number each screen sets. open counts DOWN presses from the
 * first item, so each test must leave the selection there. Options are also checked against the
 * texts read from the resource files and against the saved record store.
 */
package game;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every test starts and ends in the main menu. */
public class MenuTest
{
    static GameScreen game;

    @BeforeClass
    public static void boot()
    {
        game = Phone.boot();
    }

    /**
     * selectedItem is asserted before FIRE, so a wrong count fails here rather than in the state
     * wait, which would only time out after 20 seconds.
     */
    static void open(int item, int state)
    {
        for (int i = 0; i < item; i++)
            Phone.press(Phone.DOWN);
        assertEquals(item, game.selectedItem);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(state);
    }

    static void back()
    {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(2);
    }

    @Test
    public void mainMenuReachesPlayOptionsHelpAndAbout()
    {
        open(0, 11);
        back();
        open(1, 6);
        back();
        open(2, 3);
        back();
        open(3, 4);
        back();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(0, game.selectedItem);
    }

    @Test
    public void helpPagesGoOnAndBackAndTheLastLeaves()
    {
        open(2, 3);
        int pages = game.pageOffsets.length;
        assertTrue(pages > 1);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.currentPage);
        // Left soft from page 1 goes back a page without leaving help. On the last page FIRE
        // leaves for the main menu.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, game.currentPage);
        assertEquals(3, game.menuState);
        for (int page = 1; page < pages; page++)
        {
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(page, game.currentPage);
        }
        Phone.press(Phone.FIRE);
        Phone.waitMenu(2);
    }

    @Test
    public void aboutShowsTheVersion()
    {
        open(3, 4);
        // Text 24 carries the \&1 insert. paintTextPages must replace it with the version, so no
        // escape is left in what is drawn.
        assertTrue(Phone.text(24).indexOf("\\&1") >= 0);
        Phone.Screen screen = new Phone.Screen();
        game.paintTextPages(screen, game.getText(24));
        assertTrue(screen.drawn.toString(), screen.drawn.toString().indexOf("01.21.00") >= 0);
        assertTrue(screen.drawn.toString().indexOf("\\&") < 0);
        back();
    }

    /** The texts of one language, read from the file that D0's index names for it. */
    static String[] textsOf(int language) throws Exception
    {
        // From byte 20020, D0 holds three bytes per language: the file number, then that
        // language's offset in the file as a little-endian 16-bit value. At that offset are 86
        // zero-ended strings, one byte per character.
        InputStream d0 = GameScreen.class.getResourceAsStream("D0");
        d0.skip(20020 + 3 * language);
        int file = d0.read();
        int offset = d0.read() | d0.read() << 8;
        InputStream in = GameScreen.class.getResourceAsStream("D" + file);
        in.skip(offset);
        String[] texts = new String[86];
        for (int i = 0; i < texts.length; i++)
        {
            StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != 0; c = in.read())
                text.append((char) c);
            texts[i] = text.toString();
        }
        return texts;
    }

    @Test
    public void optionsToggleSoundCycleLanguageAndSaveThem() throws Exception
    {
        int language = game.settings[2];
        open(1, 6);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.settings[0]);
        Phone.press(Phone.DOWN);
        assertEquals(2, game.selectedItem);
        Phone.press(Phone.FIRE);
        // Language cycles through five values, so language 4 wraps to 0.
        int next = (language + 1) % 5;
        assertEquals(next, game.settings[2]);
        // Two frames let the screen take up the new language before its texts are compared with
        // the file.
        Phone.frames(2);
        String[] texts = textsOf(next);
        assertEquals(texts[16], Phone.text(16));
        assertEquals(texts[21], Phone.text(21));
        back();
        for (int i = 0; i < 4; i++)
            assertEquals(texts[i], Phone.text(i));

        // Record 2 of the config store holds the settings bytes: sound in byte 0, language in byte
        // 2.
        RecordStore store = RecordStore.openRecordStore("config", false);
        byte[] saved = store.getRecord(2);
        store.closeRecordStore();
        assertEquals(0, saved[0]);
        assertEquals(next, saved[2]);

        // A second GameScreen reading the store must rebuild the same settings, progress and code
        // characters.
        GameScreen restored = new GameScreen(Phone.midlet);
        restored.loadSettings();
        assertEquals(0, restored.settings[0]);
        assertEquals(next, restored.settings[2]);
        assertArrayEquals(game.progress, restored.progress);
        assertArrayEquals(game.codeChars, restored.codeChars);

        // Back to sound on and the first language.
        open(1, 6);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        // Four more language presses give (next + 4) % 5, which is the starting language.
        for (int i = 0; i < 4; i++)
            Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(language, game.settings[2]);
        assertEquals(textsOf(language)[0], Phone.text(0));
        back();
    }
}
