/*
 * Runs the whole game on one full-screen GameCanvas. A thread in run calls paintFrame at a paced
 * rate. paintFrame first streams in sounds, sprite sets and texts one piece per frame behind a
 * progress bar, then each frame drains the key queue, handles input, advances state and paints.
 * The byte menuState picks the screen (loading, splash, menus, options, code entry, level select,
 * match), and inside a match roundState drives intro, play, point banners, set results and message
 * screens. Sprites, texts and MIDI sounds are loaded by id from packed resources into slots, the
 * GameWorld instance is stepped with inputDirection and its flags become sounds, scores and
 * banners, and settings plus level progress are kept in a record store and can be carried over
 * through four-character access codes.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Milliseconds the last frame took, measured in run and compared with frameDelay to decide how
     * long to wait.
     */
    public long frameTime;
    /**
     * Target milliseconds per frame. 55 is set on the first playable frame, and paintFrame forces
     * it to 0 while resources load so that loading frames run back to back.
     */
    public long frameDelay;
    public long frameStart;
    /**
     * Holds the real frame delay while loading runs with frameDelay at 0; paintFrame copies it
     * back once all three load flags are set.
     */
    public long prevFrameDelay = 0L;
    /**
     * Set by hideNotify. The next playable frame clears the screen, resets keys and, during a
     * match, opens the pause menu; it is cleared at the end of a frame only if no new hide arrived
     * during that frame.
     */
    public boolean wasHidden = false;
    /**
     * Counts hideNotify calls; paintFrame compares it before and after a frame to notice a hide
     * that happened meanwhile.
     */
    public int hideCount = 0;
    /**
     * Frames since the last reset. -1 is written on hide, show and end of loading so that the next
     * paintFrame, which increments first, sees 0 and clears the screen.
     */
    public int frameCounter = 0;
    public Graphics g;
    public Graphics backBufferGraphics;
    /**
     * Bit 1 sounds, bit 2 sprite sets, bit 4 texts; paintFrame keeps loading until the value is 7.
     * hideNotify and showNotify clear only bit 1, so after an interruption just the sound set is
     * reloaded.
     */
    public int loadFlags = 0;
    /**
     * Steps counted for the loading bar, out of spriteSetCount() + textSetCount() + soundCount().
     */
    public int loadProgress = 0;
    /**
     * Multiplier passed to playSound: 0 makes playSound return without playing, 1 gives
     * VolumeControl level 99.
     */
    public int volume = 1;
    /**
     * Index of the loaded sound set, or -1 when none; initResources and unloadSet(false) set -1.
     */
    public byte curSoundsSet;
    public byte setsCount;
    /**
     * Sound set table read from resource SB. The first two bytes of each set give a little-endian
     * offset into this same array, where a count byte is followed by that many sound ids.
     */
    public byte[] setTable;
    public byte soundsCount;
    public byte[] soundFlags;
    /**
     * Zero-terminated strings read after the sound tables in SB, one StringBuffer each.
     */
    public StringBuffer[] stringsBuffers;
    /**
     * Two shorts per sound id: the byte offset of its MIDI data in resource S0, then its size.
     */
    public short[] sndOffsetsAndSize;
    /**
     * How many sounds of the current set loadNextSound has created so far; showNotify and
     * unloadSet(true) reset it.
     */
    public int loadedSounds = 0;
    /**
     * One Player slot per sound id, allocated with soundsCount entries; a null slot means that
     * sound is not loaded.
     */
    public Player[] playersArray;
    /**
     * Index of the player last started by playSound, or -1. setVolume, stopPlaying and
     * getPlayerState act only on it, so one sound is tracked at a time.
     */
    public int curPlayer;
    public int playersCount = 0;
    /**
     * Font last chosen by drawWrappedText, shared by all calls because the method is static.
     */
    public static Font textFont;
    /**
     * Widest line drawn by the last drawWrappedText call that actually drew, reset at its start.
     */
    public static int maxLineWidth;
    /**
     * Strings inserted by the \&N escape, counted from 1. paintFrame replaces the 20-slot array
     * with a one-entry array on the first playable frame.
     */
    public static StringBuffer[] texts;
    /**
     * Character position in the source text where paged drawWrappedText (flag 4) starts; each
     * paged call moves it past what it drew, or back to 0 when the text ended.
     */
    public static int textOffset;
    /**
     * Read and write positions in the 16-slot key queues; both wrap with & 0xf.
     */
    public int keyReadIndex;
    public int keyWriteIndex;
    /**
     * Bits of keys currently down, updated directly by pressKeys and releaseKeys beside the queue.
     */
    public int keysHeld;
    /**
     * Key bits as of the last queue slot consumed by updateKeys.
     */
    public int keysState;
    /**
     * Ring of 16 slots of pressed bits, paired with releasedQueue. Each press or release takes its
     * own slot, so a key tapped between two frames is still seen as pressed for one update and
     * released on the next.
     */
    public int[] pressedQueue;
    public int[] releasedQueue;
    /**
     * Snapshot of keysState taken by updateKeys: the bits held this frame.
     */
    public int keys;
    public int prevKeys;
    /**
     * Bits set this frame that were clear last frame, (keys ^ prevKeys) & keys; prevKeys 0x14 and
     * keys 0x18 give 0x08.
     */
    public int newKeys;
    /**
     * Raw code of the last press; with keyRepeatCount it counts repeated presses of the same key.
     */
    public int lastKeyCode;
    public int keyRepeatCount;
    /**
     * Table keyPressed and keyReleased use to turn a mapKeyCode index into key bits; paintFrame
     * swaps it to one of the four maps below as the screen changes.
     */
    public int[] keyMap;
    // key code index -> key bits, one table per screen type
    public static final int[] codeEntryKeyMap = {4128, 4101, 4100, 4102, 4097, 4112, 4098, 4105, 4104, 4106, 4096, 8192,
            16, 128, 128, 4160, 4224, 80, 4, 8, 1, 2, 16, 4, 8, 1, 2, 80, 16, 16, 16, 16, 4160, 4224, 256};
    /**
     * Indices 15 and 16 (codes -6 and -7) give 0x20 and 0x40, the bits handleInput treats as the
     * two soft keys; 256 is a bit no menu branch tests.
     */
    public static final int[] menuKeyMap = {256, 256, 4, 256, 256, 16, 256, 256, 8, 256, 256, 256, 16, 256, 256, 32, 64,
            256, 4, 8, 256, 256, 16, 4, 8, 256, 256, 16, 256, 256, 256, 256, 32, 64, 256};
    /**
     * The keypad entries, indices 0 to 11, carry 0x4000 or 0x1000 beside the action bits.
     * handleGameInput and cheatSequence compare newKeys with whole values such as 4104 or 16400,
     * so those extra bits are part of the match.
     */
    public static final int[] gameKeyMap = {16896, 16385, 16388, 16386, 16385, 16400, 16386, 16385, 16392, 16386, 4100,
            4104, 16, 256, 256, 32, 64, 256, 4, 8, 1, 2, 16, 4, 8, 1, 2, 16, 256, 256, 256, 256, 32, 64, 256};
    /**
     * Like menuKeyMap, except that keys 4 and 6 and indices 20, 21, 25 and 26 give 1 and 2, which
     * the options screen uses to step a value back or forward.
     */
    public static final int[] optionsKeyMap = {256, 256, 4, 256, 1, 16, 2, 256, 8, 256, 256, 256, 16, 256, 256, 32, 64,
            256, 4, 8, 1, 2, 16, 4, 8, 1, 2, 16, 256, 256, 256, 256, 32, 64, 256};
    /**
     * Milliseconds the splash stays before updateState moves to the main menu.
     */
    public int splashDuration = 3500;
    /**
     * Every font spec here is face 0, style 0, size 0, which MIDP defines as the system face,
     * plain style and medium size, so all fonts built from them are the same font.
     */
    public static final int[] headerFontSpec = {0, 0, 0};
    public static final int[] bodyFontSpec = {0, 0, 0};
    public static final int[] textFontSpec = {0, 0, 0};
    public static final int[] softKeyFontSpec = {0, 0, 0};
    public static final Font fontBody = Font.getFont(bodyFontSpec[0], bodyFontSpec[1], bodyFontSpec[2]);
    public static final Font fontText = Font.getFont(textFontSpec[0], textFontSpec[1], textFontSpec[2]);
    public static final Font fontHeader = Font.getFont(headerFontSpec[0], headerFontSpec[1], headerFontSpec[2]);
    /**
     * Line heights for page text and for body text; both come from the same font because the specs
     * are equal.
     */
    public static final int textLineHeight = fontText.getHeight();
    public static final int bodyLineHeight = fontBody.getHeight();
    public static final int pad = 3;
    /**
     * Header bar is the header font height plus pad above and below: a 14 px font gives 20, and
     * headerTextY is then 20 / 6 = 3.
     */
    public static final int headerBarHeight = fontHeader.getHeight() + 2 * pad;
    public static final int headerTextY = headerBarHeight / 6;
    public static int courtNearY = 185;
    public static int courtFarY = 102;
    public static int courtNearWidth = 155;
    public static int courtFarWidth = 60;
    public static int backdropBottom = 104;
    public static int bannerStartY = 160;
    public static boolean compactLayout = true;
    public static final int gapSmall = 2;
    /**
     * Score panel row height: the font height but at least 11, plus 2. A 14 px font gives 16, and
     * panelHeight is then 16 * 3 + 2 * 3 + 2 = 56.
     */
    public static final int rowHeight = Math.max(fontBody.getHeight(), 11) + 2;
    public static final int panelHeight = rowHeight * 3 + gapSmall * 3 + 1 + 1;
    /**
     * Score digits start one digit width left of x 87 inside the panel.
     */
    public static final int scoreX = 87 - fontBody.charWidth('0');
    public static final int rowTextOffset = (rowHeight - fontBody.getHeight()) / 2;
    public static final int row2Y = rowTextOffset + rowHeight + gapSmall;
    public static final int row3Y = row2Y + rowHeight + gapSmall;
    /**
     * Tops of the set-marker sprites, an 11 px sprite centred in the second row and one row lower
     * in the third; paintSetResult aims its marker at these rows.
     */
    public static final int arrowRowA = (rowHeight - 11) / 2 + rowHeight + gapSmall;
    public static final int arrowRowB = arrowRowA + rowHeight + gapSmall;
    /**
     * Amount the scoreboard moves up when drawn without its title row, which puts that row above
     * the panel's y; paintIntro uses -arrowShift as the hidden position.
     */
    public static final int arrowShift = rowHeight - 1;
    /**
     * Scoreboard top centred in the 208 px screen less the 19 px soft key bar: a 56 px panel gives
     * (208 - 56 - 19) / 2 = 66.
     */
    public static final int panelY = (208 - panelHeight - 19) / 2;
    /**
     * Height of the clip window around each score digit; the score roll moves digits by this much.
     */
    public static final int underlineH = fontBody.getHeight() + 1;
    /**
     * Level select board: its top sits below the header, and its height leaves 57 px for the level
     * picture plus one text line; statusY, footerY and footerTextY are placed inside it.
     */
    public static final int boardY = headerBarHeight + pad + 4;
    public static final int boardH = 57 + fontBody.getHeight() + 4;
    public static final int statusY = boardY + (boardH - 57 - fontBody.getHeight() + 1) / 2 + 2;
    public static final int footerY = boardY + boardH - 57;
    public static final int hintY = statusY;
    public static final int footerTextY = boardY + boardH - (boardH - 57 - fontBody.getHeight() + 1) / 2 + 2;
    /**
     * First y below the level board; the level description scrolls between here and softKeyY +
     * spareSpace.
     */
    public static final int softKeyY = boardY + boardH + 4;
    /**
     * Room below the level board for the description. initLayout sets -1 when it is less than two
     * body lines; the level select then hides the description and routes locked levels through the
     * level dialog.
     */
    public static int spareSpace = fontBody.getHeight();
    /**
     * Top of the level name box on the level select; initLayout sets 157 and may raise it.
     */
    public static int menuY = 179;
    public static int menuGap = 3;
    /**
     * Top of dialog backgrounds: dialog titles are centred around menuPad + 14 and bodies start at
     * menuPad + 27.
     */
    public static final int menuPad = 14;
    /**
     * Toggled by cheatSequence during a match; it draws the frame rate and enables two extra
     * inputDirection values.
     */
    public static boolean debugOverlay = false;
    /**
     * Millisecond timings for paintSetResult's marker animation; scoreAnimTime is the length of
     * drawScoreboard's score roll.
     */
    public int kickStepTime = 230;
    public int kickFlightTime = 400;
    public int scoreAnimTime = 800;
    /**
     * Letter sprite ids built from texts 82 to 85 by setLanguage; -1 entries, characters without a
     * sprite, become gaps in the banner.
     */
    public static int[] playerPointBanner;
    public static int[] opponentPointBanner;
    public static int[] opponentSetBanner;
    public static int[] playerSetBanner;
    /**
     * Text ids of the soft key labels for this frame, -1 for none. setSoftKeys records them and
     * paintState draws them last.
     */
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    /**
     * 0 idle, 1 a new language was chosen and the loading message is pending, 2 apply it on the
     * next options paint.
     */
    public int languageChange = 0;
    /**
     * Set when checkAccessCode accepts a code; startMatch keeps the code's level and score in mode
     * 1 only while it is set, then clears it.
     */
    public boolean codeApplied = false;
    /**
     * True while the menu sprite sets are loaded and false while the game sets are; it stops
     * loadGameResources and loadMenuResources from repeating.
     */
    public boolean menuResourcesLoaded = true;
    /**
     * Marquee state shared by every drawScrollingText call and tied to lastScrollText, so only one
     * animated string keeps its position at a time.
     */
    private static int scrollOffset = 0;
    private static int scrollDirection = 1;
    private static String lastScrollText = "";
    /**
     * Start of drawAutoScrollText's current scroll cycle; any key restarts it.
     */
    public long scrollStartTime = 0L;
    public static String storedCode = null;
    /**
     * Menu rows drawn by the last paintMenu or paintOptions; selectNext uses it to scroll.
     */
    public int visibleItems;
    /**
     * Usable area under the title, set by drawTitle; the bottom of 185 leaves the soft key bar
     * free.
     */
    public int contentTop;
    public int contentBottom;
    /**
     * Text page box and page counter position computed by layoutTextPages.
     */
    public int pageTop;
    public int pageBottom;
    public int pageWidth;
    public int pageCounterY;
    public int localesCount = 0;
    // characters cycled through by each keypad key when typing a code
    public final char[][] keypadChars = {{' ', '0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * State to enter after the loading message screen (menuState 99), and the state to restore
     * before entering it.
     */
    public byte pendingState;
    public byte returnState;
    /**
     * Set once the loading message is painted. updateState makes the pending switch only after
     * that, so the message is on screen during the slow load.
     */
    public boolean loadingDrawn;
    public long stateStartTime;
    /**
     * Current screen: 0 loading, 1 splash, 2 main menu, 3 and 4 text pages, 5 start menu of game
     * mode 1, 6 options, 7 code entry, 8 pause, 10 match, 11 game mode menu, 12 level select, 13
     * level dialog, 14 level preview, 99 loading message.
     */
    public byte menuState = 0;
    /**
     * Screen that text pages, options and code entry return to; onMenuSelect and setState set it
     * from menuState.
     */
    public byte previousState = 2;
    /**
     * Milliseconds the text set took to load during startup; under 400 a language change is
     * applied without first painting the loading message.
     */
    private long textLoadDuration = 0L;
    /**
     * Summed milliseconds of the sprite loads timed in updateLoading. 500 or more selects the slow
     * path: a loading message around entering or leaving a match, no level preview, and the set 7
     * level pictures.
     */
    private long loadDuration = 0L;
    public int selectedItem = 0;
    /**
     * selectedItem as it was before the last setState reset it; the level dialog restores it.
     */
    public int previousSelection = 0;
    public int firstVisible = 0;
    public int textHeight = 0;
    /**
     * Start of the current page in the text, fed back into textOffset every frame.
     */
    public int pageOffset = 0;
    public boolean prevPageRequested = false;
    public boolean nextPageRequested = false;
    public int currentPage = 0;
    /**
     * Persistent bytes: 0 sound on, 1 the option hidden without vibration, 2 language index, 3
     * no-code flag, 4 to 7 code characters, 8 to 23 a copy of progress; stored through saveRecord
     * with id 1 in store config.
     */
    public byte[] settings = null;
    /**
     * Code character being edited, 0 to 3.
     */
    public int codeCursor = 0;
    /**
     * The four code characters, spaces when empty; drawTitle and drawMessageBody also overwrite it
     * with buildAccessCode results.
     */
    public char[] codeChars = new char[4];
    public boolean invalidCode = false;
    /**
     * True while multi-tap cycling is under way at the cursor; updateState moves the cursor on and
     * clears it after a second without typing.
     */
    public boolean cyclingKey = false;
    public long lastKeyTime = 0L;
    /**
     * 0 and 1: levels 4 and 5 locked when 1. 2 to 7: levels 0 to 5 completed when 1. 8 to 11 and
     * 12 to 15: the four code characters shown for levels 4 and 5, spaces at first.
     */
    public byte[] progress = new byte[16];
    /**
     * When true, startMatch resets scores and builds a new GameWorld; when false, entering the
     * match resumes the current one.
     */
    public boolean newMatchPending = true;
    /**
     * Start offset of each visited page, sized by layoutTextPages to the page count.
     */
    public int[] pageOffsets = null;
    /**
     * Startup step of updateLoading, in units of 158 up to 3002; it also sets the loading bar
     * width.
     */
    public int loadingStep = 0;
    public int loadingStepCount = 0;
    public int splashFrames = 0;
    public int menuTitle = -1;
    public int menuLeftKey = -1;
    public int menuRightKey = -1;
    /**
     * Options exit sequence: 0 none, 1 show the saving message, 2 one more frame, 3 leave and
     * save.
     */
    public static int saveState = 0;
    public int lastKeypadKey = -1;
    public String[] localesNames;
    /**
     * Level 0 to 5 being played, or offered in mode 1; setState copies selectedItem into it when
     * leaving the level select.
     */
    public int currentLevel;
    /**
     * Passed to gameWorld.serve. updateGame sets 2 after a player point and 1 after an opponent
     * point, and serve() overrides it at the start of some sets.
     */
    public byte servingSide;
    /**
     * Match sub-state: 0 intro, 1 play, 2 and 4 an opponent or player point, 3 and 5 an opponent
     * or player point reaching 9, 7 and 8 message screens after a set outside mode 2, 10 and 11
     * match won or lost in mode 2, 12 final message, 14 level card, 15 unlock message, 16 set
     * message in mode 2.
     */
    public static byte roundState = 1;
    /**
     * newKeys values to press in order during a match, ended by -1; through gameKeyMap they come
     * from keys 5, 0, 2 and 8.
     */
    public static final int[] cheatSequence = {16400, 16896, 16388, 16392, -1};
    public int cheatProgress;
    /**
     * -1 until chosen; the game mode menu sets 2 for its first entry (sets over selectable levels)
     * and 1 for its second (levels in order, carried by a level code).
     */
    public int gameMode;
    /**
     * Points in the current set; a set ends when one side reaches 9.
     */
    public byte opponentScore;
    public byte playerScore;
    public int opponentSets;
    public int playerSets;
    /**
     * Player hits counted by drawPlayer, subtracted from the set bonus in addScore.
     */
    public int hitCount;
    public int totalScore;
    public int setScore;
    /**
     * Opponent and player points of up to three sets, stored in pairs.
     */
    public byte[] setResults;
    public GameWorld gameWorld;
    /**
     * Command passed to gameWorld.update each play frame: 0 none, 1 and 2 from held bits 1 and 2,
     * 4 from select or bit 4, 8 and 16 with the debug overlay.
     */
    public int inputDirection;
    /**
     * Sets finished so far; paintSetResult increments it.
     */
    public int setIndex;
    /**
     * Level and score encoded into the mode 1 code; -1 means there is no code yet.
     */
    public int codeLevel;
    public int codeScore;
    /**
     * Start time of the current intro, banner, animation or set-result phase; many steps reset it
     * to move the next phase's clock to zero.
     */
    public long roundStartTimestamp;
    public boolean introSoundPending;
    /**
     * Which sound group playEffect last loaded (1, 2, 3 or 4), so that sets are reloaded only on a
     * change.
     */
    private int currentMusic;
    /**
     * Makes a hit frame last two frames: set when the first flash frame is drawn, so the next
     * frame draws the second one and clears it.
     */
    public boolean opponentFlash;
    public boolean playerFlash;
    public boolean ballFlash;
    /**
     * Texts with placeholders filled by the prepare methods, shown by paintGameState.
     */
    public StringBuffer messageText;
    public StringBuffer detailText;
    public int introLoops;
    /**
     * Letter sprites of the banner now showing, one of the four static banner arrays.
     */
    public int[] bannerSprites;
    public int[] bannerPositions;
    public boolean showingSetResult;
    public int bannerIndex;
    /**
     * Set by drawScoreboard when the score roll ends; paintBanner then moves on at once.
     */
    public boolean bannerFinished;
    /**
     * Stops the rising banner letter from being drawn for one frame; cleared at the end of
     * paintBanner.
     */
    public boolean hideBannerLetter;
    public boolean playerWonSet;
    /**
     * End time of a pause started by waitFor; isWaiting ends it early while select is held.
     */
    public long waitUntil;
    /**
     * Set when a point is taken so updateGame stops stepping the world; serve() clears it.
     */
    public boolean pointScored;
    /**
     * Score roll requested for after the banner; scoreAnimating is true while it runs.
     */
    public boolean scoreAnimPending;
    public boolean scoreAnimating;
    public static int frameCount = 0;
    /**
     * Key map in force (0 code entry, 1 menus, 2 options, 3 game) and the one the current
     * menuState needs.
     */
    public int activeKeyMapId;
    public int wantedKeyMapId;
    public int[] currentKeyMap;
    /**
     * Frame rate measurement: fps is recomputed every 10 frames from their summed time.
     */
    public long lastFpsTime;
    public int fpsFrames;
    public int fpsTime;
    public int fps;
    /**
     * Cleared on the first playable frame; when false the options screen hides and skips item 1.
     */
    public static boolean vibrationSupported = true;
    /**
     * Set by loadGameResources; the next frame clears it together with wasHidden, before the pause
     * check.
     */
    public static boolean resumed = false;
    /**
     * True until the first playable frame runs init and initLayout.
     */
    public static boolean firstFrame = true;
    /**
     * Map in force from initResources until the first key map switch.
     */
    public static final int[] defaultKeyMap = {32, 5, 4, 6, 1, 16, 2, 9, 8, 10, 16, 128, 16, 128, 128, 16, 128, 80, 4,
            8, 1, 2, 16, 4, 8, 1, 2, 80, 16, 16, 16, 16, 16, 128, 256};
    /**
     * Maps a sprite set number to the slot (0 to 13) holding its frames and image, -1 when the set
     * is not loaded.
     */
    public byte[] spriteSlots;
    /**
     * Per slot, one entry per frame: source rectangle in the image, hotspot offsets, and in
     * frameWidth a top bit that marks mirroring.
     */
    public short[][] frameX;
    public short[][] frameY;
    public short[][] frameWidth;
    public short[][] frameHeight;
    public short[][] frameOffsetX;
    public short[][] frameOffsetY;
    public Image[] spriteImages;
    /**
     * Rectangle drawSprite trims frames to; initResources sets it to the whole 176 by 208 screen.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int spriteLoadIndex;
    public byte language;
    /**
     * Maps a text set to its slot, -1 when unloaded; there is one text set, and -2 marks the
     * common texts.
     */
    public byte[] textSlots;
    public StringBuffer[][] textSets;
    public int textLoadIndex;
    private GameMidlet midlet;
    public StringBuffer rightLabel;
    public StringBuffer leftLabel;

    /**
     * The 20 characters codes are written with, passed with their count to AccessCode.
     */
    private static final String ACCESSCODE_CHARSET = "3479ACDEFHJKMNPRTWXY";

    /**
     * Reads the count byte at the current set's offset in setTable, 0 when no set is loaded; set
     * 1's offset is setTable[2] + (setTable[3] << 8).
     */
    public final int soundCount() {
        if (curSoundsSet == -1) {
            return 0;
        }
        int setOffsetInSoundTable = setTable[curSoundsSet << 1] + (setTable[(curSoundsSet << 1) + 1] << 8);
        return setTable[setOffsetInSoundTable];
    }

    /**
     * Loads one sound of the current set per call, so it can be spread over loading frames. It
     * returns true once loadedSounds reaches the set's count, and at once when no set is current.
     */
    public final boolean loadNextSound() {
        if (curSoundsSet == -1) {
            return true;
        }
        // The next sound id is the entry after the count byte, indexed by how many are already
        // loaded.
        int setOffsetInSoundTable = setTable[curSoundsSet << 1] + (setTable[(curSoundsSet << 1) + 1] << 8);
        byte soundId = setTable[setOffsetInSoundTable + 1 + loadedSounds];
        try {
            // A fresh stream is opened for every sound and skipped to that sound's offset in S0.
            InputStream stream = getClass().getResourceAsStream("S0");
            stream.skip(sndOffsetsAndSize[soundId << 1]);
            createPlayerFrom(soundId, stream, sndOffsetsAndSize[1 + (soundId << 1)]);
            // On a failed load loadedSounds is not advanced, so the same sound is tried again on
            // the next call.
            loadedSounds++;
        } catch (Exception e) {
        }
        // Compared after each call, so loading finishes on the call that creates the last sound.
        if (loadedSounds == soundCount()) {
            return true;
        }
        return false;
    }

    /**
     * Loads every sound of a set in one call, unlike loadNextSound. The set already loaded, or a
     * set number at or past setsCount, does nothing.
     */
    public final void loadSoundSet(int set) {
        if (curSoundsSet == set) {
            return;
        }
        if (set >= setsCount) {
            return;
        }
        // Closing the old set first keeps only one set's players open.
        if (curSoundsSet != -1) {
            unloadSet(false);
        }
        int setOffsetInSoundTable = setTable[set << 1] + (setTable[(set << 1) + 1] << 8);
        try {
            // The first byte at the set's offset is its sound count, then the ids follow.
            for (int n = setTable[setOffsetInSoundTable++]; n > 0; n--) {
                byte soundId = setTable[setOffsetInSoundTable++];
                InputStream stream = getClass().getResourceAsStream("S0");
                stream.skip(sndOffsetsAndSize[soundId << 1]);
                createPlayerFrom(soundId, stream, sndOffsetsAndSize[1 + (soundId << 1)]);
            }
        } catch (Exception e) {
        }
        // curSoundsSet is recorded even when a sound failed and the rest of the set was skipped.
        curSoundsSet = (byte) set;
    }

    /**
     * Mutes, stops and closes every player of the current set. keepSet true leaves curSoundsSet in
     * place and resets loadedSounds, so loadNextSound reloads the same set from its first sound.
     */
    public final void unloadSet(boolean keepSet) {
        if (curSoundsSet == -1) {
            return;
        }
        // The current player is muted and stopped first; closePlayer then steps each player of the
        // set down to CLOSED.
        setVolume(0, 0);
        setVolume(1, 0);
        stopPlaying(0);
        stopPlaying(1);
        int setOffsetInSoundTable = setTable[curSoundsSet << 1] + (setTable[(curSoundsSet << 1) + 1] << 8);
        // The count byte, then one sound id per player to close.
        int n = setTable[setOffsetInSoundTable++];
        for (; n > 0; n--) {
            closePlayer(setTable[setOffsetInSoundTable++]);
        }
        // keepSet false forgets the set; true leaves it in place for a reload by loadNextSound.
        if (!keepSet) {
            curSoundsSet = -1;
            return;
        }
        loadedSounds = 0;
    }

    /**
     * Slots are indexed by sound id, so players must be at least soundsCount; curPlayer -1 means
     * nothing is playing.
     */
    public final void allocatePlayers(int unused, int players) {
        if (players <= 0) {
            return;
        }
        playersArray = new Player[players];
        playersCount = players;
        curPlayer = -1;
        for (int i = 0; i < playersCount; i++) {
            playersArray[i] = null;
        }
    }

    /**
     * Creates the player only if the slot is empty and waits, yielding, until it is PREFETCHED. An
     * existing player is kept and the stream is not read.
     */
    public final void createPlayerFrom(int sound, InputStream stream, int size) throws Exception {
        // Manager.createPlayer reads the MIDI data from the stream already positioned at the
        // sound's offset.
        if (playersArray[sound] == null) {
            playersArray[sound] = Manager.createPlayer(stream, "audio/midi");
            playersArray[sound].prefetch();
            while (playersArray[sound].getState() != Player.PREFETCHED) {
                Thread.yield();
            }
        }
    }

    /**
     * Plays one sound at a time: the current one is stopped, the new one prefetched, started and
     * waited on, then it becomes curPlayer with volume level * 99. Any failure leaves curPlayer at
     * -1.
     */
    public final void playSound(int index, int channel, int level, int loopCount) {
        // A volume level of 0, a missing player or an index past playersCount returns without
        // playing.
        if (playersArray == null || level == 0 || index > playersCount || playersArray[index] == null) {
            return;
        }
        try {
            stopPlaying(curPlayer);
            playersArray[index].prefetch();
            // Both waits yield so that other threads can keep running.
            while (playersArray[index].getState() != Player.PREFETCHED) {
                Thread.yield();
            }
            // MMAPI counts total plays, so loopCount 1 plays the sound once.
            playersArray[index].setLoopCount(loopCount);
            playersArray[index].start();
            while (playersArray[index].getState() != Player.STARTED) {
                Thread.yield();
            }
            curPlayer = index;
            // Level 1 gives 99, just under VolumeControl's maximum of 100.
            setVolume(channel, level * 99);
        } catch (Exception e) {
            curPlayer = -1;
        }
    }

    /**
     * Acts on curPlayer whatever channel says; level 0 also mutes, any other level unmutes.
     */
    public final void setVolume(int channel, int level) {
        if (curPlayer == -1 || playersArray == null) {
            return;
        }
        if (playersArray[curPlayer] != null) {
            try {
                VolumeControl levelsVolume = (VolumeControl) playersArray[curPlayer].getControl("VolumeControl");
                if (level == 0) {
                    levelsVolume.setMute(true);
                } else {
                    levelsVolume.setMute(false);
                }
                levelsVolume.setLevel(level);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Steps the player down one MMAPI state at a time: STARTED, PREFETCHED, REALIZED, CLOSED. It
     * waits for each state before the next call, then empties the slot so that createPlayerFrom
     * builds a new one.
     */
    public final void closePlayer(int index) {
        if (playersArray == null) {
            return;
        }
        try {
            if (playersArray[index] != null) {
                if (playersArray[index].getState() == Player.STARTED) {
                    playersArray[index].stop();
                    while (playersArray[index].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
                if (playersArray[index].getState() == Player.PREFETCHED) {
                    playersArray[index].deallocate();
                    while (playersArray[index].getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }
                if (playersArray[index].getState() == Player.REALIZED) {
                    playersArray[index].close();
                    while (playersArray[index].getState() != Player.CLOSED) {
                        Thread.yield();
                    }
                }
                playersArray[index] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns UNREALIZED when no player is current. REALIZED and PREFETCHED both come back as 0,
     * so callers only need to tell STARTED (playing) from idle.
     */
    public final int getPlayerState(int unused) {
        // The MMAPI values are UNREALIZED 100, REALIZED 200, PREFETCHED 300, STARTED 400 and
        // CLOSED 0, so a result of 0 reads like CLOSED.
        if (curPlayer == -1 || playersArray == null) {
            return Player.UNREALIZED;
        }
        try {
            if (playersArray[curPlayer] == null) {
                return 0;
            }
            int s = playersArray[curPlayer].getState();
            if (s == Player.REALIZED) {
                return 0;
            }
            return s == Player.PREFETCHED ? 0 : s;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Stops curPlayer if started and waits for PREFETCHED, so playSound can restart it without
     * prefetching from scratch, then clears curPlayer.
     */
    public final void stopPlaying(int unused) {
        if (curPlayer == -1 || playersArray == null) {
            return;
        }
        try {
            if (playersArray[curPlayer] != null && playersArray[curPlayer].getState() == Player.STARTED) {
                playersArray[curPlayer].stop();
                while (playersArray[curPlayer].getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
        curPlayer = -1;
    }

    /**
     * Both pairs of calls act on curPlayer; stopPlaying clears it, so the second stop returns at
     * once.
     */
    public final void stopAllSounds() {
        setVolume(0, 0);
        setVolume(1, 0);
        stopPlaying(0);
        stopPlaying(1);
    }

    public final InputStream getResourceStream(String filename) {
        return getClass().getResourceAsStream(filename);
    }

    /**
     * Returns the next byte as a signed byte; end of stream reads as -1, the same as a stored 255,
     * and init adds 256 to negative values.
     */
    public static final byte readByte(InputStream stream) {
        try {
            return (byte) stream.read();
        } catch (Exception e) {
            return (byte) -1;
        }
    }

    /**
     * Little-endian 16-bit read: bytes 0x34 then 0x12 give 0x1234.
     */
    public static final short readShort(InputStream stream) {
        short s = 0;
        try {
            s = (short) stream.read();
            s = (short) (s | stream.read() << 8);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Fills count bytes from offset on; readByte never throws, so a short stream leaves -1 values.
     */
    public static final void readBytes(InputStream stream, byte[] data, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                data[offset++] = readByte(stream);
            }
        } catch (Exception e) {
        }
    }

    public static final void readShorts(InputStream stream, short[] data, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                data[offset++] = readShort(stream);
            }
        } catch (Exception e) {
        }
    }

    public static final void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes record as RecordStore record recordID + 1, since record ids start at 1, adding empty
     * records until it exists. Returns recordSize, or -1 when the store lacks room or fails.
     */
    public static final int saveRecord(String recordStore, int recordID, int recordSize, byte[] record) {
        int size = recordID + 1;
        int result;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStore, true);
            // addRecord assigns ids 1, 2, ... in order, so adding until getNumRecords reaches size
            // creates record number size.
            for (int i = rs.getNumRecords(); i < size; i++) {
                rs.addRecord(null, 0, 0);
            }
            // Room is the free space plus the bytes the old record frees: 100 available and an old
            // 24-byte record allow up to 124 bytes.
            int freeSpace = rs.getSizeAvailable() + rs.getRecordSize(size);
            if (freeSpace < recordSize) {
                rs.closeRecordStore();
                return -1;
            }
            rs.setRecord(size, record, 0, recordSize);
            result = recordSize;
            rs.closeRecordStore();
            return result;
        } catch (RecordStoreException e) {
            result = -1;
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException closeError) {
            }
        }
        return result;
    }

    /**
     * Reads record recordID + 1 from an existing store; a store that does not exist (a
     * RecordStoreException) or too few records give null.
     */
    public static final byte[] loadRecord(String record, int recordID) {
        int i = recordID + 1;
        byte[] data;
        try {
            RecordStore rs = RecordStore.openRecordStore(record, false);
            if (rs.getNumRecords() < i) {
                return null;
            }
            data = rs.getRecord(i);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            data = null;
        }
        return data;
    }

    /**
     * Draws the string at all nine offsets within one pixel, centre included; drawWrappedText then
     * draws the normal colour on top, which leaves a one-pixel outline.
     */
    public static final void drawOutlinedText(String text, Graphics graphics, int x, int y, int anchor) {
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                graphics.drawString(text, x + dx, y + dy, anchor);
            }
        }
    }

    /**
     * Draws word-wrapped text and returns the resulting height. Flag bits: 1 outline, 2 center vertically,
     * 4 paged (continues from textOffset), 8 single line. Escapes: \n and \@ break the line, \&N inserts
     * texts[N-1], \u00a7 inserts a non-breaking space.
     */
    public static final int drawWrappedText(StringBuffer text, Graphics graphics, int x, int y, int anchor, int face,
            int style, int size, int lineHeight, int maxWidth, int maxHeight, int color, int flags, int outlineColor,
            int unused) {
        // Flag 8 draws the whole text with one drawString, with no escapes, wrapping or paging,
        // and returns lineHeight.
        if ((flags & 8) != 0) {
            textFont = Font.getFont(face, style, size);
            if (graphics != null) {
                graphics.setFont(textFont);
                graphics.setColor(color);
                if ((flags & 2) != 0) {
                    // In single-line mode, centring only shifts up by half a line.
                    y -= lineHeight / 2;
                }
                graphics.drawString(text.toString(), x, y, anchor);
            }
            return lineHeight;
        }
        String str = text.toString();
        textFont = Font.getFont(face, style, size);
        if (graphics != null) {
            graphics.setFont(textFont);
        }
        // printedHeight starts at one line so the paging test counts the line about to be drawn.
        int printedHeight = lineHeight;
        boolean reachedEnd = false;
        if ((flags & 4) != 0) {
            // Paged mode drops the part shown on earlier pages, so all indices below are relative
            // to textOffset.
            str = str.substring(textOffset);
        }
        // readIndex is the read position in str. consumedChars counts characters consumed
        // from the source text, and it is the value added to textOffset, so every insertion into
        // str has to be matched by an adjustment here.
        int readIndex = 0;
        int consumedChars = 0;
        StringBuffer currentLine = new StringBuffer();
        // length grows when an escape marker or a forced break space is written into str.
        int length = str.length();
        maxLineWidth = 0;
        int lineStartY = y;
        // Centring first runs a measuring pass from y 0; the height it reaches is used by the
        // second call at the end.
        if ((flags & 2) != 0) {
            y = 0;
        }
        // Each pass takes one word with its trailing space; the loop also runs at readIndex ==
        // length so the last line is flushed.
        while (readIndex <= length) {
            int nextSpaceIndex = str.indexOf(" ", readIndex);
            // With no more spaces the word runs to the end of the text.
            if (nextSpaceIndex == -1) {
                nextSpaceIndex = str.length() - 1;
            }
            String currentWord = str.substring(readIndex, nextSpaceIndex + 1);
            int escapePos = currentWord.indexOf("\\");
            int breakPos = -1;
            char escapeType = 'x';
            int shortenedBy = 0;
            // Each escape found in the word is resolved and the word scanned again, so a word can
            // hold several.
            while (escapePos != -1) {
                escapeType = currentWord.charAt(escapePos + 1);
                // Line break: the word keeps only the text before the escape, the text after it
                // stays in str for the next pass, and the two escape characters count as consumed.
                if (escapeType == '@' || escapeType == 'n') {
                    breakPos = escapePos;
                    currentWord = currentWord.substring(0, breakPos);
                    consumedChars += 2;
                    readIndex += 2;
                } else if (escapeType == '&') {
                    // \&N with N from 1 to 8 inserts texts[N-1]. The indices move by 3 minus the
                    // inserted length now, so adding the new word length later lands just past the
                    // escape: in "x\&1 " with "hello", -2 now and +7 later net 5, the source
                    // length.
                    int textIndex = 0;
                    String replaceString = "";
                    char nextChar = currentWord.charAt(escapePos + 2);
                    if (nextChar > '0' && nextChar < '9') {
                        textIndex = nextChar - '0';
                    }
                    if (textIndex <= texts.length || textIndex - 1 > 0) {
                        replaceString = texts[textIndex - 1].toString();
                    }
                    currentWord = currentWord.substring(0, escapePos) + replaceString
                            + currentWord.substring(escapePos + 3);
                    readIndex += 3 - replaceString.length();
                    consumedChars += 3 - replaceString.length();
                } else if (escapeType == '\u00a7') {
                    // Backslash followed by the section sign becomes a space inside the word, so
                    // both sides stay on one line; shortenedBy records the one character dropped,
                    // for the paging rewind.
                    currentWord = currentWord.substring(0, escapePos) + " " + currentWord.substring(escapePos + 2);
                    readIndex++;
                    consumedChars++;
                    shortenedBy++;
                } else {
                    // Any other escape is replaced in str by a visible marker and the word is
                    // dropped; the next pass reads the marker as normal text.
                    str = str.substring(0, readIndex + escapePos) + "**ESCAPE_ERROR**"
                            + str.substring(readIndex + escapePos + 2);
                    consumedChars += 2;
                    length -= 2;
                    length += "**ESCAPE_ERROR**".length();
                    currentWord = "";
                }
                escapePos = currentWord.indexOf("\\");
            }
            // The word, after escapes, is now consumed.
            readIndex += currentWord.length();
            consumedChars += currentWord.length();
            // The concatenation is only measured, so its order does not matter.
            String lineWithWord = currentWord + currentLine.toString();
            int strWidth = textFont.stringWidth(lineWithWord);
            // The current line is emitted when the word would overflow it, at the end of the text,
            // or at a line break escape.
            if (strWidth > maxWidth || reachedEnd || breakPos != -1) {
                // At a break, a word that still fits joins the line before it is drawn; a word
                // that does not is left for the new line, and the escape is un-consumed so it is
                // read again after that word.
                if (breakPos != -1) {
                    if (strWidth < maxWidth) {
                        currentLine.append(currentWord);
                        currentWord = "";
                        shortenedBy = 0;
                    } else {
                        consumedChars -= 2;
                        readIndex -= 2;
                    }
                }
                // The measuring pass for centring draws nothing and leaves maxLineWidth alone.
                if ((flags & 2) == 0) {
                    String outString = currentLine.toString();
                    if (graphics != null) {
                        if ((flags & 1) != 0) {
                            graphics.setColor(outlineColor);
                            drawOutlinedText(outString, graphics, x, y, anchor);
                        }
                        graphics.setColor(color);
                        graphics.drawString(outString, x, y, anchor);
                    }
                    int ow = textFont.stringWidth(outString);
                    if (ow > maxLineWidth) {
                        maxLineWidth = ow;
                    }
                }
                // y advances only for a non-empty line or a forced break, so an overflow on an
                // empty line adds no blank line.
                if (currentLine.length() != 0 || breakPos != -1) {
                    y += lineHeight;
                    printedHeight += lineHeight;
                    currentLine.setLength(0);
                }
                // Paged mode stops once the height passes maxHeight and un-consumes the word that
                // would start the next line, so textOffset points at it; for an inserted text the
                // whole 3-character escape is un-consumed instead.
                if ((flags & 4) != 0 && printedHeight > maxHeight) {
                    if (escapeType == '&') {
                        readIndex -= 3;
                        consumedChars -= 3;
                        break;
                    }
                    readIndex -= currentWord.length() + shortenedBy;
                    consumedChars -= currentWord.length() + shortenedBy;
                    break;
                }
            }
            // A word wider than maxWidth on an empty line is split: the loop counts leading
            // characters that stay under maxWidth, a space is written into str one character
            // before that point, and the two parts are read again as words. If four characters
            // fit, the first part keeps three.
            if (currentLine.length() == 0 && textFont.stringWidth(currentWord) > maxWidth) {
                readIndex -= currentWord.length();
                consumedChars -= currentWord.length();
                int wordLength = currentWord.length();
                int charIndex = 0;
                for (int i = 1; i < wordLength && textFont.stringWidth(currentWord.substring(0, i)) < maxWidth; i++) {
                    charIndex++;
                }
                charIndex--;
                str = str.substring(0, readIndex + charIndex) + " " + str.substring(readIndex + charIndex);
                length++;
                consumedChars--;
                continue;
            }
            // The final line has been emitted above.
            if (reachedEnd) {
                break;
            }
            // More text follows: the word joins the line and the loop goes on.
            if (readIndex < length) {
                currentLine.append(currentWord);
                continue;
            }
            // Last word: it joins the line, and the next pass emits the line and stops.
            if (readIndex == length) {
                currentLine.append(currentWord);
                reachedEnd = true;
            }
        }
        // Collects the many substrings built while wrapping.
        System.gc();
        // Second pass for centring: the text starts half the measured height above the requested
        // y. Three 16 px lines measure 48, so y 100 becomes 76.
        if ((flags & 2) != 0) {
            return drawWrappedText(text, graphics, x, lineStartY - (y >> 1), anchor, face, style, size, lineHeight,
                    maxWidth, maxHeight, color, flags & ~2, outlineColor, unused);
        }
        // textOffset moves to the first character not drawn, or back to 0 when the text ended on
        // this page.
        if ((flags & 4) != 0) {
            if (readIndex < length) {
                textOffset += consumedChars;
            } else {
                textOffset = 0;
            }
        }
        // Returns the y below the last line; measuring calls start at 0, so for them this is the
        // text height.
        return y;
    }

    /**
     * Fills the bar white, outlines it, then fills current / max of the inner width: 8 of 16 on a
     * 176 px bar fills 86 px.
     */
    public static final void drawProgressBar(int x, int y, int width, int height, int current, int max,
            int borderColor, int fillColor, Graphics graphics) {
        int inner = width - 4;
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        int fill = current * inner / max;
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, fill, height - 4);
    }

    /**
     * Turns a key code into an index into the 35-entry key maps. '0' to '9' give 0-9, '*' gives 10
     * and '#' gives 11. Codes not listed fall back to Canvas game actions mapped to 23-31. Anything
     * else gives 34.
     */
    public final int mapKeyCode(int code) {
        // The numeric keypad gives indices 0 to 11 directly.
        if (code == KEY_NUM0) {
            return 0;
        }
        if (code == KEY_NUM1) {
            return 1;
        }
        if (code == KEY_NUM2) {
            return 2;
        }
        if (code == KEY_NUM3) {
            return 3;
        }
        if (code == KEY_NUM4) {
            return 4;
        }
        if (code == KEY_NUM5) {
            return 5;
        }
        if (code == KEY_NUM6) {
            return 6;
        }
        if (code == KEY_NUM7) {
            return 7;
        }
        if (code == KEY_NUM8) {
            return 8;
        }
        if (code == KEY_NUM9) {
            return 9;
        }
        if (code == KEY_STAR) {
            return 10;
        }
        if (code == KEY_POUND) {
            return 11;
        }
        if (code == 32768) {
            return 32;
        }
        if (code == 32769) {
            return 33;
        }
        // Negative codes are matched before getGameAction, so they get fixed indices: -3 gives 20,
        // which gameKeyMap turns into bit 1 (inputDirection 1) and codeEntryKeyMap into cursor
        // left.
        if (code == -3) {
            return 20;
        }
        if (code == -4) {
            return 21;
        }
        if (code == -1) {
            return 18;
        }
        if (code == -2) {
            return 19;
        }
        if (code == -6) {
            return 15;
        }
        if (code == -7) {
            return 16;
        }
        if (code == -10) {
            return 12;
        }
        if (code == -8) {
            return 14;
        }
        // Other codes go through getGameAction, whose answer depends on the device's key layout.
        int action = getGameAction(code);
        if (action == UP) {
            return 23;
        }
        if (action == DOWN) {
            return 24;
        }
        if (action == LEFT) {
            return 25;
        }
        if (action == RIGHT) {
            return 26;
        }
        if (action == FIRE) {
            return 27;
        }
        if (action == GAME_A) {
            return 28;
        }
        if (action == GAME_B) {
            return 29;
        }
        if (action == GAME_C) {
            return 30;
        }
        if (action == GAME_D) {
            return 31;
        }
        return 34;
    }

    /**
     * The release is mapped with the keyMap in force at release time.
     */
    public final void keyReleased(int keyCode) {
        releaseKeys(keyMap[mapKeyCode(keyCode)]);
    }

    /**
     * Counts repeated presses of the same code, then queues the mapped bits.
     */
    public final void keyPressed(int keyCode) {
        if (lastKeyCode == keyCode) {
            keyRepeatCount++;
        } else {
            keyRepeatCount = 1;
        }
        lastKeyCode = keyCode;
        pressKeys(keyMap[mapKeyCode(keyCode)]);
    }

    /**
     * Each call fills and advances one queue slot; more than 16 events between two updates wrap
     * onto unread slots and merge with them.
     */
    public final void pressKeys(int bits) {
        keysHeld |= bits;
        pressedQueue[keyWriteIndex++] |= bits;
        keyWriteIndex &= 0xf;
    }

    public final void releaseKeys(int bits) {
        keysHeld &= ~bits;
        releasedQueue[keyWriteIndex++] |= bits;
        keyWriteIndex &= 0xf;
    }

    /**
     * Applies one queue slot per call, releases before presses. The read index advances only while
     * it trails the write index, so after resetKeys (read 15, write 0) a press stored in slot 0 is
     * applied on the second update.
     */
    public final void updateKeys() {
        keysState &= ~releasedQueue[keyReadIndex];
        keysState |= pressedQueue[keyReadIndex];
        pressedQueue[keyReadIndex] = 0;
        releasedQueue[keyReadIndex] = 0;
        if (keyReadIndex != keyWriteIndex) {
            keyReadIndex = keyReadIndex + 1 & 0xf;
        }
        keys = keysState;
        // Computed against the previous update, so a held key is new for exactly one frame.
        newKeys = (keys ^ prevKeys) & keys;
        prevKeys = keys;
    }

    /**
     * Empties both queues and all key state; read 15 and write 0 keep the read index one slot
     * behind, as updateKeys expects.
     */
    public final void resetKeys() {
        // frameCounter doubles as the loop counter here
        frameCounter = 0;
        while (frameCounter < 16) {
            pressedQueue[frameCounter] = 0;
            releasedQueue[frameCounter] = 0;
            frameCounter++;
        }
        keyRepeatCount = 0;
        lastKeyCode = 0;
        newKeys = 0;
        prevKeys = 0;
        keys = 0;
        keysState = 0;
        keysHeld = 0;
        keyWriteIndex = 0;
        keyReadIndex = 15;
    }

    /**
     * Fixes the court and banner positions, then decides compactLayout and the level select
     * spacing from the font-derived sizes.
     */
    public static final void initLayout() {
        courtNearY = 179;
        courtFarY = 98;
        courtNearWidth = 155;
        courtFarWidth = 60;
        backdropBottom = 98;
        bannerStartY = 154;
        // compactLayout stays true when the scoreboard without its title row fits above the
        // backdrop: 98 - 57 = 41 against panelHeight - arrowShift, which is 41 for a 14 px font
        // (compact) and 45 for a 16 px one (not compact).
        if (backdropBottom - 57 < panelHeight - arrowShift) {
            compactLayout = false;
        }
        menuGap = 3;
        menuY = 160 - menuGap;
        // With a 14 px body font softKeyY is 106 and spareSpace 157 - 21 - 106 = 30, enough for
        // two lines; a 16 px font gives 26, so menuY rises by 13 to 144 and spareSpace becomes -1.
        spareSpace = menuY - 14 - menuGap - 4 - softKeyY;
        if (spareSpace < 2 * bodyLineHeight) {
            menuY -= spareSpace / 2;
            menuGap = Math.min(3, Math.max(menuGap, spareSpace / 2));
            spareSpace = -1;
        }
    }

    /**
     * Single-line draw through drawWrappedText flag 8 that keeps the current colour; it sets the
     * font to face, style and size 0, the same font as fontBody since every spec is {0, 0, 0}.
     */
    public static final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawWrappedText(new StringBuffer(text), graphics, x, y, anchor, 0, 0, 0, 16, 176, 16, graphics.getColor(), 8,
                0, 0);
    }

    /**
     * Only records the labels; drawSoftKeys runs at the end of paintState, so the last call in a
     * frame decides what is shown.
     */
    public final void setSoftKeys(Graphics graphics, int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Draws the button sprites for the labels present, then the label texts in the soft key font.
     */
    public final void drawSoftKeys(Graphics graphics, int left, int right) {
        if (left == 59 && right == -1 && courtNearY >= 189) {
            drawSprite(22, 199, 458754, graphics, backBufferGraphics);
            return;
        }
        drawSoftKeyButtons(graphics, left != -1, right != -1);
        Font font = Font.getFont(softKeyFontSpec[0], softKeyFontSpec[1], softKeyFontSpec[2]);
        graphics.setFont(font);
        graphics.setColor(16773120);
        // Centres the labels in the 19 px bar at the bottom with a bottom anchor: a 14 px font
        // gives y 208 - 2 - 1 = 205.
        int y = 208 - (19 - font.getHeight()) / 2 - 1;
        if (left != -1) {
            drawText(graphics, getText(left).toString(), 32, y, 33);
        }
        if (right != -1) {
            drawText(graphics, getText(right).toString(), 144, y, 33);
        }
    }

    /**
     * Paints the current screen once per frame after updateState; exceptions are swallowed so one
     * failed paint does not end the run loop.
     */
    public final void paintState() {
        try {
            // menuState 99 paints the loading message once and then paints nothing; updateState
            // makes the real switch on the next frame.
            if (loadDuration >= 500L && menuState == 99) {
                if (!loadingDrawn) {
                    drawDialogBackground(g, 7, menuPad);
                    drawMessageBody(getText(50), false);
                    loadingDrawn = true;
                }
                return;
            }
            switch (menuState) {
                case 0:
                    updateLoading();
                    break;
                case 1:
                    paintSplash();
                    break;
                case 2:
                    paintMenu();
                    break;
                case 3: {
                    StringBuffer buffer = copyText(25);
                    paintTextPages(g, buffer);
                    break;
                }
                case 4:
                    paintTextPages(g, getText(24));
                    break;
                case 5:
                    paintMenu();
                    break;
                case 6:
                    // Fast text loading applies the language in this same frame; otherwise this
                    // frame shows the loading message and the next applies it.
                    if (textLoadDuration < 400L && languageChange == 1) {
                        languageChange = 2;
                    }
                    if (languageChange == 2) {
                        applyLanguage();
                        languageChange = 0;
                    }
                    paintOptions();
                    // Both a language reload and a pending save show the loading message over the
                    // options.
                    if (languageChange == 1 || saveState == 1) {
                        drawDialogBackground(g, 7, menuPad);
                        drawMessageBody(getText(50), false);
                        if (saveState != 1) {
                            languageChange = 2;
                        }
                    }
                    // A save shows the message for one frame (1 to 2), then leaves on the next (2
                    // to 3).
                    if (saveState == 2) {
                        saveState = 3;
                        leaveOptions();
                    }
                    if (saveState == 1) {
                        saveState = 2;
                    }
                    break;
                case 7:
                    paintCodeEntry();
                    break;
                case 8:
                    paintMenu();
                    break;
                case 10:
                    drawPitch(g);
                    setSoftKeys(g, 59, -1);
                    paintGameState();
                    break;
                case 11:
                    paintMenu();
                    break;
                case 12:
                case 14:
                    paintLevelSelect();
                    break;
                case 13:
                    drawDialogBackground(g, 7, menuPad);
                    g.setFont(fontBody);
                    g.setColor(16777215);
                    drawText(g, levelName(), 88, menuPad + 14 - fontBody.getHeight() / 2 + 2, 17);
                    drawMessageBody(levelDescription(), false);
                    setSoftKeys(g, 56, 51);
                    break;
                default:
                    break;
            }
            drawSoftKeys(g, leftSoftKey, rightSoftKey);
        } catch (Exception e) {
        }
    }

    /**
     * Advances time-driven state: splash timeout, the multi-tap timeout, the match and the level
     * preview.
     */
    public final void updateState() {
        if (loadDuration >= 500L && menuState == 99) {
            if (loadingDrawn) {
                setState(pendingState);
            }
            return;
        }
        switch (menuState) {
            case 0:
                return;
            case 1:
                // The splash ends once its time has run out, or earlier through handleInput on any
                // new key.
                if (System.currentTimeMillis() - stateStartTime > 4000L && settings[0] == 0
                        || System.currentTimeMillis() - stateStartTime > splashDuration) {
                    unloadSpriteSet(5);
                    setState(2);
                    return;
                }
                break;
            case 2:
                // The main menu resets its scroll, then shares the multi-tap timeout below.
                firstVisible = 0;
                // falls through
            case 7:
                // A second without typing ends cycling on this position and moves the cursor on,
                // stopping at the last position.
                if (System.currentTimeMillis() - lastKeyTime > 1000L & cyclingKey) {
                    codeCursor++;
                    if (codeCursor >= 4) {
                        codeCursor = 3;
                    }
                    cyclingKey = false;
                    return;
                }
                break;
            case 10:
                updateGame();
                return;
            case 14:
                // The level preview stays a second after entering (lastKeyTime is set by
                // setState(14)), then the match starts.
                if (System.currentTimeMillis() - lastKeyTime > 1000L) {
                    setState(10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes new key bits to the current screen; exceptions are swallowed so a bad key does not
     * stop the loop.
     */
    public final void handleInput() {
        try {
            switch (menuState) {
                case 1:
                    if (newKeys != 0) {
                        unloadSpriteSet(5);
                        setState(2);
                        stopPlaying(0);
                    }
                    break;
                case 2:
                    // Menu bits: 4 previous, 8 next, 0x10 select, 0x20 and 0x40 the two soft keys.
                    // In the main and pause menus 0x20 sets midlet.state to APP_OFF, which ends the
                    // run loop.
                    if ((newKeys & 4) != 0) {
                        selectPrevious();
                        break;
                    }
                    if ((newKeys & 8) != 0) {
                        selectNext();
                        break;
                    }
                    if ((newKeys & 0x10) != 0) {
                        onMenuSelect();
                        break;
                    }
                    if ((newKeys & 0x20) != 0) {
                        midlet.state = GameMidlet.APP_OFF;
                        break;
                    }
                    if ((newKeys & 0x40) != 0) {
                        onMenuSelect();
                    }
                    break;
                case 3:
                case 4:
                    // Up and down do nothing on text pages.
                    if ((newKeys & 4) != 0 || (newKeys & 8) != 0) {
                        break;
                    }
                    if ((newKeys & 0x10) != 0) {
                        onTextNext();
                        break;
                    }
                    if ((newKeys & 0x20) != 0) {
                        onTextBack();
                        break;
                    }
                    if ((newKeys & 0x40) != 0) {
                        onTextNext();
                    }
                    break;
                case 5:
                    if ((newKeys & 4) != 0) {
                        selectPrevious();
                        break;
                    }
                    if ((newKeys & 8) != 0) {
                        selectNext();
                        break;
                    }
                    if ((newKeys & 0x10) != 0) {
                        onModeSelected();
                        break;
                    }
                    if ((newKeys & 0x20) != 0) {
                        openModeMenu();
                        break;
                    }
                    if ((newKeys & 0x40) != 0) {
                        onModeSelected();
                    }
                    break;
                case 6:
                    if ((newKeys & 4) != 0) {
                        selectPrevious();
                        break;
                    }
                    if ((newKeys & 8) != 0) {
                        selectNext();
                        break;
                    }
                    if ((newKeys & 0x10) != 0) {
                        toggleOption();
                        break;
                    }
                    if ((newKeys & 0x20) != 0) {
                        saveState = 3;
                        leaveOptions();
                        break;
                    }
                    if ((newKeys & 0x40) != 0) {
                        toggleOption();
                        break;
                    }
                    if ((newKeys & 1) != 0) {
                        toggleOptionBack();
                        break;
                    }
                    if ((newKeys & 2) != 0) {
                        toggleOption();
                    }
                    break;
                case 7:
                    // Each keypad digit in codeEntryKeyMap is 0x1000 plus a chord of direction
                    // bits, so the combined tests must come before the single ones: key 7 gives
                    // 0x1009 and would otherwise match the tests for 4 or 8.
                    if ((newKeys & 0x1000) != 0 && (newKeys & 1) != 0 && (newKeys & 8) != 0) {
                        typeKey(7);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 2) != 0 && (newKeys & 8) != 0) {
                        typeKey(9);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 4) != 0 && (newKeys & 1) != 0) {
                        typeKey(1);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 2) != 0 && (newKeys & 4) != 0) {
                        typeKey(3);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 1) != 0) {
                        typeKey(4);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 0x10) != 0) {
                        typeKey(5);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 2) != 0) {
                        typeKey(6);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 0x20) != 0) {
                        typeKey(0);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 4) != 0) {
                        typeKey(2);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 8) != 0) {
                        typeKey(8);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 0x40) != 0) {
                        cancelCodeEntry();
                        break;
                    }
                    if ((newKeys & 0x1000) != 0 && (newKeys & 0x80) != 0) {
                        submitCode();
                        break;
                    }
                    // Plain direction bits, without 0x1000, move the cursor and end cycling.
                    if ((newKeys & 1) != 0) {
                        cyclingKey = false;
                        codeCursorLeft();
                        break;
                    }
                    if ((newKeys & 2) != 0) {
                        cyclingKey = false;
                        codeCursorRight();
                        break;
                    }
                    if ((newKeys & 0x10) != 0) {
                        submitCode();
                    }
                    break;
                case 8:
                    if ((newKeys & 4) != 0) {
                        selectPrevious();
                        break;
                    }
                    if ((newKeys & 8) != 0) {
                        selectNext();
                        break;
                    }
                    if ((newKeys & 0x10) != 0) {
                        onMenuSelect();
                        break;
                    }
                    if ((newKeys & 0x20) != 0) {
                        midlet.state = GameMidlet.APP_OFF;
                        break;
                    }
                    if ((newKeys & 0x40) != 0) {
                        onMenuSelect();
                    }
                    break;
                case 10:
                    handleGameInput();
                    break;
                case 11:
                    if ((newKeys & 4) != 0) {
                        selectPrevious();
                        break;
                    }
                    if ((newKeys & 8) != 0) {
                        selectNext();
                        break;
                    }
                    if ((newKeys & 0x10) != 0) {
                        onMenuSelect();
                        break;
                    }
                    if ((newKeys & 0x20) != 0) {
                        setState(2);
                        break;
                    }
                    if ((newKeys & 0x40) != 0) {
                        onMenuSelect();
                    }
                    break;
                case 12:
                    if ((newKeys & 4) != 0) {
                        selectPrevious();
                        break;
                    }
                    if ((newKeys & 8) != 0) {
                        selectNext();
                        break;
                    }
                    if ((newKeys & 0x20) != 0) {
                        setState(11);
                        break;
                    }
                    // From here select or the right soft key was pressed.
                    if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                        break;
                    }
                    // A locked level 4 or 5 needs a code: straight to code entry when its
                    // description is already on screen, otherwise through the level dialog first.
                    if (selectedItem == 4 && progress[0] == 1 || selectedItem == 5 && progress[1] == 1) {
                        if (spareSpace > 0) {
                            setState(7);
                            break;
                        }
                        setState(13);
                        break;
                    }
                    // Slow devices go straight into the match, skipping the preview.
                    if (loadDuration >= 500L) {
                        setState(10);
                        break;
                    }
                    setState(14);
                    break;
                case 13:
                    if ((newKeys & 0x20) != 0) {
                        setState(12);
                        break;
                    }
                    if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                        break;
                    }
                    // Setting menuState to 12 first makes setState copy selectedItem into
                    // currentLevel and record 12 as previousState, so cancelling the code returns
                    // to the level select.
                    menuState = 12;
                    setState(7);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first %key: "%p - %o" with p = 3 becomes "3 - %o". A buffer without the
     * placeholder is left unchanged.
     */
    public final void replacePlaceholder(char key, String value, StringBuffer buffer) {
        for (int i = 1; i < buffer.length(); i++) {
            if (buffer.charAt(i - 1) == '%' && buffer.charAt(i) == key) {
                buffer.delete(i - 1, i + 1);
                buffer.insert(i - 1, value);
                return;
            }
        }
    }

    /**
     * Letters map to frames 0 to 25 of sprite set 2, '!' to 26 and the inverted exclamation mark
     * to 27; anything else, space included, gives -1, which banners draw as a gap.
     */
    public final int letterSprite(char c) {
        switch (c) {
            case '!':
                return 131098;
            case 'A':
                return 131072;
            case 'B':
                return 131073;
            case 'C':
                return 131074;
            case 'D':
                return 131075;
            case 'E':
                return 131076;
            case 'F':
                return 131077;
            case 'G':
                return 131078;
            case 'H':
                return 131079;
            case 'I':
                return 131080;
            case 'J':
                return 131081;
            case 'K':
                return 131082;
            case 'L':
                return 131083;
            case 'M':
                return 131084;
            case 'N':
                return 131085;
            case 'O':
                return 131086;
            case 'P':
                return 131087;
            case 'Q':
                return 131088;
            case 'R':
                return 131089;
            case 'S':
                return 131090;
            case 'T':
                return 131091;
            case 'U':
                return 131092;
            case 'V':
                return 131093;
            case 'W':
                return 131094;
            case 'X':
                return 131095;
            case 'Y':
                return 131096;
            case 'Z':
                return 131097;
            case '\u00a1':
                return 131099;
            default:
                return -1;
        }
    }

    /**
     * One sprite id per character, same length as the text.
     */
    public final int[] lettersToSprites(char[] chars) {
        int[] sprites = new int[chars.length];
        for (int i = 0; i < chars.length; i++) {
            sprites[i] = letterSprite(chars[i]);
        }
        return sprites;
    }

    /**
     * Reloads the texts, then rebuilds the four banners from texts 82 to 85 so they follow the
     * language.
     */
    public final void setLanguage(int newLanguage) {
        changeLanguage(newLanguage);
        playerPointBanner = lettersToSprites(getText(82).toString().toCharArray());
        opponentPointBanner = lettersToSprites(getText(83).toString().toCharArray());
        opponentSetBanner = lettersToSprites(getText(85).toString().toCharArray());
        playerSetBanner = lettersToSprites(getText(84).toString().toCharArray());
    }

    /**
     * languageChange is only set from the language item, index 2, so settings[selectedItem] is the
     * new language.
     */
    private void applyLanguage() {
        setLanguage(settings[selectedItem]);
    }

    /**
     * Decodes the four characters into one integer; its low two bits give the kind. Kinds 0 to 2
     * are mode 1 level codes with the score above bit 2, kind 3 is a mode 2 progress code.
     */
    public final boolean checkAccessCode(char[] code) {
        int[] result = new int[1];
        if (!AccessCode.decode(ACCESSCODE_CHARSET, ACCESSCODE_CHARSET.length(), code, code.length, new char[4], result,
                13)) {
            return false;
        }
        int type = result[0] & 3;
        System.out.println(new String(code) + " -> " + result[0]);
        if (gameMode == 1) {
            if (type == 3) {
                return false;
            }
            // Mode 1 resumes at the level after the one encoded: value 681 is kind 1 with score
            // 170, so play continues at level 2 with totalScore 170.
            int score = result[0] >> 2;
            totalScore = score;
            System.out.println("!!!!!!!!!!!!!");
            System.out.println(score);
            currentLevel = type + 1;
            System.out.println(type);
            codeApplied = true;
            codeLevel = type + 1;
            System.out.println("change codeScore 1");
            codeScore = score;
            return true;
        }
        if (type != 3) {
            return false;
        }
        // Progress code: bits 2 to 7 levels 0 to 5 completed, bit 8 level 4 unlocked, bit 9 level
        // 5 unlocked; bits 10 to 12 must be clear.
        int levels = result[0] >> 2 & 0x3f;
        int unlocks = result[0] >> 8 & 3;
        if ((result[0] >> 10 & 7) != 0) {
            return false;
        }
        if (gameMode == 2) {
            // Accepted only when it unlocks the level the player chose. Each unlock bit writes 0
            // when set and 1 when clear into progress[0] and [1], while completion bits only add.
            if ((unlocks & 1) == 1 && currentLevel == 4 || (unlocks & 2) == 2 && currentLevel == 5) {
                progress[0] = (unlocks & 1) == 1 ? (byte) 0 : (byte) 1;
                progress[1] = (unlocks & 2) == 2 ? (byte) 0 : (byte) 1;
                System.out.println(progress[0]);
                System.out.println(progress[1]);
                for (int i = 0; i < 6; i++) {
                    if ((1 << i & levels) > 0) {
                        progress[2 + i] = 1;
                    }
                }
                codeApplied = true;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Mode 1 packs value = (level - 1) | score << 2, so level 2 with score 170 gives 681, which
     * checkAccessCode turns back into level 2. Level -1, or 0 in mode 1, gives four spaces, which
     * callers read as no code.
     */
    public final char[] encodeCode(int level, int score) {
        if (level != -1 && (level != 0 || gameMode != 1)) {
            int shiftedScore = score << 2;
            int value = level | shiftedScore;
            if (gameMode == 1) {
                value = level - 1 | shiftedScore;
            }
            char[] code = new char[4];
            AccessCode.encode(ACCESSCODE_CHARSET, ACCESSCODE_CHARSET.length(), value, 13, code, new int[4], 4);
            return code;
        }
        return new char[]{' ', ' ', ' ', ' '};
    }

    /**
     * Mode 1 encodes codeLevel and codeScore; otherwise progress is packed into a kind 3 value
     * that checkAccessCode accepts.
     */
    public final char[] buildAccessCode() {
        if (gameMode == 1) {
            System.out.println("calc MODE_TURNIR");
            System.out.println(codeLevel);
            System.out.println(codeScore);
            return encodeCode(codeLevel, codeScore);
        }
        System.out.println("calc code mode_");
        int levels = 0;
        for (int i = 0; i < 6; i++) {
            levels += progress[2 + i] << i;
        }
        // Read as 3 | (levels << 2) | ((unlocked4 + (unlocked5 << 1)) << 8), since + binds tighter
        // than << and both tighter than |. Levels 0 and 1 done and level 4 unlocked give 3 | 12 |
        // 256 = 271.
        int value = 3 | levels << 2 | (progress[0] == 0 ? 1 : 0) + ((progress[1] == 0 ? 1 : 0) << 1) << 8;
        char[] code = new char[4];
        AccessCode.encode(ACCESSCODE_CHARSET, ACCESSCODE_CHARSET.length(), value, 13, code, new int[4], 4);
        return code;
    }

    /**
     * A copy, so placeholders can be replaced without changing the loaded text.
     */
    public final StringBuffer copyText(int index) {
        return new StringBuffer(getText(index).toString());
    }

    public final void drawDialogBackground(Graphics graphics, int x, int y) {
        drawSprite(x, y, 262144, graphics, backBufferGraphics);
    }

    /**
     * Without the title the panel starts arrowShift higher; white separators are drawn under each
     * of the three rows.
     */
    public final void drawScorePanel(Graphics graphics, int x, int y, boolean withTitle) {
        if (!withTitle) {
            y -= arrowShift;
        }
        graphics.setColor(10653346);
        graphics.drawRect(x, y, 130, panelHeight - 1);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y, 129, panelHeight - 1);
        if (gapSmall > 0) {
            graphics.setColor(16777215);
            for (int i = 0; i < 3; i++) {
                graphics.fillRect(x + 2, y + i * (rowHeight + gapSmall) + rowHeight, 127, gapSmall);
            }
        }
    }

    public final void drawSplash(Graphics graphics) {
        drawSprite(0, 0, 327680, graphics, backBufferGraphics);
    }

    public final void drawPitch(Graphics graphics) {
        drawSprite(0, -6, 393216, graphics, backBufferGraphics);
    }

    public final void drawSoftKeyButtons(Graphics graphics, boolean left, boolean right) {
        if (left) {
            drawSprite(0, 189, 458753, graphics, backBufferGraphics);
        }
        if (right) {
            drawSprite(112, 189, 458752, graphics, backBufferGraphics);
        }
    }

    /**
     * Swaps the menu sprite sets 1 and 3 and the menu sound set for the match's: sound set 2 and
     * sprite sets 2, 4, 6 and 8 to 13. Unloading first frees the slots the new sets take.
     */
    public final void loadGameResources() {
        if (!menuResourcesLoaded) {
            return;
        }
        unloadSpriteSet(1);
        unloadSpriteSet(3);
        unloadSet(false);
        loadSoundSet(2);
        currentMusic = 1;
        loadSpriteSet(4);
        loadSpriteSet(2);
        loadSpriteSet(6);
        loadSpriteSet(8);
        loadSpriteSet(9);
        loadSpriteSet(10);
        loadSpriteSet(11);
        loadSpriteSet(12);
        loadSpriteSet(13);
        menuResourcesLoaded = false;
        wasHidden = false;
        // Lets the next frame clear wasHidden before its pause check, so entering the match does
        // not open the pause menu.
        resumed = true;
    }

    /**
     * Frees the match sprite sets and loads the menu sets 1 and 3 back.
     */
    public final void loadMenuResources() {
        if (menuResourcesLoaded) {
            return;
        }
        unloadSpriteSet(2);
        unloadSpriteSet(6);
        unloadSpriteSet(8);
        unloadSpriteSet(9);
        unloadSpriteSet(10);
        unloadSpriteSet(11);
        unloadSpriteSet(12);
        unloadSpriteSet(13);
        unloadSpriteSet(4);
        loadSpriteSet(1);
        loadSpriteSet(3);
        menuResourcesLoaded = true;
    }

    /**
     * Draws text in a box of the given width centred on x. Text that fits is centred; wider text
     * scrolls one pixel per frame and bounces when animate is set, and is left-aligned otherwise.
     */
    public static final void drawScrollingText(Graphics graphics, String text, int x, int y, int width,
            boolean animate) {
        // Box left edge: width 101 centred on 88 starts at 37.
        int left = x - (width + 1 >> 1);
        int textWidth = graphics.getFont().stringWidth(text);
        graphics.setClip(left, 0, width, 208);
        if (textWidth <= width) {
            drawText(graphics, text, left + (width >> 1), y, 17);
            if (animate) {
                scrollOffset = 0;
                scrollDirection = 1;
            }
            graphics.setClip(0, 0, 176, 208);
            return;
        }
        if (!animate) {
            drawText(graphics, text, left, y, 20);
            graphics.setClip(0, 0, 176, 208);
            return;
        }
        if (!lastScrollText.equals(text)) {
            lastScrollText = new String(text);
            scrollOffset = 0;
            scrollDirection = 1;
        }
        // For a 130 px text in a 101 px box the offset rises to 31, where 130 - 31 < 100 turns it
        // back, and falls to -1 before turning forward again.
        scrollOffset += scrollDirection;
        if (scrollDirection == 1) {
            if (textWidth - scrollOffset < width - 1) {
                scrollDirection = -1;
            }
        } else if (scrollOffset < 0) {
            scrollDirection = 1;
        }
        drawText(graphics, text, left - scrollOffset, y, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws wrapped text clipped between top and bottom. Taller text pauses a second, scrolls down
     * one line per second, holds a second, scrolls back and repeats; any key restarts the cycle at
     * the top.
     */
    public final void drawAutoScrollText(StringBuffer text, int top, int bottom, int width) {
        // Measuring pass with no Graphics: the text height from y 0.
        int height = drawWrappedText(text, null, 88, 0, 17, bodyFontSpec[0], bodyFontSpec[1], bodyFontSpec[2],
                bodyLineHeight, width, 208, 16773120, 0, 0, 0);
        int visible = bottom - top;
        int extra = 0;
        if (height > visible) {
            // Padding so no partial line is cut: the leftover below whole lines, less half a line
            // when it is that big, goes above the text and is counted twice in its height.
            if ((extra = visible % bodyLineHeight) >= bodyLineHeight >> 1) {
                extra -= bodyLineHeight >> 1;
            }
            height += extra * 2;
        }
        int overflow = Math.max(height - visible, 0);
        if (overflow == 0) {
            // Text that fits is centred vertically.
            top += visible - height >> 1;
        }
        // 1000 ms per line of overflow: two lines over give scrollTime 2000 and a 6000 ms cycle.
        long scrollTime = 1000L * overflow / bodyLineHeight;
        if (keys != 0 || newKeys != 0 || System.currentTimeMillis() - scrollStartTime > 2L * scrollTime + 2000L) {
            scrollStartTime = System.currentTimeMillis();
        }
        long elapsed;
        // After the hold, elapsed is mirrored so the scroll runs back: 4000 ms into a 2000 ms
        // scroll reads 3000 (fully down), 6000 ms reads 1000 (top).
        if ((elapsed = System.currentTimeMillis() - scrollStartTime) > scrollTime + 2000L) {
            elapsed = 2L * scrollTime + 3000L - elapsed;
        }
        long scrolled = Math.min(Math.max(0L, elapsed - 1000L), scrollTime);
        g.setClip(0, top, 176, visible);
        // The pixel offset is rounded up.
        drawWrappedText(text, g, 88, top - (int) ((scrolled * bodyLineHeight + 1000L - 1L) / 1000L) + extra + 2, 17,
                bodyFontSpec[0], bodyFontSpec[1], bodyFontSpec[2], bodyLineHeight, width, 208, 16773120, 0, 0, 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Sets defaults for settings and progress, reads stored settings over them, loads the trig
     * tables, applies the language and loads sprite set 0 for the loading screen.
     */
    public final void init() {
        localesCount = 5;
        localesNames = new String[localesCount];
        System.out.println("Real resolution is 176*208");
        System.out.println("test language");
        localesNames[0] = "Fr";
        localesNames[1] = "En";
        localesNames[2] = "De";
        localesNames[3] = "Sp";
        localesNames[4] = "It";
        for (int i = 0; i < codeChars.length; i++) {
            codeChars[i] = ' ';
        }
        settings = new byte[24];
        settings[0] = 1;
        settings[1] = 1;
        settings[2] = 0;
        try {
            // settings[2] comes from the locale prefix, 1 when none matches; a missing property
            // makes startsWith throw, which also falls to 1.
            String locale = System.getProperty("microedition.locale");
            System.out.println("Locale : " + locale);
            if (locale.startsWith("fr")) {
                settings[2] = 0;
            } else if (locale.startsWith("en")) {
                settings[2] = 1;
            } else if (locale.startsWith("es")) {
                settings[2] = 2;
            } else if (locale.startsWith("it")) {
                settings[2] = 3;
            } else if (locale.startsWith("de")) {
                settings[2] = 4;
            } else {
                settings[2] = 1;
            }
        } catch (Exception e) {
            System.out.println("Locale default");
            settings[2] = 1;
        }
        progress[0] = 1;
        progress[1] = 1;
        progress[2] = 0;
        progress[3] = 0;
        progress[4] = 0;
        progress[5] = 0;
        progress[6] = 0;
        progress[7] = 0;
        // Code characters for levels 4 and 5 start as spaces (32).
        for (int i = 0; i < 4; i++) {
            progress[8 + i] = 32;
            progress[12 + i] = 32;
        }
        // Runs after the defaults so a stored record replaces them, and before setLanguage so the
        // stored language is used.
        loadSettings();
        TrigMath.sinTable = new int[256];
        TrigMath.atanTable = new int[257];
        // D0 starts with 256 sine bytes and 257 arctangent bytes, 513 in all; loadSpriteSetInto
        // skips exactly these.
        InputStream stream = getResourceStream("D0");
        for (int i = 0; i < 256; i++) {
            TrigMath.sinTable[i] = readByte(stream);
            // Bytes are signed; adding 256 gives 0 to 255.
            if (TrigMath.sinTable[i] < 0) {
                TrigMath.sinTable[i] += 256;
            }
        }
        for (int i = 0; i < 257; i++) {
            TrigMath.atanTable[i] = readByte(stream);
            if (TrigMath.atanTable[i] < 0) {
                TrigMath.atanTable[i] += 256;
            }
        }
        closeStream(stream);
        setLanguage(settings[2]);
        AccessCode.init();
        loadSpriteSet(0);
    }

    public final void logHeap(int step) {
        System.out.println(step + ". Used heap: "
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
    }

    /**
     * Advances one step per frame in units of 158, loading sprite set 1, sound set 0, sprite sets
     * 3 and 7 and the text set at fixed steps, then draws the loading screen and bar. The step
     * reaching 3002 switches to the splash in the same frame, 19 frames after starting.
     */
    public final void updateLoading() {
        switch (loadingStep) {
            case 0:
                loadingStep = 158;
                logHeap(loadingStepCount++);
                break;
            case 158:
                loadingStep = 316;
                logHeap(loadingStepCount++);
                break;
            case 316:
                loadSpriteSet(1);
                loadingStep = 474;
                logHeap(loadingStepCount++);
                break;
            case 474:
                loadSoundSet(0);
                loadingStep = 632;
                logHeap(loadingStepCount++);
                break;
            case 632:
                // Times this load as the first part of loadDuration.
                loadDuration = System.currentTimeMillis();
                loadSpriteSet(3);
                loadDuration = System.currentTimeMillis() - loadDuration;
                loadingStep = 790;
                logHeap(loadingStepCount++);
                break;
            case 790:
                loadingStep = 948;
                logHeap(loadingStepCount++);
                break;
            case 948:
                loadingStep = 1106;
                logHeap(loadingStepCount++);
                break;
            case 1106:
                loadingStep = 1264;
                logHeap(loadingStepCount++);
                break;
            case 1264:
                loadingStep = 1422;
                logHeap(loadingStepCount++);
                break;
            case 1422:
                try {
                    // Subtracting the total from now, loading, then subtracting again adds this
                    // load's time: 300 ms so far and a 250 ms load end at 550.
                    loadDuration = System.currentTimeMillis() - loadDuration;
                    loadSpriteSet(7);
                    loadDuration = System.currentTimeMillis() - loadDuration;
                } catch (Exception e) {
                    drawText(g, e.toString(), 3, 50, 0);
                }
                loadingStep = 1580;
                logHeap(loadingStepCount++);
                break;
            case 1580:
                loadingStep = 1738;
                logHeap(loadingStepCount++);
                break;
            case 1738:
                loadingStep = 1896;
                logHeap(loadingStepCount++);
                break;
            case 1896:
                loadingStep = 2054;
                logHeap(loadingStepCount++);
                break;
            case 2054:
                loadingStep = 2212;
                logHeap(loadingStepCount++);
                break;
            case 2212:
                loadDuration = System.currentTimeMillis() - loadDuration;
                loadSpriteSet(1);
                loadDuration = System.currentTimeMillis() - loadDuration;
                loadingStep = 2370;
                logHeap(loadingStepCount++);
                break;
            case 2370:
                textLoadDuration = System.currentTimeMillis();
                loadTextSet(0);
                textLoadDuration = System.currentTimeMillis() - textLoadDuration;
                loadingStep = 2528;
                logHeap(loadingStepCount++);
                break;
            case 2528:
                loadingStep = 2686;
                logHeap(loadingStepCount++);
                break;
            case 2686:
                loadingStep = 2844;
                logHeap(loadingStepCount++);
                break;
            case 2844:
                loadingStep = 3002;
                logHeap(loadingStepCount++);
                break;
            default:
                break;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        drawSprite(14, 69, 1, g, backBufferGraphics);
        drawSprite(10, 191, 0, g, backBufferGraphics);
        drawSprite(14, 125, 2, g, backBufferGraphics);
        // Bar width out of 119 px, drawn as one sprite every 2 px: step 1422 gives 59 px.
        int barWidth = loadingStep * 119 / 2844;
        for (int i = 0; i < barWidth; i += 2) {
            drawSprite(26 + i, 125, 3, g, backBufferGraphics);
        }
        // The bar's end cap appears at the last steps.
        if (loadingStep > 2686) {
            drawSprite(143, 125, 4, g, backBufferGraphics);
        }
        if (loadingStep > 2844) {
            setState(1);
        }
    }

    /**
     * A four-character string becomes the code; anything else clears storedCode and sets the code
     * to spaces.
     */
    public final void setAccessCode(String code) {
        if (code.length() != 4) {
            storedCode = "";
            for (int i = 0; i < codeChars.length; i++) {
                codeChars[i] = ' ';
            }
            return;
        }
        storedCode = code;
        codeChars = storedCode.toCharArray();
    }

    /**
     * Replaces settings with the stored record, then copies its code and progress back out.
     */
    public final void loadSettings() {
        try {
            byte[] data = null;
            try {
                data = loadRecord("config", 1);
            } catch (Exception e) {
                saveSettings();
            }
            if (data != null) {
                settings = data;
                char[] code = new char[4];
                // settings[3] equal to 1 marks no stored code.
                if (data[3] != 1) {
                    for (int i = 0; i < 4; i++) {
                        code[i] = (char) data[i + 4];
                    }
                    setAccessCode(new String(code));
                } else {
                    setAccessCode("");
                }
                progress[0] = settings[8];
                progress[1] = settings[9];
                progress[2] = settings[10];
                progress[3] = settings[11];
                progress[4] = settings[12];
                progress[5] = settings[13];
                progress[6] = settings[14];
                progress[7] = settings[15];
                for (int i = 0; i < 4; i++) {
                    progress[8 + i] = settings[16 + i];
                    progress[12 + i] = settings[20 + i];
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the code and progress into settings, then stores the whole array.
     */
    public final void saveSettings() {
        try {
            char[] code = codeChars;
            if (codeChars.length != 4) {
                settings[3] = 1;
            }
            for (int i = 0; i < code.length; i++) {
                settings[i + 4] = (byte) code[i];
            }
            settings[8] = progress[0];
            settings[9] = progress[1];
            settings[10] = progress[2];
            settings[11] = progress[3];
            settings[12] = progress[4];
            settings[13] = progress[5];
            settings[14] = progress[6];
            settings[15] = progress[7];
            for (int i = 0; i < 4; i++) {
                settings[16 + i] = progress[8 + i];
                settings[20 + i] = progress[12 + i];
            }
            saveRecord("config", 1, settings.length, settings);
        } catch (Exception e) {
        }
    }

    /**
     * On its first frame swaps the loading sprites (set 0) for the splash set 5, starts the tune
     * and the splash timer.
     */
    public final void paintSplash() {
        try {
            if (splashFrames == 0) {
                unloadSpriteSet(0);
                loadSpriteSet(5);
            }
            drawSplash(g);
            if (splashFrames == 0) {
                // Sound 0 plays once when sound is on and nothing is already playing.
                if ((getPlayerState(0) == Player.UNREALIZED || getPlayerState(0) == 0) && settings[0] == 1) {
                    playSound(0, 0, volume, 1);
                    roundStartTimestamp = System.currentTimeMillis();
                }
                stateStartTime = System.currentTimeMillis();
            }
            splashFrames++;
        } catch (Exception e) {
        }
    }

    /**
     * Draws one page of a text screen, its page counter and soft keys, handling page requests set
     * by input.
     */
    public final void paintTextPages(Graphics graphics, StringBuffer text) {
        drawTitle(graphics, menuState == 4 ? 14 : 15, -1, -1);
        // textOffset is static and every paged draw advances it, so each frame resets it from
        // pageOffset; only a next-page request with text left keeps the advanced value as the new
        // page start.
        if (!nextPageRequested && !prevPageRequested || nextPageRequested && textOffset == 0) {
            textOffset = pageOffset;
        }
        if (nextPageRequested) {
            pageOffsets[currentPage] = pageOffset;
            // Moving on needs a page left and textOffset above 0, which drawWrappedText leaves
            // when it stopped before the end.
            if (currentPage < pageOffsets.length - 1 && textOffset > 0) {
                currentPage++;
                pageOffset = textOffset;
            }
        }
        if (prevPageRequested) {
            currentPage--;
            if (currentPage < 0) {
                currentPage = 0;
            }
            pageOffset = textOffset = pageOffsets[currentPage];
        }
        drawWrappedText(text, graphics, 176 - pageWidth >> 1, pageTop, 20, textFontSpec[0], textFontSpec[1],
                textFontSpec[2], textLineHeight, pageWidth, pageBottom - pageTop, 16777215, 4, 0, 0);
        prevPageRequested = false;
        nextPageRequested = false;
        drawText(graphics, (currentPage + 1) + "/" + pageOffsets.length, 88, pageCounterY, 17);
        // Soft key labels change on the first and last pages.
        setSoftKeys(graphics, currentPage == 0 ? 53 : 55, currentPage >= pageOffsets.length - 1 ? 53 : 54);
    }

    public final void drawBackground(Graphics graphics) {
        drawSprite(0, 0, 196608, graphics, backBufferGraphics);
    }

    /**
     * Draws the background and title, sets contentTop and contentBottom for the body, and records
     * the soft keys.
     */
    private void drawTitle(Graphics graphics, int title, int left, int right) {
        drawBackground(graphics);
        contentBottom = 185;
        // The main menu uses a logo sprite instead of a text header, so its content starts at 59.
        if (menuState == 2) {
            drawSprite(0, 0, 65546, graphics, backBufferGraphics);
            contentTop = 59;
        } else {
            graphics.setFont(fontHeader);
            graphics.setColor(16777215);
            drawText(graphics, getText(title).toString(), 88, headerTextY, 17);
            graphics.setColor(16773120);
            graphics.fillRect(0, headerBarHeight, 176, pad);
            contentTop = headerBarHeight + pad + 4;
        }
        // The pause menu in mode 1 shows the current level code under the title when there is one;
        // codeChars is refreshed from buildAccessCode here.
        if (menuState == 8 && gameMode == 1) {
            graphics.setColor(16773120);
            graphics.setFont(fontBody);
            graphics.setColor(16777215);
            StringBuffer message = new StringBuffer(getText(47).toString());
            StringBuffer code = new StringBuffer();
            codeChars = buildAccessCode();
            if (codeChars[0] == ' ') {
                setSoftKeys(graphics, left, right);
                return;
            }
            contentTop++;
            for (int i = 0; i < 4; i++) {
                code.append(codeChars[i]);
            }
            replacePlaceholder('c', code.toString(), message);
            int lineHeight = Math.max(17, fontBody.getHeight());
            int width = 29 + fontBody.stringWidth(" " + message.toString());
            int diff = fontBody.getHeight() - 17;
            // When text and the 29 px icon fit in 174 px they are centred as a pair: the text
            // right-anchored at the pair's right edge, the icon at its left edge.
            if (width <= 174) {
                drawText(graphics, message.toString(), 176 + width >> 1, contentTop + (diff < 0 ? -diff / 2 : 0) + 2,
                        24);
                System.out.println(message.toString());
                drawSprite(176 - width >> 1, contentTop + (diff > 0 ? diff / 2 : 0), 458755, graphics,
                        backBufferGraphics);
            } else {
                drawText(graphics, message.toString(), 88, contentTop + (diff < 0 ? -diff / 2 : 0) + 2, 17);
            }
            contentTop += lineHeight + 4;
        }
        setSoftKeys(graphics, left, right);
    }

    public final void drawMenuTitle(Graphics graphics, int title, int left, int right) {
        drawTitle(graphics, title, left, right);
    }

    /**
     * Lays out 29 px items with gaps of up to 3 px, centred in the content area. When they do not
     * fit, 14 px is kept at top and bottom for the arrows and only as many items as fit are shown.
     */
    private void paintMenu() {
        drawMenuTitle(g, menuTitle, menuLeftKey, menuRightKey);
        int top = contentTop;
        int bottom = contentBottom;
        int itemsShown = menuItemCount();
        int gap;
        // With a 27 px content top and 4 items the gap is (158 - 116) / 4 = 10, capped to 3.
        if ((gap = (contentBottom - contentTop - menuItemCount() * 29) / menuItemCount()) > 3) {
            gap = 3;
        } else if (gap < 1) {
            top += 14;
            bottom -= 14;
            // Each shown item takes 30 px here.
            itemsShown = (bottom - top - 1) / 30;
            if ((gap = (bottom - top - itemsShown * 29) / (itemsShown + 1)) > 3) {
                gap = 3;
            }
            top += gap;
            bottom -= gap;
        }
        int y = top + (bottom - top - itemsShown * (29 + gap) + gap) / 2;
        // The window follows the selection and never runs past the last item.
        if (selectedItem < firstVisible) {
            firstVisible = selectedItem;
        }
        if (selectedItem >= firstVisible + itemsShown) {
            firstVisible = selectedItem - itemsShown + 1;
        }
        if (firstVisible + itemsShown > menuItemCount()) {
            firstVisible = menuItemCount() - itemsShown;
        }
        if (firstVisible > 0) {
            drawSprite(74, y - 14 - gap, 65543, g, backBufferGraphics);
        }
        for (int item = firstVisible; item < firstVisible + itemsShown; item++) {
            if (item == selectedItem) {
                drawSprite(11, y, 65540, g, backBufferGraphics);
                drawSprite(18, y + 6, 65538, g, backBufferGraphics);
                drawSprite(139, y + 6, 65538, g, backBufferGraphics);
                g.setColor(10553866);
            } else {
                drawSprite(11, y, 65539, g, backBufferGraphics);
                g.setColor(16773120);
            }
            g.setFont(fontBody);
            // Only the selected item's text scrolls.
            drawScrollingText(g, menuItemText(item).toString(), 88, y + (29 - fontBody.getHeight()) / 2 + 2, 101,
                    item == selectedItem);
            y += 29 + gap;
        }
        if (firstVisible < menuItemCount() - itemsShown) {
            drawSprite(74, y, 65544, g, backBufferGraphics);
        }
        visibleItems = itemsShown;
    }

    public final void drawOptionsTitle(Graphics graphics) {
        drawTitle(graphics, 16, 56, 57);
    }

    /**
     * Like paintMenu without scrolling: every item is drawn with a gap of at least 1 px, the label
     * at the left and the value in a 65 px marquee inside a box at the right.
     */
    public final void paintOptions() {
        drawOptionsTitle(g);
        g.setFont(fontBody);
        // the vibration entry is hidden when unsupported
        int items = vibrationSupported ? menuItemCount() : menuItemCount() - 1;
        int top = contentTop;
        int bottom = contentBottom;
        int gap;
        if ((gap = (contentBottom - contentTop - items * 29) / items) > 3) {
            gap = 3;
        } else if (gap < 1) {
            gap = 1;
        }
        int y = top + (bottom - top - items * (29 + gap) + gap) / 2;
        // The margin is one 'o' wide.
        int margin = fontBody.charWidth('o');
        firstVisible = 0;
        for (int i = 0; i < menuItemCount(); i++) {
            if (vibrationSupported || i != 1) {
                int textY = y + (29 - fontBody.getHeight()) / 2 + 2;
                g.setFont(fontBody);
                g.setColor(16773120);
                drawText(g, menuItemText(firstVisible + i).toString(), margin, textY, 20);
                if (selectedItem - firstVisible == i) {
                    drawSprite(176 - margin - 99, y, 65542, g, backBufferGraphics);
                    drawSprite(176 - margin - 99 + 7, y + 6, 65536, g, backBufferGraphics);
                    drawSprite(176 - margin - 9 - 7, y + 6, 65537, g, backBufferGraphics);
                } else {
                    drawSprite(176 - margin - 99, y, 65541, g, backBufferGraphics);
                }
                g.setColor(selectedItem - firstVisible == i ? 10553866 : 16773120);
                drawScrollingText(g, optionValueText(firstVisible + i), 176 - margin - 49, textY, 65,
                        selectedItem - firstVisible == i);
                y += 29 + gap;
            }
        }
        visibleItems = items;
    }

    /**
     * Centres the prompt, the four code cells and the error line, splitting the spare height into
     * thirds.
     */
    public final void paintCodeEntry() {
        drawCodeTitle(g);
        g.setFont(fontBody);
        g.setColor(16773120);
        g.setClip(0, 0, 176, 208);
        int textWidth = 176 - 2 * fontBody.charWidth('W');
        // Even cell width one less than a W: an 11 px W gives 10 px cells and 5 px gaps, a 94 px
        // row starting at x 41.
        int charWidth = (fontBody.charWidth('W') - 1) / 2 * 2;
        int charGap = charWidth / 2;
        int top = contentTop;
        // Measured first with no Graphics to get the prompt height.
        int promptHeight = drawWrappedText(getText(27), null, 88, 0, 17, bodyFontSpec[0], bodyFontSpec[1],
                bodyFontSpec[2], bodyLineHeight, textWidth, 208, 16773120, 0, 0, 0);
        int totalHeight = promptHeight + (bodyLineHeight + 2 + 3) + bodyLineHeight;
        int space = contentBottom - contentTop - totalHeight;
        int promptY = top + space / 3;
        // The return is the y below the prompt, plus a third of the spare space.
        int codeY = drawWrappedText(getText(27), g, 88, promptY, 17, bodyFontSpec[0], bodyFontSpec[1],
                bodyFontSpec[2], bodyLineHeight, textWidth, 208, 16773120, 0, 0, 0) + space / 3;
        int x = 176 - ((charWidth + charGap) * 4 + 29 + charGap) >> 1;
        drawSprite(x, codeY + (bodyLineHeight + 2 + 3 - 17) / 2, 458755, g, backBufferGraphics);
        int charX = x + (29 + charGap * 2);
        for (int i = 0; i < 4; i++) {
            g.setColor(codeCursor == i ? 10553866 : 16773120);
            g.setFont(fontBody);
            drawText(g, String.valueOf(codeChars[i]), charX + charWidth / 2, codeY + 2, 17);
            g.fillRect(charX, codeY + bodyLineHeight + 2, charWidth, 3);
            charX += charWidth + charGap;
        }
        int messageY = codeY + (bodyLineHeight + 2 + 3 + (space + 5) / 6);
        if (invalidCode) {
            g.setColor(16777215);
            drawText(g, getText(26).toString(), 88, messageY, 17);
        }
    }

    public final void drawCodeTitle(Graphics graphics) {
        drawTitle(graphics, 19, 56, 58);
    }

    public final void paintLevelSelect() {
        drawLevelInfo(56, 51, true);
    }

    /**
     * Mode 2 gets the full title; the board is filled behind the level picture.
     */
    public final void drawLevelBackground(Graphics graphics, int left, int right) {
        if (gameMode == 2) {
            drawTitle(graphics, 28, 56, 58);
        } else {
            drawBackground(graphics);
            setSoftKeys(graphics, left, right);
        }
        drawSprite(12, menuY, 65539, graphics, backBufferGraphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1245300);
        graphics.fillRect(11, boardY, 153, boardH);
    }

    /**
     * Draws the level select: picture, completion mark, stored code, subtitle, description and the
     * up and down arrows.
     */
    public final void drawLevelInfo(int left, int right, boolean showArrows) {
        drawLevelBackground(g, left, right);
        drawSprite(52, footerY, levelSprite(), g, backBufferGraphics);
        int textX = 88;
        // A completed level shows a mark at x 144, and the subtitle moves left if it would reach
        // it: a 130 px subtitle (two spaces included) starts centred at 144 - 65 = 79.
        if (progress[2 + selectedItem] != 0) {
            drawSprite(144, hintY, 65545, g, backBufferGraphics);
            if (88 + fontBody.stringWidth(levelSubtitle() + "  ") / 2 > 144) {
                textX = 144 - fontBody.stringWidth(levelSubtitle() + "  ") / 2;
            }
        }
        String code = "";
        // Levels 4 and 5 show their stored code at the bottom right.
        if (selectedItem == 4) {
            for (int i = 0; i < 4; i++) {
                code = code + (char) progress[8 + i];
            }
        }
        if (selectedItem == 5) {
            for (int i = 0; i < 4; i++) {
                code = code + (char) progress[12 + i];
            }
        }
        g.setFont(fontBody);
        g.setColor(16773120);
        drawText(g, code, 162, footerTextY, 40);
        g.setColor(16773120);
        drawText(g, levelSubtitle(), textX, statusY, 17);
        // The description is drawn only when initLayout left room for it.
        if (spareSpace > 0) {
            drawAutoScrollText(levelDescription(), softKeyY, softKeyY + spareSpace, 164);
        }
        if (selectedItem != 0 && showArrows) {
            drawSprite(75, menuY - menuGap - 14, 65543, g, backBufferGraphics);
        }
        if (selectedItem != 5 && showArrows) {
            drawSprite(75, menuY + menuGap + 29, 65544, g, backBufferGraphics);
        }
        drawText(g, levelName(), 88, menuY + (29 - fontBody.getHeight()) / 2 + 2, 17);
    }

    /**
     * Sprite id of the selected level's picture. On fast devices the preview uses frame 4 of the
     * level's own set (8 to 13), which setState(14) loads; otherwise frames of set 7, with frame
     * 10 for a locked level 4 or 5.
     */
    public final int levelSprite() {
        switch (selectedItem) {
            case 0:
                if (loadDuration < 500L && menuState == 14) {
                    return 524292;
                }
                return 458756;
            case 1:
                if (loadDuration < 500L && menuState == 14) {
                    return 589828;
                }
                return 458757;
            case 2:
                if (loadDuration < 500L && menuState == 14) {
                    return 655364;
                }
                return 458758;
            case 3:
                if (loadDuration < 500L && menuState == 14) {
                    return 720900;
                }
                return 458759;
            case 4:
                if (loadDuration < 500L && menuState == 14) {
                    return 786436;
                }
                if (menuState == 10 && roundState == 14) {
                    return 458760;
                }
                if (progress[0] == 1) {
                    return 458762;
                }
                return 458760;
            case 5:
                if (loadDuration < 500L && menuState == 14) {
                    return 851972;
                }
                if (menuState == 10 && roundState == 14) {
                    return 458761;
                }
                if (progress[1] == 1) {
                    return 458762;
                }
                return 458761;
            default:
                return -1;
        }
    }

    public final String levelName() {
        // In the match the level being played is named; elsewhere the selected one.
        switch (menuState == 10 ? currentLevel : selectedItem) {
            case 0:
                return getText(60).toString();
            case 1:
                return getText(63).toString();
            case 2:
                return getText(66).toString();
            case 3:
                return getText(69).toString();
            case 4:
                return getText(progress[0] == 1 ? 78 : 72).toString();
            case 5:
                return getText(progress[1] == 1 ? 79 : 75).toString();
            default:
                return null;
        }
    }

    public final StringBuffer levelDescription() {
        switch (selectedItem) {
            case 0:
                return getText(61);
            case 1:
                return getText(64);
            case 2:
                return getText(67);
            case 3:
                return getText(70);
            case 4:
                return getText(progress[0] == 1 ? 80 : 73);
            case 5:
                return getText(progress[1] == 1 ? 81 : 76);
            default:
                return null;
        }
    }

    public final String levelSubtitle() {
        switch (selectedItem) {
            case 0:
                return getText(62).toString();
            case 1:
                return getText(65).toString();
            case 2:
                return getText(68).toString();
            case 3:
                return getText(71).toString();
            case 4:
                return getText(74).toString();
            case 5:
                return getText(77).toString();
            default:
                return null;
        }
    }

    /**
     * Moves up, clamped at 0; in the options the hidden item 1 is skipped.
     */
    private void selectPrevious() {
        selectedItem--;
        if (selectedItem < 0) {
            selectedItem = 0;
        }
        if (firstVisible > selectedItem) {
            firstVisible = selectedItem;
        }
        if (menuState == 6 && !vibrationSupported && selectedItem == 1) {
            selectedItem--;
        }
    }

    /**
     * Moves down, clamped at the last item; the window scrolls to keep it visible.
     */
    private void selectNext() {
        selectedItem++;
        int items = menuItemCount();
        if (selectedItem >= items) {
            selectedItem = items - 1;
        }
        if (firstVisible + visibleItems <= selectedItem) {
            firstVisible = selectedItem - visibleItems + 1;
        }
        if (menuState == 6 && !vibrationSupported && selectedItem == 1) {
            selectedItem++;
        }
    }

    private int menuItemCount() {
        switch (menuState) {
            case 2:
                return 4;
            case 5:
                return 2;
            case 6:
                return 3;
            case 8:
                return 4;
            case 11:
                return 2;
            case 12:
            case 14:
                return 6;
            default:
                return 0;
        }
    }

    private void previousPage() {
        prevPageRequested = true;
    }

    private void nextPage() {
        nextPageRequested = true;
    }

    /**
     * On the first page leaves for the menu that opened the text; otherwise requests the previous
     * page.
     */
    private void onTextBack() {
        if (pageOffset == 0) {
            setState(previousState == 2 ? 2 : 8);
        }
        selectedItem = 0;
        firstVisible = 0;
        previousPage();
    }

    /**
     * On the last page leaves; otherwise requests the next page.
     */
    private void onTextNext() {
        if (currentPage + 1 == pageOffsets.length) {
            setState(previousState == 2 ? 2 : 8);
        }
        nextPage();
    }

    private void openModeMenu() {
        setState(11);
    }

    /**
     * Item 0 starts at level 0 with no code; item 1 asks for a code.
     */
    private void onModeSelected() {
        switch (selectedItem) {
            case 0:
                currentLevel = 0;
                codeLevel = 0;
                setState(10);
                return;
            case 1:
                setState(7);
                break;
            default:
                break;
        }
    }

    /**
     * Saves and returns to the menu the options came from, unless the saving message is still
     * under way (saveState 1 or 2).
     */
    private void leaveOptions() {
        if (saveState == 3 || saveState == 0) {
            saveSettings();
            setState(previousState == 2 ? 2 : 8);
            saveState = 0;
        }
    }

    /**
     * Items other than 2 flip between 0 and 1; item 2 steps the language index forward, wrapping
     * at localesCount, and requests a reload.
     */
    private void toggleOption() {
        if (selectedItem != 2) {
            if (settings[selectedItem] == 0) {
                settings[selectedItem] = 1;
                return;
            }
            settings[selectedItem] = 0;
            return;
        }
        settings[selectedItem]++;
        if (settings[selectedItem] >= localesCount) {
            settings[selectedItem] = 0;
        }
        languageChange = 1;
    }

    /**
     * Steps back; only the language item differs from toggleOption, wrapping below 0 to
     * localesCount - 1.
     */
    private void toggleOptionBack() {
        if (selectedItem > 3) {
            return;
        }
        if (selectedItem != 2) {
            toggleOption();
            return;
        }
        settings[selectedItem]--;
        if (settings[selectedItem] <= -1) {
            settings[selectedItem] = (byte) (localesCount - 1);
        }
        languageChange = 1;
    }

    private void cancelCodeEntry() {
        System.out.println("mMenuStatePr");
        System.out.println(previousState);
        setState(previousState);
    }

    /**
     * A rejected code shows the error line and stays in code entry; an accepted one starts the
     * match.
     */
    private void submitCode() {
        if (!checkAccessCode(codeChars)) {
            invalidCode = true;
            return;
        }
        setState(10);
        checkAccessCode(codeChars);
        // In mode 2 the unlocked level gets a code to display: level 5 the typed code, otherwise
        // level 4 a code built from the new progress.
        if (gameMode == 2) {
            if (progress[1] == 0) {
                selectedItem = 5;
                char[] code = codeChars;
                for (int i = 0; i < code.length; i++) {
                    progress[12 + i] = (byte) code[i];
                }
            } else {
                selectedItem = 4;
                char[] code = buildAccessCode();
                for (int i = 0; i < code.length; i++) {
                    progress[8 + i] = (byte) code[i];
                }
            }
            saveSettings();
        }
    }

    private void codeCursorLeft() {
        codeCursor--;
        if (codeCursor < 0) {
            codeCursor = 0;
        }
    }

    private void codeCursorRight() {
        codeCursor++;
        if (codeCursor >= 4) {
            codeCursor = 3;
        }
    }

    /**
     * Multi-tap entry: repeated presses of one key cycle its characters at the cursor, and another
     * key while cycling first moves the cursor on. Pressing 2 on a blank position gives A, again
     * B; then 3 moves on and gives D.
     */
    private void typeKey(int key) {
        invalidCode = false;
        if (cyclingKey) {
            lastKeyTime = System.currentTimeMillis();
            if (lastKeypadKey != key) {
                codeCursor++;
                if (codeCursor >= 4) {
                    codeCursor = 3;
                }
            }
        } else {
            cyclingKey = true;
            lastKeyTime = System.currentTimeMillis();
        }
        char current = codeChars[codeCursor];
        int index = -1;
        // A character not on this key, such as a space, gives index -1, so the cycle starts at the
        // key's first character.
        for (int i = 0; i < keypadChars[key].length; i++) {
            if (current == keypadChars[key][i]) {
                index = i;
                break;
            }
        }
        index++;
        if (index >= keypadChars[key].length) {
            index = 0;
        }
        codeChars[codeCursor] = keypadChars[key][index];
        lastKeypadKey = key;
    }

    private void openPauseMenu() {
        setState(8);
    }

    /**
     * previousState is the menu being left, so text pages and options return to it.
     */
    private void onMenuSelect() {
        logHeap(100);
        previousState = menuState;
        switch (menuState) {
            case 2:
                switch (selectedItem) {
                    case 0:
                        setState(11);
                        break;
                    case 1:
                        setState(6);
                        break;
                    case 2:
                        setState(3);
                        break;
                    case 3:
                        setState(4);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (selectedItem) {
                    // Resume: newMatchPending is false during setState(10) so startMatch keeps the
                    // current match, then its value is restored.
                    case 0: {
                        boolean pending = newMatchPending;
                        newMatchPending = false;
                        setState(10);
                        newMatchPending = pending;
                        break;
                    }
                    case 1:
                        // Quitting to the main menu makes the next entry start a fresh match.
                        newMatchPending = true;
                        setState(2);
                        break;
                    case 2:
                        setState(3);
                        break;
                    case 3:
                        setState(6);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (selectedItem) {
                    case 0:
                        setState(12);
                        gameMode = 2;
                        break;
                    case 1:
                        setState(5);
                        gameMode = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        logHeap(101);
    }

    /**
     * Switches screens: resets selection and paging, stops a playing sound, loads or frees what
     * the target needs and sets its title and soft keys.
     */
    private void setState(int state) {
        // on slow devices switching to or from the game first shows a loading screen
        if (loadDuration >= 500L) {
            if (menuState != 99) {
                // Only switches into or out of the match go through 99. The later call made by
                // updateState restores menuState and continues below.
                if (menuState == 10 && state != 10 || menuState != 10 && state == 10) {
                    pendingState = (byte) state;
                    returnState = menuState;
                    menuState = 99;
                    loadingDrawn = false;
                    return;
                }
            } else {
                menuState = returnState;
            }
        }
        previousState = menuState;
        if (getPlayerState(0) == Player.STARTED) {
            stopPlaying(0);
            stopAllSounds();
        }
        // Leaving the level select fixes the chosen level.
        if (menuState == 12) {
            currentLevel = selectedItem;
        }
        previousSelection = selectedItem;
        selectedItem = 0;
        firstVisible = 0;
        nextPageRequested = false;
        prevPageRequested = false;
        switch (state) {
            case 1:
                stateStartTime = System.currentTimeMillis();
                menuState = 1;
                return;
            case 2:
                menuState = 2;
                menuTitle = 0;
                menuLeftKey = 52;
                menuRightKey = 51;
                return;
            case 3:
                menuState = 3;
                layoutTextPages(copyText(25));
                return;
            case 4:
                menuState = 4;
                layoutTextPages(getText(24));
                return;
            case 5:
                menuState = 5;
                menuTitle = 18;
                menuLeftKey = 56;
                menuRightKey = 51;
                return;
            case 6:
                menuState = 6;
                return;
            case 7:
                invalidCode = false;
                menuState = 7;
                return;
            case 8:
                loadMenuResources();
                menuState = 8;
                menuTitle = 42;
                menuLeftKey = 52;
                menuRightKey = 51;
                return;
            case 10:
                loadGameResources();
                menuState = 10;
                startMatch();
                return;
            case 11:
                menuState = 11;
                menuTitle = 17;
                menuLeftKey = 56;
                menuRightKey = 51;
                return;
            case 12:
                loadMenuResources();
                menuState = 12;
                return;
            // The level dialog is drawn at once, with the previous selection restored.
            case 13:
                drawDialogBackground(g, 7, menuPad);
                g.setFont(fontBody);
                g.setColor(16777215);
                menuState = 13;
                selectedItem = previousSelection;
                drawText(g, levelName(), 88, menuPad + 14 - fontBody.getHeight() / 2 + 2, 17);
                drawMessageBody(levelDescription(), false);
                setSoftKeys(g, 56, 51);
                break;
            case 14:
                // The preview loads the chosen level's sprite set and starts the one-second timer
                // read by updateState.
                if (loadDuration < 500L) {
                    menuState = 14;
                    selectedItem = currentLevel;
                    if (selectedItem == 0) {
                        loadSpriteSet(8);
                    }
                    if (selectedItem == 1) {
                        loadSpriteSet(9);
                    }
                    if (selectedItem == 2) {
                        loadSpriteSet(10);
                    }
                    if (selectedItem == 3) {
                        loadSpriteSet(11);
                    }
                    if (selectedItem == 4) {
                        loadSpriteSet(12);
                    }
                    if (selectedItem == 5) {
                        loadSpriteSet(13);
                    }
                    lastKeyTime = System.currentTimeMillis();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Measures the text and derives the page box and page count; runs when a text screen is
     * entered.
     */
    private void layoutTextPages(StringBuffer text) {
        pageBottom = 185;
        pageTop = headerBarHeight + pad + 4;
        Font font = Font.getFont(textFontSpec[0], textFontSpec[1], textFontSpec[2]);
        pageWidth = 176 - 2 * font.charWidth('O');
        // A page counter narrower than 48 px is drawn at pageBottom; a wider one takes a text line
        // from the page.
        if (48 > font.stringWidth("00/00")) {
            pageCounterY = pageBottom;
        } else {
            pageCounterY = pageBottom - textLineHeight;
            pageBottom = pageCounterY;
        }
        currentPage = 0;
        pageOffset = 0;
        System.out.println(text);
        textHeight = drawWrappedText(text, null, 176 - pageWidth >> 1, 0, 20, textFontSpec[0], textFontSpec[1],
                textFontSpec[2], textLineHeight, pageWidth, pageBottom - pageTop, 16777215, 0, 0, 0);
        // Page height in whole lines: 158 px with 15 px lines uses 150.
        int used = (pageBottom - pageTop) / textLineHeight * textLineHeight;
        System.out.println("visible " + (pageBottom - pageTop));
        System.out.println("used " + used);
        System.out.println("required " + textHeight);
        System.out.println("pages " + (textHeight + used - 1) / used);
        // The leftover below the whole lines is split above and below.
        pageTop += pageBottom - pageTop - used + 1 >> 1;
        // Page count allowing one line of slack: 320 px of text on 150 px pages gives (320 + 135)
        // / 150 = 3.
        pageOffsets = new int[(textHeight + used - textLineHeight) / used];
    }

    private StringBuffer menuItemText(int index) {
        switch (menuState) {
            case 2:
                switch (index) {
                    case 0:
                        return getText(0);
                    case 1:
                        return getText(1);
                    case 2:
                        return getText(2);
                    case 3:
                        return getText(3);
                    default:
                        break;
                }
                break;
            case 5:
                switch (index) {
                    case 0:
                        return getText(4);
                    case 1:
                        return getText(5);
                    default:
                        break;
                }
                break;
            case 6:
                switch (index) {
                    case 0:
                        return getText(12);
                    case 1:
                        return getText(13);
                    case 2:
                        return getText(20);
                    default:
                        System.out.println("<< index == " + index);
                        break;
                }
                break;
            case 8:
                switch (index) {
                    case 0:
                        return getText(6);
                    case 1:
                        return getText(7);
                    case 2:
                        return getText(8);
                    case 3:
                        return getText(9);
                    default:
                        break;
                }
                break;
            case 11:
                switch (index) {
                    case 0:
                        return getText(11);
                    case 1:
                        return getText(10);
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!error");
        return null;
    }

    /**
     * Item 2 shows the language label, text 21; the others show text 22 when on and 23 when off.
     */
    private String optionValueText(int index) {
        if (index == 2) {
            return getText(21).toString();
        }
        return getText(settings[index] == 0 ? 23 : 22).toString();
    }

    /**
     * Does nothing unless newMatchPending. Otherwise resets scores, picks the opening roundState
     * (14 level card in mode 1, 0 intro otherwise) and builds a new GameWorld for currentLevel.
     */
    public final void startMatch() {
        if (!newMatchPending) {
            return;
        }
        hitCount = 0;
        setScore = 0;
        totalScore = 0;
        newMatchPending = false;
        if (gameMode == 1) {
            roundState = 14;
        } else {
            roundState = 0;
        }
        introSoundPending = true;
        // Without a fresh code, mode 1 starts at level 0 and shows no code.
        if (!codeApplied && gameMode == 1) {
            codeLevel = -1;
            codeScore = -1;
            currentLevel = 0;
        }
        opponentScore = 0;
        playerScore = 0;
        opponentSets = 0;
        playerSets = 0;
        // GameWorld gets 89 and the court values set by initLayout.
        gameWorld = new GameWorld(89, courtNearY, courtFarY, courtNearWidth, courtFarWidth, 30, 16, 13);
        gameWorld.setLevel(currentLevel);
        gameWorld.serve(1);
        setIndex = 0;
        codeApplied = false;
        roundStartTimestamp = System.currentTimeMillis();
    }

    /**
     * With sound on, each effect first makes sure its sound set is loaded. loadSoundSet closes the
     * previous set, so only one set is ever loaded.
     */
    public final void playEffect(int sound, int unused) {
        try {
            if (settings[0] == 0) {
                return;
            }
            if (settings[0] == 1) {
                // Sounds 1 to 4 and 10 need set 2, 5 to 8 set 3, 9 set 1, 11 and 12 set 0;
                // currentMusic remembers which, so a set is reloaded only on a change.
                switch (sound) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 10:
                        if (currentMusic != 1) {
                            unloadSet(false);
                            loadSoundSet(2);
                        }
                        currentMusic = 1;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (currentMusic != 3) {
                            unloadSet(false);
                            loadSoundSet(3);
                        }
                        currentMusic = 3;
                        break;
                    case 9:
                        if (currentMusic != 4) {
                            loadSoundSet(1);
                        }
                        currentMusic = 4;
                        break;
                    case 11:
                    case 12:
                        if (currentMusic != 2) {
                            unloadSet(false);
                            loadSoundSet(0);
                        }
                        currentMusic = 2;
                        break;
                    default:
                        break;
                }
            }
            playSound(sound, 0, volume, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Back to play (roundState 1), then the serve.
     */
    public final void startServe() {
        roundState = 1;
        serve();
    }

    /**
     * Draws the pitch and scoreboard under a dialog whose title scrolls in a 151 px marquee.
     */
    public final void drawMessageHeader(String title, String unusedText, boolean unusedFlag) {
        drawPitch(g);
        drawScoreboard(g, 22, 0, false);
        drawDialogBackground(g, 7, menuPad);
        g.setFont(fontBody);
        g.setColor(16777215);
        drawScrollingText(g, title, 88, menuPad + 14 - fontBody.getHeight() / 2 + 2, 151, true);
        setSoftKeys(g, -1, 51);
    }

    /**
     * Picks the backdrop frame from roundState and currentLevel: the intro uses frames 11 to 16 of
     * set 7, points and sets use frames 2 to 4 of the level's set (8 to 13), and play uses a frame
     * chosen by the ball's x.
     */
    public final int levelBackdropSprite() {
        switch (roundState) {
            case 0:
                switch (currentLevel) {
                    case 0:
                        return 458763;
                    case 1:
                        return 458764;
                    case 2:
                        return 458765;
                    case 3:
                        return 458766;
                    case 4:
                        return 458767;
                    case 5:
                        return 458768;
                    default:
                        break;
                }
                break;
            case 1:
                break;
            case 2:
                switch (currentLevel) {
                    case 0:
                        return 524291;
                    case 1:
                        return 589827;
                    case 2:
                        return 655363;
                    case 3:
                        return 720899;
                    case 4:
                        return 786435;
                    case 5:
                        return 851971;
                    default:
                        return -1;
                }
            case 3:
                switch (currentLevel) {
                    case 0:
                        return 524292;
                    case 1:
                        return 589828;
                    case 2:
                        return 655364;
                    case 3:
                        return 720900;
                    case 4:
                        return 786436;
                    case 5:
                        return 851972;
                    default:
                        return -1;
                }
            case 4:
                switch (currentLevel) {
                    case 0:
                        return 524290;
                    case 1:
                        return 589826;
                    case 2:
                        return 655362;
                    case 3:
                        return 720898;
                    case 4:
                        return 786434;
                    case 5:
                        return 851970;
                    default:
                        return -1;
                }
            case 5:
                switch (currentLevel) {
                    case 0:
                        return 524290;
                    case 1:
                        return 589826;
                    case 2:
                        return 655362;
                    case 3:
                        return 720898;
                    case 4:
                        return 786434;
                    case 5:
                        return 851970;
                    default:
                        return -1;
                }
            default:
                return -1;
        }
        // during play the frame follows the ball's horizontal position
        if (gameWorld.ball.posX < -26666) {
            switch (currentLevel) {
                case 0:
                    return 524288;
                case 1:
                    return 589824;
                case 2:
                    return 655360;
                case 3:
                    return 720896;
                case 4:
                    return 786432;
                case 5:
                    return 851968;
                default:
                    break;
            }
        } else if (gameWorld.ball.posX < 13333) {
            switch (currentLevel) {
                case 0:
                    return 458763;
                case 1:
                    return 458764;
                case 2:
                    return 458765;
                case 3:
                    return 458766;
                case 4:
                    return 458767;
                case 5:
                    return 458768;
                default:
                    break;
            }
        } else {
            switch (currentLevel) {
                case 0:
                    return 524289;
                case 1:
                    return 589825;
                case 2:
                    return 655361;
                case 3:
                    return 720897;
                case 4:
                    return 786433;
                case 5:
                    return 851969;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Draws the pitch, backdrop and the three objects; outside play the hit flags are cleared so
     * no hit sound or effect repeats.
     */
    public final void paintGame(Graphics graphics) {
        drawPitch(graphics);
        if (roundState != 1) {
            gameWorld.playerPaddle.flagged = false;
            gameWorld.opponentPaddle.flagged = false;
            gameWorld.ball.flagged = false;
            gameWorld.powerHit = false;
        }
        switch (roundState) {
            case 0:
                drawSprite(52, backdropBottom - 57, levelBackdropSprite(), graphics, backBufferGraphics);
                setSoftKeys(graphics, 59, -1);
                break;
            case 1:
                drawSprite(52, backdropBottom - 57, levelBackdropSprite(), graphics, backBufferGraphics);
                setSoftKeys(graphics, 59, -1);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                drawSprite(52, backdropBottom - 57, levelBackdropSprite(), graphics, backBufferGraphics);
                setSoftKeys(graphics, 59, -1);
                break;
            default:
                break;
        }
        // draw back to front by depth
        if (gameWorld.ball.posY > gameWorld.opponentPaddle.posY) {
            drawBall(graphics);
            drawOpponent(graphics);
            drawPlayer(graphics);
            return;
        }
        // A ball in front of both paddles is drawn last.
        if (gameWorld.ball.posY < gameWorld.playerPaddle.posY) {
            drawOpponent(graphics);
            drawPlayer(graphics);
            drawBall(graphics);
            return;
        }
        // A ball between the two paddles in depth is drawn between them.
        drawOpponent(graphics);
        drawBall(graphics);
        drawPlayer(graphics);
    }

    /**
     * Places the effect two thirds of the way from the ball to the paddle: paddle x 90 and ball x
     * 60 give 80.
     */
    private void drawHitEffect(Graphics graphics, boolean isPlayer) {
        int sprite = isPlayer ? 131121 : 131122;
        int x = ((isPlayer ? gameWorld.playerPaddle.screenX() : gameWorld.opponentPaddle.screenX()) * 2
                + gameWorld.ball.screenX()) / 3;
        int y = ((isPlayer ? gameWorld.playerPaddle.screenY() : gameWorld.opponentPaddle.screenY()) * 2
                + gameWorld.ball.screenY()) / 3;
        drawSprite(x - spriteWidth(sprite) / 2, y - spriteHeight(sprite) / 2, sprite, graphics, backBufferGraphics);
    }

    /**
     * Hit effects farther than the ball are drawn before it and nearer ones after it; the ball
     * itself is drawn only during play.
     */
    public final void drawBall(Graphics graphics) {
        if (gameWorld.powerHit && gameWorld.playerPaddle.flagged && gameWorld.ball.posY < gameWorld.playerPaddle.posY) {
            drawHitEffect(graphics, true);
        }
        if (gameWorld.powerHit && gameWorld.opponentPaddle.flagged && gameWorld.ball.posY < gameWorld.opponentPaddle.posY) {
            drawHitEffect(graphics, false);
        }
        int sprite = ballSprite();
        if (roundState == 1) {
            drawSprite(gameWorld.ball.screenX() - spriteWidth(sprite) / 2,
                    gameWorld.ball.screenY() - spriteHeight(sprite) / 2, sprite, graphics, backBufferGraphics);
        }
        if (gameWorld.powerHit && gameWorld.playerPaddle.flagged && gameWorld.ball.posY > gameWorld.playerPaddle.posY) {
            drawHitEffect(graphics, true);
        }
        if (gameWorld.powerHit && gameWorld.opponentPaddle.flagged && gameWorld.ball.posY > gameWorld.opponentPaddle.posY) {
            drawHitEffect(graphics, false);
        }
    }

    public final void drawOpponent(Graphics graphics) {
        // The hit sound is played from the drawing code, once per frame in which flagged is set
        // during play.
        if (gameWorld.opponentPaddle.flagged && roundState == 1) {
            playEffect(gameWorld.powerHit ? 10 : 4, gameWorld.powerHit ? 350 : -1);
        }
        int sprite;
        if (opponentFlash) {
            sprite = 131119;
            opponentFlash = false;
        } else if (gameWorld.powerHit && gameWorld.opponentPaddle.flagged) {
            opponentFlash = true;
            sprite = 131118;
        } else {
            sprite = 131117;
        }
        drawSprite(gameWorld.opponentPaddle.screenX() - 8, gameWorld.opponentPaddle.screenY() - 4, sprite, graphics,
                backBufferGraphics);
    }

    /**
     * hitCount counts frames in which the player's paddle flag is set during play.
     */
    public final void drawPlayer(Graphics graphics) {
        if (gameWorld.playerPaddle.flagged && roundState == 1) {
            playEffect(gameWorld.powerHit ? 10 : 4, gameWorld.powerHit ? 350 : -1);
            hitCount++;
        }
        int sprite;
        // The hit flash uses two frames across two draws.
        if (playerFlash) {
            sprite = 131116;
            playerFlash = false;
        } else if (gameWorld.powerHit && gameWorld.playerPaddle.flagged) {
            playerFlash = true;
            sprite = 131115;
        } else {
            sprite = 131114;
        }
        drawSprite(gameWorld.playerPaddle.screenX() - 15, gameWorld.playerPaddle.screenY() - 7, sprite, graphics,
                backBufferGraphics);
    }

    /**
     * Returns the ball frame for its depth band; a flag on the ball alone, with neither paddle
     * flagged, also plays sound 3 during play.
     */
    public final int ballSprite() {
        if (gameWorld.ball.flagged && !gameWorld.opponentPaddle.flagged && !gameWorld.playerPaddle.flagged && roundState == 1) {
            playEffect(3, -1);
        }
        // the ball sprite gets smaller with depth
        if (gameWorld.ball.posY < 40000) {
            // The flash frame shows on the flag's frame and the one after it.
            if (ballFlash) {
                ballFlash = false;
                return 131110;
            }
            if (gameWorld.ball.flagged) {
                ballFlash = true;
                return 131110;
            }
            return 131106;
        }
        if (gameWorld.ball.posY < 80000) {
            if (ballFlash) {
                ballFlash = false;
                return 131111;
            }
            if (gameWorld.ball.flagged) {
                ballFlash = true;
                return 131111;
            }
            return 131107;
        }
        if (gameWorld.ball.posY < 120000) {
            if (ballFlash) {
                ballFlash = false;
                return 131112;
            }
            if (gameWorld.ball.flagged) {
                ballFlash = true;
                return 131112;
            }
            return 131108;
        }
        if (ballFlash) {
            ballFlash = false;
            return 131113;
        }
        if (gameWorld.ball.flagged) {
            ballFlash = true;
            return 131113;
        }
        return 131109;
    }

    /**
     * Body area of a dialog. With showCode the current code and its icon go near the bottom and
     * the text area shrinks above them.
     */
    public final void drawMessageBody(StringBuffer text, boolean showCode) {
        int lineHeight = bodyLineHeight;
        int top = menuPad + 27;
        int bottom = menuPad + 161 - 12;
        if (showCode) {
            // Spare height is 122 px less the text height; a third of what remains after the code
            // row becomes the gap.
            int space = 122 - drawWrappedText(text, null, 88, 0, 17, bodyFontSpec[0], bodyFontSpec[1],
                    bodyFontSpec[2], lineHeight, 143, 208, 16773120, 0, 0, 0);
            int codeHeight = Math.max(17, fontBody.getHeight());
            int gap = Math.max((space - codeHeight) / 3, 1);
            int codeY = bottom - (gap + codeHeight);
            StringBuffer code = new StringBuffer();
            code.append("  ");
            codeChars = buildAccessCode();
            for (int i = 0; i < 4; i++) {
                code.append(codeChars[i]);
            }
            int width = fontBody.stringWidth(code.toString()) + 29;
            g.setFont(fontBody);
            drawText(g, code.toString(), 176 + width >> 1, codeY + (codeHeight - fontBody.getHeight()) / 2 + 2, 24);
            drawSprite(176 - width >> 1, codeY + (codeHeight - 17) / 2, 458755, g, backBufferGraphics);
            bottom = codeY - gap;
            top += gap - 1;
        }
        drawAutoScrollText(text, top, bottom, 143);
    }

    /**
     * Names the level just unlocked: level 5 when progress[1] is 0, otherwise level 4.
     */
    public final void prepareUnlockText() {
        String name;
        if (progress[1] == 0) {
            name = getText(75).toString();
        } else {
            name = getText(72).toString();
        }
        messageText = copyText(45);
        replacePlaceholder('n', name, messageText);
        detailText = copyText(46);
        replacePlaceholder('n', name, detailText);
        // \@ is a line break escape for drawWrappedText.
        detailText.append("\\@").append(getText(48).toString());
    }

    /**
     * replacePlaceholder handles one occurrence per call, so the second 'p' fills a second %p with
     * setScore.
     */
    public final void prepareWinText() {
        messageText = copyText(36);
        replacePlaceholder('p', String.valueOf(playerScore), messageText);
        replacePlaceholder('o', String.valueOf(opponentScore), messageText);
        replacePlaceholder('p', String.valueOf(setScore), messageText);
        replacePlaceholder('t', String.valueOf(totalScore), messageText);
    }

    public final void prepareLoseText() {
        messageText = copyText(37);
        replacePlaceholder('p', String.valueOf(playerScore), messageText);
        replacePlaceholder('o', String.valueOf(opponentScore), messageText);
        replacePlaceholder('p', String.valueOf(setScore), messageText);
        replacePlaceholder('t', String.valueOf(totalScore), messageText);
    }

    /**
     * Fills text 40 with the names, set counts and per-set points from setResults, taken in
     * opponent and player pairs.
     */
    public final void prepareMatchWonText() {
        messageText = copyText(40);
        replacePlaceholder('p', getText(44).toString(), messageText);
        replacePlaceholder('o', currentLevelName(), messageText);
        replacePlaceholder('m', String.valueOf(playerSets), messageText);
        replacePlaceholder('l', String.valueOf(opponentSets), messageText);
        replacePlaceholder('a', String.valueOf(setResults[0]), messageText);
        replacePlaceholder('d', String.valueOf(setResults[1]), messageText);
        replacePlaceholder('b', String.valueOf(setResults[2]), messageText);
        replacePlaceholder('e', String.valueOf(setResults[3]), messageText);
        // With fewer than three sets played, 7 characters ending just before the last one are cut
        // instead of filling %c and %f.
        if (opponentSets + playerSets < 3) {
            messageText.delete(messageText.length() - 8, messageText.length() - 1);
            return;
        }
        replacePlaceholder('c', String.valueOf(setResults[4]), messageText);
        replacePlaceholder('f', String.valueOf(setResults[5]), messageText);
    }

    public final void prepareMatchLostText() {
        messageText = copyText(41);
        replacePlaceholder('p', getText(44).toString(), messageText);
        replacePlaceholder('o', currentLevelName(), messageText);
        replacePlaceholder('m', String.valueOf(playerSets), messageText);
        replacePlaceholder('l', String.valueOf(opponentSets), messageText);
        replacePlaceholder('a', String.valueOf(setResults[0]), messageText);
        replacePlaceholder('d', String.valueOf(setResults[1]), messageText);
        replacePlaceholder('b', String.valueOf(setResults[2]), messageText);
        replacePlaceholder('e', String.valueOf(setResults[3]), messageText);
        if (opponentSets + playerSets < 3) {
            messageText.delete(messageText.length() - 8, messageText.length() - 1);
            return;
        }
        replacePlaceholder('c', String.valueOf(setResults[4]), messageText);
        replacePlaceholder('f', String.valueOf(setResults[5]), messageText);
    }

    public final void prepareFinalText() {
        messageText = copyText(43);
        replacePlaceholder('p', String.valueOf(playerScore), messageText);
        replacePlaceholder('o', String.valueOf(opponentScore), messageText);
        replacePlaceholder('p', String.valueOf(setScore), messageText);
        replacePlaceholder('t', String.valueOf(totalScore), messageText);
    }

    /**
     * Text 32 numbers the set; text 38 or 39 names the set winner, the level's name when the
     * opponent reached 9 and otherwise text 44, the player row label.
     */
    public final void prepareSetText(boolean playerWon) {
        messageText = copyText(32);
        replacePlaceholder('m', String.valueOf(setIndex + 1), messageText);
        detailText = copyText(playerWon ? 38 : 39);
        replacePlaceholder('j', opponentScore == 9 ? currentLevelName() : getText(44).toString(), detailText);
        replacePlaceholder('p', String.valueOf(playerScore), detailText);
        replacePlaceholder('o', String.valueOf(opponentScore), detailText);
    }

    /**
     * Paints the match by roundState: intro, play, banners and set result, and the message screens
     * over the pitch.
     */
    public final void paintGameState() {
        switch (roundState) {
            case 0:
                paintIntro();
                return;
            case 1:
            case 6:
                paintGame(g);
                // Play shows the scoreboard every frame with compactLayout, otherwise only while a
                // wait runs.
                if (!compactLayout && !isWaiting()) {
                    break;
                }
                drawScoreboard(g, 22, 0, false);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                if (showingSetResult) {
                    paintSetResult(playerWonSet);
                    return;
                }
                paintBanner();
                break;
            case 7:
                drawMessageHeader(getText(30).toString(), "", true);
                // The code box appears only when buildAccessCode has a code.
                drawMessageBody(messageText, buildAccessCode()[0] != ' ');
                return;
            case 8:
                drawMessageHeader(getText(31).toString(), "", true);
                drawMessageBody(messageText, buildAccessCode()[0] != ' ');
                return;
            case 10:
                drawMessageHeader(copyText(33).toString(), "", false);
                drawMessageBody(messageText, false);
                return;
            case 11:
                drawMessageHeader(getText(34).toString(), "", false);
                drawMessageBody(messageText, false);
                return;
            case 12:
                drawMessageHeader(getText(35).toString(), "", false);
                drawMessageBody(messageText, false);
                return;
            case 14: {
                StringBuffer title = copyText(29);
                replacePlaceholder('m', String.valueOf(currentLevel + 1), title);
                // The level functions read selectedItem, so it is set to currentLevel for the card
                // and restored after.
                int selected = selectedItem;
                selectedItem = currentLevel;
                opponentSets = 0;
                playerSets = 0;
                drawMessageHeader(title.toString(), "", false);
                drawLevelCard(-1, 51, false);
                selectedItem = selected;
                return;
            }
            case 15:
                drawMessageHeader(messageText.toString(), "", true);
                drawMessageBody(detailText, true);
                return;
            case 16:
                drawMessageHeader(messageText.toString(), "", false);
                drawMessageBody(detailText, false);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the level card inside a dialog: picture, name and subtitle beside it, scrolling
     * description below.
     */
    public final void drawLevelCard(int unusedLeft, int unusedRight, boolean unusedFlag) {
        g.setColor(1245300);
        g.fillRect(16, menuPad + 27, 143, 57);
        drawSprite(16, menuPad + 27, levelSprite(), g, backBufferGraphics);
        g.setFont(fontBody);
        g.setColor(16773120);
        int gap = (57 - 2 * fontBody.getHeight()) / 3;
        int textX = 80;
        int maxWidth;
        // Text starts at x 87 unless the wider of name and subtitle needs more room; then it ends
        // at x 157, so an 80 px name starts at 77.
        if ((maxWidth = Math.max(fontBody.stringWidth(levelName()), fontBody.stringWidth(levelSubtitle()))) + 71 + 1
                >= 143) {
            textX = 151 - maxWidth - 1;
        }
        drawText(g, levelName(), 7 + textX, menuPad + 27 + gap + 2, 20);
        drawText(g, levelSubtitle(), 7 + textX, menuPad + 27 + gap * 2 + fontBody.getHeight() + 2, 20);
        int top = menuPad + 27 + 57 + 2;
        int bottom = menuPad + 161 - 12;
        drawAutoScrollText(levelDescription(), top, bottom, 143);
    }

    /**
     * Slides the scoreboard from -arrowShift to panelY over 900 ms, holds 300 ms and slides out
     * over 900 ms, with a sprite above it; at t 450 it is halfway in.
     */
    public final void paintIntro() {
        introLoops++;
        paintGame(g);
        int y = 0;
        long t = Math.min(System.currentTimeMillis() - roundStartTimestamp, 2100L);
        int hiddenY = -arrowShift;
        int shownY = panelY;
        if (t <= 900L) {
            y = (int) ((hiddenY * (900L - t) + shownY * t) / 900L);
        } else if (t >= 900L && t <= 1200L) {
            y = shownY;
        } else if (t >= 1200L && t <= 2100L) {
            y = (int) ((shownY * (2100L - t) + hiddenY * (t - 1200L)) / 900L);
        }
        drawScoreboard(g, 22, y, true);
        int sprite = -1;
        // The sprite above the panel changes frame and height between 900 and 1200 ms.
        if (t > 600L && t < 1500L) {
            if (t >= 600L && t <= 900L || t > 1200L && t < 1500L) {
                sprite = 131104;
                y -= 34;
            } else if (t >= 900L && t <= 1200L) {
                sprite = 131103;
                y -= 19;
            }
        } else {
            sprite = 131105;
            y -= 34;
        }
        drawSprite(22, y, sprite, g, backBufferGraphics);
        // introLoops counts painted frames; the timer restarts only while fewer than 4 have run,
        // after that serving starts.
        if (t >= 2100L) {
            if (introLoops < 4) {
                roundStartTimestamp = System.currentTimeMillis();
            } else {
                startServe();
            }
        }
        if (introSoundPending) {
            introSoundPending = false;
            playEffect(9, -1);
        }
        // Each frame restarts a 2 s wait, so after the intro play pauses 2 s with the scoreboard
        // shown, since updateGame does nothing while waiting.
        if (!compactLayout) {
            waitFor(2000L);
        }
    }

    /**
     * Spells the banner one letter per 170 ms, then runs the score roll, then moves on: a point
     * returns to play, a set point goes on to the set banner and then the set result.
     */
    public final void paintBanner() {
        long elapsed = System.currentTimeMillis() - roundStartTimestamp;
        paintGame(g);
        this.bannerIndex = 0;
        int next = 0;
        if (compactLayout || scoreAnimating || isWaiting()) {
            drawScoreboard(g, 22, 0, false);
            if (!compactLayout && scoreAnimating) {
                waitFor(2000L);
            }
        }
        boolean waiting = isWaiting();
        if (!scoreAnimating && !waiting) {
            int totalWidth = 0;
            for (int i = 0; i < bannerSprites.length; i++) {
                totalWidth += bannerSprites[i] == -1 ? 8 : spriteWidth(bannerSprites[i]);
            }
            // Letters are spaced at 6/5 of their widths, gaps 8 px wide with a 9 px step, and the
            // row is centred.
            int startX = (176 - totalWidth * 6 / 5) / 2;
            bannerPositions = new int[bannerSprites.length];
            bannerPositions[0] = startX;
            for (int i = 1; i < bannerPositions.length; i++) {
                if (bannerSprites[i - 1] == -1) {
                    bannerPositions[i] = bannerPositions[i - 1] + 9;
                } else {
                    bannerPositions[i] = bannerPositions[i - 1] + spriteWidth(bannerSprites[i - 1]) * 6 / 5;
                }
            }
            // Letters before the one now rising are drawn in place; a gap takes no slot of its
            // own, so the next letter starts at once.
            int shown = (int) (elapsed / 170L);
            for (int index = this.bannerIndex; index < shown; index++) {
                if (index + 1 < bannerPositions.length && bannerSprites[index] == -1) {
                    elapsed += 170L;
                    shown++;
                    index++;
                }
                if (index >= bannerPositions.length) {
                    break;
                }
                this.bannerIndex = index;
                if ((next = this.bannerIndex + 1) + 1 < bannerPositions.length && bannerSprites[next] == -1) {
                    next++;
                }
                if (!bannerFinished && bannerSprites[index] != -1) {
                    drawSprite(bannerPositions[index], bannerStartY - 60, bannerSprites[index], g, backBufferGraphics);
                }
            }
        }
        // The banner ends a second after its last letter, 2530 ms for 8 letters (9 * 170 + 1000),
        // or at once when the score roll has finished.
        if ((bannerFinished || !scoreAnimating && elapsed > (bannerPositions.length + 1) * 170 + 1000) && !waiting) {
            if (scoreAnimPending) {
                scoreAnimPending = false;
                scoreAnimating = true;
                roundStartTimestamp = System.currentTimeMillis();
            } else {
                bannerFinished = false;
                switch (roundState) {
                    case 3:
                        // equals on arrays compares identity, which works because bannerSprites is
                        // assigned from these same static arrays.
                        if (bannerSprites.equals(opponentPointBanner)) {
                            bannerSprites = opponentSetBanner;
                            if (!isMatchPoint()) {
                                playEffect(5, -1);
                            } else {
                                playEffect(bannerSound(), bannerSoundParam());
                            }
                            roundStartTimestamp = System.currentTimeMillis();
                            break;
                        }
                        if (bannerSprites.equals(opponentSetBanner)) {
                            showingSetResult = true;
                            roundStartTimestamp = System.currentTimeMillis();
                        }
                        break;
                    case 5:
                        if (bannerSprites.equals(playerPointBanner)) {
                            bannerSprites = playerSetBanner;
                            if (!isMatchPoint()) {
                                playEffect(6, -1);
                            } else {
                                playEffect(bannerSound(), bannerSoundParam());
                            }
                            roundStartTimestamp = System.currentTimeMillis();
                            break;
                        }
                        if (bannerSprites.equals(playerSetBanner)) {
                            showingSetResult = true;
                            roundStartTimestamp = System.currentTimeMillis();
                        }
                        break;
                    default:
                        startServe();
                        hideBannerLetter = true;
                        break;
                }
            }
        }
        // The next letter rises 60 px over its 170 ms slot.
        if (!scoreAnimating && !hideBannerLetter && !waiting && next < bannerPositions.length
                && next < bannerSprites.length && bannerSprites[next] != -1) {
            // the next letter drops into place
            drawSprite(bannerPositions[next], (int) (bannerStartY - 2L * (30L * (elapsed % 170L)) / 170L),
                    bannerSprites[next], g, backBufferGraphics);
        }
        hideBannerLetter = false;
    }

    /**
     * Moves a set marker into its scoreboard slot, waits, then counts the set and picks the next
     * roundState and message.
     */
    public final void paintSetResult(boolean playerWon) {
        // Slot centres are the scoreboard's x 22 plus the marker x 98 or 114 plus 5.
        int[] xs = {125, 141, 125, 141};
        int[] ys = {arrowRowA + 5, arrowRowA + 5, arrowRowB + 5, arrowRowB + 5};
        int targetX;
        int targetY;
        if (playerWon) {
            if (playerSets == 0) {
                targetX = xs[2];
                targetY = ys[2];
            } else {
                targetX = xs[3];
                targetY = ys[3];
            }
        } else if (opponentSets == 0) {
            targetX = xs[0];
            targetY = ys[0];
        } else {
            targetX = xs[1];
            targetY = ys[1];
        }
        // The scoreboard is drawn without its title, so the slot sits arrowShift higher.
        int y = targetY - arrowShift;
        paintGame(g);
        drawScoreboard(g, 22, 0, false);
        long elapsed = System.currentTimeMillis() - roundStartTimestamp;
        int dx = targetX - 88;
        int dy = y - 104;
        // With the default 230 and 400 ms: two kick frames to 460 ms, flight to 860, landing
        // frames to 1320, then a 2 s wait restarted by every frame of the last step.
        if (elapsed < kickStepTime) {
            drawSprite(82, 98, 131100, g, backBufferGraphics);
            return;
        }
        if (elapsed < kickStepTime * 2) {
            drawSprite(76, 92, 131101, g, backBufferGraphics);
            return;
        }
        if (elapsed < kickStepTime * 2 + kickFlightTime) {
            // the set marker flies to its slot on the scoreboard
            long t = elapsed - kickStepTime;
            drawSprite((int) (88L + dx * t / (kickStepTime + kickFlightTime) - 26L),
                    (int) (104L + dy * t / (kickStepTime + kickFlightTime) - 24L), 131102, g, backBufferGraphics);
            return;
        }
        if (elapsed < kickStepTime * 3 + kickFlightTime) {
            drawSprite(targetX - 12, y - 11, 131101, g, backBufferGraphics);
            return;
        }
        if (elapsed < kickStepTime * 4 + kickFlightTime) {
            drawSprite(targetX - 5, y - 5, 131100, g, backBufferGraphics);
            waitFor(2000L);
            return;
        }
        if (isWaiting()) {
            drawSprite(targetX - 5, y - 5, 131100, g, backBufferGraphics);
            return;
        }
        drawSprite(targetX - 5, y - 5, 131100, g, backBufferGraphics);
        showingSetResult = false;
        // The set is counted only now, after the animation and wait.
        if (!playerWon) {
            opponentSets++;
            if (gameMode == 2) {
                roundState = 16;
                prepareSetText(false);
            } else if (roundState == 5) {
                roundState = 7;
                prepareWinText();
                if (currentLevel >= 3) {
                    roundState = 12;
                    prepareFinalText();
                    newMatchPending = true;
                }
            } else {
                roundState = 8;
                prepareLoseText();
            }
            setIndex++;
            return;
        }
        playerSets++;
        if (gameMode == 2) {
            roundState = 16;
            prepareSetText(true);
        } else {
            prepareWinText();
            roundState = 7;
            if (currentLevel >= 3) {
                roundState = 12;
                prepareFinalText();
                newMatchPending = true;
            }
        }
        setIndex++;
    }

    /**
     * Starts or restarts a pause ending millis from now.
     */
    public final void waitFor(long millis) {
        waitUntil = System.currentTimeMillis() + millis;
    }

    /**
     * Holding select (bit 0x10) ends the wait at once.
     */
    public final boolean isWaiting() {
        if ((keys & 0x10) != 0) {
            waitUntil = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() < waitUntil) {
            return true;
        }
        return false;
    }

    /**
     * Draws the score panel at x, y with names, scores and set markers. While scoreAnimating it
     * rolls the scoring side's digit and, when the roll ends, adds the point for real.
     */
    public final void drawScoreboard(Graphics graphics, int x, int y, boolean withTitle) {
        drawScorePanel(graphics, x, y, withTitle);
        graphics.setColor(-1);
        graphics.setFont(fontBody);
        if (withTitle) {
            StringBuffer title = copyText(gameMode == 1 ? 29 : 49);
            replacePlaceholder('m', String.valueOf(gameMode == 1 ? currentLevel + 1 : setIndex + 1), title);
            drawText(graphics, title.toString(), x + 6, y + rowTextOffset + 2, 20);
        } else {
            y -= arrowShift;
        }
        drawText(graphics, levelName(), 6 + x, row2Y + y + 2, 20);
        drawText(graphics, getText(44).toString(), 6 + x, row3Y + y + 2, 20);
        int shownOpponentScore = this.opponentScore;
        int shownPlayerScore = this.playerScore;
        int opponentShift = 0;
        int playerShift = 0;
        // Points were taken back in updateGame, so the roll moves the old value up and out and
        // brings the new one up into its clipped row. With 800 ms and underlineH 15, t 200 draws
        // the old digit 7 px up and t 600 the new one 8 px down.
        if (scoreAnimating) {
            int t = (int) (System.currentTimeMillis() - roundStartTimestamp);
            if (roundState != 5 && roundState != 4) {
                if (roundState == 3 || roundState == 2) {
                    if (t < scoreAnimTime / 2) {
                        hideBannerLetter = true;
                        opponentShift = -Math.min(t, scoreAnimTime) * underlineH / (scoreAnimTime / 2);
                    } else {
                        opponentShift = -(Math.min(t, scoreAnimTime) - scoreAnimTime / 2) * underlineH
                                / (scoreAnimTime / 2) + underlineH;
                        shownOpponentScore++;
                    }
                }
            } else if (t < scoreAnimTime / 2) {
                playerShift = -Math.min(t, scoreAnimTime) * underlineH / (scoreAnimTime / 2);
            } else {
                playerShift = -(Math.min(t, scoreAnimTime) - scoreAnimTime / 2) * underlineH / (scoreAnimTime / 2)
                        + underlineH;
                shownPlayerScore++;
            }
            // The real score changes only here, when the roll ends, and bannerFinished lets
            // paintBanner continue.
            if (t >= scoreAnimTime) {
                scoreAnimating = false;
                roundStartTimestamp = System.currentTimeMillis();
                if (roundState != 5 && roundState != 4) {
                    this.opponentScore++;
                } else {
                    this.playerScore++;
                }
                bannerFinished = true;
            }
        }
        // Each digit is clipped to its own row so the roll stays inside it.
        graphics.setClip(scoreX + x, row2Y + y, 176, underlineH);
        drawText(graphics, String.valueOf(shownOpponentScore), scoreX + x, row2Y + y + opponentShift + 2, 20);
        graphics.setClip(scoreX + x, row3Y + y, 176, underlineH);
        drawText(graphics, String.valueOf(shownPlayerScore), scoreX + x, row3Y + y + playerShift + 2, 20);
        graphics.setClip(0, 0, 176, 208);
        // The first marker changes for one set won, the second for two; mode 1 shows only the
        // first.
        drawSprite(98 + x, arrowRowA + y, opponentSets == 0 ? 131120 : 131100, graphics, backBufferGraphics);
        drawSprite(98 + x, arrowRowB + y, playerSets == 0 ? 131120 : 131100, graphics, backBufferGraphics);
        if (gameMode == 1) {
            return;
        }
        drawSprite(114 + x, arrowRowA + y, opponentSets == 2 ? 131100 : 131120, graphics, backBufferGraphics);
        drawSprite(114 + x, arrowRowB + y, playerSets == 2 ? 131100 : 131120, graphics, backBufferGraphics);
    }

    public final String currentLevelName() {
        int textId = -10;
        switch (currentLevel) {
            case 0:
                textId = 60;
                break;
            case 1:
                textId = 63;
                break;
            case 2:
                textId = 66;
                break;
            case 3:
                textId = 69;
                break;
            case 4:
                textId = 72;
                break;
            case 5:
                textId = 75;
                break;
            default:
                break;
        }
        return getText(textId).toString();
    }

    /**
     * Sets who serves at the start of a set, then serves: mode 1 side 1 at 0-0; mode 2 side 2 at
     * the start of the second set and side 1 at the first and third. Otherwise servingSide keeps
     * what updateGame left after the last point.
     */
    public final void serve() {
        pointScored = false;
        if (gameMode == 1 && opponentScore + playerScore == 0) {
            servingSide = 1;
        } else if (gameMode == 2 && opponentScore + playerScore == 0 && opponentSets + playerSets == 1) {
            servingSide = 2;
        } else if (gameMode == 2 && opponentScore + playerScore == 0
                && (opponentSets + playerSets == 0 || opponentSets + playerSets == 2)) {
            servingSide = 1;
        }
        gameWorld.serve(servingSide);
    }

    public final void addScore(boolean won) {
        setScore = 10 * playerScore * (currentLevel + 1);
        if (won) {
            setScore += 100 * (currentLevel + 1) - hitCount;
        }
        totalScore += setScore;
    }

    public final void updateGame() {
        if (roundState == 1) {
            if (isWaiting()) {
                return;
            }
            if (pointScored) {
                return;
            }
            switch (gameWorld.phase) {
                case GameWorld.PHASE_NORMAL:
                    if (!pointScored) {
                        gameWorld.update(inputDirection);
                        return;
                    }
                    break;
                case GameWorld.PHASE_PLAYER_POINT:
                    servingSide = 2;
                    bannerFinished = false;
                    pointScored = true;
                    playerScore++;
                    scoreAnimPending = true;
                    if (playerScore >= 9) {
                        roundState = 5;
                        bannerSprites = playerPointBanner;
                        playerWonSet = true;
                        addScore(true);
                        hitCount = 0;
                        System.out.println("test code 2");
                        codeLevel = currentLevel + 1;
                        System.out.println("change codeScore");
                        codeScore = totalScore;
                    } else {
                        roundState = 4;
                        bannerSprites = playerPointBanner;
                    }
                    playerScore--;
                    playEffect(pointSound(), bannerSoundParam());
                    roundStartTimestamp = System.currentTimeMillis();
                    return;
                case GameWorld.PHASE_OPPONENT_POINT:
                    servingSide = 1;
                    bannerFinished = false;
                    pointScored = true;
                    opponentScore++;
                    scoreAnimPending = true;
                    if (opponentScore >= 9) {
                        roundState = 3;
                        bannerSprites = opponentPointBanner;
                        playerWonSet = false;
                        addScore(false);
                        hitCount = 0;
                        if (gameMode == 1) {
                            newMatchPending = true;
                        }
                    } else {
                        roundState = 2;
                        bannerSprites = opponentPointBanner;
                    }
                    opponentScore--;
                    playEffect(pointSound(), bannerSoundParam());
                    roundStartTimestamp = System.currentTimeMillis();
                    break;
                default:
                    break;
            }
        }
    }

    public final int pointSound() {
        if (servingSide == 2) {
            return 2;
        }
        return 1;
    }

    public final int bannerSound() {
        if (gameMode == 2 && (opponentSets == 1 && opponentScore >= 8 || playerSets == 1 && playerScore >= 8)) {
            if (opponentScore >= 8) {
                return 7;
            }
            return 8;
        }
        if (gameMode == 1 && playerScore >= 8 && currentLevel == 3) {
            return 11;
        }
        if (opponentScore < 8 && playerScore < 8) {
            if (servingSide == 2) {
                return 2;
            }
            return 1;
        }
        if (servingSide == 2) {
            return 6;
        }
        return 5;
    }

    public final boolean isMatchPoint() {
        if (opponentScore < 8 && playerScore < 8) {
            return false;
        }
        return true;
    }

    public final int bannerSoundParam() {
        switch (pointSound()) {
            case 1:
            case 2:
                return -1;
            case 7:
            case 8:
            case 11:
                return -1;
            default:
                return -1;
        }
    }

    public final void handleGameInput() {
        if (newKeys != 0) {
            if (newKeys == cheatSequence[cheatProgress]) {
                cheatProgress++;
            } else {
                cheatProgress = 0;
            }
            if (cheatSequence[cheatProgress] == -1) {
                debugOverlay = !debugOverlay;
                cheatProgress = 0;
            }
        }
        switch (roundState) {
            case 1:
                if ((keys & 1) != 0) {
                    inputDirection = 1;
                    return;
                }
                if ((keys & 2) != 0) {
                    inputDirection = 2;
                    return;
                }
                if ((newKeys & 0x10) == 0 && ((newKeys & 4) == 0 || (newKeys & 0x1000) != 0)) {
                    if ((newKeys & 0x20) != 0) {
                        openPauseMenu();
                        return;
                    }
                    if ((newKeys & 0x40) != 0) {
                        return;
                    }
                    if (newKeys == 4104 && debugOverlay) {
                        inputDirection = 8;
                        return;
                    }
                    if (newKeys == 4100 && debugOverlay) {
                        inputDirection = 16;
                        return;
                    }
                    inputDirection = 0;
                    return;
                }
                inputDirection = 4;
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 7:
                if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                    break;
                }
                saveSettings();
                break;
            case 8:
                break;
            case 10:
                if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                    return;
                }
                if (unlockLevel()) {
                    roundState = 15;
                    prepareUnlockText();
                    return;
                }
                saveSettings();
                loadMenuResources();
                setState(12);
                selectedItem = currentLevel;
                return;
            case 11:
                if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                    return;
                }
                loadMenuResources();
                setState(12);
                selectedItem = currentLevel;
                return;
            case 12:
                if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                    return;
                }
                loadMenuResources();
                setState(11);
                return;
            case 14:
                if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                    return;
                }
                opponentSets = 0;
                playerSets = 0;
                roundState = 0;
                introSoundPending = true;
                roundStartTimestamp = System.currentTimeMillis();
                return;
            case 15:
                if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                    return;
                }
                loadMenuResources();
                setState(12);
                if (progress[1] == 0) {
                    selectedItem = 5;
                    char[] code = buildAccessCode();
                    for (int i = 0; i < code.length; i++) {
                        progress[12 + i] = (byte) code[i];
                    }
                } else {
                    selectedItem = 4;
                    char[] code = buildAccessCode();
                    for (int i = 0; i < code.length; i++) {
                        progress[8 + i] = (byte) code[i];
                    }
                }
                saveSettings();
                return;
            case 16:
                if ((newKeys & 0x40) == 0 && (newKeys & 0x10) == 0) {
                    return;
                }
                if (gameMode == 2) {
                    setResults[2 * (setIndex - 1)] = opponentScore;
                    setResults[2 * (setIndex - 1) + 1] = playerScore;
                }
                opponentScore = 0;
                playerScore = 0;
                if (opponentSets <= 1 && playerSets <= 1) {
                    roundState = 0;
                    introSoundPending = true;
                    roundStartTimestamp = System.currentTimeMillis();
                } else {
                    opponentScore = 0;
                    playerScore = 0;
                    if (gameMode == 2) {
                        if (opponentSets > 1) {
                            roundState = 11;
                            prepareMatchLostText();
                            newMatchPending = true;
                        } else {
                            newMatchPending = true;
                            roundState = 10;
                            prepareMatchWonText();
                        }
                    } else if (opponentSets > 1) {
                        newMatchPending = true;
                        loadMenuResources();
                        setState(5);
                    } else {
                        roundState = currentLevel >= 3 ? (byte) 12 : (byte) 14;
                    }
                }
                roundStartTimestamp = System.currentTimeMillis();
                return;
            default:
                if ((newKeys & 0x20) != 0) {
                    openPauseMenu();
                }
                return;
        }
        if ((newKeys & 0x40) != 0 || (newKeys & 0x10) != 0) {
            if (opponentScore >= 9) {
                loadMenuResources();
                setState(5);
                playerScore = 0;
                opponentScore = 0;
                roundStartTimestamp = System.currentTimeMillis();
            } else {
                if (currentLevel < 3) {
                    playerScore = 0;
                    opponentScore = 0;
                }
                currentLevel++;
                roundState = currentLevel > 3 ? (byte) 12 : (byte) 14;
                if (roundState != 14) {
                    prepareFinalText();
                    newMatchPending = true;
                }
                if (currentLevel > 3) {
                    currentLevel = 3;
                }
                if (currentLevel <= 3) {
                    gameWorld.setLevel(currentLevel);
                }
                roundStartTimestamp = System.currentTimeMillis();
            }
        }
    }

    public final boolean unlockLevel() {
        if (progress[currentLevel + 2] != 1) {
            progress[currentLevel + 2] = 1;
            int completed = 0;
            if (progress[0] == 1) {
                for (int i = 0; i < 4; i++) {
                    if (progress[2 + i] == 1) {
                        completed++;
                    }
                }
                if (completed >= 3) {
                    progress[0] = 0;
                    playEffect(12, -1);
                    return true;
                }
                return false;
            }
            if (progress[1] == 1) {
                for (int i = 0; i < 5; i++) {
                    if (progress[2 + i] == 1) {
                        completed++;
                    }
                }
                if (completed >= 5) {
                    progress[1] = 0;
                    playEffect(12, -1);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final int spriteSetCount() {
        return 14;
    }

    public final boolean loadNextSpriteSet() {
        if (spriteSlots[spriteLoadIndex] >= 0) {
            loadSpriteSetInto(spriteLoadIndex, spriteSlots[spriteLoadIndex]);
        }
        spriteLoadIndex++;
        if (spriteLoadIndex == 14) {
            return true;
        }
        return false;
    }

    public final void unloadSpriteSet(int set) {
        byte slot;
        if ((slot = spriteSlots[set]) >= 0) {
            spriteImages[slot] = null;
            frameOffsetY[slot] = null;
            frameOffsetX[slot] = null;
            frameHeight[slot] = null;
            frameWidth[slot] = null;
            frameY[slot] = null;
            frameX[slot] = null;
            spriteSlots[set] = -1;
            System.gc();
        }
    }

    public final int loadSpriteSet(int set) {
        if (spriteSlots[set] > 0) {
            return spriteSlots[set];
        }
        for (int slot = 1; slot < 14; slot++) {
            if (spriteImages[slot] == null) {
                return loadSpriteSetInto(set, slot);
            }
        }
        return loadSpriteSetInto(set, 0);
    }

    public final int loadSpriteSetInto(int set, int slot) {
        if (spriteSlots[set] == (byte) slot && spriteImages[slot] != null) {
            return slot;
        }
        boolean loaded = false;
        // retries until the set has been read
        while (!loaded) {
            for (int i = 0; i < 14; i++) {
                if (spriteSlots[i] == slot) {
                    spriteSlots[i] = -1;
                }
            }
            spriteImages[slot] = null;
            frameOffsetY[slot] = null;
            frameOffsetX[slot] = null;
            frameHeight[slot] = null;
            frameWidth[slot] = null;
            frameY[slot] = null;
            frameX[slot] = null;
            System.gc();
            try {
                InputStream stream = getClass().getResourceAsStream("D0");
                stream.skip(513L);
                int firstFrame = 0;
                for (int i = 0; i < set; i++) {
                    firstFrame += stream.read() | stream.read() << 8;
                }
                int frames = stream.read() | stream.read() << 8;
                for (int i = 0; i < (14 - set - 1) * 2; i++) {
                    stream.read();
                }
                stream.skip(firstFrame * 12);
                frameX[slot] = new short[frames];
                frameY[slot] = new short[frames];
                frameWidth[slot] = new short[frames];
                frameHeight[slot] = new short[frames];
                frameOffsetX[slot] = new short[frames];
                frameOffsetY[slot] = new short[frames];
                for (int i = 0; i < frames; i++) {
                    frameX[slot][i] = (short) stream.read();
                    frameX[slot][i] |= stream.read() << 8;
                    frameY[slot][i] = (short) stream.read();
                    frameY[slot][i] |= stream.read() << 8;
                    frameWidth[slot][i] = (short) stream.read();
                    frameWidth[slot][i] |= stream.read() << 8;
                    frameHeight[slot][i] = (short) stream.read();
                    frameHeight[slot][i] |= stream.read() << 8;
                    frameOffsetX[slot][i] = (short) stream.read();
                    frameOffsetX[slot][i] |= stream.read() << 8;
                    frameOffsetY[slot][i] = (short) stream.read();
                    frameOffsetY[slot][i] |= stream.read() << 8;
                }
                stream.close();
                spriteImages[slot] = Image.createImage("/Z/BS" + set + ".png");
                loaded = true;
                spriteSlots[set] = (byte) slot;
            } catch (Exception e) {
                loaded = false;
            }
        }
        return slot;
    }

    public final int spriteWidth(int sprite) {
        int set = sprite >> 16;
        int frame = sprite & 0xffff;
        int slot;
        if ((slot = spriteSlots[set]) < 0) {
            slot = loadSpriteSetInto(set, 0);
        }
        return frameWidth[slot][frame] & 0x7fff;
    }

    public final int spriteHeight(int sprite) {
        int set = sprite >> 16;
        int frame = sprite & 0xffff;
        int slot;
        if ((slot = spriteSlots[set]) < 0) {
            slot = loadSpriteSetInto(set, 0);
        }
        return frameHeight[slot][frame] & 0x7fff;
    }

    public final void setSpriteClip(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /** Draws a sprite; the id holds the sprite set in the high 16 bits and the frame in the low 16 bits. */
    public final void drawSprite(int x, int y, int sprite, Graphics graphics, Graphics unused) {
        int set = sprite >> 16;
        int frame = sprite & 0xffff;
        int slot;
        if ((slot = spriteSlots[set]) < 0) {
            slot = loadSpriteSetInto(set, 0);
        }
        int transform = Sprite.TRANS_NONE;
        // the top bit of the width marks a mirrored frame
        if ((frameWidth[slot][frame] & 0x8000) != 0) {
            transform = Sprite.TRANS_MIRROR;
        }
        int left = x - frameOffsetX[slot][frame];
        int top = y - frameOffsetY[slot][frame];
        int drawX = left;
        int drawY = top;
        int width = frameWidth[slot][frame] & 0x7fff;
        int height = frameHeight[slot][frame] & 0x7fff;
        if (drawX + width > clipX + clipWidth) {
            width = clipX + clipWidth - drawX;
        }
        if (drawY + height > clipY + clipHeight) {
            height = clipY + clipHeight - drawY;
        }
        if (drawX < clipX) {
            width -= clipX - drawX;
            drawX = clipX;
        }
        if (drawY < clipY) {
            height -= clipY - drawY;
            drawY = clipY;
        }
        if (width > 0 && height > 0) {
            if (transform != Sprite.TRANS_NONE) {
                graphics.drawRegion(spriteImages[slot],
                        frameX[slot][frame] + ((frameWidth[slot][frame] & 0x7fff) - drawX + left) - width,
                        frameY[slot][frame] + drawY - top, width, height, transform, drawX, drawY, 0);
                return;
            }
            graphics.drawRegion(spriteImages[slot], frameX[slot][frame] + drawX - left,
                    frameY[slot][frame] + drawY - top, width, height, transform, drawX, drawY, 0);
        }
    }

    public final void changeLanguage(int newLanguage) {
        if (language != newLanguage) {
            unloadTexts();
            language = (byte) newLanguage;
            reloadTexts();
        }
    }

    public final int textSetCount() {
        return 1;
    }

    public final boolean loadNextTextSet() {
        if (textSlots[textLoadIndex] != -1) {
            loadTextSetInto(textLoadIndex, textSlots[textLoadIndex]);
        }
        if (textLoadIndex == 0 && textSlots[0] == -2) {
            loadCommonTexts();
        }
        textLoadIndex++;
        if (textLoadIndex == 1) {
            return true;
        }
        return false;
    }

    public final void unloadTexts() {
        if (textSets == null) {
            return;
        }
        for (int i = 0; i < 1; i++) {
            if (textSets != null && textSets[i] != null) {
                for (int j = 0; j < textSets[i].length; j++) {
                    textSets[i][j] = null;
                }
                textSets[i] = null;
            }
        }
        textSets = null;
        System.gc();
    }

    public final void reloadTexts() {
        for (int i = 0; i < 1; i++) {
            if (textSlots[i] != -1) {
                loadTextSetInto(i, textSlots[i]);
            }
        }
        if (textSlots[0] == -2) {
            loadCommonTexts();
        }
    }

    public final int loadCommonTexts() {
        loadTextSetInto(-2, 0);
        return 5;
    }

    /** Returns a text; the id holds the text set in the high 16 bits and the index in the low 16 bits. */
    public final StringBuffer getText(int id) {
        int set = id >> 16;
        int slot;
        if ((slot = textSlots[set]) < 0) {
            slot = loadTextSetInto(set, 0);
        }
        return textSets[slot][id & 0xffff];
    }

    public final int loadTextSet(int set) {
        if (textSlots[set] > 0) {
            return textSlots[set];
        }
        return loadTextSetInto(set, 0);
    }

    public final int loadTextSetInto(int set, int slot) {
        if (textSets == null) {
            textSets = new StringBuffer[1][];
        }
        for (int i = 0; i < 1; i++) {
            if (textSlots[i] == slot) {
                textSlots[i] = -1;
            }
        }
        if (textSets[slot] != null) {
            for (int i = 0; i < textSets[slot].length; i++) {
                textSets[slot][i] = null;
            }
            textSets[slot] = null;
            System.gc();
        }
        try {
            int offset = 1957;
            int file = 1957;
            int count = 5;
            InputStream stream = getClass().getResourceAsStream("D0");
            stream.skip(20018L);
            if (set != -2) {
                stream.read();
                for (int i = 0; i <= set; i++) {
                    count = stream.read();
                    int lang;
                    for (lang = 0; lang <= language; lang++) {
                        file = stream.read();
                        offset = stream.read() | stream.read() << 8;
                    }
                    for (; lang < 5; lang++) {
                        stream.read();
                        stream.read();
                        stream.read();
                    }
                }
            } else {
                file = stream.read();
            }
            stream.close();
            InputStream textStream = getClass().getResourceAsStream("D" + file);
            textStream.skip(offset);
            textSets[slot] = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                textSets[slot][i] = new StringBuffer();
                for (int c = textStream.read(); c != 0; c = textStream.read()) {
                    textSets[slot][i].append((char) c);
                }
            }
            textStream.close();
        } catch (Exception e) {
        }
        if (set >= 0) {
            textSlots[set] = (byte) slot;
        }
        return slot;
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        currentLevel = 0;
        servingSide = 1;
        cheatProgress = 0;
        gameMode = -1;
        opponentScore = 0;
        playerScore = 0;
        opponentSets = 0;
        playerSets = 0;
        hitCount = 0;
        totalScore = 0;
        setScore = 0;
        setResults = new byte[6];
        inputDirection = 0;
        setIndex = 0;
        codeLevel = -1;
        codeScore = -1;
        roundStartTimestamp = 0L;
        introSoundPending = false;
        currentMusic = 0;
        opponentFlash = false;
        playerFlash = false;
        ballFlash = false;
        introLoops = 0;
        showingSetResult = false;
        bannerIndex = 0;
        bannerFinished = false;
        hideBannerLetter = false;
        playerWonSet = false;
        waitUntil = System.currentTimeMillis();
        pointScored = false;
        scoreAnimPending = false;
        scoreAnimating = false;
        activeKeyMapId = -1;
        wantedKeyMapId = -1;
        currentKeyMap = menuKeyMap;
        lastFpsTime = System.currentTimeMillis();
        fpsFrames = 0;
        fpsTime = 0;
        fps = 0;
        spriteLoadIndex = 0;
        textLoadIndex = 0;
        rightLabel = null;
        leftLabel = null;
        this.midlet = midlet;
    }

    public final void run() {
        setFullScreenMode(true);
        Graphics graphics = getGraphics();
        // The loop ends when midlet.state becomes APP_OFF, which the back key in the main and pause
        // menus sets. The sounds are then stopped before the MIDlet is destroyed.
        while (midlet.state != GameMidlet.APP_OFF) {
            if (isShown()) {
                frameStart = System.currentTimeMillis();
                paintFrame(graphics);
                flushGraphics();
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < frameDelay) {
                    try {
                        synchronized (this) {
                            wait(frameDelay - frameTime);
                        }
                        frameTime = System.currentTimeMillis() - frameStart;
                    } catch (Exception e) {
                    }
                }
            }
            Thread.yield();
        }
        stopAllSounds();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    public final void hideNotify() {
        unloadSet(true);
        loadFlags &= ~1;
        loadProgress = 0;
        wasHidden = true;
        frameCounter = -1;
        hideCount++;
    }

    public final void showNotify() {
        loadFlags &= ~1;
        loadedSounds = 0;
        loadProgress = 0;
        frameCounter = -1;
    }

    public final void initResources() {
        this.curSoundsSet = -1;
        try {
            InputStream stream = getClass().getResourceAsStream("SB");
            setsCount = (byte) stream.read();
            short tableSize = readShort(stream);
            setTable = new byte[tableSize];
            readBytes(stream, setTable, 0, tableSize);
            soundsCount = (byte) stream.read();
            soundFlags = new byte[soundsCount];
            readBytes(stream, soundFlags, 0, soundsCount);
            sndOffsetsAndSize = new short[soundsCount << 1];
            readShorts(stream, sndOffsetsAndSize, 0, soundsCount << 1);
            int count = stream.read();
            stringsBuffers = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                stringsBuffers[i] = new StringBuffer();
                for (int c = stream.read(); c != 0; c = stream.read()) {
                    stringsBuffers[i].append((char) c);
                }
            }
            System.out.println("");
            stream.close();
        } catch (Exception e) {
        }
        allocatePlayers(2, soundsCount);
        pressedQueue = new int[16];
        releasedQueue = new int[16];
        resetKeys();
        setSpriteClip(0, 0, 176, 208);
        spriteSlots = new byte[14];
        frameX = new short[14][];
        frameY = new short[14][];
        frameWidth = new short[14][];
        frameHeight = new short[14][];
        frameOffsetX = new short[14][];
        frameOffsetY = new short[14][];
        spriteImages = new Image[14];
        int i = 0;
        while (i < 14) {
            spriteSlots[i++] = -1;
        }
        textSlots = new byte[1];
        language = 0;
        int j = 0;
        while (j < 1) {
            textSlots[j++] = -1;
        }
        texts = new StringBuffer[20];
        keyMap = defaultKeyMap;
    }

    public final void paintFrame(Graphics graphics) {
        frameCounter++;
        this.g = graphics;
        backBufferGraphics = graphics;
        g.setClip(0, 0, 176, 208);
        if (loadFlags != 7) {
            if (frameCounter == 0) {
                g.setColor(-1);
                g.fillRect(0, 0, 176, 208);
            }
            if (frameDelay != 0L) {
                prevFrameDelay = frameDelay;
            }
            frameDelay = 0L;
            // With no current sound set, soundCount() is 0 and loadNextSound returns true at once,
            // so the first load counts 14 sprite sets plus 1 text set.
            int total = spriteSetCount() + textSetCount() + soundCount();
            if ((loadFlags & 1) == 0 && loadNextSound()) {
                loadProgress = soundCount() - 1;
                loadFlags |= 1;
            }
            if ((loadFlags & 2) == 0) {
                if (loadProgress < soundCount()) {
                    loadProgress = soundCount();
                }
                if (loadNextSpriteSet()) {
                    loadProgress = spriteSetCount() - 1;
                    loadProgress += soundCount();
                    loadFlags |= 2;
                }
            } else if ((loadFlags & 4) == 0) {
                if (loadProgress < soundCount() + spriteSetCount()) {
                    loadProgress = soundCount() + spriteSetCount();
                }
                if (loadNextTextSet()) {
                    loadFlags |= 4;
                }
            }
            if (loadFlags == 7) {
                loadProgress = total - 1;
                frameCounter = -1;
                frameDelay = prevFrameDelay;
            }
            loadProgress++;
            drawProgressBar(0, 188, 176, 20, loadProgress, total, 16761135, 14363923, g);
        } else {
            int hides = hideCount;
            if (wasHidden) {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                resetKeys();
                frameCounter = 0;
            }
            if (firstFrame) {
                vibrationSupported = false;
                System.out.println("Vibration not supported");
                AccessCode.init();
                frameDelay = 55L;
                init();
                texts = new StringBuffer[]{new StringBuffer("01.21.00")};
                initLayout();
                System.out.println("Profile : 176_220");
                System.out.println("Resolution : 176x208");
                firstFrame = false;
                return;
            }
            keyMap = currentKeyMap;
            updateKeys();
            if (menuState == 10) {
                wantedKeyMapId = 3;
            } else if (menuState == 6) {
                wantedKeyMapId = 2;
            } else if (menuState != 7) {
                wantedKeyMapId = 1;
            } else {
                wantedKeyMapId = 0;
            }
            if (wantedKeyMapId != activeKeyMapId) {
                switch (wantedKeyMapId) {
                    case 0:
                        keyMap = currentKeyMap = codeEntryKeyMap;
                        break;
                    case 1:
                        keyMap = currentKeyMap = menuKeyMap;
                        break;
                    case 2:
                        keyMap = currentKeyMap = optionsKeyMap;
                        break;
                    case 3:
                        keyMap = currentKeyMap = gameKeyMap;
                        break;
                    default:
                        break;
                }
                updateKeys();
                resetKeys();
                updateKeys();
                activeKeyMapId = wantedKeyMapId;
            }
            if (resumed) {
                resumed = false;
                wasHidden = false;
            }
            if (wasHidden) {
                System.out.println("IncomingCall");
                if (menuState == 10) {
                    openPauseMenu();
                }
            }
            try {
                frameCount++;
                handleInput();
                updateState();
                paintState();
            } catch (Exception e) {
                System.out.println("Exeption");
                System.out.println(e);
            }
            long elapsed = System.currentTimeMillis() - lastFpsTime;
            fpsTime = (int) (fpsTime + elapsed);
            fpsFrames++;
            if (fpsFrames >= 10) {
                fps = 1000 * fpsFrames / fpsTime;
                fpsFrames = 0;
                fpsTime = 0;
            }
            if (debugOverlay) {
                g.setColor(1245300);
                g.fillRect(0, 0, g.getFont().stringWidth("00"), g.getFont().getHeight());
                g.setColor(16777215);
                drawText(g, String.valueOf(fps), 0, 0, 20);
            }
            lastFpsTime += elapsed;
            if (hides == hideCount) {
                wasHidden = false;
            }
        }
        if (frameCounter == 0) {
            if (rightLabel != null || leftLabel != null) {
                g.setColor(-1);
                g.setClip(0, 192, 176, 16);
                g.fillRect(0, 192, 176, 16);
                g.setColor(0);
                textFont = Font.getFont(0, 0, 8);
                g.setFont(textFont);
            }
            if (rightLabel != null) {
                g.drawString(rightLabel.toString(), 174, 194, 24);
            }
            if (leftLabel != null) {
                g.drawString(leftLabel.toString(), 2, 194, 20);
            }
        }
        this.g = null;
        backBufferGraphics = null;
    }
}
