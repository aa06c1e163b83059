/*
 * Runs the whole game on one MIDP GameCanvas. The constructor starts a worker thread that boots
 * the resources and then forces a paint roughly every 83 ms through repaint and serviceRepaints.
 * Each paint dispatches on the static state number to one screen method: boot pictures, menus,
 * level select, play, pause, story, results or messages. Nearly all data lives in static fields
 * shared by every method: chunks read by loadDataFile, text banks read through bankString, a tile
 * map rendered into a 140 by 120 wrap-around back buffer, Sprite pools, and an eight-entry stack
 * that returns menus to the screen they came from. A play frame runs updateActors (or the cutscene
 * script in advanceTasks), then updateCamera, updateView and drawHud. Key events only set bit
 * masks, which paint turns into held and newly pressed bits; settings, unlocks and scores persist
 * in one record through saveRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class GameCanvasScreen extends GameCanvas implements Runnable
{

    static Random rng = new Random();

    /**
     * Application property whose value helpScreen prints after "v " on the first help page.
     */
    public static String versionKey = "MIDlet-Version";

    /**
     * Record store that saveRecords opens, creating it if needed; only the first record its
     * enumeration returns is read or written.
     */
    private static String recordName = "POPWW";

    /**
     * Screen number dispatched by paint; 0 ends the run loop, which then saves and exits. Numbers
     * used here: 1 and 2 boot pictures, 4 loading bar, 5 press-a-key title, 6 menuScreen, 7
     * highScoreScreen, 8 itemViewerScreen, 9 extrasScreen, 10 helpScreen, 12 levelSelectScreen, 15
     * levelIntroScreen, 16 gameScreen, 17 pauseScreen, 18 storyScreen, 19 resultsScreen, 20
     * messageScreen and 21 promptScreen.
     */
    static int state;
    /**
     * Screen restored when a timed message ends or a prompt is confirmed.
     */
    static int messageReturnState;
    /**
     * Frames since the current screen began. Most screens build their picture when it reaches 1,
     * or 0 for screens entered with -1. They force a rebuild by setting it back to that value.
     */
    static int screenTick = 0;
    /**
     * Set by pauseGame; while true, paint returns after updating the key edges and run skips
     * flushFrame, so nothing advances until restoreDisplay clears it.
     */
    static boolean paused = false;
    /**
     * True for the length of a paint call so that a nested call returns at once instead of drawing
     * over the same shared state twice.
     */
    static boolean painting = false;
    /**
     * Splash picture from /d1 chunk 1; boot drops it after the splash so its memory can be
     * reclaimed.
     */
    static SpriteSheet splashFrames;
    static SpriteSheet titleFrames;
    static SpriteSheet font;
    /**
     * Sheets from /s0. Sheet 0 is drawn behind menus and the loading bar, sheet 1 holds the play
     * HUD parts, and sheet 2 holds the dividers and frames used by most screens. Slot 3 holds a
     * story picture only while storyScreen draws it.
     */
    static SpriteSheet[] spriteSheets;
    /**
     * The two tile sheets of the current map; buildTileImages clears both once every tile image
     * exists.
     */
    static SpriteSheet[] tileSheets;
    /**
     * Fifteen sheets from /s2, cached once during loading. Sheet 6 supplies page arrows and HUD
     * icons, and sheet 12 supplies the blinking icon.
     */
    static SpriteSheet[] playSheets;
    /**
     * Shared with Sprite through Sprite.camera. Its posX and posY hold the negated view offset in
     * 8.8 fixed point, so they run from 0 down to the map's minimum.
     */
    static Sprite camera;
    static Sprite player;
    /**
     * 0 while playing; 1 once the player's state-9 sequence has ended, which makes gameScreen show
     * the quit or retry panel and stops the level timer.
     */
    static int finished = 0;
    /**
     * Multiplier on run's 83 ms frame period; 1 gives about 12 frames a second, and resetLevelVars
     * puts it back to 1.
     */
    static int frameDelay = 1;
    /**
     * When set, updateCamera centres on this sprite instead of the player and drops the facing
     * offset.
     */
    static Sprite viewTarget = null;
    /**
     * Saved setting toggled by menu item 13; while it is off, getItemText shows text 14 instead of
     * 13.
     */
    static boolean hintsEnabled = true;
    /**
     * Screen repaint bits, -1 meaning everything. Bits 1 and 2 mean different parts per screen:
     * background and fill in loadingBar, top and bottom band in drawTaskHud, text and clear in
     * messageScreen.
     */
    static int dirtyFlags = -1;

    // Menu layouts: title text, the entries, then the left and right soft key actions.
    // Entry flag 0x10000 marks a locked entry, 0x20000 a hidden one.
    static int[][] menuLayouts = {
            {35, 35, 33},
            {35, 1, 2, 3, 4, 5, 6, 35, 29},
            {1, 8, 7, 28, 29},
            {2, 9, 11, 13, 28, 29},
            {4, 15, 16, 17, 28, 29},
            {35, 19, 2, 17, 20, 21, 6, 28, 29},
            {22, 23, 24, 28, 29},
            {25, 26, 27, 35, 29}
    };

    /**
     * Chunks of the last file read by loadDataFile; clearDataCache sets it to null between files.
     */
    static byte[][] dataChunks;
    /**
     * Three MIDI byte streams built once from /d1; playSound rewinds the chosen one before each
     * use.
     */
    static ByteArrayInputStream[] soundStreams;
    /**
     * One slot per sound index; stopSound closes only the slot named by currentSound.
     */
    static Player[] players = new Player[3];
    /**
     * Index of the sound now playing, or -1; stopSound uses it to find the open player.
     */
    static int currentSound = -1;
    /**
     * Time of the last vibration; playSound(-1) waits at least 500 ms between vibrations.
     */
    static long lastVibrate = 0L;
    /**
     * Saved settings. Menu items 9 and 11 toggle them, and the first-run menu sets the music one.
     */
    static boolean musicEnabled = true;
    static boolean vibrateEnabled = true;
    /**
     * Frames run by the loop, used for blink timing. saveLevelState stores it and
     * restoreLevelState puts it back, so the timing repeats after a respawn.
     */
    static int frameTick;
    /**
     * Time the current frame began; waitUntil and levelIntroScreen measure from it.
     */
    static long frameStart;
    static boolean skipFrame;
    /**
     * Graphics of the paint call in progress, null otherwise. Every screen method draws through
     * it, so they may run only inside paint.
     */
    static Graphics screenGraphics;
    /**
     * Loading steps finished, or -1 when no loading bar is up; advanceProgress counts and repaints
     * only while it is 0 or more.
     */
    static int loadProgress = -1;
    /**
     * Bar blocks already drawn lit, so loadingBar fills in only the new ones.
     */
    static int loadedBar = 0;
    /**
     * Eight-entry screen stack of state, menu and cursor; stackTop -1 means empty.
     */
    static int[] stackScreens = new int[8];
    static int[] stackMenus = new int[8];
    static int[] stackCursors = new int[8];
    static int stackTop = -1;
    /**
     * Menu shown, cursor index into curLayout, and the layout array itself; the cursor counts
     * hidden entries too.
     */
    static int curMenu;
    static int cursor;
    static int[] curLayout;
    /**
     * Entries of curLayout that are not hidden, and of those the ones not locked. A layout with no
     * selectable entry leaves the cursor alone and ignores selection.
     */
    static int itemCount;
    static int selectableCount;
    /**
     * Inclusive page range of the paged screens; equal values mean the item viewer is showing one
     * page alone.
     */
    static int pageFirst = 0;
    static int pageLast = 1;
    /**
     * Current page of the paged screens, and the boot page number while state 2 is shown.
     */
    static int menuIndex;
    /**
     * False when the item viewer page is still locked; its script actors are then not drawn.
     */
    private static boolean itemsOk;
    /**
     * Levels 0 to unlockedLevel - 1 can be chosen; saveRecords keeps it between 1 and 8.
     */
    static int unlockedLevel;
    /**
     * Level being played or offered, saved with the settings; resultsScreen increments it to go
     * on.
     */
    static int selectedLevel;
    /**
     * Inputs to the results score. enterLevel(2) zeroes all four for a fresh run, while a retry
     * only adds to deathCount.
     */
    static int timeTicks;
    static int bonusCount;
    static int killCount;
    static int deathCount;
    static int score;
    /**
     * Best score per level, indexed by selectedLevel and saved as 32-bit values.
     */
    static int[] highScores = new int[8];
    /**
     * Per-level medal thresholds. A score below bronzeScores shows medal text 65, a score below
     * silverScores shows text 66, and any other score shows text 67.
     */
    static short[] bronzeScores = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
    static short[] silverScores = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
    /**
     * Makes gameScreen blank the screen once and redraw the whole HUD on the first play frame.
     */
    static boolean clearScreen;
    /**
     * Picture part, story number and current page of the story shown after a level.
     */
    static int storyImage;
    static int storyIndex;
    static int storyPage;
    /**
     * First bank 1 string of each story and its page count; story 3 starts at string 17 and shows
     * 17 to 20.
     */
    static final int[] storyFirstStrings;
    static final int[] storyPageCounts;
    /**
     * Set by resultsScreen when the score beats the stored one; this adds text 34 to the results.
     */
    static boolean newHighScore;
    /**
     * Set after the last level so that the completion prompt chains into a one-second message when
     * it is dismissed.
     */
    static boolean gameCompleted;
    /**
     * Text of the current message or prompt, its length in ms (negative means wait for a key), and
     * its start time, where -1 means not drawn yet.
     */
    private static String messageText;
    private static long messageDuration;
    private static long messageStart;
    /**
     * HUD parts drawHud must repaint, -1 meaning all. Bit 1 is the top bar, 2 the hint area,
     * 0x10000 the bottom panel or banner, 0x20000 the health bar and 0x40000 the meter.
     */
    static int redrawMask;
    /**
     * Icon drawn last in each of the three HUD slots, so an unchanged slot is not redrawn.
     */
    static int[] lastIconSlot;
    /**
     * Saved bits per finished level, the same bits as Sprite.optionMask for levels 0 to 4. A bit
     * already set stops the item viewer from opening again for that level.
     */
    static int itemsUnlocked;
    /**
     * Bank 1 hint shown in the top bar, the one drawn last, and frames left before it clears.
     */
    static int hintIndex;
    static int lastHintIndex;
    static int hintTimer;
    /**
     * Health bar length from the last draw, or -1 after a reset so the first draw does not flash.
     * The flash fields count down and mark the span to highlight.
     */
    static int lastHealthBar;
    static int healthFlash;
    static int healthFlashStart;
    static int healthFlashEnd;
    /**
     * Same cache and flash fields as the health bar, for the meter fed by player.vars[5].
     */
    static int lastMeterBar;
    static int meterFlash;
    static int meterFlashStart;
    static int meterFlashEnd;
    /**
     * Compared with Sprite.playerActive to set HUD redraw bit 0x80000.
     */
    static boolean lastPlayerActive;
    /**
     * Height step of the banner's black bars, 0 to 4, each step 6 pixels.
     */
    static int bannerState;

    /**
     * State machine for the banner animation.
     * 0 = idle, 1 = expanding, 2 = showing banner, 3 = collapsing.
     */
    static int bannerPhase;

    /** Text index of the banner to display, or -1 if none. */
    static int banner;

    /**
     * Pools filled by registerSprite: 48 backdrop and 48 scenery slots, and 128 each for actors,
     * effects, fighters and ropes. Fighters and ropes also sit in actors; flyerCount only counts.
     */
    static Sprite[] backdropActors;
    static int backdropCount;
    static Sprite[] sceneryActors;
    static int sceneryCount;
    static Sprite[] actors;
    static int actorCount;
    static Sprite[] effectActors;
    static int effectCount;
    static Sprite[] fighterActors;
    static int fighterCount;
    static int flyerCount;
    static Sprite[] ropeActors;
    static int ropeCount;

    /**
     * Flags per base tile id, /d1 chunk 11; buildTileImages copies the entries it needs into
     * tileFlags.
     */
    static byte[] tileTypeFlags;
    /**
     * Map size in cells, read from the first bytes of the level's first layer; it bounds tileAt,
     * drawTile and the scroll limits.
     */
    static int mapWidth;
    static int mapRows;
    static int mapSize;
    /**
     * Tile id lists and per-cell indices of the two layers; they exist only between loadLevelData
     * and the end of buildTileImages.
     */
    static short[] baseTileIds;
    static byte[] baseCells;
    static short[] shadeTileIds;
    static byte[] shadeCells;
    /**
     * Per map cell, index into tileImages and tileFlags, or -1 when no pair matched.
     */
    static short[] tileMap;
    /**
     * Flags per unique tile, copied from tileTypeFlags by base tile id; tileAt returns them.
     */
    static byte[] tileFlags;
    /**
     * Number of tile pairs that get an image, at most 256.
     */
    static int uniqueTiles;
    /**
     * Packed tile pairs, base id in the low 16 bits and shade id in the high 16; freed once images
     * are made.
     */
    static int[] tileKeys;
    /**
     * One 10 by 10 image per unique pair; null for pairs without a base tile and for pairs beyond
     * the first uniqueTiles.
     */
    static Image[] tileImages;

    /**
     * Map currently loaded, or -1; 8 is the item viewer backdrop.
     */
    static int levelId;
    /**
     * Maps a level number to its chunk index in /m, /lm and /l; here it is the identity.
     */
    static byte[] levelDataIndex;
    /**
     * Snapshots taken by saveLevelState, one per saved actor, with the actor id in element 0.
     */
    static int[][] savedStates;
    static int savedStateCount;
    /**
     * Level that owns the current checkpoint; unloadLevel and restoreLevelState keep or use the
     * checkpoint only while this equals selectedLevel.
     */
    static int lastLevel;
    /**
     * frameTick at the checkpoint, restored on respawn.
     */
    static int savedFrame;

    /**
     * Respawn position in 8.8 fixed point, facing, and a script command rerun after each respawn;
     * -1 for both coordinates means no checkpoint.
     */
    static int respawnX;
    static int respawnY;
    static boolean respawnFacingLeft;
    static int respawnCommand;
    /**
     * While assignIds is set, registerSprite numbers sprites from actorIdSeq. savedIds holds ids
     * removed since loading and restoreIds holds those removed when the checkpoint was taken; both
     * hold 128.
     */
    static boolean assignIds;
    static int actorIdSeq;
    static int removedCount;
    static int[] savedIds;
    static int savedCount;
    static int[] restoreIds;
    /**
     * Set to 1 when the layout contains a player record.
     */
    static int scriptRunning;

    /**
     * Level layout records and cutscene script bytes, both from /l.
     */
    static byte[] layoutBytes;
    static byte[] scriptBytes;
    /**
     * True while a script task runs; play input, the level timer and normal actor updates are
     * suspended.
     */
    static boolean inTask;
    /**
     * Letterbox wipe counter: 14 at task start, lowered by 2 per frame in drawTaskHud, 0 when
     * settled.
     */
    static int wipePhase;
    /**
     * Index of the running task, its first opcode, the end of its bytes, the next opcode, opcodes
     * run so far, and frames left to wait.
     */
    static int taskIndex;
    static int taskPos;
    static int taskEnd;
    static int scriptPos;
    static int taskSteps;
    static int taskWait;
    /**
     * Camera position during a task, moved toward the pan target over panFrames frames.
     */
    static int scrollTargetX;
    static int scrollTargetY;
    static int panDeltaX;
    static int panDeltaY;
    static int panFrames;
    /**
     * Script-created actors in 16 slots and 32 script variables; both exist only while a task
     * runs.
     */
    static Sprite[] taskActors;
    static int[] taskVars;
    /**
     * Caret x for the task hint, frames before the hint clears, and the bank 3 hint text or -1.
     */
    static int hintX;
    static int delayTicks;
    static int taskHint;
    /**
     * When true, updateCamera steps toward the given offsets instead of following the player.
     */
    static boolean cinematicMode;
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * Frames each camera-look key group has been held; the offset ramps up over the first 6
     * frames.
     */
    static int upKey;
    static int downKey;
    static int leftKey;
    static int rightKey;
    /**
     * Camera target in 8.8 fixed point; updateView clamps it to the map and eases camera.posX and
     * posY toward it.
     */
    static int camX;
    static int camY;
    /**
     * Last position passed to scrollView; drawParallax uses it to find the pixel offset inside the
     * buffer.
     */
    static int targetX;
    static int targetY;
    /**
     * Map cell at the buffer's logical top left, and the buffer column and row where that cell is
     * drawn; the buffer wraps at 14 columns and 12 rows.
     */
    static int viewCol;
    static int viewRow;
    static int wrapX;
    static int wrapY;
    /**
     * Forces scrollView to redraw all 14 by 12 tiles on its next call.
     */
    static boolean viewDirty;
    /**
     * 140 by 120 back buffer, used as the tile ring buffer during play and as a scratch picture by
     * the menus and other static screens.
     */
    static Image frameImage;
    static Graphics frameGraphics;
    /**
     * One colour map per shade palette entry, each the base palette with that shade applied; built
     * once.
     */
    static int[][] paletteMaps;
    /**
     * Scratch buffers for one 10 by 10 tile: palette indices and ARGB pixels.
     */
    static byte[] rowBuffer;
    static int[] pixelBuffer;
    /**
     * Frames of vertical shake left; updateView moves the camera by shakeTicks * 128, alternating
     * direction.
     */
    static int shakeTicks;
    /**
     * Camera position in whole world units from the last frame; a change sets cameraMoved, which
     * makes the static pools refresh their flags.
     */
    static int cameraTileX;
    static int cameraTileY;
    static boolean cameraMoved;
    /**
     * Key bits held last frame, newly pressed this frame, current, and released before any frame
     * saw them held.
     */
    static int heldKeys;
    static int pressedKeys;
    static int currentKeys;
    static int releasedKeys;
    /**
     * Frames left during which key presses are ignored.
     */
    static int inputLock;
    /**
     * Double-tap tracker. States 1, 3 and 5 are a first tap of the 0x404, 0x1010 and 0x2040
     * groups, and states 2, 4 and 6 are a second tap within 500 ms.
     */
    static int tapState;
    static long lastTapTime;
    /**
     * Five text banks of bytes and their string end offsets; bank 3 holds level text and is
     * replaced for each map.
     */
    static byte[][] textBanks;
    static short[][] textOffsets;

    static
    {
        unlockedLevel = 1;
        selectedLevel = 0;
        clearScreen = false;
        storyImage = 0;
        storyIndex = 0;
        storyPage = 0;
        storyFirstStrings = new int[] {
            10, 12, 15, 17, 21
        };
        storyPageCounts = new int[] {
            2, 3, 2, 4, 3
        };
        gameCompleted = false;
        redrawMask = -1;
        lastIconSlot = new int[] {
            0, 0, 0
        };
        itemsUnlocked = 0;
        hintIndex = -1;
        lastHintIndex = -1;
        hintTimer = 0;
        lastHealthBar = -1;
        healthFlash = 0;
        lastMeterBar = -1;
        meterFlash = 0;
        lastPlayerActive = false;
        bannerState = 0;
        bannerPhase = 0;
        banner = -1;
        tileTypeFlags = null;
        mapWidth = 0;
        mapRows = 0;
        mapSize = 0;
        baseTileIds = null;
        baseCells = null;
        shadeTileIds = null;
        shadeCells = null;
        tileMap = null;
        tileFlags = null;
        levelId = -1;
        levelDataIndex = new byte[] {
            0, 1, 2, 3, 4,
            5, 6, 7, 8
        };
        lastLevel = -1;
        respawnX = -1;
        respawnY = -1;
        respawnFacingLeft = false;
        respawnCommand = 0;
        savedIds = new int[128];
        restoreIds = new int[128];
        scriptRunning = 0;
        layoutBytes = null;
        inTask = false;
        cinematicMode = false;
        upKey = 0;
        downKey = 0;
        leftKey = 0;
        rightKey = 0;
        targetX = 0;
        targetY = 0;
        viewCol = 0;
        viewRow = 0;
        wrapX = 0;
        wrapY = 0;
        viewDirty = false;
        frameImage = null;
        frameGraphics = null;
        // 140 by 120 pixels is 14 by 12 tiles of 10 pixels, 12 columns and 24 rows more than the
        // 128 by 96 play area shows, so the screen can scroll inside it before new tiles are
        // drawn.
        frameImage = Image.createImage(140, 120);
        frameGraphics = frameImage.getGraphics();
        // A tile is 10 by 10 pixels, 100 entries.
        rowBuffer = new byte[100];
        pixelBuffer = new int[100];
        shakeTicks = 0;
        cameraTileX = -1;
        cameraTileY = -1;
        cameraMoved = true;
        heldKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
        releasedKeys = 0;
        inputLock = 0;
        tapState = 0;
        lastTapTime = 0L;
        textBanks = new byte[5][];
        textOffsets = new short[5][];
    }

    /**
     * super(false) keeps key events reaching keyPressed, the canvas becomes the current display,
     * and the worker thread starts run, which boots and then loops frames.
     */
    GameCanvasScreen()
    {
        super(false);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Clears the pause and shows the canvas again; without clearing paused, paint would keep
     * returning early.
     */
    public final void restoreDisplay()
    {
        if(paused)
        {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Only sets the flag; sound is stopped separately in hideNotify.
     */
    public final void pauseGame()
    {
        paused = true;
    }

    /**
     * Stops any sound and clears the current displayable before the application ends.
     */
    public final void stopGame()
    {
        stopSound();
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Leaving the screen stops sound and marks everything for redraw; during play it also pushes
     * play and opens pause menu 5, so the game waits paused on return.
     */
    protected final void hideNotify()
    {
        stopSound();
        dirtyFlags = -1;
        redrawMask = -1;
        switch(state)
        {
        case 16:
            pushState();
            state = 17;
            setMenuScreen(5, 1);
            break;

        default:
            break;
        }
    }

    /**
     * Sound is not resumed on return; the next playSound call starts music again.
     */
    protected final void showNotify()
    {
        stopSound();
    }

    /**
     * Reads a whole resource into dataChunks. It holds a 16-bit little-endian count, then that
     * many 32-bit little-endian boundaries, then the chunks back to back. Chunk i spans boundary i
     * to i + 1, so count boundaries give count - 1 chunks. Earlier chunks are always released
     * first.
     */
    private static final boolean loadDataFile(String res)
    {
        clearDataCache();
        try
        {
            System.gc();
            // Class.getResourceAsStream resolves a name starting with "/" from the root of the
            // application's resources; a missing resource yields null and fails on the first read.
            InputStream is = "a".getClass().getResourceAsStream(res);
            System.gc();
            int bankCount = (is.read() & 0xff) + ((is.read() & 0xff) << 8);
            int[] offsets = new int[bankCount];
            for(int i = 0; i < bankCount; i++)
            {
                offsets[i] = is.read() & 0xff;
                offsets[i] = offsets[i] | (is.read() & 0xff) << 8;
                offsets[i] = offsets[i] | (is.read() & 0xff) << 16;
                offsets[i] = offsets[i] | (is.read() & 0xff) << 24;
            }

            dataChunks = new byte[bankCount][];
            int size;
            // A chunk whose boundaries are equal, or out of order, has size 0 or less and stays
            // null.
            for(int i = 0; i < bankCount - 1; i++)
                if((size = offsets[i + 1] - offsets[i]) > 0)
                {
                    dataChunks[i] = new byte[size];
                    // readFully blocks until the whole chunk is read, or throws at end of stream,
                    // so short resources end in the catch.
                    new DataInputStream(is).readFully(dataChunks[i]);
                }

            is.close();
        }
        catch(Exception ex)
        {
            // Any failure returns false with dataChunks only partly filled; callers here ignore
            // the result.
            return false;
        }
        System.gc();
        return true;
    }

    private static final void clearDataCache()
    {
        dataChunks = null;
        System.gc();
    }

    /**
     * Drops only the cache reference; whoever took the array from readData keeps it.
     */
    private static final void releaseData(int chunk)
    {
        dataChunks[chunk] = null;
    }

    /**
     * Returns the stored array itself, so loaded sheets and banks share memory with the cache
     * until it is cleared.
     */
    private static final byte[] readData(int chunk)
    {
        return dataChunks[chunk];
    }

    /**
     * Wraps /d1 chunks 4 to 6 in streams, so it must run while /d1 is loaded. The streams keep
     * their arrays after the cache is cleared.
     */
    static final void createSoundStreams()
    {
        soundStreams = new ByteArrayInputStream[3];
        for(int i = 0; i < 3; i++)
            try
            {
                byte[] bytes = readData(4 + i);
                soundStreams[i] = new ByteArrayInputStream(bytes);
            }
            catch(Exception _ex) { }
    }

    /**
     * Sound -1 vibrates for 500 ms at most once every 500 ms when vibration is on. Indices 0 to 2
     * restart that MIDI stream from the beginning when music is on. Other negative values, such as
     * -2, play nothing.
     */
    static final void playSound(int sound)
    {
        if(sound == -1)
        {
            if(vibrateEnabled && System.currentTimeMillis() - lastVibrate > 500)
            {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                lastVibrate = System.currentTimeMillis();
            }
            return;
        }
        if(musicEnabled && sound >= 0)
            try
            {
                // Only one player is open at a time, so the previous one is closed first.
                stopSound();
                // Rewinds to the start, which ByteArrayInputStream allows at any time because its
                // mark defaults to position 0.
                soundStreams[sound].reset();
                players[sound] = Manager.createPlayer(soundStreams[sound], "audio/midi");
                // realize and prefetch before start get the player ready to play; any failure, or
                // an index above 2, is swallowed after the old sound has already stopped.
                players[sound].realize();
                players[sound].prefetch();
                players[sound].start();
                currentSound = sound;
            }
            catch(Exception _ex) { }
    }

    public static final void stopSound()
    {
        // Nothing to close when no sound has been started.
        if(currentSound < 0)
            return;
        try
        {
            if(players[currentSound] != null)
            {
                players[currentSound].close();
                players[currentSound] = null;
            }
        }
        catch(Exception _ex) { }
        // Reset even if closing failed, so the next call does not retry a broken player.
        currentSound = -1;
    }

    /**
     * Loads /d1: chunk 0 for SpriteSheet.charMap, splash, title and font sheets from 1 to 3,
     * sounds from 4 to 6, text banks 0 and 1 with their offset tables from 7 to 10, tile flags
     * from 11 and the sine table from 12. Any failure is swallowed, leaving later fields null.
     */
    private static final void loadStartupData()
    {
        try
        {
            SpriteSheet.pixelBuffer[0] = 0;
            System.gc();
            loadDataFile("/d1");
            SpriteSheet.charMap = readData(0);
            splashFrames = new SpriteSheet();
            splashFrames.load(readData(1));
            titleFrames = new SpriteSheet();
            titleFrames.load(readData(2));
            font = new SpriteSheet();
            font.load(readData(3));
            font.setLineGap(1);
            font.cacheFrames(0, 0, -1, -1);
            createSoundStreams();
            // Banks 0 and 1 come with separate offset tables. Once loadTextBank has taken the
            // arrays, the cache references are dropped.
            loadTextBank(0, readData(7), readData(8));
            releaseData(7);
            releaseData(8);
            loadTextBank(1, readData(9), readData(10));
            releaseData(9);
            releaseData(10);
            tileTypeFlags = readData(11);
            // Chunk 12 holds 181 little-endian 16-bit entries; each pair of bytes is joined low
            // byte first into Sprite.sineTable.
            Sprite.sineTable = new short[181];
            byte[] t = readData(12);
            for(int i = 0; i <= 180; i++)
                Sprite.sineTable[i] = (short)((t[2 * i + 1] & 0xff) << 8 | t[2 * i] & 0xff);

            // Arrays already taken by reference, such as charMap, tileTypeFlags and the text
            // banks, stay alive after the cache is cleared.
            clearDataCache();
        }
        catch(Exception _ex) { }
    }

    /**
     * Runs once on the worker thread before the frame loop. It loads /d1, shows each boot screen
     * by setting state and forcing a paint, and busy-waits between them with Thread.yield. Then it
     * loads the menu data under the loading bar and opens the first-run sound menu.
     */
    public final void boot()
    {
        setFullScreenMode(true);

        loadStartupData();

        long timestamp = System.currentTimeMillis();

        // State 1 paints the splash picture on black.
        state = 1;

        flushFrame();

        while(System.currentTimeMillis() - timestamp < 2000)
            Thread.yield();

        // State 2 shows boot pages 0 to 2, each bank 1 text 74 + menuIndex; page 2 adds the title
        // picture.
        state = 2;

        splashFrames = null;

        timestamp = System.currentTimeMillis();
        menuIndex = 0;
        flushFrame();
        while(System.currentTimeMillis() - timestamp < 2000)
            Thread.yield();
        while(System.currentTimeMillis() - timestamp < 2000)
            Thread.yield();

        timestamp = System.currentTimeMillis();
        menuIndex = 1;
        flushFrame();
        while(System.currentTimeMillis() - timestamp < 2000)
            Thread.yield();
        timestamp = System.currentTimeMillis();
        menuIndex = 2;
        flushFrame();
        while(System.currentTimeMillis() - timestamp < 1000)
            Thread.yield();
        System.currentTimeMillis();

        // State 4 makes every advanceProgress in loadMenuSprites repaint the loading bar.
        state = 4;

        loadMenuSprites();

        while(frameTick > 0)
        {
            timestamp = System.currentTimeMillis();
            do
                Thread.yield();
            while(System.currentTimeMillis() - timestamp < 50);
            flushFrame();
            frameTick++;
        }
        System.gc();

        // Layout 7 asks about sound. The cursor starts on entry 1 when the saved setting had music
        // on and on entry 2 otherwise, and musicEnabled stays false until action 26 or 27 answers.
        state = 6;
        int t = musicEnabled ? 1 : 2;
        musicEnabled = false;
        setMenuScreen(7, t);
        // Keeps the key that ended the boot screens from answering the first menu.
        setInputLock(10);
    }

    /**
     * Loads /s0 sheets 0, 2 and 1, then the 15 play sheets from /s2, ticking the loading bar after
     * each. Then it allocates the sprite pools and creates the camera and player.
     */
    private final void loadMenuSprites()
    {
        // Reading the saved record first restores settings, unlocks and scores before any menu is
        // drawn.
        saveRecords(false);
        System.gc();
        // From here on each advanceProgress repaints the bar.
        loadProgress = 0;
        try
        {
            loadDataFile("/s0");

            spriteSheets = new SpriteSheet[4];

            (spriteSheets[0] = new SpriteSheet()).load(readData(0)); releaseData(0);
            // Sheet 0 is drawn by loadingBar, so a full redraw follows once it exists; the same
            // holds after sheet 2.
            dirtyFlags = -1;
            advanceProgress();
            (spriteSheets[2] = new SpriteSheet()).load(readData(2)); releaseData(2);
            dirtyFlags = -1;
            advanceProgress();
            (spriteSheets[1] = new SpriteSheet()).load(readData(1)); releaseData(1);
            advanceProgress();
            clearDataCache();
        }
        catch(Exception _ex) { }
        advanceProgress();
        spriteSheets[1].cacheFrames(0, 0, -1, -1);
        try
        {
            loadDataFile("/s2");

            playSheets = new SpriteSheet[15];
            for(int i = 0; i < 15; i++)
            {
                (playSheets[i] = new SpriteSheet()).load(readData(i)); releaseData(i);
                advanceProgress();
            }
            // Chunks 15 to 18 of /s2 are four remap tables for sheet 0.
            byte[][] remaps = new byte[4][];
            for(int i = 0; i < 4; i++)
                remaps[i] = readData(15 + i);

            clearDataCache();
            SpriteSheet sp = playSheets[0];
            // Sheet 0 gets five palettes. Its frames are cached with palette 0, then copied into
            // palettes 1 to 4 through the four remap tables. After that its source pixels and
            // palettes are released.
            sp.paletteCount = 5;

            sp.cacheFrames(0, 0, -1, -1);
            for(int i = 0; i < 4; i++)
            {
                sp.cacheFrames(i + 1, 0, -1, 0);
                sp.remapFrames(i + 1, 0, remaps[i]);
            }

            sp.pixelIndices = null;
            sp.pixelOffsets = null;
            sp.palettes = null;
            System.gc();
            advanceProgress();
            // The other sheets are cached with one palette and their source data released the same
            // way, one sheet at a time with a collection between them.
            for(int i = 1; i < 15; i++)
            {
                playSheets[i].cacheFrames(0, 0, -1, -1);
                playSheets[i].pixelIndices = null;
                playSheets[i].pixelOffsets = null;
                playSheets[i].palettes = null;
                System.gc();
                advanceProgress();
            }
        }
        catch(Exception _ex) { }

        // Allocate the actor pools.
        backdropActors = new Sprite[48];
        sceneryActors = new Sprite[48];
        actors = new Sprite[128];
        effectActors = new Sprite[128];
        fighterActors = new Sprite[128];
        ropeActors = new Sprite[128];

        // Create the global camera and player and publish them to the sprite class.
        camera = new Sprite();
        Sprite.camera = camera;
        // The player is type 0x40001, a type saveLevelState leaves out because loadLevelScript
        // resets the player itself.
        player = new Sprite(0x40001, 0, 0, 0, null);
        Sprite.player = player;

        // unloadLevel uses the camera and the pools, so it runs only after they exist; it also
        // resets all per-level fields.
        unloadLevel();

        advanceProgress();

        // Progress -1 stops the bar updating; the 400 ms wait from frameStart keeps the full bar
        // visible briefly.
        loadProgress = -1;
        frameStart = System.currentTimeMillis();
        System.gc();
        waitUntil(400L);
    }

    /**
     * Busy-waits with Thread.yield until l milliseconds have passed since frameStart.
     */
    private static final void waitUntil(long l)
    {
        while(System.currentTimeMillis() - frameStart < l)
            Thread.yield();
    }

    /**
     * Worker thread body: boot, then one frame per pass until state becomes 0.
     */
    public final void run()
    {
        Thread.yield();

        boot();

        frameTick = 0;

        while(state != 0)
        {
            Thread.yield();
            // The lock counts down once per frame, so setInputLock(10) lasts 10 frames.
            if(inputLock > 0)
                inputLock--;
            long now = System.currentTimeMillis();
            if(skipFrame)
            {
                int i = 0;
                skipFrame = false;
            }
            frameStart = now;
            if(!paused)
                flushFrame();
            // Waits until frameDelay * 1000 / 12 ms after the frame began, 83 ms at frameDelay 1.
            // A frame that ran longer starts the next at once, so slow frames lower the rate
            // instead of queueing.
            while(System.currentTimeMillis() - now < frameDelay * 1000 / 12)
                Thread.yield();
            frameTick++;
        }
        // Settings are saved before the MIDlet is destroyed.
        saveRecords(true);
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so callers such as boot and
     * advanceProgress know their frame was drawn before going on.
     */
    private final void flushFrame()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Called by the system, but in practice once per frame from flushFrame. It updates key edges,
     * clips to the 128 by 116 screen and runs the screen method for the current state. Screen
     * methods may change state; the new screen first draws on the next frame.
     */
    public final void paint(Graphics graphics)
    {
        if(painting)
            return;
        painting = true;

        // Edge detection: a bit is newly pressed when it is current now but was not held last
        // frame. Example: held 0x20 and current 0x820 give pressedKeys 0x800.
        pressedKeys = ~heldKeys & currentKeys;
        heldKeys = currentKeys;
        if(paused)
        {
            painting = false;
            return;
        }
        screenGraphics = graphics;

        setScreenClip(0, 0, 128, 116);

        switch(state)
        {
        case 1:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 116);
            if(splashFrames != null)
                splashFrames.drawAllParts(screenGraphics, 0, 64, 63, 0, 0, 0);
            break;

        case 2:
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 0, 128, 116);
            font.paletteIndex = 3;

            if(menuIndex == 2)
            {
                titleFrames.drawAllParts(screenGraphics, 0, 64, 78, 0, 0, 0);
                font.drawTextLines(screenGraphics, bankString(1, 74 + menuIndex), 64, 90, 17);
            } else
            {
                font.drawTextLines(screenGraphics, bankString(1, 74 + menuIndex), 64, 58, 3);
            }
            break;

        case 4:
            loadingBar();
            break;

        // The title is drawn only when dirtyFlags is set; the blinking prompt is drawn each frame,
        // and any held key opens main menu layout 1.
        case 5:
            if(dirtyFlags != 0)
            {
                dirtyFlags = 0;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 116);
                spriteSheets[0].drawAllParts(screenGraphics, 0, 64, 38, 0, 0, 0);
                spriteSheets[2].drawAllParts(screenGraphics, 0, 64, 0, 0, 0, 0);
                spriteSheets[2].drawAllParts(screenGraphics, 1, 64, 116, 0, 0, 0);
                spriteSheets[2].drawAllParts(screenGraphics, 2, 64, 15, 0, 0, 0);
            }
            // Alternates palettes 4 and 5 every 5 frames, about 0.4 s at 12 frames a second.
            font.paletteIndex = frameTick / 5 % 2 != 0 ? 5 : 4;

            font.drawText(screenGraphics, bankString(1, 73), 64, 84, 33);

            if(heldKeys != 0)
            {
                state = 6;
                setMenuScreen(1, 1);
                screenTick = 0;
                dirtyFlags = -1;
                setInputLock(10);
            }
            break;

        case 6:
            menuScreen();
            break;

        case 7:
            highScoreScreen();
            break;

        case 8:
            itemViewerScreen();
            break;

        case 9:
            extrasScreen();
            break;

        case 10:
            helpScreen();
            break;

        case 12:
            levelSelectScreen();
            break;

        case 15:
            levelIntroScreen();
            break;

        case 16:
            gameScreen();
            break;

        case 17:
            pauseScreen();
            break;

        case 18:
            storyScreen();
            break;

        case 19:
            resultsScreen();
            break;

        case 20:
            messageScreen();
            break;

        case 21:
            promptScreen();
            break;

        default:
            break;
        }

        // A key released before any frame saw it held stays in currentKeys for this one frame, so
        // a quick tap still counts once, and is cleared here.
        if(releasedKeys != 0)
            currentKeys = 0;
        releasedKeys = 0;
        screenGraphics = null;
        painting = false;
    }

    /**
     * Counts one loading step and repaints at once; it does nothing outside loading, when
     * loadProgress is -1.
     */
    final void advanceProgress()
    {
        if(loadProgress >= 0)
        {
            loadProgress++;
            flushFrame();
        }
    }

    /**
     * Draws the 17-block loading bar. Bit 1 of dirtyFlags redraws the background and all blocks
     * unlit; bit 2 lights blocks from loadedBar up to the target and reveals more of the sheet 0
     * picture.
     */
    private static final void loadingBar()
    {
        int target;
        // Maps 44 steps onto 17 blocks, clamped to 0 to 17; progress 22 gives 17 * 22 / 44 = 8
        // blocks.
        if ((target = 17 * loadProgress / 44) < 0) target = 0;
        if (target > 17) target = 17;
        if(loadedBar != target) dirtyFlags |= 2;

        if ((dirtyFlags & 1) != 0)
        {
            setScreenClip(0, 0, 128, 116);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 116);
            if (spriteSheets != null)
            {
                if (spriteSheets[0] != null) spriteSheets[0].drawAllParts(screenGraphics, 0, 64, 38, 0, 0, 0);
                if (spriteSheets[2] != null)
                {
                    spriteSheets[2].drawAllParts(screenGraphics, 0, 64, 0, 0, 0, 0);
                    spriteSheets[2].drawAllParts(screenGraphics, 1, 64, 116, 0, 0, 0);
                }
            }
            screenGraphics.setColor(0x770000);
            screenGraphics.drawRect(20, 75, 87, 7);
            screenGraphics.setColor(0x330000);
            for(int i = 0; i < 17; i++)
                screenGraphics.fillRect(22 + i * 5, 77, 4, 4);

            // After a background redraw every block is unlit again, so the fill below restarts
            // from 0.
            loadedBar = 0;
        }
        int f;
        if ((dirtyFlags & 2) != 0)
        {
            if (spriteSheets != null && spriteSheets[0] != null)
            {
                // The picture is revealed from y 38 down, 20 * progress / 44 pixels tall; progress
                // 22 shows 10 rows.
                setScreenClip(0, 38, 128, 20 * loadProgress / 44);
                spriteSheets[0].drawAllParts(screenGraphics, 0, 64, 38, 0, 0, 0);
                setScreenClip(0, 0, 128, 116);
            }
            screenGraphics.setColor(0xcc0000);
            // Block f sits at x 22 + 5f, a 4 by 4 square with a 1-pixel gap.
            for(f = loadedBar; f < target; f++)
                screenGraphics.fillRect(22 + f * 5, 77, 4, 4);

            loadedBar = target;
        }
        dirtyFlags = 0;
    }

    /**
     * Draws bank 0 soft key labels on the bottom row, the left one from x 2 and the right one
     * ending at x 126; 35 leaves that side empty.
     */
    private static final void drawCornerIcons(Graphics g, int leftSlot, int rightSlot)
    {
        if(leftSlot != 35)
        {
            font.paletteIndex = 0;
            font.drawText(g, bankString(0, leftSlot), 2, 115, 36);
        }
        if(rightSlot != 35)
        {
            font.paletteIndex = 0;
            font.drawText(g, bankString(0, rightSlot), 126, 115, 40);
        }
    }

    /**
     * Saves state, menu and cursor in the next slot, then resets cursor and screenTick for the
     * screen being entered; the caller sets the new state or menu afterwards.
     */
    static final void pushState()
    {
        stackTop++;
        stackScreens[stackTop] = state;
        stackMenus[stackTop] = curMenu;
        stackCursors[stackTop] = cursor;
        cursor = 1;
        screenTick = 0;
    }

    /**
     * Restores the top entry through setMenuScreen, which moves the cursor forward if the saved
     * entry has become locked or hidden since.
     */
    static final void popState()
    {
        state = stackScreens[stackTop];
        setMenuScreen(stackMenus[stackTop], stackCursors[stackTop]);
        stackTop--;
        screenTick = 0;
    }

    private static final void pushAndGoto(int menu)
    {
        pushState();
        setMenuScreen(menu, 1);
    }

    /**
     * Selects a layout and recounts its entries. Entries sit at indices 1 to length - 3, after the
     * title and before the two soft key actions.
     */
    private static final void setMenuScreen(int menu, int cur)
    {
        curMenu = menu;
        cursor = cur;
        curLayout = menuLayouts[menu];
        itemCount = 0;
        selectableCount = 0;
        for(int i = 1; i <= curLayout.length - 3; i++)
            if((curLayout[i] & 0x20000) == 0)
            {
                itemCount++;
                if((curLayout[i] & 0x10000) == 0)
                    selectableCount++;
            }

        // The cursor moves forward, wrapping to 1, until it rests on an entry with neither the
        // locked nor the hidden flag. The selectableCount guard keeps a layout with no such entry
        // from looping forever. Example: a locked entry under cursor 1 moves the cursor to 2.
        if(selectableCount > 0)
            while((curLayout[cursor] & 0x30000) != 0)
            {
                cursor++;
                if(cursor > curLayout.length - 3)
                    cursor = 1;
            }
    }

    /**
     * Actions 9, 11 and 13 are toggles; while the setting is off, the text after them in bank 0 is
     * shown instead.
     */
    static final String getItemText(int index)
    {
        if(index == 9)
            return bankString(0, !musicEnabled ? index + 1 : index);
        if(index == 11)
            return bankString(0, !vibrateEnabled ? index + 1 : index);
        if(index == 13)
            return bankString(0, !hintsEnabled ? index + 1 : index);
        else
            return bankString(0, index);
    }

    /**
     * Lists the visible entries 9 pixels apart, centred on centerY. Example: six entries around 74
     * start at 74 - 27 = 47; a title adds 10 to give 57; the -6 gives 51, so entry row 1 is drawn
     * at 60.
     */
    private static final void drawMenuList(Graphics g, int centerY)
    {
        setClipRect(g, 0, 0, 128, 116);

        int top = centerY - itemCount * 9 / 2;
        if((curLayout[0] & 0xffff) != 35)
        {
            top += 10;

            font.paletteIndex = 0;
            font.drawText(g, getItemText(curLayout[0] & 0xffff), 64, top - 20, 17);
            spriteSheets[2].drawAllParts(frameGraphics, 2, 64, top - 4, 0, 0, 0);
        }
        top -= 6;
        font.paletteIndex = 0;
        int row = 1;
        for(int i = 1; i <= curLayout.length - 3; i++)
        {
            int entry = curLayout[i];
            if((entry & 0x20000) != 0)
                continue;
            // Locked entries show bank 1 text 9 in place of their label, except entry 8, which
            // keeps its own text.
            if((entry & 0x10000) == 0 || (entry & 0xffff) == 8)
                font.drawText(frameGraphics, getItemText(entry & 0xffff), 64, top + row * 9, 17);
            else
                font.drawText(frameGraphics, bankString(1, 9), 64, top + row * 9, 17);
            row++;
        }
    }

    /**
     * Draws the highlight under the cursor row, using the same top as drawMenuList so the two line
     * up.
     */
    private static final void drawMenuCursor(Graphics g, int centerY)
    {
        if(selectableCount <= 0) return;

        int top = centerY - itemCount * 9 / 2;
        top -= 6;
        if((curLayout[0] & 0xffff) != 35) top += 10;

        // Hidden entries before the cursor take no row: cursor 3 with entry 2 hidden draws on row
        // 2.
        int row = cursor;
        for(int i = 1; i < cursor; i++)
            if((curLayout[i] & 0x20000) != 0)
                row--;

        font.paletteIndex = 0;
        // Two highlight parts go 3 and 5 pixels below the text top, then the item text is drawn
        // again over them.
        spriteSheets[2].drawAllParts(screenGraphics, 2, 64, (top + row * 9) + 3, 0, 0, 0);
        spriteSheets[2].drawAllParts(screenGraphics, 2, 64, (top + row * 9) + 5, 0, 0, 0);

        font.drawText(g, getItemText(curLayout[cursor] & 0xffff), 64, top + row * 9, 17);
        setClipRect(g, 0, 0, 128, 116);
    }

    /**
     * Moves the cursor and runs actions from newly pressed keys only, so holding a key moves one
     * step.
     */
    private static final void handleMenuInput()
    {
        if(selectableCount > 0)
        {
            // 0x404 (key code 1 or -1, or number key 2) moves up and 0x900 (key code 6 or -6, or
            // number key 8) moves down. Each skips locked and hidden entries and wraps at both
            // ends.
            if((pressedKeys & 0x404) != 0)
            {
                playSound(-2);
                do
                {
                    cursor--;
                    if(cursor <= 0)
                        cursor = curLayout.length - 3;
                } while((curLayout[cursor] & 0x30000) != 0);
            } else
            if((pressedKeys & 0x900) != 0)
            {
                playSound(-2);
                do
                {
                    cursor++;
                    if(cursor > curLayout.length - 3)
                        cursor = 1;
                } while((curLayout[cursor] & 0x30000) != 0);
            }
        }

        // 0x8000 (key code 21 or -21) runs the layout's left soft key action and 0x10000 (22 or
        // -22) its right one. 0x4020 (key code 20 or -20, or number key 5) runs the entry under
        // the cursor; only one runs per frame.
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(1);
            applyMenuItem(curLayout[curLayout.length - 2]);
        } else
        if((pressedKeys & 0x10000) != 0)
        {
            playSound(1);
            applyMenuItem(curLayout[curLayout.length - 1]);
        } else
        if((pressedKeys & 0x4020) != 0 && selectableCount > 0)
        {
            playSound(1);
            applyMenuItem(curLayout[cursor]);
        }
    }

    /**
     * Action numbers are the same as the bank 0 texts that label them. Locked actions do nothing.
     * Most actions push the current screen and open a new one, and the toggles save at once and
     * reset screenTick so menuScreen redraws the changed label.
     */
    private static final void applyMenuItem(int item)
    {
        if((item & 0x10000) != 0)
            return;
        switch(item & 0xffff)
        {
        case 0:
        case 33:
            pushAndGoto(1);
            break;

        case 1:
            // Entry 8 of layout 2 stays locked until a level beyond the first has been unlocked.
            if(unlockedLevel <= 1)
                menuLayouts[2][1] |= 0x10000;
            else
                menuLayouts[2][1] &= ~0x10000;
            pushAndGoto(2);
            break;

        case 2:
            pushAndGoto(3);
            break;

        case 3:
            pushState();
            state = 7;
            break;

        case 4:
            pushAndGoto(4);
            break;

        case 5:
            pushState();
            state = 10;
            pageFirst = 0;
            pageLast = 4;
            // Help runs pages 0 to 4 from the first.
            menuIndex = 0;
            break;

        case 6:
            pushAndGoto(6);
            // Layout 6 opens with the cursor on its second entry.
            cursor = 2;
            break;

        case 7:
            pushState();
            state = 12;
            break;

        case 8:
            pushState();
            state = 15;
            break;

        case 9:
            musicEnabled = !musicEnabled;
            if(musicEnabled)
                playSound(1);
            else
                stopSound();
            saveRecords(true);
            screenTick = 0;
            break;

        case 11:
            vibrateEnabled = !vibrateEnabled;
            if(vibrateEnabled)
                playSound(-1);
            saveRecords(true);
            screenTick = 0;
            break;

        case 13:
            hintsEnabled = !hintsEnabled;
            saveRecords(true);
            screenTick = 0;
            break;

        case 15:
            pushState();
            openItemViewer(0, -1);
            break;

        case 16:
            pushState();
            openItemViewer(1, -1);
            break;

        case 17:
            pushState();
            state = 9;
            pageFirst = 0;
            pageLast = 2;
            menuIndex = 0;
            break;

        case 19:
            // Leaves the pause menu: a full HUD redraw, then popState returns to play.
            setInputLock(10);
            redrawMask = -1;
            popState();
            dirtyFlags |= 1;
            dirtyFlags |= 2;
            break;

        case 20:
            setInputLock(10);
            popState();
            // 255 sets every part bit, so the level restarts from scratch with the checkpoint
            // cleared.
            enterLevel(255);
            break;

        case 21:
            setInputLock(10);
            unloadLevel();
            // Pops the pause entry and the one below it; play entered from level select on level 7
            // pops once more. The message then returns to whatever screen is left.
            popState();
            popState();
            if(selectedLevel == 7 && state == 12)
                popState();
            startMessage(bankString(1, 39), 0L, state);
            break;

        case 23:
            // State 0 ends the run loop, which saves and exits.
            state = 0;
            break;

        case 24:
        case 28:
            dirtyFlags |= 1;
            dirtyFlags |= 2;
            popState();
            break;

        // Answers to the first-run sound question. Both save the choice and go to the press-a-key
        // title with a full redraw.
        case 26:
            musicEnabled = true;
            playSound(0);
            saveRecords(true);
            state = 5;
            dirtyFlags = -1;
            frameTick = 1;
            break;

        case 27:
            musicEnabled = false;
            saveRecords(true);
            state = 5;
            dirtyFlags = -1;
            frameTick = 1;
            break;

        // Right soft key action that selects the entry under the cursor.
        case 29:
            if(selectableCount > 0)
                applyMenuItem(curLayout[cursor]);
            break;

        default:
            break;
        }
    }

    /**
     * Composes the menu into frameImage on its first frame only. Each frame then copies the buffer
     * to the screen, draws the cursor over it and handles keys, so only the cursor costs drawing
     * per frame.
     */
    private static final void menuScreen()
    {
        ++screenTick;
        if(screenTick == 1)
        {
            System.gc();
            setFrameClip(0, 0, 128, 116);
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 0, 128, 116);
            if(spriteSheets[0] != null) spriteSheets[0].drawAllParts(frameGraphics, 0, 64, 4, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 0, 64, 35, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 2, 64, 47, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 0, 64, 105, 0, 0, 0);
            drawMenuList(frameGraphics, 74);
            setFrameClip(0, 0, 128, 116);
            drawCornerIcons(frameGraphics, curLayout[curLayout.length - 2], curLayout[curLayout.length - 1]);
        }
        setScreenClip(0, 0, 128, 116);
        screenGraphics.drawImage(frameImage, 0, 0, 20);
        drawMenuCursor(screenGraphics, 74);
        handleMenuInput();
    }

    /**
     * Built once into frameImage: one row per level, labelled 1.1 to 1.8, with its best score
     * right-aligned and its medal text. The left soft key returns.
     */
    private static final void highScoreScreen()
    {
        screenTick++;
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(1);
            popState();
            dirtyFlags = -1;
            return;
        }
        if(screenTick == 1)
        {
            setFrameClip(0, 0, 128, 116);
            frameGraphics.setColor(0xff000000);
            frameGraphics.fillRect(0, 0, 128, 116);
            spriteSheets[2].drawAllParts(frameGraphics, 0, 64, 0, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 2, 64, 26, 0, 0, 0);
            font.paletteIndex = 1;
            font.drawText(frameGraphics, bankString(0, 3), 64, 12, 17);
            font.paletteIndex = 0;
            for(int i = 0; i < 8; i++)
            {
                font.drawText(frameGraphics, String.valueOf(i / 8 + 1), 8, 29 + i * 9, 17);
                font.drawText(frameGraphics, ".", 16, 29 + i * 9, 17);
                font.drawText(frameGraphics, String.valueOf(i % 8 + 1), 22, 29 + i * 9, 17);
                font.drawText(frameGraphics, String.valueOf(highScores[i]), 65, 29 + i * 9, 24);
                int j;
                if(highScores[i] < bronzeScores[i])
                    j = 65;
                else
                if(highScores[i] < silverScores[i])
                    j = 66;
                else
                    j = 67;
                font.drawText(frameGraphics, bankString(1, j), 100, 29 + i * 9, 17);
            }
            spriteSheets[2].drawAllParts(frameGraphics, 2, 64, 106, 0, 0, 0);
            drawCornerIcons(frameGraphics, 28, 35);
        }
        screenGraphics.drawImage(frameImage, 0, 0, 20);
    }

    /**
     * Map 8 is the viewer's backdrop and is loaded only when another map is current. camY -8192 is
     * 32 world units in 8.8 fixed point. Group 0 covers pages 0 to 6 and group 1 pages 7 to 12. A
     * start page shows that page alone (pageFirst == pageLast); results use this to present a
     * newly unlocked item.
     */
    private static final void openItemViewer(int group, int start)
    {
        if(levelId != 8)
        {
            unloadLevel();

            loadLevelData(8);
        }
        camX = 0;
        camY = -8192;
        camera.posX = camX;
        camera.posY = camY;
        if(group == 0)
        {
            pageFirst = 0;
            pageLast = 6;
        } else
        {
            pageFirst = 7;
            pageLast = 12;
        }
        if(start != -1)
        {
            pageFirst = start;
            pageLast = start;
            playSound(-2);
        }
        menuIndex = pageFirst;
        state = 8;
        screenTick = 0;
        // Page n runs task n of the map 8 script behind the page text.
        startTask(menuIndex);
    }

    /**
     * Shows one page with its script actors running behind a static frame. The frame is rebuilt on
     * screenTick 1, the task advances every frame, and its actors are drawn in the lower band only
     * when the page is unlocked. A single page offers only the right soft key, which goes on to
     * the next level's intro.
     */
    private static final void itemViewerScreen()
    {
        ++screenTick;
        if(!inTask)
            startTask(menuIndex);
        if(pageFirst == pageLast)
        {
            if((pressedKeys & 0x10000) != 0)
            {
                playSound(1);
                endTask();
                // Moves to the level after the one just finished, since resultsScreen opened the
                // viewer instead of doing this itself.
                selectedLevel++;
                state = 15;
                screenTick = 0;
                return;
            }
        } else
        {
            if((pressedKeys & 0x8000) != 0)
            {
                playSound(1);
                endTask();
                popState();
                return;
            }
            // 0x1010 (key code 2 or -2, or number key 4) pages back and 0x2040 (5 or -5, or number
            // key 6) forward, wrapping inside the page range and restarting the page's task.
            if((pressedKeys & 0x1010) != 0)
            {
                playSound(-2);
                endTask();
                menuIndex--;
                if(menuIndex < pageFirst)
                    menuIndex = pageLast;
                startTask(menuIndex);
                screenTick = 1;
            } else
            if((pressedKeys & 0x2040) != 0)
            {
                playSound(-2);
                endTask();
                menuIndex++;
                if(menuIndex > pageLast)
                    menuIndex = pageFirst;
                startTask(menuIndex);
                screenTick = 1;
            }
        }
        if(inTask)
        {
            // wipePhase 0 skips the letterbox wipe, so the script runs from its first frame.
            wipePhase = 0;
            advanceTasks();
        }
        if(screenTick == 1)
        {
            itemsOk = true;
            if(levelId == 8)
            {
                // Map 8 rows from 1 on are drawn one row higher, filling frameImage from y 0.
                for(int row = 1; row < mapRows; row++)
                {
                    int tile = row * mapWidth;
                    int y = row * 10;
                    for(int col = 0; col < mapWidth; col++)
                    {
                        drawTile(frameGraphics, tile, col * 10, y - 10);
                        tile++;
                    }
                }
            }
            spriteSheets[2].drawAllParts(frameGraphics, 0, 64, 0, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 2, 64, 12, 0, 0, 0);
            // Pages 0 to 6 are always shown, using bank 1 texts 44 to 50.
            if(menuIndex >= 0 && menuIndex < 7)
                font.drawTextLines(frameGraphics, bankString(1, 44 + menuIndex), 64, 30, 3);
            else
            if(menuIndex >= 7 && menuIndex <= 12)
            {
                int i = 0;
                // Pages 7 to 12 each need one bit of Sprite.optionMask: 1, 2, 4, 8, 16 and 64.
                // completeLevel sets 2 to 64 for levels 0 to 4, so finishing level 2 (bit 8)
                // unlocks page 10.
                switch(menuIndex)
                {
                case 7:
                    i = 1;
                    break;

                case 8:
                    i = 2;
                    break;

                case 9:
                    i = 4;
                    break;

                case 10:
                    i = 8;
                    break;

                case 11:
                    i = 16;
                    break;

                case 12:
                    i = 64;
                    break;

                default:
                    break;
                }
                if((Sprite.optionMask & i) == 0)
                    itemsOk = false;
                else
                {
                    font.paletteIndex = 0;
                    font.drawTextLines(frameGraphics, bankString(1, 57 + (menuIndex - 7)), 64, 30, 3);
                }
            }
            // Locked pages show text 63 and no script actors.
            if(!itemsOk)
            {
                font.paletteIndex = 0;
                font.drawTextLines(frameGraphics, bankString(1, 63), 64, 50, 3);
            }
            if(pageFirst == pageLast)
            {
                font.paletteIndex = 0;
                font.drawText(frameGraphics, bankString(1, 64), 64, 50, 17);
                drawCornerIcons(frameGraphics, 35, 31);
            } else
            {
                drawPageFooter();
            }
        }
        screenGraphics.drawImage(frameImage, 0, 0, 20);
        setScreenClip(0, 48, 128, 68);
        if(inTask && itemsOk)
        {
            drawTaskActors();
            setScreenClip(0, 0, 128, 116);
        }
    }

    /**
     * Pages bank 1 texts 41 + menuIndex. Keys 0x1010 and 0x2040 cycle with wrap-around, and the
     * left soft key returns.
     */
    private static final void extrasScreen()
    {
        ++screenTick;
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(1);
            popState();
            dirtyFlags = -1;
            return;
        }
        if((pressedKeys & 0x1010) != 0)
        {
            playSound(-2);
            menuIndex--;
            if(menuIndex < pageFirst)
                menuIndex = pageLast;
            screenTick = 1;
        } else
        if((pressedKeys & 0x2040) != 0)
        {
            playSound(-2);
            menuIndex++;
            if(menuIndex > pageLast)
                menuIndex = pageFirst;
            screenTick = 1;
        }
        if(screenTick == 1)
        {
            setFrameClip(0, 0, 128, 116);
            frameGraphics.setColor(0xff000000);
            frameGraphics.fillRect(0, 0, 128, 116);
            spriteSheets[2].drawAllParts(frameGraphics, 0, 58, 0, 0, 0, 0);
            font.drawTextLines(frameGraphics, bankString(1, 41 + menuIndex), 64, 58, 3);
            drawPageFooter();
        }
        screenGraphics.drawImage(frameImage, 0, 0, 20);
    }

    /**
     * Arrows on both sides and "n / total" between them; page 9 of range 7 to 12 shows 3 / 6.
     */
    private static final void drawPageFooter()
    {
        playSheets[6].drawAllParts(frameGraphics, 4, 44, 110, 0, 0, 0);
        playSheets[6].drawAllParts(frameGraphics, 0, 84, 110, 0, 0, 0);
        font.paletteIndex = 0;
        font.drawText(frameGraphics, new StringBuffer("").append((menuIndex - pageFirst) + 1).append(" / ").append((pageLast - pageFirst) + 1).toString(), 64, 114, 33);
        drawCornerIcons(frameGraphics, 28, 35);
    }

    /**
     * Soft keys page through bank 1 texts 68 + menuIndex. The left one steps back and leaves from
     * the first page; the right one stops at the last page, where its label disappears.
     */
    private static final void helpScreen()
    {
        screenTick++;
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(-2);
            menuIndex--;
            if(menuIndex < pageFirst)
            {
                popState();
                dirtyFlags = -1;
                return;
            }
            screenTick = 1;
        } else
        if((pressedKeys & 0x10000) != 0)
        {
            playSound(-2);
            menuIndex++;
            if(menuIndex > pageLast)
                menuIndex = pageLast;
            screenTick = 1;
        }
        if(screenTick == 1)
        {
            setFrameClip(0, 0, 128, 116);
            frameGraphics.setColor(0xff000000);
            frameGraphics.fillRect(0, 0, 128, 116);
            font.paletteIndex = 0;
            font.drawTextLines(frameGraphics, bankString(1, 68 + menuIndex), 64, 15, 17);
            if(menuIndex == 0)
                font.drawText(frameGraphics, new StringBuffer("v ").append(cMIDlet.instance.getAppProperty(versionKey)).toString(), 64, 35, 17);
            drawCornerIcons(frameGraphics, 28, menuIndex >= pageLast ? 35 : 31);
        }
        screenGraphics.drawImage(frameImage, 0, 0, 20);
    }

    private static final void levelSelectScreen()
    {
        // j is the highest level that can be chosen, the lower of 8 and unlockedLevel - 1; with
        // unlockedLevel 3 that is 2, and rows above it show text 9.
        int k = 0;
        int j = 8;
        if(8 > unlockedLevel - 1)
            j = unlockedLevel - 1;
        if(screenTick == 0)
        {
            if(selectedLevel < 0)
                selectedLevel = 0;
            if(selectedLevel > j)
                selectedLevel = j;
        }
        // Confirm with 0x14020 (right soft key, select or number key 5). lastLevel -1 makes the
        // coming unloadLevel drop any checkpoint, so the level starts fresh.
        if((pressedKeys & 0x14020) != 0)
        {
            playSound(1);
            pushState();
            lastLevel = -1;
            state = 15;
            return;
        }
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(1);
            popState();
            return;
        }
        // Up and down wrap between level 0 and j.
        if((pressedKeys & 0x404) != 0)
        {
            playSound(-2);
            selectedLevel--;
            if(selectedLevel < 0)
                selectedLevel = j;
        }
        if((pressedKeys & 0x900) != 0)
        {
            playSound(-2);
            selectedLevel++;
            if(selectedLevel > j)
                selectedLevel = 0;
        }
        screenTick++;
        if(screenTick == 1)
        {
            setFrameClip(0, 0, 128, 116);
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 0, 128, 116);
            font.paletteIndex = 0;
            font.drawText(frameGraphics, bankString(1, 0), 64, 9, 17);
            spriteSheets[2].drawAllParts(frameGraphics, 2, 64, 20, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 0, 64, 28, 0, 0, 0);
            int i = 0;
            while(i < 8)
            {
                font.paletteIndex = 0;
                if(i + k > j)
                    font.drawText(frameGraphics, bankString(1, 9), 64, 42 + 9 * i, 17);
                else
                    font.drawText(frameGraphics, bankString(1, 1 + (i + k)), 64, 42 + 9 * i, 17);
                i++;
            }
        }
        screenGraphics.drawImage(frameImage, 0, 0, 20);
        // The highlight and the selected name are drawn on the screen each frame over the copied
        // list.
        spriteSheets[2].drawAllParts(screenGraphics, 2, 64, 42 + 9 * (selectedLevel - k) + 3, 0, 0, 0);
        spriteSheets[2].drawAllParts(screenGraphics, 2, 64, 42 + 9 * (selectedLevel - k) + 5, 0, 0, 0);
        font.drawText(screenGraphics, bankString(1, 1 + selectedLevel), 64, 42 + 9 * (selectedLevel - k), 17);
        drawCornerIcons(screenGraphics, 28, 29);
    }

    /**
     * Tick 1 unloads the old level, tick 2 loads the new map and builds its actors, and later
     * ticks blink the prompt until any held key starts play.
     */
    private static final void levelIntroScreen()
    {
        ++screenTick;
        if(screenTick == 1)
        {
            unloadLevel();
            System.gc();
        }
        if(screenTick == 1 || dirtyFlags != 0)
        {
            setScreenClip(0, 0, 128, 116);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 116);
            font.paletteIndex = 0;
            font.drawText(screenGraphics, bankString(1, 37), 123, 111, 40);
            font.paletteIndex = 8;
            font.drawText(screenGraphics, bankString(1, 1 + selectedLevel), 64, 58, 3);
        }
        if(screenTick == 2)
        {
            frameStart = System.currentTimeMillis();
            // The map number equals the level number.
            loadLevelData(0 + selectedLevel);

            // Part 2 builds the actors from the layout and zeroes the score counters; the record
            // is saved so selectedLevel persists.
            enterLevel(2);
            saveRecords(true);
            setInputLock(10);
        }
        if(screenTick > 2)
        {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 102, 128, 14);
            if(screenTick % 8 > 4)
            {
                font.paletteIndex = 0;
                font.drawText(screenGraphics, bankString(1, 73), 64, 111, 33);
            }
            if(heldKeys != 0)
                enterLevel(4);
        }
    }

    /**
     * parts is a bit set: 1 clears the checkpoint and actors, 2 rebuilds actors from the layout
     * and zeroes counters, and 4 locks input, forces a full redraw and enters play. The bits run
     * in that order.
     */
    private static final void enterLevel(int parts)
    {
        if((parts & 1) != 0)
        {
            clearCheckpoint();
            clearActors();
        }
        if((parts & 2) != 0)
        {
            loadLevelScript();
            deathCount = 0;
            bonusCount = 0;
            killCount = 0;
            timeTicks = 0;
        }
        if((parts & 4) != 0)
        {
            setInputLock(10);

            viewDirty = true;
            clearScreen = true;
            state = 16;
        }
    }

    /**
     * One play frame: pause check, actor or script update, camera, tiles and sprites, HUD, then
     * animation and the end-of-run panel.
     */
    private static final void gameScreen()
    {
        // Pausing is allowed only outside a task and before the retry panel, and pushes play so
        // action 19 returns to it.
        if(!inTask && finished == 0 && (pressedKeys & 0x10000) != 0)
        {
            playSound(1);
            pushState();
            state = 17;
            setMenuScreen(5, 1);

            dirtyFlags = -1;
            return;
        }

        updateActors();
        // An actor update can complete the level and change state; the rest of the frame is then
        // skipped.
        if(state != 16)
            return;
        updateCamera();
        updateView();
        // During a task the letterbox HUD replaces the normal one and the level timer stops.
        if(inTask)
        {
            drawTaskHud();
        } else
        {
            drawHud();
            if(finished == 0)
                timeTicks++;
        }

        animateActors();
        if(clearScreen)
        {
            clearScreen = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 116);
            redrawMask = -1;
        }
        // Runs once: the panel appears when the player is in state 9 and its sequence has ended.
        if(finished == 0 && player.state == 9 && player.isSequenceDone())
        {
            finished = 1;
            playSound(-2);
        }
        if(finished == 1)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 58, 128, 58);
            screenGraphics.setColor(0x777777);
            screenGraphics.drawLine(0, 57, 128, 57);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 56, 128, 56);
            font.paletteIndex = 0;
            font.drawTextLines(screenGraphics, bankString(1, 40), 64, 83, 3);
            drawCornerIcons(screenGraphics, 21, 34);
            if((pressedKeys & 0x8000) != 0)
            {
                playSound(1);
                setInputLock(10);

                // Quitting unloads the level, then returns as action 21 does.
                unloadLevel();

                popState();
                if(selectedLevel == 7 && state == 12)
                    popState();
                startMessage(bankString(1, 39), 0L, state);
                return;
            }
            // A retry keeps the checkpoint: actors are rebuilt and the player is placed at
            // respawnX/respawnY. On level 7 the second death starts task 1.
            if((pressedKeys & 0x10000) != 0)
            {
                deathCount++;
                clearActors();

                loadLevelScript();

                enterLevel(4);

                if(selectedLevel == 7 && deathCount == 2)
                    startTask(1);
            }
        }
    }

    /**
     * Advances animation for scenery, actors and effects that report flag 1, plus actors with bit
     * 0x40000000; backdrop sprites are not advanced here.
     */
    private static final void animateActors()
    {
        for(int i = 0; i < sceneryCount; i++)
            if(sceneryActors[i].hasFlag(1))
                sceneryActors[i].advanceFrame();

        for(int i = 0; i < actorCount; i++)
            if((actors[i].flags & 0x40000000) != 0 || actors[i].hasFlag(1))
                actors[i].advanceFrame();

        for(int i = 0; i < effectCount; i++)
            if(effectActors[i].hasFlag(1))
                effectActors[i].advanceFrame();

    }

    /**
     * Redraws the play view and HUD when needed, then draws the menu panel into frameImage and
     * copies only the panel region to the screen each frame.
     */
    private static final void pauseScreen()
    {
        screenTick++;
        if(screenTick == 1 || dirtyFlags != 0)
        {
            System.gc();
            if(dirtyFlags != 0)
            {
                dirtyFlags = 0;
                // The view and HUD are redrawn with both HUD bits set so the whole frozen scene is
                // present under the panel.
                updateView();

                dirtyFlags |= 1;
                dirtyFlags |= 2;
                if(inTask)
                    drawTaskHud();
                else
                    drawHud();
                dirtyFlags = 0;
            }
            frameGraphics.setColor(0x777777);
            frameGraphics.fillRect(19, 18, 90, 80);
            drawMenuList(frameGraphics, 58);
            drawCornerIcons(screenGraphics, curLayout[curLayout.length - 2], curLayout[curLayout.length - 1]);
            // The panel is drawn into frameImage, which also holds the tile ring buffer, so all
            // tiles are redrawn when play resumes.
            viewDirty = true;
            redrawMask = -1;
        }
        setScreenClip(19, 18, 90, 80);
        screenGraphics.drawImage(frameImage, 0, 0, 20);
        drawMenuCursor(screenGraphics, 58);
        handleMenuInput();
    }

    /**
     * Ends any task, sets the unlock bit for levels 0 to 4 (2, 4, 8, 16, 64), saves, and moves to
     * the story. screenTick -1 makes storyScreen's first increment give 0, its setup value.
     */
    static final void completeLevel(int i)
    {
        if(inTask)
            endTask();
        int k = 0;
        switch(selectedLevel)
        {
        case 0:
            k = 2;
            break;

        case 1:
            k = 4;
            break;

        case 2:
            k = 8;
            break;

        case 3:
            k = 16;
            break;

        case 4:
            k = 64;
            break;

        default:
            break;
        }
        Sprite.optionMask |= k;
        saveRecords(true);
        state = 18;
        screenTick = -1;
    }

    /**
     * Only levels 0, 2, 3, 6 and 7 have a story; the others go straight to results. The picture is
     * drawn once into frameImage and its sheet is dropped right away. Each key press shows the
     * next page starting from storyFirstStrings[storyIndex], and after storyPageCounts pages the
     * results follow.
     */
    private static final void storyScreen()
    {
        screenTick++;
        if(screenTick == 0)
        {
            storyPage = 0;
            storyIndex = 0;
            storyImage = -1;
            switch(selectedLevel)
            {
            case 0:
                storyImage = 0;
                storyIndex = 0;
                break;

            case 2:
                storyImage = 0;
                storyIndex = 1;
                break;

            case 3:
                storyImage = 1;
                storyIndex = 2;
                break;

            case 6:
                storyImage = 1;
                storyIndex = 3;
                break;

            case 7:
                storyImage = 0;
                storyIndex = 4;
                break;

            default:
                break;
            }
            if(storyImage < 0)
            {
                state = 19;
                screenTick = -1;
                return;
            }
            // frameImage gets the story picture and frames once; pages are then drawn over copies
            // of it.
            setFrameClip(0, 0, 128, 116);
            frameGraphics.setColor(0xff000000);
            frameGraphics.fillRect(0, 0, 128, 116);
            // The level is unloaded before /s0 is read again for the picture sheet.
            unloadLevel();

            loadDataFile("/s0");

            spriteSheets[3] = new SpriteSheet();
            spriteSheets[3].load(readData(3));
            clearDataCache();
            spriteSheets[3].drawAllParts(frameGraphics, storyImage, 64, 48, 0, 0, 0);
            spriteSheets[3] = null;
            System.gc();
            spriteSheets[2].drawAllParts(frameGraphics, 0, 64, 0, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 1, 64, 116, 0, 0, 0);
        }
        // Music sound 0 starts on the frame after setup.
        if(screenTick == 1)
            playSound(0);
        // Any newly pressed key turns the page; after the last page the results follow.
        if(pressedKeys != 0)
        {
            storyPage++;
            if(storyPage >= storyPageCounts[storyIndex])
            {
                state = 19;
                screenTick = -1;
                return;
            }
            screenTick = 1;
        }
        if(screenTick == 1 || dirtyFlags != 0)
        {
            screenGraphics.drawImage(frameImage, 0, 0, 20);
            font.paletteIndex = 0;
            font.drawTextLines(screenGraphics, bankString(1, storyFirstStrings[storyIndex] + storyPage), 64, 102, 33);
            drawCornerIcons(screenGraphics, 35, 31);
        }
    }

    /**
     * Label starts at x 15 and value ends at x 113 on the same row.
     */
    private static final void drawScoreRow(Graphics g, int y, String label, int value)
    {
        font.drawText(g, label, 15, y, 20);
        font.drawText(g, String.valueOf(value), 113, y, 24);
    }

    private static final void resultsScreen()
    {
        screenTick++;
        if(screenTick == 0)
        {
            // Example: level index 2 with bonusCount 4, killCount 3, timeTicks 1200 and one death
            // gives 3000 + 200 + 300 - 120 - 500 = 2880. Negative scores become 0.
            score = 1000 * (1 + selectedLevel) + 50 * bonusCount + 100 * killCount - timeTicks / 10 - 500 * deathCount;
            if(score < 0) score = 0;
            newHighScore = false;
            if(score > highScores[selectedLevel])
            {
                highScores[selectedLevel] = score;
                newHighScore = true;
                saveRecords(true);
            }
            // Finishing level n unlocks level n + 1: unlockedLevel becomes at least n + 2, at most
            // 8.
            if(unlockedLevel <= selectedLevel + 1)
                unlockedLevel = selectedLevel + 2;
            if(unlockedLevel > 8)
                unlockedLevel = 8;
            setFrameClip(0, 0, 128, 116);
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 0, 128, 116);
            spriteSheets[2].drawAllParts(frameGraphics, 0, 64, 0, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 2, 64, 15, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 1, 64, 116, 0, 0, 0);
            font.paletteIndex = 12;
            font.drawText(frameGraphics, bankString(1, 26), 64, 18, 17);
            font.paletteIndex = 0;
            drawScoreRow(frameGraphics, 29, bankString(1, 27), 1000 * (1 + selectedLevel));
            drawScoreRow(frameGraphics, 38, bankString(1, 28).concat(String.valueOf(bonusCount)), 50 * bonusCount);
            drawScoreRow(frameGraphics, 47, bankString(1, 29).concat(String.valueOf(killCount)), 100 * killCount);
            int seconds = timeTicks / 10;
            drawScoreRow(frameGraphics, 56, new StringBuffer(bankString(1, 30)).append(seconds).append(bankString(1, 31)).toString(), -seconds);
            drawScoreRow(frameGraphics, 65, bankString(1, 32).concat(String.valueOf(deathCount)), -500 * deathCount);
            spriteSheets[2].drawAllParts(frameGraphics, 2, 64, 130, 0, 0, 0);
            drawScoreRow(frameGraphics, 74, bankString(1, 33), score);
            if(newHighScore)
            {
                font.paletteIndex = 12;
                font.drawText(frameGraphics, bankString(1, 34), 64, 83, 17);
            }
            // Example for level 0: a score of 300 is at least 110 but below 610, so text 66 is
            // shown.
            int medal;
            if(score < bronzeScores[selectedLevel])
                medal = 65;
            else
            if(score < silverScores[selectedLevel])
                medal = 66;
            else
                medal = 67;
            font.drawText(frameGraphics, bankString(1, medal), 64, 93, 17);
            drawCornerIcons(frameGraphics, 35, 31);
            // The composed results are copied to the screen once; the lock keeps the key that
            // ended the story from leaving the results.
            dirtyFlags = -1;
            setInputLock(10);
        }
        if(dirtyFlags != 0)
        {
            dirtyFlags = 0;
            screenGraphics.drawImage(frameImage, 0, 0, 20);
        }
        // Confirm with 0x14020 continues: an item viewer page for a new unlock, the ending for
        // level 7, or the next level's intro.
        if((pressedKeys & 0x14020) != 0)
        {
            int i = 0;
            int unlockSound = 0;
            switch(selectedLevel)
            {
            case 0:
                i = 2;
                unlockSound = 8;
                break;

            case 1:
                i = 4;
                unlockSound = 9;
                break;

            case 2:
                i = 8;
                unlockSound = 10;
                break;

            case 3:
                i = 16;
                unlockSound = 11;
                break;

            case 4:
                i = 64;
                unlockSound = 12;
                break;

            default:
                break;
            }
            // Each level's item is shown only the first time; a bit already in itemsUnlocked gives
            // 0 and skips the viewer.
            if((itemsUnlocked & i) != 0)
                i = 0;
            itemsUnlocked |= i;
            saveRecords(true);
            if(i != 0)
            {
                // The page number equals the unlock bit checked by the viewer. Level 0 opens page
                // 8, which needs optionMask bit 2, the bit completeLevel just set.
                openItemViewer(1, unlockSound);
                return;
            }
            if(selectedLevel == 7)
            {
                // Unwinds the stack to the main menu, then shows the completion prompt, which
                // returns to state 6.
                while(curMenu != 1)
                    popState();
                screenTick = -1;
                gameCompleted = true;
                startMessage(bankString(1, 38), -1L, 6);
                return;
            }
            selectedLevel++;
            state = 15;
            screenTick = 0;
        }
    }

    /**
     * A negative duration opens the prompt screen, which waits for a confirm key. Any other
     * duration opens the timed message, which ends after that many ms or at a key press after one
     * second.
     */
    private static final void startMessage(String text, long duration, int returnState)
    {
        messageText = text;
        messageDuration = duration;
        messageStart = -1L;
        messageReturnState = returnState;
        if(duration < 0L)
        {
            state = 21;
            dirtyFlags = -1;
        } else
        {
            state = 20;
            dirtyFlags = 1;
        }
    }

    /**
     * Fills a band between two y values in red with black edge lines, as the message background.
     */
    private static final void fillBand(int top, int bottom)
    {
        screenGraphics.setColor(0xffff1111);
        screenGraphics.fillRect(0, top, 128, bottom - top);
        screenGraphics.setColor(0xff000000);
        screenGraphics.drawLine(0, top, 128, top);
        screenGraphics.drawLine(0, bottom, 128, bottom);
    }

    private static final void messageScreen()
    {
        if((dirtyFlags & 2) != 0)
        {
            dirtyFlags &= ~2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 116);
        }
        // On the first frame the old screen is dimmed with a pattern of short diagonal lines every
        // 2 pixels.
        if(messageStart < 0L)
        {
            screenGraphics.setColor(0xaa3333);
            for(int i = 0; i < 116; i += 2)
            {
                for(int j = 0; j < 128; j += 2)
                    screenGraphics.drawLine(j, i, j + 1, i + 1);

            }
        }
        if((dirtyFlags & 1) != 0)
        {
            dirtyFlags &= ~1;
            font.layoutText(screenGraphics, messageText, 0, 0, true);
            // The band grows with the text: layoutText sets textHeight, and a 20-pixel text gives
            // a band from 28 to 88.
            int top = 58 - SpriteSheet.textHeight / 2 - 20;
            int bottom = 58 + SpriteSheet.textHeight / 2 + 20;
            fillBand(top, bottom);
            font.paletteIndex = 0;
            font.drawTextLines(screenGraphics, messageText, 64, 58, 3);
        }
        long now = System.currentTimeMillis();

        if(messageStart < 0L)
            messageStart = now;
        // A key ends the message only after it has shown for 1000 ms; otherwise it ends when
        // messageDuration has passed.
        if(pressedKeys != 0 && now - messageStart >= 1000 || now - messageStart >= messageDuration)
        {
            state = messageReturnState;
            dirtyFlags = -1;
        }
    }

    /**
     * Redraws its picture whenever dirtyFlags is set and waits for 0x14020. After the last level,
     * gameCompleted chains a one-second message before returning.
     */
    private static final void promptScreen()
    {
        if(dirtyFlags != 0)
        {
            setFrameClip(0, 0, 128, 116);
            frameGraphics.setColor(0xff000000);
            frameGraphics.fillRect(0, 0, 128, 116);
            spriteSheets[2].drawAllParts(frameGraphics, 0, 64, 0, 0, 0, 0);
            spriteSheets[2].drawAllParts(frameGraphics, 1, 64, 116, 0, 0, 0);
            font.paletteIndex = 12;
            font.drawTextLines(frameGraphics, messageText, 64, 58, 3);
            drawCornerIcons(frameGraphics, 35, 31);
        }
        if(dirtyFlags != 0)
        {
            dirtyFlags = 0;
            screenGraphics.drawImage(frameImage, 0, 0, 20);
        }
        if((pressedKeys & 0x14020) != 0)
        {
            playSound(1);
            state = messageReturnState;
            dirtyFlags = -1;
            if(gameCompleted)
            {
                gameCompleted = false;
                startMessage(bankString(1, 39), 1000L, state);
            }
        }
    }

    /**
     * Besides showing bank 1 hint text for 30 frames, about 2.5 s, each call adds one to
     * killCount, worth 100 points in the results.
     */
    static final void showHint(int hint)
    {
        killCount++;
        playSound(-2);
        hintIndex = hint;
        hintTimer = 30;
    }

    /**
     * Setting the high 16 mask bits makes drawHud repaint the bottom panel, which shows bank 3
     * text banner instead of the bars.
     */
    static final void setBanner(int i)
    {
        banner = i;
        redrawMask |= 0xffff0000;
    }

    static final void clearBanner()
    {
        banner = -1;
        redrawMask |= 0xffff0000;
    }

    /**
     * Draws the play HUD, redrawing only the parts marked in redrawMask or changed since the last
     * frame, then clears the mask. Top bar: frame, three action icons and hint text. Bottom panel:
     * the banner text or the health and meter bars.
     */
    private static final void drawHud()
    {
        if(hintTimer > 0)
            hintTimer--;
        else
            hintIndex = -1;
        if(lastHintIndex != hintIndex)
            redrawMask |= 3;
        int i;
        // Health maps onto 92 pixels: 50 gives 50 * 92 / 100 = 46, drawn from x 26 to 72; the
        // meter uses player.vars[5] the same way.
        if((i = player.health * 92 / 100) < 0) i = 0;
        if(i > 92) i = 92;
        if(lastHealthBar != i)
        {
            redrawMask |= 0x20000;
            // Each change after the first draw sets a countdown of 5 or 6 frames; odd values draw
            // the white highlight from the bar start to the new length.
            if(lastHealthBar >= 0)
            {
                if((healthFlash & 1) != 0)
                    healthFlash = 5;
                else
                    healthFlash = 6;
                healthFlashStart = 0;
                healthFlashEnd = i;
            }
        }
        if(healthFlash > 0)
        {
            healthFlash--;
            redrawMask |= 0x20000;
        }
        int j;
        if((j = player.vars[5] * 92 / 100) < 0) j = 0;
        if(j > 92) j = 92;
        if(lastMeterBar != j)
        {
            redrawMask |= 0x40000;
            // The meter flashes only for changes of more than 4 pixels, so slow drain does not
            // blink.
            if(lastMeterBar >= 0 && Math.abs(lastMeterBar - j) > 4)
            {
                if((meterFlash & 1) != 0) meterFlash = 5;
                else
                    meterFlash = 6;
                meterFlashStart = 0;
                meterFlashEnd = j;
            }
        }
        if(meterFlash > 0)
        {
            meterFlash--;
            redrawMask |= 0x40000;
        }
        if(lastPlayerActive != Sprite.playerActive)
            redrawMask |= 0x80000;
        setScreenClip(0, 0, 128, 116);
        // Phase 1 grows bannerState to 4 and phase 3 shrinks it to 0. Black bars 6 pixels per step
        // cover the top of the play area and, while no banner is set, the bottom too.
        if(bannerPhase != 0)
        {
            if(bannerPhase == 1)
            {
                bannerState++;
                if(bannerState >= 4) bannerPhase = 2;
            }
            if(bannerPhase == 3)
            {
                bannerState--;
                if(bannerState <= 0)
                {
                    bannerPhase = 0;
                    redrawMask |= 0xffff0000;
                }
            }
            if(bannerState > 0)
            {
                int height = bannerState * 6;
                int bottomY = 106 - height;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 10, 128, height);
                if(banner >= 0)
                    height = 84 - bottomY;
                if(height > 0)
                    screenGraphics.fillRect(0, bottomY, 128, height);
            }
        }
        SpriteSheet sp = spriteSheets[1];
        if((redrawMask & 1) != 0)
        {
            sp.drawAllParts(screenGraphics, 1, 64, 0, 0, 0, 0);
        }
        for(int slot = 0; slot < 3; slot++)
        {
            int icon = 0;
            // Slot n shows an icon only when Sprite.actionIndex is at least n, so -1 clears all
            // three.
            if(Sprite.actionIndex >= slot)
                icon = Sprite.actionLog[slot];
            // A full top bar redraw forgets every slot so all three icons are drawn again.
            if((redrawMask & 1) != 0)
                lastIconSlot[slot] = -1;
            if(icon != lastIconSlot[slot])
            {
                sp.drawFrame(screenGraphics, 1, 3 + slot * 11, 0, 0);
                SpriteSheet head = playSheets[6];
                switch(icon)
                {
                case 1:
                    // Icon 1 is animated: storing -1 as the last icon makes it differ every frame.
                    // Its frame is frameTick % 4 folded to 0, 1, 2, 1.
                    icon = -1;

                    int blink;
                    if((blink = frameTick % 4) > 2)
                        blink = 4 - blink;
                    playSheets[12].drawAllParts(screenGraphics, blink, 9 + slot * 11, 5, 0, 0, 0);
                    break;

                case 2:
                    head.drawAllParts(screenGraphics, 2, 9 + slot * 11, 5, 0, 0, 0);
                    break;

                case 4:
                    head.drawAllParts(screenGraphics, 4, 9 + slot * 11, 5, 0, 0, 0);
                    break;

                case 5:
                    head.drawAllParts(screenGraphics, 8, 9 + slot * 11, 5, 0, 0, 0);
                    break;

                case 6:
                    head.drawAllParts(screenGraphics, 0, 9 + slot * 11, 5, 0, 0, 0);
                    break;

                case 8:
                    head.drawAllParts(screenGraphics, 6, 9 + slot * 11, 5, 0, 0, 0);
                    break;

                case 9:
                    head.drawAllParts(screenGraphics, 3, 9 + slot * 11, 5, 0, 0, 0);
                    break;

                case 10:
                    head.drawAllParts(screenGraphics, 1, 9 + slot * 11, 5, 0, 0, 0);
                    break;

                default:
                    break;
                }
                lastIconSlot[slot] = icon;
            }
        }

        if((redrawMask & 2) != 0)
        {
            // Without a full top bar redraw the hint area is blanked first so the old text
            // disappears.
            if((redrawMask & 1) == 0)
            {
                screenGraphics.setColor(0x2b210f);
                screenGraphics.fillRect(79, 0, 40, 11);
            }
            if(hintIndex >= 0)
            {
                font.paletteIndex = 13;
                font.drawText(screenGraphics, bankString(1, hintIndex), 79, 0, 17);
            }
            lastHintIndex = hintIndex;
        }
        sp.drawAllParts(screenGraphics, 0, 64, 0, 0, 0, 0);

        if(banner >= 0)
        {
            if((redrawMask & 0x10000) != 0)
            {
                screenGraphics.setColor(0x2b210f);
                screenGraphics.fillRect(0, 84, 128, 32);
                screenGraphics.setColor(0x5d461c);
                screenGraphics.drawLine(0, 85, 128, 85);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 84, 128, 84);
                font.paletteIndex = 0;
                font.drawTextLines(screenGraphics, bankString(3, banner), 64, 100, 3);
            }
        } else
        {
            if((redrawMask & 0x10000) != 0)
                sp.drawAllParts(screenGraphics, 3, 64, 116, 0, 0, 0);
            if((redrawMask & 0x20000) != 0)
            {
                if(i > 0)
                {
                    screenGraphics.setColor(0xbb0000);
                    screenGraphics.drawLine(26, 108, 26 + i, 108);
                    screenGraphics.setColor(0xf50000);
                    screenGraphics.drawLine(26, 109, 26 + i, 109);
                }
                screenGraphics.setColor(0x4f0000);
                screenGraphics.drawLine(26 + i, 108, 118, 108);
                screenGraphics.setColor(0x860000);
                screenGraphics.drawLine(26 + i, 109, 118, 109);
                if(healthFlash % 2 == 1)
                {
                    screenGraphics.setColor(0xcccccc);
                    screenGraphics.drawLine(26 + healthFlashStart, 108, 26 + healthFlashEnd, 108);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(26 + healthFlashStart, 109, 26 + healthFlashEnd, 109);
                }
                lastHealthBar = i;
            }
            if((redrawMask & 0x40000) != 0)
            {
                if(j > 0)
                {
                    screenGraphics.setColor(0x00b7f5);
                    screenGraphics.drawLine(26, 111, 26 + j, 111);
                    screenGraphics.setColor(0x008cbb);
                    screenGraphics.drawLine(26, 112, 26 + j, 112);
                }
                screenGraphics.setColor(0x004986);
                screenGraphics.drawLine(26 + j, 111, 118, 111);
                screenGraphics.setColor(0x002b4f);
                screenGraphics.drawLine(26 + j, 112, 118, 112);
                if(meterFlash % 2 == 1)
                {
                    screenGraphics.setColor(0xcccccc);
                    screenGraphics.drawLine(26 + meterFlashStart, 111, 26 + meterFlashEnd, 111);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(26 + meterFlashStart, 112, 26 + meterFlashEnd, 112);
                }
                lastMeterBar = j;
            }
            sp.drawAllParts(screenGraphics, 2, 64, 116, 0, 0, 0);
        }

        redrawMask = 0;
    }

    /**
     * Stores the low 16 bits little-endian at i and returns the next index.
     */
    private static final int writeShort(byte[] buffer, int i, short value)
    {
        buffer[i++] = (byte)(value & 0xff);
        buffer[i++] = (byte)(value >>> 8 & 0xff);
        return i;
    }

    /**
     * Stores 32 bits little-endian at i and returns the next index.
     */
    private static final int writeInt(byte[] buffer, int i, int value)
    {
        buffer[i++] = (byte)(value & 0xff);
        buffer[i++] = (byte)(value >>> 8 & 0xff);
        buffer[i++] = (byte)(value >>> 16 & 0xff);
        buffer[i++] = (byte)(value >>> 24 & 0xff);
        return i;
    }

    /**
     * Reads 16 bits little-endian; the short cast sign-extends, so values from 0x8000 read back
     * negative.
     */
    private static final short readShort(byte[] buffer, int i)
    {
        return (short)(buffer[i++] & 0xff | (buffer[i] & 0xff) << 8);
    }

    private static final int readInt(byte[] buffer, int i)
    {
        return buffer[i++] & 0xff | (buffer[i++] & 0xff) << 8 | (buffer[i++] & 0xff) << 16 | (buffer[i] & 0xff) << 24;
    }

    /**
     * Writes the settings record when save is true and reads it back otherwise. A missing record
     * on read leaves the current values. Any failure is swallowed, and unlockedLevel is clamped to
     * 1 to 8 either way.
     */
    private static final void saveRecords(boolean save)
    {
        RecordStore recordstore = null;
        try
        {
            RecordEnumeration enumeration = (recordstore = RecordStore.openRecordStore(recordName, true)).enumerateRecords(null, null, false);
            if(save)
            {
                // Layout: three flag bytes, optionMask and itemsUnlocked as 16-bit values,
                // unlockedLevel and selectedLevel as bytes, and eight 32-bit high scores. That is
                // 41 bytes; the rest of the 57 stay zero.
                byte[] record = new byte[57];
                int ofs = 0;
                record[ofs++] = musicEnabled ? (byte)1 : 0;
                record[ofs++] = hintsEnabled ? (byte)1 : 0;
                record[ofs++] = vibrateEnabled ? (byte)1 : 0;
                ofs = writeShort(record, ofs, (short)Sprite.optionMask);
                ofs = writeShort(record, ofs, (short)itemsUnlocked);
                record[ofs++] = (byte)unlockedLevel;
                record[ofs++] = (byte)selectedLevel;
                for(int i = 0; i < 8; i++)
                    ofs = writeInt(record, ofs, highScores[i]);

                // Only the first record is rewritten, so the store keeps a single record.
                if(enumeration.hasNextElement())
                {
                    int id = enumeration.nextRecordId();
                    recordstore.setRecord(id, record, 0, record.length);
                } else
                {
                    recordstore.addRecord(record, 0, record.length);
                }
            } else
            if(enumeration.hasNextElement())
            {
                byte[] record = recordstore.getRecord(enumeration.nextRecordId());
                int ofs = 0;
                musicEnabled = record[ofs++] != 0;
                hintsEnabled = record[ofs++] != 0;
                vibrateEnabled = record[ofs++] != 0;
                Sprite.optionMask = readShort(record, ofs);
                ofs += 2;
                itemsUnlocked = readShort(record, ofs);
                ofs += 2;
                // Level numbers are read unsigned, 0 to 255, before the clamp below.
                unlockedLevel = record[ofs++] & 0xff;
                selectedLevel = record[ofs++] & 0xff;
                for(int i = 0; i < 8; i++)
                {
                    highScores[i] = readInt(record, ofs);
                    ofs += 4;
                }
            }
            enumeration.destroy();
        }
        catch(Exception _ex) { }
        if(unlockedLevel < 1)
            unlockedLevel = 1;
        if(unlockedLevel > 8)
            unlockedLevel = 8;
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        System.gc();
    }

    /**
     * While a layout loads (assignIds), sprites get sequential ids in layout order, so the same
     * sprite gets the same id on every load. This is what lets checkpoints match them. Sprites
     * whose ids were removed before the checkpoint are left out of every pool. speed picks the
     * pool: -1 is the backdrop, 0 scenery, 3 effects, everything else is actors. A full pool
     * drops the sprite silently.
     */
    static final void registerSprite(Sprite sp)
    {
        if(assignIds)
        {
            sp.index = actorIdSeq++;
            for(int i = 0; i < savedCount; i++)
                if(sp.index == restoreIds[i])
                    return;

        } else
        {
            sp.index = -1;
        }
        if(sp.speed == -1)
        {
            if(backdropCount < 48)
            {
                backdropActors[backdropCount] = sp;
                backdropCount++;
            }
        } else
        if(sp.speed == 0)
        {
            if(sceneryCount < 48)
            {
                sceneryActors[sceneryCount] = sp;
                sceneryCount++;
            }
        } else
        if(sp.speed == 3)
        {
            if(effectCount < 128)
            {
                effectActors[effectCount] = sp;
                effectCount++;
            }
        } else
        if(actorCount < 128)
        {
            actors[actorCount] = sp;
            actorCount++;
            // Fighters, type 0x70002, and ropes, type 10, are also listed in their own arrays;
            // flyers, type 0x3000D, are only counted.
            if(sp.type == 0x70002)
            {
                fighterActors[fighterCount] = sp;
                fighterCount++;
            }
            if(sp.type == 0x3000D)
                flyerCount++;
            if(sp.type == 10)
            {
                ropeActors[ropeCount] = sp;
                ropeCount++;
            }
        }
    }

    /**
     * Records a numbered sprite's id, so a reload from the next checkpoint leaves it out, then
     * takes it out of its pool. Fighter and rope lists move the last entry into the gap, which
     * does not keep order; the other pools keep theirs.
     */
    static final void removeSprite(Sprite sp)
    {
        if(sp == null)
            return;
        if(sp.index != -1 && removedCount < savedIds.length)
            savedIds[removedCount++] = sp.index;
        if(sp.speed == -1)
        {
            backdropCount = removeFrom(sp, backdropActors, backdropCount);
            return;
        }
        if(sp.speed == 0)
        {
            sceneryCount = removeFrom(sp, sceneryActors, sceneryCount);
            return;
        }
        if(sp.speed == 3)
        {
            effectCount = removeFrom(sp, effectActors, effectCount);
            return;
        }
        if(sp.type == 0x70002)
        {
            for(int i = 0; i < fighterCount; i++)
            {
                if(fighterActors[i] != sp)
                    continue;
                fighterActors[i] = fighterActors[fighterCount - 1];
                fighterActors[fighterCount - 1] = null;
                fighterCount--;
                break;
            }

        }
        if(sp.type == 0x3000D)
            flyerCount--;
        if(sp.type == 10)
        {
            for(int i = 0; i < ropeCount; i++)
            {
                if(ropeActors[i] != sp)
                    continue;
                ropeActors[i] = ropeActors[ropeCount - 1];
                ropeActors[ropeCount - 1] = null;
                ropeCount--;
                break;
            }

        }
        actorCount = removeFrom(sp, actors, actorCount);
    }

    /**
     * Removes every occurrence of sprite, shifting later entries down and keeping order, and
     * returns the new count. i-- rechecks the same slot after a shift, so two copies in a row are
     * both removed.
     */
    static final int removeFrom(Sprite sprite, Sprite[] list, int count)
    {
        for(int i = 0; i < count; i++)
        {
            if(list[i] != sprite)
                continue;
            list[i] = null;
            for(int j = i + 1; j < count; j++)
                list[j - 1] = list[j];

            count--;
            list[count] = null;
            i--;
        }

        return count;
    }

    /**
     * Frees the map, tile images, script, layout and text bank 3, resets the camera and all
     * actors. The checkpoint is kept only when lastLevel equals selectedLevel, so a retry of the
     * same level resumes from it.
     */
    private static final void unloadLevel()
    {
        camera.posX = 0;
        camera.posY = 0;
        camX = 0;
        camY = 0;

        baseTileIds = null;
        baseCells = null;
        shadeTileIds = null;
        shadeCells = null;
        tileMap = null;
        tileFlags = null;
        tileKeys = null;
        tileImages = null;
        scriptBytes = null;
        layoutBytes = null;
        clearBank(3);
        levelId = -1;
        if(lastLevel != selectedLevel)
            clearCheckpoint();
        System.gc();
        clearActors();
    }

    /**
     * Empties every pool and counter, then resets the per-level fields.
     */
    private static final void clearActors()
    {
        for(int i = 0; i < 48; i++)
            backdropActors[i] = null;

        backdropCount = 0;
        for(int i = 0; i < 48; i++)
            sceneryActors[i] = null;

        sceneryCount = 0;
        for(int i = 0; i < 128; i++)
            actors[i] = null;

        actorCount = 0;
        for(int i = 0; i < 128; i++)
            effectActors[i] = null;

        effectCount = 0;
        for(int i = 0; i < 128; i++)
            fighterActors[i] = null;

        fighterCount = 0;
        flyerCount = 0;
        for(int i = 0; i < 128; i++)
            ropeActors[i] = null;

        ropeCount = 0;
        resetLevelVars();
    }

    /**
     * Per-level fields back to their idle values, including ending any task without the player
     * updates endTask makes.
     */
    private static final void resetLevelVars()
    {
        finished = 0;
        frameDelay = 1;
        viewTarget = null;
        bannerState = 0;
        bannerPhase = 0;
        redrawMask = -1;
        viewDirty = true;
        skipFrame = false;
        inTask = false;
        hintTimer = 0;
        hintIndex = -1;
        taskHint = -1;
        banner = -1;
        cinematicMode = false;
        System.gc();
    }

    /**
     * /m, /lm and /l each hold one chunk per level. In /l, the chunks for a level are level (first
     * layer), level + 9 (second layer), level + 18 (script), level + 27 (layout) and level + 36
     * (text bank 3).
     * Each layer chunk starts with width, rows and a count, followed by count 16-bit tile ids.
     */
    private static final void loadLevelData(int level)
    {
        levelId = level;
        System.gc();
        loadDataFile("/m");
        // Each read replaces the cache, so every chunk needed from a file is taken before the next
        // file loads.
        baseCells = readData(levelDataIndex[level]);
        clearDataCache();
        loadDataFile("/lm");
        shadeCells = readData(levelDataIndex[level]);
        clearDataCache();
        loadDataFile("/l");
        byte[] baseLayer = readData(levelDataIndex[level]);
        byte[] shadeLayer = readData(levelDataIndex[level] + 9);
        scriptBytes = readData(levelDataIndex[level] + 18);
        layoutBytes = readData(levelDataIndex[level] + 27);
        // Level text has no offset table; loadTextBank finds its strings by their zero
        // terminators.
        loadTextBank(3, readData(levelDataIndex[level] + 36), null);
        clearDataCache();
        try
        {
            int count;

            mapWidth = baseLayer[0] & 0xff;
            mapRows = baseLayer[1] & 0xff;
            mapSize = mapWidth * mapRows;
            baseTileIds = new short[count = baseLayer[2] & 0xff];
            int pos = 3;
            for(int k = 0; k < count; k++)
            {
                // Tile ids are 16-bit little-endian and sign-extended, so ids from 0x8000 become
                // negative and later mean no base tile.
                baseTileIds[k] = (short)((baseLayer[pos++] & 0xff) + ((baseLayer[pos++] & 0xff) << 8));
            }

            System.gc();
            shadeTileIds = new short[count = shadeLayer[2] & 0xff];
            pos = 3;
            for(int k = 0; k < count; k++)
                shadeTileIds[k] = (short)((shadeLayer[pos++] & 0xff) + ((shadeLayer[pos++] & 0xff) << 8));

            System.gc();
        }
        catch(Exception _ex) { }
        camera.posX = 0;
        camera.posY = 0;
        tileSheets = new SpriteSheet[2];
        // The tile sheets are files /0 and /1; their palettes feed buildPaletteMaps and their
        // pixels feed buildTileImages.
        loadTileSheet(0);
        loadTileSheet(1);
        buildPaletteMaps();
        buildTileImages();
    }

    private static final void loadTileSheet(int sheet)
    {
        try
        {
            loadDataFile("/".concat(String.valueOf(sheet)));

            tileSheets[sheet] = new SpriteSheet();
            tileSheets[sheet].load(readData(0));
            clearDataCache();
        }
        catch(Exception _ex) { }
    }

    /**
     * Replaces the two-layer map with one image per distinct base and shade pair. Pairs are
     * counted, sorted by frequency and capped at 256 images; every cell then gets the index of its
     * pair in tileMap. The source arrays and tile sheets are freed at the end.
     */
    private static final void buildTileImages()
    {
        short[] key1 = new short[mapSize];
        short[] key2 = new short[mapSize];
        short[] keyCount = new short[mapSize];
        int uniqueCount = 0;
        for(int i = 0; i < mapRows; i++)
        {
            for(int j = 0; j < mapWidth; j++)
            {
                int index = j + i * mapWidth;
                short k1 = baseTileIds[baseCells[index] & 0xff];
                short k2 = shadeTileIds[shadeCells[index] & 0xff];
                int pi = -1;
                // Linear search over pairs seen so far; a new pair is appended with a count of 0,
                // incremented just below.
                for(int k = 0; k < uniqueCount; k++)
                {
                    if(key1[k] != k1 || key2[k] != k2)
                        continue;
                    pi = k;
                    break;
                }

                if(pi < 0)
                {
                    pi = uniqueCount;
                    uniqueCount++;
                    key1[pi] = k1;
                    key2[pi] = k2;
                }
                keyCount[pi]++;
            }

        }

        // Order the tile combinations by how often they occur.
        for(int i = 0; i < uniqueCount; i++)
        {
            // Selection sort descending by count; a pair moves only for a strictly larger count,
            // so the most frequent pairs end up first.
            int maxi = i;
            for(int j = i; j < uniqueCount; j++)
                if(keyCount[j] > keyCount[maxi])
                    maxi = j;

            if(maxi != i)
            {
                short tmp = keyCount[i];
                keyCount[i] = keyCount[maxi];
                keyCount[maxi] = tmp;
                tmp = key1[i];
                key1[i] = key1[maxi];
                key1[maxi] = tmp;
                tmp = key2[i];
                key2[i] = key2[maxi];
                key2[maxi] = tmp;
            }
        }

        uniqueTiles = uniqueCount;
        // Only the first 256 pairs, the most frequent, get images; cells using rarer pairs are
        // left blank by drawTile.
        for(int i = 0; i < uniqueCount; i++)
            if(i >= 256)
            {
                uniqueTiles = i;
                break;
            }

        try
        {
            System.gc();
            tileKeys = new int[uniqueCount];
            for(int i = 0; i < uniqueCount; i++)
                tileKeys[i] = key1[i] | (key2[i] << 16);

            System.gc();
            // The pairs that get images are then sorted ascending by packed key; the rest keep
            // their frequency order.
            for(int i = 0; i < uniqueTiles; i++)
            {
                int mini = i;
                for(int j = i; j < uniqueTiles; j++)
                    if(tileKeys[j] < tileKeys[mini])
                        mini = j;

                if(mini != i)
                {
                    int tmp = tileKeys[i];
                    tileKeys[i] = tileKeys[mini];
                    tileKeys[mini] = tmp;
                }
            }

            tileImages = new Image[uniqueCount];
        }
        catch(Exception _ex) { }
        try
        {
            tileMap = new short[mapSize];

            tileFlags = new byte[uniqueCount];
            for(int i = 0; i < mapSize; i++)
            {
                short k1 = baseTileIds[baseCells[i] & 0xff];
                int key = k1 | shadeTileIds[shadeCells[i] & 0xff] << 16;
                int pi = -1;
                for(int j = 0; j < uniqueCount; j++)
                {
                    if(tileKeys[j] != key)
                        continue;
                    pi = j;
                    // Negative base ids get no flags and keep 0.
                    if(k1 >= 0)
                        tileFlags[j] = tileTypeFlags[k1];
                    break;
                }

                tileMap[i] = (short)pi;
            }

            baseCells = null;
            shadeCells = null;
            baseTileIds = null;
            shadeTileIds = null;
            System.gc();
        }
        catch(Exception _ex) { }
        try
        {
            for(int i = 0; i < uniqueTiles; i++)
            {
                short k1 = (short)(tileKeys[i] & 0xffff);
                short k2 = (short)(tileKeys[i] >> 16);
                // A pair without a base tile gets no image, and a negative shade id uses shade 0.
                if(k1 < 0)
                {
                    tileImages[i] = null;
                    continue;
                }
                if(k2 < 0)
                    k2 = 0;
                tileImages[i] = buildTileImage(k1, k2);
            }

            tileKeys = null;
        }
        catch(Exception _ex) { }
        tileSheets[0] = null;
        tileSheets[1] = null;
        System.gc();
    }

    /**
     * Flags of the tile at a cell: -1 outside the map, 0 for a cell with no pair, otherwise the
     * stored flags.
     */
    static final int tileAt(int col, int row)
    {
        if(col < 0 || col >= mapWidth || row < 0 || row >= mapRows)
            return -1;
        int i = tileMap[col + row * mapWidth];
        if(i < 0)
            return 0;
        else
            return tileFlags[i];
    }

    static final void clearCheckpoint()
    {
        respawnX = -1;
        respawnY = -1;
        respawnFacingLeft = false;
        respawnCommand = 0;
        savedStates = null;
        removedCount = 0;
        savedStateCount = 0;
        savedCount = 0;
    }

    /**
     * Snapshots every actor except fighters, ropes and the player, since those are rebuilt or
     * reset on respawn. It copies the removed ids so a reload leaves those sprites out, and stores
     * frameTick.
     */
    static final void saveLevelState()
    {
        lastLevel = selectedLevel;
        savedStateCount = 0;
        savedStates = new int[128][];

        System.gc();
        for(int i = 0; i < actorCount; i++)
            if(actors[i].type != 0x70002 && actors[i].type != 10 && actors[i].type != 0x40001)
            {
                savedStates[savedStateCount] = actors[i].saveState();
                savedStateCount++;
            }

        for(int i = 0; i < removedCount; i++)
            restoreIds[i] = savedIds[i];

        savedCount = removedCount;
        savedFrame = frameTick;
    }

    /**
     * After a layout reload, each actor whose id matches a snapshot takes its saved state, the
     * removed ids become current again, and frameTick returns to its saved value. A checkpoint
     * from another level is ignored.
     */
    static final void restoreLevelState()
    {
        if(lastLevel != selectedLevel)
            return;
        for(int i = 0; i < savedCount; i++)
            savedIds[i] = restoreIds[i];

        removedCount = savedCount;
        for(int i = 0; i < actorCount; i++)
        {
            for(int j = 0; j < savedStateCount; j++)
                if(savedStates[j][0] == actors[i].index)
                    actors[i].loadState(savedStates[j]);

        }

        frameTick = savedFrame;
    }

    /**
     * Sets a checkpoint at a world position given in whole units and stored in 8.8 fixed point.
     * command is a script command that is rerun after each respawn.
     */
    static final void setCheckpoint(int x, int y, boolean facingLeft, int command)
    {
        respawnX = x << 8;
        respawnY = y << 8;
        respawnFacingLeft = facingLeft;
        respawnCommand = command;
        saveLevelState();
    }

    /**
     * Builds every sprite from the layout. Each record is a count byte and that many 16-bit
     * little-endian values: type, x and y in pixels, then up to 14 parameters. Positions are
     * scaled by 8/5 into world units, so x 100 becomes 160.
     */
    static final void loadLevelScript()
    {
        actorIdSeq = 0;
        assignIds = true;
        int i = 0;
        int[] values = new int[17];
        int[] params = new int[14];
        byte[] data = layoutBytes;

        scriptRunning = 0;
        int offset = 0;
        while(i < data.length)
        {
            for(int j = 0; j < 17; j++)
                values[j] = 0;

            int count = data[i++] & 0xff;
            for(int k = 0; k < count; k++)
                values[k] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            // Ids are assigned in record order, so the same layout gives each sprite the same id
            // every time.
            int type = values[0];
            int sx = values[1] * 8 / 5;
            int sy = values[2] * 8 / 5;
            for(int k = 0; k < 14; k++)
                params[k] = values[k + 3];

            int id = -1;
            int mode = -1;
            switch(type)
            {
            // Type 0 places the player at the checkpoint, or at its layout position when none is
            // set, with parameter 0 as facing. It snaps the camera there without easing.
            case 0:
                scriptRunning = 1;
                if(respawnX == -1 && respawnY == -1)
                {
                    respawnX = sx << 8;
                    respawnY = sy << 8;
                    respawnFacingLeft = params[0] != 0;
                }
                registerSprite(player);
                player.reset(respawnX, respawnY, respawnFacingLeft);
                updateCamera();
                camera.posX = camX;
                camera.posY = camY;
                viewDirty = true;
                break;

            case 1:
                id = 0x70002;
                mode = 0;
                break;

            case 4:
                id = 5;
                mode = -1;
                break;

            case 6:
                id = 6;
                mode = 2;
                break;

            case 7:
                id = 0x20008;
                mode = 3;
                break;

            case 8:
                id = 9;
                mode = 8;
                break;

            case 9:
                id = 10;
                mode = 7;
                break;

            case 10:
                id = 11;
                mode = -1;
                break;

            case 11:
                id = 0x80010;
                mode = -1;
                break;

            case 12:
                id = 0x80011;
                mode = -1;
                break;

            case 13:
                id = 0x80012;
                mode = 6;
                break;

            case 14:
                id = 19;
                mode = 6;
                break;

            case 15:
                id = 0x3000D;
                mode = 14;
                break;

            case 16:
                id = 15;
                mode = 13;
                break;

            default:
                break;
            }
            // Types not listed make no sprite.
            if(id >= 0)
                new Sprite(id, mode, sx, sy, params);
        }
        // Numbering stops before the checkpoint is applied and the respawn command is replayed
        // with value 1.
        assignIds = false;
        restoreLevelState();
        if(respawnCommand != 0)
            runScriptCommand(respawnCommand, 1);
        System.gc();
    }

    /**
     * scriptBytes skips its first byte, then holds tasks as a 16-bit little-endian length followed
     * by that many bytes. Task i is found by skipping the tasks before it. wipePhase 14 starts the
     * letterbox wipe, which drawTaskHud lowers by 2 per frame.
     */
    static final void startTask(int i)
    {
        inTask = true;
        wipePhase = 14;
        taskIndex = 0;
        taskPos = 1;
        // Each task starts with a 16-bit little-endian length. Skipping task i moves taskPos by 2
        // + length, so task 2 starts after both earlier lengths and bodies.
        taskEnd = (scriptBytes[taskPos] & 0xff) + ((scriptBytes[taskPos + 1] & 0xff) << 8);
        while(taskIndex < i)
        {
            taskIndex++;
            taskPos += 2 + taskEnd;
            taskEnd = (scriptBytes[taskPos] & 0xff) + ((scriptBytes[taskPos + 1] & 0xff) << 8);
        }
        taskPos += 2;
        // taskPos and scriptPos then point at the first opcode, and taskEnd just past the last.
        taskEnd += taskPos;
        scriptPos = taskPos;
        taskSteps = 0;
        taskWait = 0;
        // Player flag 0x20000000 is set here and cleared by endTask.
        player.flags |= 0x20000000;
        // The pan starts from the camera position with its fraction dropped.
        scrollTargetX = (camera.posX & ~0xff);
        scrollTargetY = (camera.posY & ~0xff);
        panDeltaX = 0;
        panDeltaY = 0;
        panFrames = 0;
        taskActors = new Sprite[16];
        taskVars = new int[32];
        redrawMask = -1;
        // Task 0 of maps 0, 2 and 5 runs two frames at once: phase 8 applies the task flags, and
        // phase 7 runs the script up to its first wait.
        if(i == 0 && (levelId == 0 || levelId == 2 || levelId == 5))
        {
            wipePhase = 8;
            advanceTasks();
            wipePhase = 7;
            advanceTasks();
        }
    }

    /**
     * Restores normal play: clears the task flags from the player and fighters, resets the player
     * to state 1 and frees the task data. When script slot 0 holds an actor, the player takes over
     * its position, 2048 (8 units) higher, and its facing.
     */
    static final void endTask()
    {
        if(!inTask)
            return;
        inTask = false;
        taskHint = -1;
        Sprite.actionIndex = -1;
        player.flags |= 0x80000000;
        player.flags &= 0xdfffffff;
        player.flags &= ~0x800000;
        player.flags &= ~0x80000;
        player.state = 1;
        if((player.flags & 0x40000) != 0)
            player.setSequence(32);
        else
            player.setSequence(0);
        for(int i = 0; i < fighterCount; i++)
            fighterActors[i].flags &= ~0x800000;

        if(taskActors != null && taskActors[0] != null)
        {
            if((taskActors[0].flags & 1) != 0)
                player.flags |= 1;
            else
                player.flags &= ~1;
            player.posX = taskActors[0].posX;
            player.posY = taskActors[0].posY - 2048;
            int i;
            // Actor sequences 48 to 50 put the player into state 27 with timer 48 and sequence 48
            // instead of the idle sequence.
            if((i = taskActors[0].sequence) == 48 || i == 49 || i == 50)
            {
                player.flags |= 0x80000;
                player.state = 27;
                player.timer = 48;
                player.vars[7] = -1;
                player.vars[6] = -1;
                player.vars[11] = -1;
                player.vars[12] = -1;
                player.setSequence(player.timer);
            }
        }
        taskActors = null;
        taskVars = null;
    }

    /**
     * One script frame. At phase 8 the wipe covers the screen, and the player and sprite actors
     * get flag 0x800000. Nothing else runs while wipePhase is 8 or more.
     */
    static final void advanceTasks()
    {
        if(wipePhase == 8)
        {
            player.flags &= 0x7fffffff;
            player.flags |= 0x800000;
            for(int i = 0; i < fighterCount; i++)
                fighterActors[i].flags |= 0x800000;

        }
        if(wipePhase >= 8)
            return;
        // The hint countdown set by command 2 runs only once the wipe has settled, and clears the
        // bottom band text when it ends.
        if(wipePhase == 0 && delayTicks > 0)
        {
            delayTicks--;
            if(delayTicks == 0)
            {
                taskHint = -1;
                dirtyFlags |= 2;
            }
        }
        if(scriptPos == taskEnd && taskWait == 0)
        {
            endTask();
            return;
        }
        // 0x10020 (right soft key or number key 5) skips the task. For the listed level and task
        // pairs, skipping also completes the level through command 255.
        if((heldKeys & 0x10020) != 0 && taskActors[0] != null)
        {
            endTask();
            if(selectedLevel == 1 && taskIndex == 0 || selectedLevel == 3 && taskIndex == 0 || selectedLevel == 4 && taskIndex == 2 || selectedLevel == 7 && taskIndex == 0)
                runScriptCommand(255, 0);
            return;
        }
        // Linear pan: each frame moves 1/n of the way, so from 0 toward -1600 over 4 frames it
        // goes -400, -800, -1200, -1600.
        if(panFrames > 0)
        {
            scrollTargetX = ((panFrames - 1) * scrollTargetX + panDeltaX) / panFrames;
            scrollTargetY = ((panFrames - 1) * scrollTargetY + panDeltaY) / panFrames;
            panFrames--;
        }
        for(int i = 0; i < 16; i++)
        {
            Sprite sp;
            if((sp = taskActors[i]) == null || (sp.flags & 0x20000000) != 0)
                continue;
            // Actors with flag 0x8000000 apply their offset and stop moving once their sequence
            // ends.
            if((sp.flags & 0x8000000) != 0 && sp.isSequenceDone())
            {
                sp.updateOffset();
                sp.deltaX = 0;
                sp.deltaY = 0;
            }
            sp.advanceFrame();
        }
        // Run script opcodes until a wait, a blocking check or the end of the task.
        do
        {
            // A wait started by opcode 42 returns here each frame until it reaches 0.
            if(taskWait > 0)
            {
                taskWait--;
                return;
            }
            if(scriptPos >= taskEnd)
                return;
            int start = scriptPos;
            byte op = scriptBytes[scriptPos++];
            taskSteps++;
            switch(op)
            {
            // Pan camera: x and y in pixels, 16-bit each, scaled by 8/5 and negated into camera
            // space, then a frame count; 0 frames jumps at once.
            case 11:
            {
                int x = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int y = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int sx = x * 8 / 5;
                int sy = y * 8 / 5;
                int frames = scriptBytes[scriptPos++] & 0xff;
                panDeltaX = -(sx << 8);
                panDeltaY = -(sy << 8);
                if(frames == 0)
                {
                    scrollTargetX = panDeltaX;
                    scrollTargetY = panDeltaY;
                }
                panFrames = frames;
                break;
            }

            // Create actor in a slot: type, mode, 16-bit x and y in pixels, and one parameter
            // byte; mode 0 also sets flag 0x4000000.
            case 21:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int type = scriptBytes[scriptPos++] & 0xff;
                int mode = scriptBytes[scriptPos++] & 0xff;
                int x = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int y = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int sx = x * 8 / 5;
                int sy = y * 8 / 5;
                int param = scriptBytes[scriptPos++] & 0xff;
                taskActors[slot] = new Sprite(type, mode, sx, sy, param);
                if(mode == 0)
                    taskActors[slot].flags |= 0x4000000;
                break;
            }

            case 22:
            {
                System.out.println("task delete used");
                int slot = scriptBytes[scriptPos++] & 0xff;
                taskActors[slot] = null;
                break;
            }

            // Opcodes 23 and 24 set and clear a slot's flags with a 32-bit little-endian mask.
            case 23:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int bits = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8)
                        + ((scriptBytes[scriptPos++] & 0xff) << 16) + ((scriptBytes[scriptPos++] & 0xff) << 24);
                taskActors[slot].flags |= bits;
                break;
            }

            case 24:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int bits = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8)
                        + ((scriptBytes[scriptPos++] & 0xff) << 16) + ((scriptBytes[scriptPos++] & 0xff) << 24);
                taskActors[slot].flags &= ~bits;
                break;
            }

            // Set sequence and frame directly, 255 meaning -1; both 255 only resets frameTick to
            // 0, and otherwise frameTick -1 holds the frame.
            case 25:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int sequence;
                if((sequence = scriptBytes[scriptPos++] & 0xff) == 255)
                    sequence = -1;
                int frame;
                if((frame = scriptBytes[scriptPos++] & 0xff) == 255)
                    frame = -1;
                if(sequence < 0 && frame < 0)
                {
                    taskActors[slot].frameTick = 0;
                    break;
                }
                taskActors[slot].sequence = sequence;
                taskActors[slot].frame = frame;
                taskActors[slot].frameTick = -1;
                break;
            }

            case 26:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int sequence = scriptBytes[scriptPos++] & 0xff;
                taskActors[slot].setSequence(sequence);
                break;
            }

            // Sequence chosen by variable: base plus taskVars[var].
            case 27:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int base = scriptBytes[scriptPos++] & 0xff;
                int var = scriptBytes[scriptPos++] & 0xff;
                taskActors[slot].setSequence(base + taskVars[var]);
                break;
            }

            case 29:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                taskActors[slot].updateOffset();
                break;
            }

            // Place a slot at x and y in pixels, stored in 8.8 fixed point after the 8/5 scale.
            case 30:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int x = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int y = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int sx = x * 8 / 5;
                int sy = y * 8 / 5;
                taskActors[slot].posX = sx << 8;
                taskActors[slot].posY = sy << 8;
                break;
            }

            case 33:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                int value = scriptBytes[scriptPos++] & 0xff;
                taskActors[slot].timer = value;
                break;
            }

            // Blocks until the slot's sequence ends: the position rewinds to this opcode and the
            // step is not counted, so it runs again next frame.
            case 41:
            {
                int slot = scriptBytes[scriptPos++] & 0xff;
                if(!taskActors[slot].isSequenceDone())
                {
                    scriptPos = start;
                    taskSteps--;
                    return;
                }
                break;
            }

            // Wait the given number of frames before the next opcode.
            case 42:
                taskWait = scriptBytes[scriptPos++] & 0xff;
                break;

            // Runs runScriptCommand with a command byte and a value byte.
            case 43:
                runScriptCommand(scriptBytes[scriptPos++] & 0xff, scriptBytes[scriptPos++] & 0xff);
                break;

            case 46:
            {
                int var = scriptBytes[scriptPos++] & 0xff;
                int value = scriptBytes[scriptPos++] & 0xff;
                taskVars[var] = value;
                break;
            }

            // Unknown opcodes take no operands.
            default:
                break;
            }
        } while(scriptPos != taskEnd);
    }

    /**
     * Draws task actors from slot 15 down, so slot 0 ends up on top; nothing is drawn while the
     * wipe covers the screen.
     */
    static final void drawTaskActors()
    {
        if(wipePhase >= 8)
            return;
        try
        {
            for(int i = 15; i >= 0; i--)
                if(taskActors[i] != null)
                    taskActors[i].paintSprite(screenGraphics);

        }
        catch(Exception _ex) { }
    }

    /**
     * Draws the letterbox bands around the task view and the hint text in the bottom band.
     * Normally the top band ends at 25 and the bottom one starts at 76.
     */
    static final void drawTaskHud()
    {
        setScreenClip(0, 0, 128, 116);
        int bandTop = 15;
        int bandBottom = 30;

        if(wipePhase > 0)
        {
            wipePhase -= 2;
            if(wipePhase < 0) wipePhase = 0;
            // Wipe trace from 14 by steps of 2: phases 12, 10 and 8 grow both bands to 18, 36 and
            // 54, and 54 covers the screen. Phases 6, 4 and 2 shrink them back, and 0 leaves the
            // usual 15 and 30.
            int i = (wipePhase >= 8 ? 14 - wipePhase : wipePhase) * 9;
            if(wipePhase >= 8)
            {
                bandTop = i;
                bandBottom = i;
            } else
            {
                if(i > 15) bandTop = i;
                if(i > 30) bandBottom = i;
            }
            dirtyFlags |= 1;
            dirtyFlags |= 2;
        }

        if((dirtyFlags & 1) != 0)
        {
            dirtyFlags &= ~1;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 10 + bandTop);
            screenGraphics.setColor(0xffcc0000);
            screenGraphics.drawLine(0, 9 + bandTop, 128, 9 + bandTop);
            screenGraphics.setColor(0xff770000);
            screenGraphics.fillRect(0, 7 + bandTop, 128, 2);
        }

        if((dirtyFlags & 2) != 0)
        {
            dirtyFlags &= ~2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 106 - bandBottom, 128, bandBottom + 10);
            screenGraphics.setColor(0xffcc0000);
            screenGraphics.drawLine(0, 106 - bandBottom, 128, 106 - bandBottom);
            screenGraphics.setColor(0xff770000);
            screenGraphics.fillRect(0, 107 - bandBottom, 128, 1);
            if(taskHint != -1)
            {
                font.paletteIndex = 0;

                if(hintX >= 0)
                    font.drawText(screenGraphics, "^", hintX, 79, 17);

                font.paletteIndex = 2;
                font.drawTextLines(screenGraphics, bankString(3, taskHint), 64, 91, 3);
            }
        }
        // The skip label shows only when slot 0 holds an actor, the same condition advanceTasks
        // checks.
        if(taskActors != null && taskActors[0] != null)
            drawCornerIcons(screenGraphics, 35, 32);
    }

    /**
     * Command codes: 1 caret x; 2 frames until the hint clears; 3 hint text from bank 3; 100 to
     * 199 passed to every actor and effect whose param equals the code; 241 damage; 251 start task
     * value; 254 cinematic camera on (value 1) or off; 255 and 500 complete the level; 400 to 450
     * start task command - 400.
     */
    static final void runScriptCommand(int command, int value)
    {
        if(command == 1)
        {
            hintX = value;
            dirtyFlags |= 2;
        } else
        if(command == 2)
            delayTicks = value;
        else
        if(command == 3)
        {
            taskHint = value;
            dirtyFlags |= 2;
        } else
        if(command >= 100 && command <= 199)
        {
            for(int k = 0; k < actorCount; k++)
                if(actors[k].param == command)
                    actors[k].onScriptCommand(value);

            for(int k = 0; k < effectCount; k++)
                if(effectActors[k].param == command)
                    effectActors[k].onScriptCommand(value);

        } else
        if(command == 241)
        {
            player.health -= value;
            if(player.health < 0)
                player.health = 0;
        } else
        if(command == 251)
            startTask(value);
        else
        if(command == 255)
            completeLevel(value);
        else
        if(command == 254)
            cinematicMode = value == 1;
        if(command >= 400 && command <= 450)
            startTask(command - 400);
        if(command == 500)
            completeLevel(0);
    }

    /**
     * Outside tasks it clears the per-frame player and fighter fields, then updates actors with
     * flag 1 or bit 0x40000000; inside a task only the script runs. Exceptions are swallowed so
     * one failing actor does not stop the frame.
     */
    private static final void updateActors()
    {
        try
        {
            if(inTask)
            {
                advanceTasks();
                return;
            }
            player.flags &= ~0x100000;
            player.vars[0] = 0;
            for(int i = 0; i < fighterCount; i++)
                fighterActors[i].vars[0] = 0;

            for(int i = 0; i < actorCount; i++)
                if((actors[i].flags & 0x40000000) != 0 || actors[i].hasFlag(1))
                    actors[i].update();

        }
        catch(Exception _ex) { }
    }

    static final void updateCamera()
    {
        if(cinematicMode)
        {
            // Cinematic mode steps 1024 (4 units) per frame toward the given offset and snaps once
            // within one step.
            if(Math.abs(camX + cameraOffsetX) > 1024)
                if(camX < -cameraOffsetX)
                    camX += 1024;
                else
                    camX -= 1024;
            else
                camX = -cameraOffsetX;
            if(Math.abs(camY + cameraOffsetY) > 1024)
                if(camY < -cameraOffsetY)
                    camY += 1024;
                else
                    camY -= 1024;
            else
                camY = -cameraOffsetY;
            return;
        }
        Sprite focus = player;
        if(viewTarget != null)
            focus = viewTarget;
        // A focus at 26112, which is 102 units or about 64 pixels, sits centred. Otherwise facing
        // flag 1 puts the player at 136 units (85 pixels) and facing 0 at 68 units (42 pixels).
        if(viewTarget != null || (focus.flags & 0x80000) != 0 && Sprite.leftNeighbor != null && Sprite.rightNeighbor != null)
            camX = -focus.posX + 26112;
        else
            camX = -focus.posX + ((focus.flags & 1) != 0 ? 34816 : 17408);
        camY = -focus.posY + 26112;
        // Flag 0x20000 lowers the view by 8192, 32 units or 20 pixels.
        if(viewTarget == null && (focus.flags & 0x20000) != 0)
            camY -= 8192;
        // At zero health the view centres and shifts by 12288 more.
        if(!cinematicMode && player.health <= 0)
        {
            camX = -focus.posX + 26112;
            camY -= 12288;
        }
        if((heldKeys & 0x1010) != 0)
            upKey++;
        else
            upKey = 0;
        if((heldKeys & 0x2040) != 0)
            downKey++;
        else
            downKey = 0;
        if((heldKeys & 0x404) != 0)
            leftKey++;
        else
            leftKey = 0;
        if((heldKeys & 0x900) != 0)
            rightKey++;
        else
            rightKey = 0;
        // Holding a key group ramps its look offset over 6 frames up to 12288 (48 units, 30
        // pixels), or 4096 for the 0x404 group; after 3 frames it is half.
        camX += upKey >= 6 ? 12288 : 12288 * upKey / 6;
        camX -= downKey >= 6 ? 12288 : 12288 * downKey / 6;
        camY += leftKey >= 6 ? 4096 : 4096 * leftKey / 6;
        camY -= rightKey >= 6 ? 12288 : 12288 * rightKey / 6;
    }

    /**
     * Keeps the 14 by 12 tile buffer aligned with world position x, y in whole units, 16 units per
     * tile. Small moves shift viewCol or viewRow and redraw only the new strip; a jump of a whole
     * buffer, or viewDirty, redraws everything.
     */
    static final void scrollView(int x, int y)
    {
        boolean flag = viewDirty;
        if(!flag)
        {
            int k;
            // Moving left by k units needs ceil(-k / 16) new columns: viewCol 5 (x 80) and x 70
            // give k -10, one column, and viewCol becomes 4.
            if((k = x - viewCol * 16) < 0)
            {
                int l;
                if((l = (-k + 15) / 16) >= 14)
                {
                    flag = true;
                } else
                {
                    viewCol -= l;
                    wrapX -= l;
                    if(wrapX < 0)
                        wrapX += 14;
                    drawTileRegion(viewCol, viewRow, l, 12);
                }
            } else
            if(k > 20)
            {
                int l;
                if((l = (k - 1) / 16) >= 14)
                {
                    flag = true;
                } else
                {
                    viewCol += l;
                    wrapX += l;
                    if(wrapX >= 14)
                        wrapX -= 14;
                    drawTileRegion((viewCol + 14) - l, viewRow, l, 12);
                }
            }
        }
        if(!flag)
        {
            int k;
            if((k = y - viewRow * 16) < 0)
            {
                int l;
                if((l = (-k + 15) / 16) >= 12)
                {
                    flag = true;
                } else
                {
                    viewRow -= l;
                    wrapY -= l;
                    if(wrapY < 0)
                        wrapY += 12;
                    drawTileRegion(viewCol, viewRow, 14, l);
                }
            } else
            if(k > 39)
            {
                int l;
                if((l = (k - 17) / 16) >= 12)
                {
                    flag = true;
                } else
                {
                    viewRow += l;
                    wrapY += l;
                    if(wrapY >= 12)
                        wrapY -= 12;
                    drawTileRegion(viewCol, (viewRow + 12) - l, 14, l);
                }
            }
        }
        if(flag)
        {
            viewCol = x / 16;
            viewRow = y / 16;
            wrapX = 0;
            wrapY = 0;
            // Near the map's right or bottom edge viewCol and viewRow are held at the last full
            // window, and the excess goes into wrapX and wrapY.
            if(viewCol > mapWidth - 14)
            {
                wrapX = viewCol - (mapWidth - 14);
                viewCol = mapWidth - 14;
            }
            if(viewRow > mapRows - 12)
            {
                wrapY = viewRow - (mapRows - 12);
                viewRow = mapRows - 12;
            }
            drawTileRegion(viewCol, viewRow, 14, 12);
        }
        viewDirty = false;
        targetX = x;
        targetY = y;
    }

    /**
     * Draws the cells of a region that lie inside the current 14 by 12 window into the ring
     * buffer. Buffer positions wrap at 140 and 120 pixels; with viewCol 5 and wrapX 3, column 7
     * lands at ((7 + 3 - 5) % 14) * 10 = 50.
     */
    static final void drawTileRegion(int col, int row, int width, int height)
    {
        int colEnd = col + width;
        int rowEnd = row + height;
        if(col < viewCol)
            col = viewCol;
        if(colEnd > viewCol + 14)
            colEnd = viewCol + 14;
        if(row < viewRow)
            row = viewRow;
        if(rowEnd > viewRow + 12)
            rowEnd = viewRow + 12;
        if(col >= colEnd || row >= rowEnd)
            return;
        setFrameClip(0, 0, 140, 120);
        int rowStart = row * mapWidth;
        int startX = ((col + (wrapX - viewCol)) % 14) * 10;
        int startY = ((row + (wrapY - viewRow)) % 12) * 10;
        // Single columns and single rows take shorter loops; both wrap positions the same way as
        // the general case.
        if(width == 1)
        {
            int y = startY;
            for(int r = row; r < rowEnd; r++)
            {
                if(y >= 120)
                    y -= 120;
                drawTile(frameGraphics, col + rowStart, startX, y);
                rowStart += mapWidth;
                y += 10;
            }

        } else
        if(height == 1)
        {
            int x = startX;
            for(int c = col; c < colEnd; c++)
            {
                if(x >= 140)
                    x -= 140;
                drawTile(frameGraphics, c + rowStart, x, startY);
                x += 10;
            }

        } else
        {
            int x = startX;
            for(int c = col; c < colEnd; c++)
            {
                if(x >= 140)
                    x -= 140;
                int tile = rowStart;
                int y = startY;
                for(int r = row; r < rowEnd; r++)
                {
                    if(y >= 120)
                        y -= 120;
                    drawTile(frameGraphics, c + tile, x, y);
                    tile += mapWidth;
                    y += 10;
                }

                x += 10;
            }

        }
    }

    /**
     * Copies the ring buffer to the play area, offset by the pixel position inside it. Where the
     * wrap seam falls on screen, the copy is split into two or four slices.
     */
    static final void drawParallax()
    {
        int originX = wrapX * 10;
        int originY = wrapY * 10;
        // Example: wrapX 3, viewCol 5 and targetX 100 give 30 + 20 * 5 / 8 = 42. The screen then
        // shows buffer columns 42 to 139, followed by 0 to 29 after the seam.
        int x = wrapX * 10 + (targetX - viewCol * 16) * 5 / 8;
        int y = wrapY * 10 + (targetY - viewRow * 16) * 5 / 8;
        if(x > 140)
            x -= 140;
        if(y > 120)
            y -= 120;
        // The back buffer wraps around; split the copy where it wraps.
        boolean noSplitX = x < originX || x <= 12;
        // 140 - 128 leaves 12 spare columns and 120 - 96 leaves 24 spare rows, so offsets up to
        // those need no split.
        boolean noSplitY = y < originY || y <= 24;
        if(noSplitX)
        {
            if(noSplitY)
            {
                drawScreenSlice(0, 10, 128, 96, 0 - x, 10 - y);
                return;
            }
            int h = 120 - y;
            drawScreenSlice(0, 10, 128, h, 0 - x, 10 - y);
            drawScreenSlice(0, 10 + h, 128, 96 - h, 0 - x, 10 + h);
            return;
        }
        if(noSplitY)
        {
            int w = 140 - x;
            drawScreenSlice(0, 10, w, 96, 0 - x, 10 - y);
            drawScreenSlice(0 + w, 10, 128 - w, 96, 0 + w, 10 - y);
            return;
        }
        int w = 140 - x;
        int h = 120 - y;
        drawScreenSlice(0, 10, w, h, 0 - x, 10 - y);
        drawScreenSlice(0 + w, 10, 128 - w, h, 0 + w, 10 - y);
        drawScreenSlice(0, 10 + h, w, 96 - h, 0 - x, 10 + h);
        drawScreenSlice(0 + w, 10 + h, 128 - w, 96 - h, 0 + w, 10 + h);
    }

    /**
     * Copies one buffer region by clipping the screen to the slice and drawing the whole buffer at
     * srcX, srcY, shifted. Slices are trimmed to the task view, y 25 to 76, and to above the
     * banner at y 84.
     */
    static final void drawScreenSlice(int screenX, int screenY, int w, int h, int srcX, int srcY)
    {
        if(inTask && wipePhase == 0)
        {
            if(screenY + h < 25)
                return;
            if(screenY < 25)
            {
                h -= 25 - screenY;
                screenY = 25;
            }
            if(screenY > 76)
                return;
            if(screenY + h > 76)
                h = 76 - screenY;
        }
        if(banner >= 0)
        {
            if(screenY > 84)
                return;
            if(screenY + h > 84)
                h = 84 - screenY;
        }
        setScreenClip(screenX, screenY, w, h);
        screenGraphics.drawImage(frameImage, srcX, srcY, 0);
    }

    /**
     * Lightens channel i by shade j: i * 256 / (255 - j), capped at 255. j 55 turns 100 into 128,
     * and j 255 always gives 255.
     */
    private static final int blend(int i, int j)
    {
        if(j == 255)
            return 255;
        int k;
        if((k = (i << 8) / (255 - j)) > 255)
            return 255;
        else
            return k;
    }

    /**
     * For each shade palette entry, blends every base palette colour channel by channel and keeps
     * base alpha. The maps are built on the first call and kept for later levels.
     */
    private static final void buildPaletteMaps()
    {
        if(paletteMaps != null)
            return;
        int[] basePalette = tileSheets[0].palettes[0];
        int[] shadePalette = tileSheets[1].palettes[0];
        int count;
        paletteMaps = new int[count = shadePalette.length][];
        for(int i = 0; i < count; i++)
            paletteMaps[i] = new int[basePalette.length];

        for(int i = 0; i < count; i++)
        {
            for(int j = 0; j < basePalette.length; j++)
            {
                int a = basePalette[j] & 0xff000000;
                int r = blend((basePalette[j] & 0xff0000) >> 16, (shadePalette[i] & 0xff0000) >> 16) << 16;
                int g = blend((basePalette[j] & 0xff00) >> 8, (shadePalette[i] & 0xff00) >> 8) << 8;
                int b = blend(basePalette[j] & 0xff, shadePalette[i] & 0xff);
                paletteMaps[i][j] = a | r | g | b;
            }

        }

    }

    /**
     * Builds a 10 by 10 image from one base tile and one shade tile. Each base index is looked up
     * in the map picked by the low 4 bits of the shade index. Map 8 turns each pixel into the
     * average of its channels, kept in the red channel only.
     */
    private static final Image buildTileImage(int baseTile, int shadeTile)
    {
        int offset = tileSheets[0].pixelOffsets[baseTile] & 0xffff;
        System.arraycopy(tileSheets[0].pixelIndices, offset, rowBuffer, 0, 100);
        byte[] shadeIndices = tileSheets[1].pixelIndices;
        offset = tileSheets[1].pixelOffsets[shadeTile] & 0xffff;
        for(int k = 0; k < 100; k++)
        {
            pixelBuffer[k] = paletteMaps[shadeIndices[offset] & 0xf][rowBuffer[k] & 0xff];
            offset++;
        }

        if(levelId == 8)
        {
            for(int k = 0; k < 100; k++)
            {
                int grey = ((pixelBuffer[k] & 0xff0000) >> 16) + ((pixelBuffer[k] & 0xff00) >> 8) + (pixelBuffer[k] & 0xff);
                grey /= 3;
                pixelBuffer[k] = pixelBuffer[k] & 0xff000000 | grey << 16;
            }

        }
        // The image is made with alpha processing only when some pixel is not fully opaque.
        boolean translucent = false;
        for(int k = 0; k < 100; k++)
            if((pixelBuffer[k] & 0xff000000) != 0xff000000)
            {
                translucent = true;
                break;
            }

        return Image.createRGBImage(pixelBuffer, 10, 10, translucent);
    }

    /**
     * Draws one cell's image; out-of-range cells, cells without a pair and pairs without an image
     * draw nothing, and exceptions are swallowed.
     */
    private static final void drawTile(Graphics g, int cell, int x, int y)
    {
        try
        {
            if(cell < 0 || cell > mapSize)
                return;
            if(cell > tileMap.length)
                return;
            int tile;

            if((tile = tileMap[cell]) < 0 || tileImages[tile] == null)
                return;
            g.drawImage(tileImages[tile], x, y, 0);
            return;
        }
        catch(Exception _ex) { }
    }

    /**
     * Clamps the camera target to the map, eases the camera toward it and applies shake. It then
     * snaps the camera to whole screen pixels, scrolls the tile buffer and draws the sprite layers
     * over the tiles.
     */
    private static final void updateView()
    {
        // The lowest camera value shows the map's far edge: a 30-column map is 300 pixels, 172
        // beyond the screen, giving -(172 << 8) * 8 / 5 = -70451.
        int minX = -(mapWidth * 10 - 128 << 8) * 8 / 5;
        int minY = -(mapRows * 10 - 96 << 8) * 8 / 5;
        if(inTask)
        {
            camera.posX = scrollTargetX;
            camera.posY = scrollTargetY;
        } else
        {
            if(camX > 0)
                camX = 0;
            if(camX < minX)
                camX = minX;
            if(camY > 0)
                camY = 0;
            if(camY < minY)
                camY = minY;
            // Each frame covers a quarter of the remaining distance: from 0 toward -4096 the
            // camera reaches -1024.
            camera.posX = 3 * camera.posX + camX >> 2;
            camera.posY = 3 * camera.posY + camY >> 2;
            if(shakeTicks > 0)
            {
                camera.posY += shakeTicks % 2 == 0 ? shakeTicks << 7 : -(shakeTicks << 7);
                shakeTicks--;
            }
        }
        // Converting to pixel space, dropping the fraction and converting back snaps to whole
        // pixels: -1000 becomes -625, then -768 (-3 pixels), then -1228.
        camera.posX = camera.posX * 5 / 8;
        camera.posX &= 0xffffff00;
        camera.posX = camera.posX * 8 / 5;
        camera.posY = camera.posY * 5 / 8;
        camera.posY &= 0xffffff00;
        camera.posY = camera.posY * 8 / 5;
        if(camera.posX > 0)
            camera.posX = 0;
        if(camera.posX < minX)
            camera.posX = minX;
        if(camera.posY > 0)
            camera.posY = 0;
        if(camera.posY < minY)
            camera.posY = minY;
        cameraMoved = camera.posX >> 8 != cameraTileX || camera.posY >> 8 != cameraTileY;
        if(cameraMoved)
        {
            cameraTileX = camera.posX >> 8;
            cameraTileY = camera.posY >> 8;
        }

        try
        {
            // Backdrop, scenery and effect flags are refreshed only when the camera moved a whole
            // unit; actors are refreshed every frame.
            if(cameraMoved)
            {
                for(int j = 0; j < backdropCount; j++)
                    backdropActors[j].updateCollisionFlags();

            }
            if(cameraMoved)
            {
                for(int j = 0; j < sceneryCount; j++)
                    sceneryActors[j].updateCollisionFlags();

            }
            for(int j = 0; j < actorCount; j++)
                actors[j].updateCollisionFlags();

            if(cameraMoved)
            {
                for(int j = 0; j < effectCount; j++)
                    effectActors[j].updateCollisionFlags();

            }
        }
        catch(Exception _ex) { }
        scrollView(-(camera.posX >> 8), -(camera.posY >> 8));
        drawParallax();

        try
        {
            // Draw the sprite layers, clipped to the play area below the HUD.
            int index = 0;
            // Sprite layers are clipped to the same band as the tiles. Draw order is backdrop,
            // scenery, actors of speed 1 then speed 2, task actors, then effects. Flag 0x80000000
            // draws a sprite even when hasFlag(4) is false.
            int screenX = 0;
            int clipTop = 10;
            int clipHeight = 96;
            if(inTask && wipePhase == 0)
            {
                clipTop = 25;
                clipHeight = 51;
            }
            if(banner >= 0 && clipTop + clipHeight > 84)
                clipHeight = 84 - clipTop;
            setScreenClip(screenX, clipTop, 128, clipHeight);

            for(int a = 0; a < backdropCount; a++)
                if(backdropActors[a].hasFlag(4))
                    backdropActors[a].paintSprite(screenGraphics);

            for(int a = 0; a < sceneryCount; a++)
                if((sceneryActors[a].flags & 0x80000000) != 0 || sceneryActors[a].hasFlag(4))
                    sceneryActors[a].paintSprite(screenGraphics);

            for(int r = 1; r <= 2; r++)
            {
                for(int a = 0; a < actorCount; a++)
                    if(actors[a].speed == r &&
                        ((actors[a].flags & 0x80000000) != 0 || actors[a].hasFlag(4)))
                        actors[a].paintSprite(screenGraphics);
            }

            if(inTask)
                drawTaskActors();

            for(int a = 0; a < effectCount; a++)
                if((effectActors[a].flags & 0x80000000) != 0 || effectActors[a].hasFlag(4))
                    effectActors[a].paintSprite(screenGraphics);

        }
        catch(Exception _ex) { }
    }

    /**
     * Ignores key presses for the given frames and forgets held keys, so the key that changed
     * screens does not act on the next one. 10 frames is about 0.83 s at frameDelay 1.
     */
    static final void setInputLock(int frames)
    {
        inputLock = frames;
        heldKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
    }

    /**
     * Only one key is tracked at a time, because a new press replaces currentKeys instead of
     * adding to it. Presses during the input lock are dropped entirely.
     */
    protected final void keyPressed(int keyCode)
    {
        if(inputLock > 0)
            return;
        currentKeys = mapKey(keyCode);
        if((currentKeys & 0x404) != 0)
        {
            long l = System.currentTimeMillis();
            // A second press of the same group within 500 ms advances tapState to the double-tap
            // value and clears the time, so a third press starts over.
            if(tapState == 1 && l - lastTapTime < 500)
            {
                tapState = 2;
                lastTapTime = 0L;
            } else
            {
                tapState = 1;
                lastTapTime = l;
            }
        }
        if((currentKeys & 0x1010) != 0)
        {
            long l = System.currentTimeMillis();
            if(tapState == 3 && l - lastTapTime < 500)
            {
                tapState = 4;
                lastTapTime = 0L;
            } else
            {
                tapState = 3;
                lastTapTime = l;
            }
        }
        if((currentKeys & 0x2040) != 0)
        {
            long l = System.currentTimeMillis();
            if(tapState == 5 && l - lastTapTime < 500)
            {
                tapState = 6;
                lastTapTime = 0L;
            } else
            {
                tapState = 5;
                lastTapTime = l;
            }
        }
    }

    /**
     * Repeats set the key again, so a held key keeps its bit even if currentKeys was cleared
     * meanwhile.
     */
    protected final void keyRepeated(int keyCode)
    {
        if(inputLock > 0)
        {
            return;
        } else
        {
            currentKeys = mapKey(keyCode);
            return;
        }
    }

    /**
     * If a frame already saw the key held, it is dropped now. Otherwise it is recorded in
     * releasedKeys, so the next frame still counts it as pressed once before paint clears it.
     */
    protected final void keyReleased(int keyCode)
    {
        int key = mapKey(keyCode);
        if((heldKeys & key) != 0)
            currentKeys &= ~key;
        else
            releasedKeys |= key;
    }

    /**
     * Maps key codes to input bits. Codes 48 to 57 are the MIDP number keys and give bits 1 to
     * 0x200, 35 and 42 are the pound and star keys, and the other codes each set one higher bit.
     * Unknown codes give 0.
     */
    private static final int mapKey(int keyCode)
    {
        switch(keyCode)
        {
        default:
            return 0;

        case 35:
            return 0x80000;

        case 42:
            return 0x40000;

        case 1:
        case -1:
            return 1024;

        case 6:
        case -6:
            return 2048;

        case 2:
        case -2:
            return 4096;

        case 5:
        case -5:
            return 8192;

        case 21:
        case -21:
            return 32768;

        case 20:
        case -20:
            return 16384;

        case 10:
            return 0x100000;

        case 23:
            return 0x20000;

        case 22:
        case -22:
            return 0x10000;

        case 11:
            return 0x200000;

        case 48:
            return 1;

        case 49:
            return 2;

        case 50:
            return 4;

        case 51:
            return 8;

        case 52:
            return 0x10;

        case 53:
            return 0x20;

        case 54:
            return 0x40;

        case 55:
            return 0x80;

        case 56:
            return 0x100;

        case 57:
            return 0x200;
        }
    }

    /**
     * Installs a bank once; a bank already loaded is kept and false is returned, so clearBank must
     * run first. An offset table is a 16-bit count followed by count 16-bit end offsets, all
     * little-endian; without one, indexTextBank scans for terminators.
     */
    static final boolean loadTextBank(int bank, byte[] text, byte[] offsets)
    {
        if(bank < 0 || bank >= 5 || text == null)
            throw new IllegalArgumentException();
        if(textBanks[bank] != null)
            return false;
        textBanks[bank] = text;
        if(offsets != null)
        {
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets[bank] = new short[count];
            for(int k = 0; k < count; k++)
                textOffsets[bank][k] = (short)(offsets[k * 2 + 2] & 0xff | (offsets[k * 2 + 3] & 0xff) << 8);

        } else
        {
            indexTextBank(bank);
        }
        return true;
    }

    /**
     * Drops a bank and its offsets; returns whether text was loaded.
     */
    static final boolean clearBank(int bank)
    {
        if(bank < 0 || bank >= 5)
            throw new IllegalArgumentException();
        if(textOffsets[bank] != null)
            textOffsets[bank] = null;
        if(textBanks[bank] == null)
        {
            return false;
        } else
        {
            textBanks[bank] = null;
            return true;
        }
    }

    // Builds the string end offsets of a bank whose strings are separated by zero bytes.
    static final void indexTextBank(int bank)
    {
        // Each zero byte ends one string, and its end offset is stored just past it: text "ab", 0,
        // "c", 0 gives offsets 3 and 5.
        int count = 0;
        for(int k = 0; k < textBanks[bank].length; k++)
        {
            if(textBanks[bank][k] != 0)
                continue;
            count++;
        }

        textOffsets[bank] = new short[count];
        int n = 0;
        for(int k = 0; k < textBanks[bank].length; k++)
        {
            if(textBanks[bank][k] != 0)
                continue;
            textOffsets[bank][n++] = (short)(k + 1);
        }

    }

    /**
     * Returns string index as characters from the bank's bytes, each byte read unsigned. It runs
     * from the previous end offset to one before its own, leaving out the terminator. A bad bank,
     * a bad index or an empty string gives "".
     */
    static final String bankString(int bank, int index)
    {
        if(bank < 0 || bank >= 5 || textBanks[bank] == null)
            return "";
        if(index < 0 || index >= textOffsets[bank].length)
            return "";
        // With offsets 3 and 5, string 1 starts at 3 and has 5 - 3 - 1 = 1 character.
        int start = index != 0 ? textOffsets[bank][index - 1] & 0xffff : 0;
        int length;
        if((length = (textOffsets[bank][index] & 0xffff) - start - 1) == 0)
            return "";
        StringBuffer stringbuffer = new StringBuffer(length);
        int end = start + length;
        for(int k = start; k < end; k++)
            stringbuffer.append((char)(textBanks[bank][k] & 0xff));

        return stringbuffer.toString();
    }

    private static final void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    private static final void setScreenClip(int x, int y, int width, int height)
    {
        screenGraphics.setClip(x, y, width, height);
    }

    private static final void setFrameClip(int x, int y, int width, int height)
    {
        frameGraphics.setClip(x, y, width, height);
    }
}
