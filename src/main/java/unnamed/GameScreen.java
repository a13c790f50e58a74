/*
 * Runs the whole game as one state machine over static fields: update(now) advances the current
 * state once per frame, paint(g) draws it, and handleKeyTimed and handleKeyReleased turn key codes
 * into menu moves, cursor moves and state changes. Menu states attach their Menu lazily in update
 * and act on a confirm key by calling setState. Most screen changes pass through overlay states 35
 * to 39, which wait for one painted frame before doing heavy work. State 9 loads a level one step
 * per frame and ends in state 21, where mode selects grid building (1), squad battle (2), text
 * panels (3, 4, 5), a letterboxed sequence (6) or tutorial pages (7). Shared data are the 5x5
 * gridCells, three sides of squads, the posY-sorted entities list and SaveStore records 1
 * (settings), 2 (non-arcade game) and 3 (arcade game).
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Resource ids of the images that state 2 shows one after another, one second each, before the
     * menus start.
     */
    private byte[] splashImageIds = {0, 1};
    /**
     * Sound id taken from Sound.current() by pause() and replayed by resume(); while it stays -1,
     * resume plays nothing.
     */
    private static int lastSoundId = -1;
    /**
     * Current step of the state 9 loader. update runs the step and then increments it every frame,
     * and paint draws the progress bar as loadStep/15 of the width, so it must be reset to 0
     * before each setState(9).
     */
    private static int loadStep = 0;
    /**
     * Top-level screen id, changed only through setState, which also records the old value in
     * previousState for back and return actions such as the restart menu's cancel.
     */
    private static int state = 1;
    private static int previousState = 1;
    /**
     * Action code chosen by openPanel. The mode 4 confirm key dispatches on it, and
     * drawDialogFrame and drawMap use it to pick the panel layout and the soft key labels.
     */
    private static int menuAction = -1;
    /**
     * Mode 1 sub-state: 0 moves the grid cursor, 1 walks an option list, and 2 waits for the
     * player to confirm a trained unit for the selected squad. setSelectionState keeps the
     * previous value, because confirmOption and drawOptionList behave differently when coming from
     * 2.
     */
    private static int selectionState = 0;
    private static int previousSelectionState = 0;
    /**
     * Sub-mode of state 21. setMode stores the old value in previousMode, so panels and sequences
     * can return with setMode(previousMode).
     */
    static int mode = 1;
    static int previousMode = 1;
    /**
     * Seeded from the clock, so strike hit points and result screen marks differ from run to run.
     */
    static Random random = new Random(System.currentTimeMillis());
    private static Image backgroundImage;
    private static SpriteSheet pauseSprite;
    private static Image pauseImage;
    private static SpriteSheet cursorSprite;
    private static SpriteSheet hudSprite;
    /**
     * One array per side. resetSquads gives side 0 two slots and resetAll gives sides 1 and 2
     * eleven slots each; squadCounts holds how many entries are filled.
     */
    public static Squad[][] squads = new Squad[3][];
    public static int selectedSquad = 0;
    /**
     * Counted up by loadGame for each player squad it reads; mode 2 shows the squad switch label
     * only while this is above 1.
     */
    public static int squadsLoaded = 0;
    /**
     * Bits that canUseUnit compares against unitRequirements; an option is available only when
     * every required bit is present. Starts at 1 and gains 0x180 when a battle starts with
     * Progress.flags[11] above 0.
     */
    public static int unlockMask = 1;
    /**
     * One bit per option id. confirmOption refuses to build or train an id whose bit is clear and
     * shows message 10003 or 10004 with that id; trainSelected sets the bit.
     */
    public static int builtUnits = 1;
    /**
     * A set bit makes canUseUnit refuse that option id; the fourth key sequence clears all bits.
     */
    public static int lockedMask = 0;
    /**
     * A set bit makes canUseUnit accept that option id without any other check.
     */
    public static int hiddenMask = 0;
    /**
     * Count returned by TextRenderer.countLanguages for resource 6. createMenus adds that many
     * items to languageMenu, whose selected index becomes the language in state 3.
     */
    private static int languageCount;
    public static Picture textPicture = Picture.fromString("", 1);
    private static SpriteSheet[] unitSheets;
    private static SpriteSheet attackSprite;
    public static SpriteSheet backgroundSprite;
    /**
     * True while the mode 2 icon strip of strikeOptions is shown. The strip takes the step and
     * confirm keys, and updateFrame stops moving the camera cursor with held keys.
     */
    static boolean strikeMenuOpen = false;
    /**
     * Set after an icon from the strip is chosen; the next fire key in mode 2 launches that strike
     * at the camera cursor instead of moving a squad.
     */
    private static boolean placingStrike = false;
    /**
     * Selects slot 3, level script 40 and bonusLevel instead of slot 2, scripts 28 to 39 and
     * savedLevel.
     */
    static boolean arcadeMode = false;
    private static SaveStore saveStore;
    /**
     * Stored as byte 0 of the settings record; drawMenu shows text 5 when this is non-zero and
     * text 6 when it is zero.
     */
    private static int soundEnabled;
    /**
     * Stored inverted as byte 4 of the settings record, where 0 means on.
     */
    private static boolean optionOn = true;
    static boolean upgradeAvailable = false;
    /**
     * Menu and panel screens repaint only while this is true; every key press sets it and drawMenu
     * clears it after a full draw.
     */
    private static boolean needsRedraw = true;
    /**
     * Turned on by the mode 4 action that starts a battle and off by load step 1. Squad selection,
     * the icon strip and strikes in mode 2 all require it.
     */
    private static boolean battleActive = false;
    /**
     * Direction keys currently held in mode 2. handleKeyTimed adds the bit, handleKeyReleased
     * removes it, and updateFrame passes the mask to Camera.moveCursor each frame.
     */
    private static int heldKeys;
    private static final PurchaseScreen shopScreen = new ShopScreenImpl();
    /**
     * Double tap state for code 32 in mode 2; the second tap must arrive within 1000 ms of the
     * first tap's press time.
     */
    private int tapCount;
    private long lastTapTime;
    /**
     * Scrolling text box shown by the current state or mode. Several states build it lazily in
     * update when it is null, so clearing it forces a rebuild.
     */
    public static Animator activePanel;
    /**
     * Text box origin, set by layoutPanel.
     */
    private int panelX;
    private int panelY;
    /**
     * Index 0 to 5 of the chosen helpMenu item; state 11 builds its panel from title 22 +
     * optionIndex and text 28 + optionIndex.
     */
    private int optionIndex;
    /**
     * loadFonts and setState(3) always assign the same object to both fields.
     */
    static Object fontNormal;
    static Object fontHighlight;
    private static Image fontImage;
    /**
     * Menu that receives keys and is drawn. After any key in a menu state, handleKeyTimed sets it
     * to null and update attaches the state's menu again on the next frame, so the Menu object and
     * its selection outlive each key.
     */
    private static Menu activeMenu;
    private static Menu soundMenu;
    private static Menu languageMenu;
    private static Menu mainMenu;
    private static Menu stageMenu;
    private static Menu helpMenu;
    private static Menu optionsMenu;
    private static Menu battleMenu;
    private static Menu restartMenu;
    private static Menu newCampaignMenu;
    private static Menu leaveMenu;
    private static Menu quitMenu;
    private static Menu arcadeMenu;
    private static Menu settingsMenu;
    private static Menu confirmMenu;
    /**
     * World position of the first grid cell of type 7; an air strike starts there and returns
     * there after its hits.
     */
    private static int targetX;
    private static int targetY;
    /**
     * strikeDestX/Y is the point the strike is heading for and strikeX/Y is its current position;
     * updateAirStrike moves it toward strikeDestX/Y.
     */
    private static int strikeDestX;
    private static int strikeDestY;
    private static int strikeX;
    private static int strikeY;
    /**
     * Frame index from Util.direction, used to draw the flying strike sprite.
     */
    private static int strikeDirection = 0;
    /**
     * Level being played or about to load. savedLevel is the campaign progress stored as byte 1 of
     * the settings record, and bonusLevel is the arcade progress stored in byte 2.
     */
    static int currentLevel = 0;
    static int savedLevel = 0;
    /**
     * Set after the last campaign level and stored as byte 7; it lifts the savedLevel lock on the
     * entries of the state 7 menu.
     */
    private static boolean bonusUnlocked = false;
    /**
     * Byte 3 of the settings record. State 2 passes it to TextRenderer.validateLanguage, and
     * loadSettings writes -1 there for a new record so that the language menu is shown.
     */
    private static int savedLanguage = -1;
    /**
     * Ten bytes holding a minimum and a maximum count for each of five attack types, stored at
     * 2*(type - 20) and 2*(type - 20) + 1.
     */
    private static byte[] attackStats;
    /**
     * Page 0 to 4 shown by mode 5. setMode(5) sets it to -1, and changeStatPage(1) then moves it
     * to the first type with a non-zero maximum.
     */
    private static int statIndex = 0;
    /**
     * Shared scratch byte. In the language flow, bit 0 says whether to return to the in-game menu
     * and the bits above hold the chosen language. In the avatar flow, 1 means it was opened from
     * the battle menu. State 37 passes it to Notifier.trigger.
     */
    static byte saveFlags;
    /**
     * Position, frame and pause counter of the blinking mark drawn on the state 30 result screen.
     */
    private static int sparkX = 0;
    private static int sparkY = 0;
    private static int sparkFrame = 0;
    private static int sparkDelay = 0;
    /**
     * Time of the previous update call. Each state computes elapsed milliseconds as now -
     * lastFrameTime, and update stores now at its very end.
     */
    private static long lastFrameTime;
    /**
     * Letterbox bars in mode 6: drawHud draws bars fadeLevel*7 pixels high and adds fadeStep each
     * frame. When fadeLevel reaches 0 the sequence ends and mode 2 takes over.
     */
    static int fadeLevel;
    static int fadeStep;
    /**
     * Bit 1 asks drawHud to repaint the top bar and bit 2 asks drawSoftKeys to repaint the bottom
     * bar during play; the draw code clears its own bit.
     */
    public static int redrawFlags;
    /**
     * Values from the previous frame that updateHudDirty compares against to decide whether the
     * top bar changed.
     */
    private static int lastGold;
    private static int lastHudKey;
    /**
     * Energy reserved by special strikes. It is subtracted from Cell.energyProduced in every
     * energy check, grows by 10 per option 27 strike and shrinks by 1 each second while
     * Progress.flags[5] is above 0.
     */
    static int supplyUsed = 0;
    /**
     * Milliseconds collected toward the next one-second supply decrement.
     */
    private static int supplyTimer = 0;
    /**
     * Milliseconds left before the next strike hit in updateAirStrike.
     */
    private int hitDelay = 0;
    /**
     * Incremented each time option 14 is trained, saved with the game and worth 250 points in
     * computeScore.
     */
    public static int builtCannons = 0;
    /**
     * Unit id remembered by trainSelected for the selectionState 2 steps that add the unit to a
     * squad.
     */
    private static byte selectedUnitId;
    /**
     * Starts at 10000, but load step 1 and the new game paths set it to 0. Every purchase
     * subtracts getUnitCost, so a negative cost adds money.
     */
    public static int gold = 10000;
    /**
     * Option ids shown in the mode 1 list or the mode 2 icon strip; optionCursor indexes into it.
     */
    public static byte[] currentOptionList = {1, 2, 3, 4};
    /**
     * optionCount is the list length and scrollOffset the first visible entry of a window
     * visibleOptions long (at most 2).
     */
    private static int optionCount = 0;
    private static int scrollOffset = 0;
    public static int optionCursor = 0;
    private static int visibleOptions = 0;
    /**
     * Screen rectangle of the option list, set by resetOptionScroll.
     */
    private static int listX = 0;
    private static int listY = 0;
    private static int listHeight = 0;
    /**
     * 25 cells in row-major order, index row*5 + col. Non-negative types are real buildings. Types
     * -3, -2 and -1 are the shared Cell.blockedCell, Cell.buildableCell and Cell.emptyCell
     * objects, one object filling many slots, so those slots are replaced rather than changed.
     */
    public static Cell[] gridCells;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * World position of the grid origin. moveCursor, drawMap and markAdjacent add it to every cell
     * position, and saveGame stores it.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Icon sheet for the option list and strip. Frames 0 to 29 follow iconIndexTable; frames 30 to
     * 37 are drawn around or instead of icons.
     */
    private static SpriteSheet unitIconSprite;
    private static SpriteSheet panelSprite;
    /**
     * True while a strike of strikeType 17, 18 or 27 runs. updateFrame then calls updateAirStrike or
     * updateBurstStrike, and the strip cannot start another strike.
     */
    private static boolean strikeActive = false;
    /**
     * -1 while the strike travels; from 0 upward it counts hits at the destination, ending after
     * 18.
     */
    private static byte strikeHits = -1;
    /**
     * strikeTimer counts down the 5000 ms of a type 27 strike, and effectTimer the 660 ms between
     * its burst rings; aimX/aimY hold the point the strike was aimed at.
     */
    private static short strikeTimer = 0;
    private static short effectTimer = 0;
    private static short strikeType = 0;
    private static short aimX = 0;
    private static short aimY = 0;
    /**
     * Start and end angles of the range circle drawn in drawOptionList. The end grows by 20
     * degrees per frame up to 360, then the start follows, then both reset.
     */
    private int arcStart = 0;
    private int arcEnd = 0;
    /**
     * x, y, width and height of the dialog background. panelBounds is the narrow text area on the
     * right and buttonBounds the wide text area; load step 9 sets all three.
     */
    private static short[] bannerBounds = new short[4];
    static short[] panelBounds = new short[4];
    private static short[] buttonBounds = new short[4];
    /**
     * Grows by 4 every play frame and sets the phase of the marching outline.
     */
    private static int animTick = 0;
    /**
     * Four corners of the quadrilateral that drawMarchingBox outlines; drawMap and setBox fill
     * them right before each call.
     */
    private static int boxX0 = 0;
    private static int boxY0 = 0;
    private static int boxX1 = 0;
    private static int boxY1 = 0;
    private static int boxX2 = 0;
    private static int boxY2 = 0;
    private static int boxX3 = 0;
    private static int boxY3 = 0;
    /**
     * Splash image of state 2, and the overlay drawn by transition states 35 to 39.
     */
    private static Image introImage = null;
    private static Image overlayImage = null;
    /**
     * Index into splashImageIds; introTime is when the current splash appeared.
     */
    private static int introIndex = -1;
    private static long introTime = 0L;
    /**
     * Text ids of the bottom bar labels; -1 draws nothing.
     */
    private static int leftKeyLabel;
    private static int rightKeyLabel;
    /**
     * Number of filled entries in each squads row.
     */
    static int[] squadCounts = new int[3];
    /**
     * Text picture that slides from pointerFrom to pointerTo over 1000 ms, waits 1000 ms, then
     * slides back; updatePointer hides it after the second swap.
     */
    static boolean pointerVisible = false;
    static int pointerFromX;
    static int pointerFromY;
    static int pointerToX;
    static int pointerToY;
    static int pointerTimer = 0;
    static Picture pointerPicture;
    static int pointerCount = 0;
    /**
     * Ten slots of one-shot animations with world positions; effectCount counts the non-null
     * slots.
     */
    private static Effect[] effects = new Effect[10];
    private static int[] effectX = new int[10];
    private static int[] effectY = new int[10];
    private static int effectCount = 0;
    /**
     * Values read by loadWaveData for the current level.
     */
    static short[] unitBonuses;
    static short[] timeBonusA;
    static short[] timeBonusB;
    /**
     * The current level's wave rows, 11 bytes each. computeAttackStats uses byte 0 as a limit and
     * bytes 6 to 10 as counts per attack type.
     */
    static byte[][] levelRows;
    private static byte sectionCount = 0;
    /**
     * 0 to 2; loadWaveData reads the byte pair at index difficulty out of three pairs.
     */
    static byte difficulty = 0;
    private static byte displayMode = 0;
    static byte timeBonusCount;
    /**
     * Arcade progress, stored as byte 2 of the settings record and copied into Progress.flags[23]
     * when an arcade level loads.
     */
    static int bonusLevel = 0;
    private static byte waveRowCount = 0;
    static int bonusCountA = 0;
    static int bonusCountB = 0;
    static int spawnLimit = 50;
    /**
     * Counters shown on the state 30 result screen; elapsedTime also decides ratingTextId.
     */
    static int enemyKills;
    static int unitLosses;
    static int bossKills;
    private static int cellsCleared;
    static int wavesDone;
    static int resourcesGathered;
    /**
     * Text id 256, 257 or 258, chosen by state 36.
     */
    private static int ratingTextId;
    /**
     * Set by paint once a transition state has drawn its overlay. update waits for it so the
     * overlay is on screen before the slow work starts, and setState clears it when entering
     * states 35 to 39.
     */
    private static boolean overlayShown = false;
    /**
     * Squad the camera follows in mode 6.
     */
    static Squad focusSquad;
    /**
     * Option id that is marked with a moving outline. While it is set and lastMessageId is not -1,
     * choosing another id shows lastMessageId instead.
     */
    static short highlightedOption;
    static short lastMessageId;
    private static long elapsedTime;
    /**
     * Countdown: timerElapsed grows by the elapsed milliseconds in mode 2, and passing timerLimit
     * clears timerActive and sets Progress.flags[30].
     */
    public static boolean timerActive = false;
    public static long timerElapsed;
    public static long timerLimit;
    /**
     * Starting a battle from mode 1 requires every bit of requiredMask in unlockMask; otherwise
     * missingCostMessage is shown.
     */
    public static int requiredMask;
    public static short missingCostMessage;
    /**
     * -1 means no restriction. Otherwise only a cursor cell of this type opens its menu, other
     * cells show blockedMessage, and drawMap marks the cells of this type.
     */
    public static short targetCellType;
    public static short blockedMessage;
    /**
     * Number of tutorial pages and the one being shown; mode 7 steps through tutorialPanels up to
     * sequenceLength.
     */
    static int sequenceLength;
    static int sequenceIndex;
    static Animator[] tutorialPanels = new Animator[7];
    /**
     * Per page: -1 for no side label, 0 for text 301, and any other value for text 302.
     */
    static int[] panelSides = new int[7];
    /**
     * Drawable objects kept in ascending posY order, so later ones draw over earlier ones. Removed
     * entries leave null holes until the next updateFrame compacts them.
     */
    private static Entity[] entities;
    private static int entityCount = 0;
    private static boolean entitiesDirty = false;
    /**
     * Option ids offered for an empty grid cell (type -1).
     */
    private byte[] emptyCellOptions = {1, 2, 3, 4, 5, 6, 8, 7, 9};
    /**
     * Option list that fillCellOptions uses for building types without their own list.
     */
    private static byte[] fallbackOptions = {19, 20, 22};
    /**
     * Option ids of the mode 2 icon strip.
     */
    private static byte[] strikeOptions = {18, 17, 27, 26};
    /**
     * Maps an option id to its frame in unitIconSprite; as written, every id maps to itself.
     */
    private static byte[] iconIndexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 27, 28, 29};
    /**
     * Per option id, the unlockMask bits it needs; 0 needs nothing.
     */
    private static short[] unitRequirements = {0, 1, 2, 4, 1, 18, 18, 64, 64, 128, 4, 68, 260, 32, 48, 96, 288, 128,
            384, 0, 0, 256, 0, 0, 0, 0, 0, 512, 0, 0};
    /**
     * Per option id, the price; entries of 0 are worked out per cell by getUnitCost.
     */
    private static short[] unitCosts = {1000, 300, 400, 500, 500, 600, 600, 700, 1000, 1000, 100, 200, 300, 250, 500,
            1000, 1250, 750, 1200, 0, 0, 0, 0, 2500, 2500, 2500, 0, 0, 0, 0};
    /**
     * Per option id, the label text id; -1 means drawOptionList shows no label.
     */
    private static short[] unitTextIds = {61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 94, 95, 96, 97, 98, 99, 100, 101, 102,
            84, 85, -1, 86, 89, 87, 88, 9, -1, -1, 246};
    /**
     * Levels per stage. With 4, 4, 4, levels 0 to 3 are stage 0, 4 to 7 are stage 1 and 8 to 11
     * are stage 2.
     */
    private static byte[] stageLevelCounts = {4, 4, 4};
    static final byte[] statDeltas = {0, 0, 0, 0, 20, 20, 30, -5, 50, 50, 60, -10};
    /**
     * A unit is promoted while its experience exceeds upgradeThresholds[rank + 1], so experience
     * above 5 reaches rank 1 and above 25 reaches rank 2.
     */
    static final byte[] upgradeThresholds = {0, 5, 25};
    /**
     * Name text id per building type, shown above the grid when the cursor rests on a building.
     */
    private static int[] cellTextIds = {61, 62, 63, 64, 65, 66, 67, 68, 71, 70};
    /**
     * Ten slots of expanding cross bursts in screen coordinates. A stage of 0 marks a free slot,
     * stages run 1 to 10, and burstTimers advances them every 66 ms.
     */
    private static int[] burstColors = new int[10];
    private static byte[] burstStages = new byte[10];
    private static short[] burstX = new short[10];
    private static short[] burstY = new short[10];
    private static short[] burstTimers = new short[10];
    // key sequences that trigger hidden actions
    private static int[][] keySequences = {{16384, 256, 16384, 65536}, {1024, 256, 1024, 65536},
            {65536, 1024, 65536, 256}, {256, 1024, 256, 16384}};
    /**
     * Position reached in each row of keySequences.
     */
    private static byte[] sequenceProgress = new byte[keySequences.length];

    /**
     * Undoes what a press in handleKeyTimed set up. Codes 32 and 64 are swapped the same way, the
     * key's bit is removed from heldKeys, and in mode 2 of state 21 any key other than 32 breaks a
     * pending double tap.
     */
    public final void handleKeyReleased(int key) {
        if (key == 32) {
            key = 64;
        } else if (key == 64) {
            key = 32;
        }
        // Only bits inside 0x1ff0f are tracked as held keys, the same mask handleKeyTimed uses
        // when adding them.
        if ((key & 0x1ff0f) != 0) {
            heldKeys &= ~key;
        }
        switch (state) {
            case 21:
                switch (mode) {
                    case 2:
                        if (key != 32) {
                            tapCount = 0;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Main input handler. Codes 32 and 64 trade places first, so every later test of 32 or 64
     * refers to the swapped code, while rawKey keeps the original for the shop. The hidden key
     * sequences advance next, needsRedraw is set, and the key is dispatched by state and, in state
     * 21, by mode. pressTime is used only to time double taps.
     */
    public final void handleKeyTimed(int key, long pressTime) {
        int rawKey = key;
        if (key == 32) {
            key = 64;
        } else if (key == 64) {
            key = 32;
        }
        // Each sequence advances when the key shares a bit with its next expected entry and
        // otherwise restarts at 0. With row 0 {16384, 256, 16384, 65536}, pressing those four keys
        // in order fires case 0. A wrong key, even one equal to the first entry, only resets, so
        // that key does not count as a new first step.
        for (int i = 0; i < keySequences.length; i++) {
            if ((keySequences[i][sequenceProgress[i]] & key) != 0) {
                sequenceProgress[i]++;
                if (sequenceProgress[i] == keySequences[i].length) {
                    switch (i) {
                        case 0:
                            if (state == 21 && (mode == 1 || mode == 2)) {
                                Notifier.showMessage(new short[]{10005});
                            }
                            break;
                        case 1:
                            if (state == 21 && mode == 2) {
                                Notifier.dismiss();
                                // Only outside arcade mode and on the first level of a stage:
                                // empties the grid and squads and overwrites slot 2 with that
                                // empty layout.
                                if (!arcadeMode && isStageStart()) {
                                    resetGrid();
                                    resetSquads();
                                    saveGame(arcadeMode ? 3 : 2);
                                }
                            }
                            break;
                        case 2:
                            if (state == 21) {
                                gold += 10000;
                            }
                            break;
                        case 3:
                            lockedMask = 0;
                            break;
                        default:
                            break;
                    }
                    sequenceProgress[i] = 0;
                }
            } else {
                sequenceProgress[i] = 0;
            }
        }
        // Any key marks menu screens for repainting.
        needsRedraw = true;
        switch (state) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 10:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                // All of these states are menu screens driven by activeMenu.
                if (activeMenu != null) {
                    // Bits 0x201 move up and 0x8002 move down; 0x280c changes an option value,
                    // with 0x804 stepping it down and 0x2008 calling cycleValue.
                    if ((key & 0x201) != 0) {
                        activeMenu.selectPrevious();
                    } else if ((key & 0x8002) != 0) {
                        activeMenu.selectNext();
                    } else if ((key & 0x280c) != 0) {
                        if ((key & 0x804) != 0) {
                            Menu menu = activeMenu;
                            // Item flag 2 marks an option item. Its itemValues entry packs the
                            // minimum in bits 16 to 23, the maximum in bits 8 to 15 and the value
                            // in bits 0 to 7. Stepping below the minimum wraps to the maximum:
                            // with min 0, max 2 and value 0, the entry goes from 0x200 to 0x202.
                            if ((menu.itemFlags[menu.selected] & 2) != 0) {
                                int value = menu.itemValues[menu.selected] & 0xff;
                                int min = menu.itemValues[menu.selected] >> 16 & 0xff;
                                int max = menu.itemValues[menu.selected] >> 8 & 0xff;
                                if (value > min) {
                                    value--;
                                } else {
                                    value = max;
                                }
                                menu.itemValues[menu.selected] = (min & 0xff) << 16 | (max & 0xff) << 8 | value & 0xff;
                            }
                        } else if ((key & 0x2008) != 0) {
                            activeMenu.cycleValue();
                        }
                        // The new value takes effect at once for sound (34), difficulty (42) and
                        // display mode (48); other option items only store it.
                        int value = activeMenu.itemValues[activeMenu.selected] & 0xff;
                        switch (activeMenu.itemIds[activeMenu.selected]) {
                            case 34:
                                setSound(value);
                                break;
                            case 42:
                                difficulty = (byte) value;
                                break;
                            case 48:
                                displayMode = (byte) value;
                                break;
                            default:
                                break;
                        }
                    } else if ((key & 0x1030) != 0) {
                        switch (state) {
                            case 3:
                                // Language menu: the chosen index goes above bit 0 of saveFlags,
                                // and state 39 applies it after its overlay is drawn.
                                saveFlags |= activeMenu.selected << 1;
                                setState(39);
                                break;
                            case 4:
                                // Sound question: the first item turns sound on. The menu track
                                // then starts and the menu background loads before state 38 leads
                                // on to the main menu.
                                soundEnabled = activeMenu.selected == 0 ? 1 : 0;
                                Sound.stop();
                                Sound.setEnabled(soundEnabled > 0);
                                Sound.prepare();
                                Sound.play(44);
                                try {
                                    backgroundImage = loadImage(45);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                setState(38);
                                break;
                            case 6:
                                // Main menu: items lead to the level choice of state 7 (18),
                                // avatar help in state 10 (21), continue (36), the info panel of
                                // state 17 (38), state 19 (40), the shop (41), the quit menu of
                                // state 20 (50) or arcade play (158).
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 18:
                                        setState(7);
                                        break;
                                    case 21:
                                        saveFlags = 0;
                                        setState(10);
                                        break;
                                    // Continue resets the unlocks and resumes the campaign at
                                    // savedLevel through the level intro of state 35.
                                    case 36:
                                        builtUnits = 1;
                                        lockedMask = 0;
                                        hiddenMask = 0;
                                        arcadeMode = false;
                                        currentLevel = savedLevel;
                                        setState(35);
                                        break;
                                    case 38:
                                        setState(17);
                                        break;
                                    case 40:
                                        setState(19);
                                        break;
                                    case 41:
                                        setState(18);
                                        TextRenderer.setMode(2);
                                        shopScreen.start();
                                        break;
                                    case 50:
                                        setState(20);
                                        break;
                                    // Arcade: with no arcade save, play starts fresh at level 0
                                    // with no money in the settings menu (28); otherwise state 29
                                    // asks whether to continue or restart.
                                    case 158:
                                        arcadeMode = true;
                                        if (saveStore.isEmpty(3)) {
                                            currentLevel = 0;
                                            gold = 0;
                                            deleteRecord(3);
                                            setState(28);
                                            break;
                                        }
                                        setState(29);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 7:
                                // Items 150, 151 and 152 start at levels 0, 4 and 8, the first
                                // level of each stage.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 150:
                                        currentLevel = 0;
                                        break;
                                    case 151:
                                        currentLevel = 4;
                                        break;
                                    case 152:
                                        currentLevel = 8;
                                        break;
                                    default:
                                        break;
                                }
                                // A start level beyond savedLevel is locked unless bonusUnlocked
                                // is set; the key is then ignored and the menu stays.
                                if (currentLevel > savedLevel && !bonusUnlocked) {
                                    break;
                                }
                                // An existing campaign save must be confirmed in state 33 before
                                // it is overwritten.
                                if (!saveStore.isEmpty(2)) {
                                    setState(33);
                                    break;
                                }
                                // No save: a fresh campaign starts with all counters and unlocks
                                // reset, and currentLevel keeps the chosen start level.
                                arcadeMode = false;
                                deleteRecord(2);
                                savedLevel = 0;
                                gold = 0;
                                builtCannons = 0;
                                Cell.energyProduced = 0;
                                Cell.energyUsed = 0;
                                unlockMask = 1;
                                builtUnits = 1;
                                lockedMask = 0;
                                hiddenMask = 0;
                                setState(35);
                                break;
                            case 10:
                                // Avatar items 22 to 27 select text pages 0 to 5, which state 11
                                // builds once activePanel is null.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 22:
                                        optionIndex = 0;
                                        break;
                                    case 23:
                                        optionIndex = 1;
                                        break;
                                    case 24:
                                        optionIndex = 2;
                                        break;
                                    case 25:
                                        optionIndex = 3;
                                        break;
                                    case 26:
                                        optionIndex = 4;
                                        break;
                                    case 27:
                                        optionIndex = 5;
                                        break;
                                    default:
                                        break;
                                }
                                activePanel = null;
                                activeMenu = null;
                                setState(11);
                                break;
                            case 19:
                                // In-game menu: item 4 opens the language menu with saveFlags 1 so
                                // state 39 returns here, 34 toggles sound, and 39 opens the
                                // progress reset question of state 32.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 4:
                                        saveFlags = 1;
                                        setState(3);
                                        break;
                                    case 34:
                                        activeMenu.cycleValue();
                                        setSound(activeMenu.itemValues[activeMenu.selected] & 0xff);
                                        break;
                                    case 39:
                                        setState(32);
                                        activeMenu = confirmMenu;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                // Quit menu: item 5 saves settings and calls SDKMIDlet.c(); item 6
                                // returns to the main menu.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 5:
                                        saveSettings();
                                        SDKMIDlet.c();
                                        break;
                                    case 6:
                                        setState(6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 22:
                                // Battle pause menu: 19 resumes play, 20 asks before restarting,
                                // 21 opens avatar help with saveFlags 1 so its back key returns
                                // here, 34 toggles sound, and 35 stores the current level as
                                // progress and asks in state 24 whether to leave.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 19:
                                        setState(21);
                                        break;
                                    case 20:
                                        setState(23);
                                        break;
                                    case 21:
                                        saveFlags = 1;
                                        setState(10);
                                        // Load step 1 nulls the menus, so helpMenu may need
                                        // rebuilding when it is reached from inside a level.
                                        if (helpMenu == null) {
                                            helpMenu = new Menu(57);
                                            helpMenu.addItem(22);
                                            helpMenu.addItem(23);
                                            helpMenu.addItem(24);
                                            helpMenu.addItem(25);
                                            helpMenu.addItem(26);
                                            helpMenu.addItem(27);
                                        }
                                        break;
                                    case 34:
                                        activeMenu.cycleValue();
                                        setSound(activeMenu.itemValues[activeMenu.selected] & 0xff);
                                        break;
                                    case 35:
                                        if (arcadeMode) {
                                            bonusLevel = currentLevel;
                                        } else {
                                            savedLevel = currentLevel;
                                        }
                                        saveSettings();
                                        setState(24);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 23:
                                // Restart question: item 5 reloads the current level from load
                                // step 0, item 6 goes back.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 5:
                                        squadsLoaded = 0;
                                        loadStep = 0;
                                        setState(9);
                                        break;
                                    case 6:
                                        setState(previousState);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 24:
                                // Leave question: item 5 returns to the main menu with the menu
                                // track, item 6 goes back to the pause menu.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 5:
                                        Sound.stop();
                                        Sound.play(44);
                                        setState(6);
                                        break;
                                    case 6:
                                        setState(22);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 26:
                                // Item 5 starts a new campaign at level 0.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 5:
                                        currentLevel = 0;
                                        arcadeMode = false;
                                        setState(35);
                                        break;
                                    case 6:
                                        setState(6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 28:
                                // Arcade settings: 42 and 48 cycle difficulty and display mode,
                                // and 46 starts loading.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 42:
                                        activeMenu.cycleValue();
                                        difficulty = (byte) activeMenu.itemValues[activeMenu.selected];
                                        break;
                                    case 46:
                                        loadStep = 0;
                                        setState(9);
                                        break;
                                    case 48:
                                        activeMenu.cycleValue();
                                        displayMode = (byte) activeMenu.itemValues[activeMenu.selected];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 29:
                                // Arcade continue or restart: 36 reloads settings and loads
                                // bonusLevel; 37 clears slot 3 and returns to the settings menu
                                // with level 0 and no money.
                                arcadeMode = true;
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 36:
                                        builtUnits = 1;
                                        lockedMask = 0;
                                        hiddenMask = 0;
                                        currentLevel = bonusLevel;
                                        loadStep = 0;
                                        loadSettings();
                                        setState(9);
                                        break;
                                    case 37:
                                        currentLevel = 0;
                                        gold = 0;
                                        deleteRecord(3);
                                        setState(28);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 32:
                                // Reset question: item 5 deletes both game slots and all stored
                                // progress, then saves the cleared settings; item 6 just returns.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 5:
                                        setState(19);
                                        activeMenu = optionsMenu;
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        savedLevel = 0;
                                        bonusLevel = 0;
                                        bonusUnlocked = false;
                                        if (saveStore.isEmpty(2)) {
                                            mainMenu.removeLastItem();
                                        }
                                        saveSettings();
                                        break;
                                    case 6:
                                        setState(19);
                                        activeMenu = optionsMenu;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 33:
                                // Overwrite question: item 5 replaces the campaign save and
                                // records the chosen start level as savedLevel; item 6 returns to
                                // the level menu.
                                switch (activeMenu.itemIds[activeMenu.selected]) {
                                    case 5:
                                        arcadeMode = false;
                                        deleteRecord(2);
                                        savedLevel = currentLevel;
                                        gold = 0;
                                        builtCannons = 0;
                                        Cell.energyProduced = 0;
                                        Cell.energyUsed = 0;
                                        unlockMask = 1;
                                        builtUnits = 1;
                                        lockedMask = 0;
                                        hiddenMask = 0;
                                        setState(35);
                                        break;
                                    case 6:
                                        setState(7);
                                        activeMenu = optionsMenu;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (key == 64) {
                        switch (state) {
                            case 3:
                                // Back from the language menu keeps the current language but still
                                // passes through state 39.
                                saveFlags |= TextRenderer.language() << 1;
                                setState(39);
                                break;
                            case 7:
                            case 19:
                            case 28:
                            case 29:
                                setState(6);
                                saveSettings();
                                break;
                            case 10:
                                // saveFlags 1 means avatar help was opened from the battle pause
                                // menu.
                                if (saveFlags == 1) {
                                    setState(22);
                                    break;
                                }
                                setState(6);
                                break;
                            case 11:
                                setState(10);
                                break;
                            case 22:
                                setState(21);
                                break;
                            case 23:
                                setState(22);
                                break;
                            case 32:
                                setState(19);
                                break;
                            default:
                                break;
                        }
                    }
                    // Dropping the reference makes update reattach the state's menu on the next
                    // frame, which also picks up any state change made above.
                    activeMenu = null;
                }
                break;
            // Text panel pages: 0x201 scrolls up, 0x8002 and 0x1010 scroll down, and code 64
            // leaves.
            case 11:
                if (activePanel != null) {
                    if ((key & 0x201) != 0) {
                        activePanel.scrollUp();
                        return;
                    }
                    if ((key & 0x8002) != 0) {
                        activePanel.scrollDown();
                        return;
                    }
                    if ((key & 0x1010) != 0) {
                        activePanel.scrollDown();
                        return;
                    }
                    if (key == 64) {
                        activePanel = null;
                        activeMenu = null;
                        setState(10);
                        return;
                    }
                }
                break;
            case 17:
                if (activePanel != null) {
                    if ((key & 0x201) != 0) {
                        activePanel.scrollUp();
                        return;
                    }
                    if ((key & 0x8002) != 0) {
                        activePanel.scrollDown();
                        return;
                    }
                    if ((key & 0x1010) != 0) {
                        activePanel.scrollDown();
                        return;
                    }
                    if (key == 64) {
                        setState(6);
                        return;
                    }
                }
                break;
            case 18:
                // The shop gets its own key codes, mapped from the unswapped code, so 32 and 64
                // reach it as originally pressed.
                switch (rawKey) {
                    case 1:
                    case 512:
                        shopScreen.pressKey(PurchaseScreen.KEY_ENTER);
                        return;
                    case 2:
                    case 32768:
                        shopScreen.pressKey(PurchaseScreen.KEY_ESC);
                        return;
                    case 4:
                    case 2048:
                        shopScreen.pressKey(PurchaseScreen.KEY_UP);
                        return;
                    case 8:
                    case 8192:
                        shopScreen.pressKey(PurchaseScreen.KEY_DOWN);
                        return;
                    case 16:
                    case 4096:
                        shopScreen.pressKey(PurchaseScreen.KEY_CENTER);
                        break;
                    case 32:
                        shopScreen.pressKey(PurchaseScreen.KEY_LEFTSOFT);
                        return;
                    case 64:
                        shopScreen.pressKey(PurchaseScreen.KEY_RIGHTSOFT);
                        return;
                    default:
                        break;
                }
                return;
            case 21:
                // Tutorial pages: code 32 scrolls the current page and, once it has no more text,
                // moves to the next. After the last page the previous mode returns with a full
                // camera redraw.
                if (mode == 7) {
                    if (key == 32) {
                        if (tutorialPanels[sequenceIndex].hasMore()) {
                            tutorialPanels[sequenceIndex].scrollDown();
                            return;
                        }
                        if (++sequenceIndex == sequenceLength) {
                            Camera.dirty = true;
                            setMode(previousMode);
                        }
                        return;
                    }
                    break;
                }
                if (mode == 6) {
                    // While Notifier waits for input, code 64 sets Progress.flags[25] for the
                    // level script.
                    if (key == 64 && Notifier.awaitingInput) {
                        Progress.flags[25] = 1;
                        return;
                    }
                    break;
                }
                if (mode == 2) {
                    if ((key & 0x1ff0f) != 0) {
                        heldKeys |= key;
                    }
                    // Clearing heldKeys stops the cursor from drifting while the pause menu is
                    // open.
                    if (key == 64) {
                        heldKeys = 0;
                        setState(22);
                        return;
                    }
                    // Code 32 switches between player squads; the first tap records its press
                    // time.
                    if (key == 32 && battleActive) {
                        tapCount++;
                        if (tapCount == 1) {
                            this.lastTapTime = pressTime;
                        }
                        // a quick double tap centers the camera on the selected squad
                        if (tapCount == 2 && pressTime - this.lastTapTime < 1000L && squads[0][selectedSquad].active) {
                            centerCamera(squads[0][selectedSquad].centerX, squads[0][selectedSquad].centerY, true);
                            tapCount = 0;
                            return;
                        }
                        // Picks the first other active squad; with only one active squad the
                        // selection stays.
                        for (int i = 0; i < squadCounts[0]; i++) {
                            if (i != selectedSquad && squads[0][i].active) {
                                selectedSquad = i;
                                break;
                            }
                        }
                        // A second tap outside the 1000 ms window still switches squads and
                        // restarts the count.
                        if (tapCount == 2) {
                            tapCount = 0;
                            return;
                        }
                        break;
                    }
                    // Icon strip: 0x2008 and 0x804 step through the icons, 0x1010 picks one, and
                    // 0x80 or 0x40 close it.
                    if (strikeMenuOpen && battleActive) {
                        if ((key & 0x40) != 0 && selectionState == 1) {
                            strikeMenuOpen = false;
                            return;
                        }
                        if ((key & 0x2008) != 0) {
                            moveOptionNext();
                            return;
                        }
                        if ((key & 0x804) != 0) {
                            moveOptionPrevious();
                            return;
                        }
                        // Strikes 17 and 18 need spare energy. With energyProduced 30, supplyUsed
                        // 10 and energyUsed 25, 30 - 10 is below 25 and message 148 is shown.
                        // Passing the check falls through to the per-option checks below.
                        if ((key & 0x1010) != 0) {
                            switch (currentOptionList[optionCursor]) {
                                case 17:
                                case 18:
                                    if (Cell.energyProduced - supplyUsed < Cell.energyUsed) {
                                        Notifier.showMessage(new short[]{148});
                                        return;
                                    }
                                case 27:
                                    // Air strikes (17) need a stored charge and Progress.flags[11]
                                    // above 0; missiles (18) need a stored missile and the same
                                    // flag.
                                    if (currentOptionList[optionCursor] == 17
                                            && (Cell.airstrikes == 0 || Progress.flags[11] <= 0)) {
                                        return;
                                    }
                                    if (currentOptionList[optionCursor] == 18
                                            && (Cell.missiles == 0 || Progress.flags[11] <= 0)) {
                                        return;
                                    }
                                    // Option 27 needs 10 spare energy on top of current use plus
                                    // Progress.flags[13]. energyProduced 40, supplyUsed 0 and
                                    // energyUsed 35 give 30, which is below 35, so it is refused.
                                    if (currentOptionList[optionCursor] == 27
                                            && (Cell.energyProduced - supplyUsed - 10 < Cell.energyUsed
                                                    || Progress.flags[13] <= 0)) {
                                        return;
                                    }
                                    // Choosing a strike enters placing mode: the strip closes, the
                                    // start point becomes the first type 7 cell, and the camera
                                    // cursor jumps to the view centre.
                                    if (canUseUnit(currentOptionList[optionCursor]) && !strikeActive) {
                                        if (currentOptionList[optionCursor] == 17) {
                                            Progress.flags[27] = 1;
                                        } else if (currentOptionList[optionCursor] == 27) {
                                            Progress.flags[32] = 1;
                                            if (highlightedOption == 27) {
                                                highlightedOption = -1;
                                            }
                                        }
                                        placingStrike = true;
                                        strikeMenuOpen = false;
                                        int found = -1;
                                        for (int i = 0; i < gridCells.length; i++) {
                                            if (gridCells[i].type == 7) {
                                                found = i;
                                                break;
                                            }
                                        }
                                        if (found != -1) {
                                            targetX = gridCells[found].posX;
                                            targetY = gridCells[found].posY;
                                            strikeX = targetX;
                                            strikeY = targetY;
                                        }
                                        Camera.cursorX = Camera.viewX + (Camera.viewWidth >> 1);
                                        Camera.cursorY = Camera.viewY + (Camera.viewHeight >> 1);
                                        return;
                                    }
                                    break;
                                case 26:
                                    placingStrike = false;
                                    strikeMenuOpen = false;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if ((key & 0x80) != 0 && battleActive) {
                            placingStrike = false;
                            strikeMenuOpen = false;
                            return;
                        }
                        break;
                    }
                    // Code 128 opens the strip and cancels any placement in progress.
                    if (key == 128 && !strikeActive && battleActive) {
                        if (placingStrike) {
                            placingStrike = false;
                        }
                        currentOptionList = strikeOptions;
                        optionCursor = 0;
                        optionCount = strikeOptions.length;
                        strikeMenuOpen = true;
                        previousSelectionState = 0;
                        return;
                    }
                    // Fire key: outside placement it orders the selected squad, and each of its
                    // units, to the camera cursor.
                    if ((key & 0x1010) != 0 && battleActive) {
                        if (!placingStrike) {
                            if (squads[0] != null && squads[0][selectedSquad] != null) {
                                squads[0][selectedSquad].targetX = Camera.cursorX;
                                squads[0][selectedSquad].targetY = Camera.cursorY;
                                for (int i = 0; i < squads[0][selectedSquad].unitCount; i++) {
                                    squads[0][selectedSquad].units[i].moveTo((short) Camera.cursorX,
                                            (short) Camera.cursorY);
                                }
                                return;
                            }
                            return;
                        }
                        // The previous strike sprite is released and the thread pauses briefly
                        // before new sprite data loads, giving the collector time to free memory.
                        attackSprite = null;
                        System.gc();
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }
                        // A strike already running keeps its aim point; only a new strike sets
                        // strikeTimer and aimX/aimY.
                        if (!strikeActive) {
                            strikeTimer = 5000;
                            strikeActive = true;
                            aimX = (short) Camera.cursorX;
                            aimY = (short) Camera.cursorY;
                        }
                        placingStrike = false;
                        strikeDestX = aimX;
                        strikeDestY = aimY;
                        // An air strike consumes one charge and loads animated sprite 57 with
                        // image 60; a missile loads sprite 58 with image 59 and consumes one
                        // missile. Both fly from strikeX/strikeY toward aimX/aimY.
                        if ((strikeType = currentOptionList[optionCursor]) == 17 && Cell.airstrikes > 0) {
                            Cell.airstrikes--;
                            Progress.flags[28] = 1;
                            attackSprite = new SpriteSheet();
                            attackSprite.load(Resources.loadData(57), 1, true);
                            attackSprite.images[0] = loadImage(60);
                            Resources.releaseCache();
                        }
                        if (strikeType == 18 && Cell.missiles > 0) {
                            attackSprite = new SpriteSheet();
                            attackSprite.load(Resources.loadData(58), 1, false);
                            attackSprite.images[0] = loadImage(59);
                            Resources.releaseCache();
                            Cell.missiles--;
                        }
                        // Option 27 reserves 10 energy, which updateFrame releases one unit per
                        // second.
                        if (strikeType == 27) {
                            supplyUsed += 10;
                            return;
                        }
                    }
                    break;
                }
                if (mode == 1) {
                    if (selectionState == 0) {
                        // Bits 0x804 and 0x2008 move the grid cursor one column down or up, 0x8002
                        // and 0x201 one row up or down; each move counts in Progress.flags[35].
                        if ((key & 0x804) != 0) {
                            if (selectionState == 0) {
                                Progress.flags[35]++;
                            }
                            moveCursor(3);
                            return;
                        }
                        if ((key & 0x2008) != 0) {
                            if (selectionState == 0) {
                                Progress.flags[35]++;
                            }
                            moveCursor(2);
                            return;
                        }
                        if ((key & 0x8002) != 0) {
                            if (selectionState == 0) {
                                Progress.flags[35]++;
                            }
                            moveCursor(1);
                            return;
                        }
                        if ((key & 0x201) != 0) {
                            if (selectionState == 0) {
                                Progress.flags[35]++;
                            }
                            moveCursor(0);
                            return;
                        }
                        // Fire opens the cell's options. While a highlighted option above 9
                        // restricts the target type, only a cell of targetCellType opens, and any
                        // other cell shows blockedMessage.
                        if ((key & 0x1010) != 0) {
                            if (highlightedOption > 9) {
                                int index = cursorRow * 5 + cursorCol;
                                if (targetCellType != -1) {
                                    if (targetCellType == gridCells[index].type) {
                                        openCellMenu();
                                        return;
                                    }
                                    Notifier.showMessage(new short[]{blockedMessage});
                                    return;
                                }
                                openCellMenu();
                                return;
                            }
                            openCellMenu();
                            return;
                        }
                        // Bit 0x20 asks to start the battle. The required unlocks and, on campaign
                        // level 9, Progress.flags[12] and [8] must be met first. Notifier then
                        // gets 10002 with 1 when flags[17] is set and energy covers use, and with
                        // 0 otherwise.
                        if ((key & 0x20) != 0) {
                            if (selectionState == 0) {
                                if ((unlockMask & requiredMask) != requiredMask) {
                                    Notifier.showMessage(new short[]{missingCostMessage});
                                    return;
                                }
                                if (!arcadeMode && currentLevel == 9
                                        && (Progress.flags[12] < 1 || Progress.flags[8] < 2)) {
                                    Notifier.showMessage(new short[]{242});
                                    return;
                                }
                                if (Progress.flags[17] != 0 && Cell.energyProduced >= Cell.energyUsed) {
                                    Notifier.showMessage(new short[]{10002, 1});
                                    return;
                                }
                                Notifier.showMessage(new short[]{10002, 0});
                                return;
                            }
                            openCellMenu();
                            return;
                        }
                        if (key == 64) {
                            setState(22);
                            return;
                        }
                        break;
                    }
                    // Option list: 0x40 closes it, 0x8002 and 0x201 step, and 0x1030 confirms the
                    // option.
                    if (selectionState == 1) {
                        if ((key & 0x40) != 0 && selectionState == 1) {
                            setSelectionState(0);
                            return;
                        }
                        if ((key & 0x8002) != 0) {
                            moveOptionNext();
                            return;
                        }
                        if ((key & 0x201) != 0) {
                            moveOptionPrevious();
                            return;
                        }
                        if ((key & 0x1030) != 0) {
                            confirmOption();
                            return;
                        }
                        if ((key & 0x40) != 0) {
                            setSelectionState(previousSelectionState);
                            return;
                        }
                        // Left or right on a unit of the squad's slot list asks to dismiss it.
                        if ((key & 0x280c) != 0 && previousSelectionState == 2
                                && currentOptionList[optionCursor] < 26) {
                            showMessagePanel(156, 2);
                            return;
                        }
                        break;
                    }
                    // Squad choice for a trained unit: confirm adds it when upgradeAvailable is
                    // set and the squad has fewer than 5 units; otherwise the squad's own options
                    // open. 0x40 cancels.
                    if (selectionState == 2) {
                        if ((key & 0x1030) != 0) {
                            if (upgradeAvailable && squads[0][selectedSquad].unitCount != 5) {
                                squads[0][selectedSquad].addUnit(new Unit(squads[0][selectedSquad], selectedUnitId));
                                gold -= getUnitCost(selectedUnitId);
                                setSelectionState(0);
                                focusCursorCell();
                            } else {
                                setSelectionState(1);
                                currentOptionList = squads[0][selectedSquad].getOptions(0);
                                resetOptionScroll(false);
                            }
                        } else if ((key & 0x40) != 0) {
                            setSelectionState(0);
                            focusCursorCell();
                        }
                        // Left and right bits jump to the next other active squad and centre the
                        // camera on it.
                        if ((key & 0x804) == 0 && (key & 0x2008) == 0) {
                            break;
                        }
                        for (int i = 0; i < squadCounts[0]; i++) {
                            if (i != selectedSquad && squads[0][i].active) {
                                selectedSquad = i;
                                centerCamera(squads[0][selectedSquad].centerX, squads[0][selectedSquad].centerY,
                                        true);
                                return;
                            }
                        }
                    }
                    break;
                }
                // Message panel: scroll keys page through it and 0x20 pages or closes it; a panel
                // opened from the main menu returns there.
                if (mode == 3) {
                    if (activePanel != null) {
                        if ((key & 0x201) != 0) {
                            activePanel.scrollUp();
                            return;
                        }
                        if ((key & 0x8002) != 0) {
                            activePanel.scrollDown();
                            return;
                        }
                        if ((key & 0x1010) != 0) {
                            activePanel.scrollDown();
                            return;
                        }
                        if ((key & 0x20) != 0) {
                            if (activePanel.hasMore()) {
                                activePanel.scrollDown();
                                return;
                            }
                            if (previousState == 6) {
                                setState(6);
                                return;
                            }
                            Camera.dirty = true;
                            setMode(previousMode);
                            activePanel = null;
                            return;
                        }
                    }
                    break;
                }
                // Confirm panel opened by openPanel: 0x40 cancels (or leaves to the main menu for
                // action 4), and 0x20 runs menuAction.
                if (mode == 4) {
                    if ((key & 0x201) != 0) {
                        activePanel.scrollUp();
                    } else if ((key & 0x8002) != 0) {
                        activePanel.scrollDown();
                    } else if ((key & 0x40) != 0) {
                        Camera.dirty = true;
                        switch (menuAction) {
                            case 4:
                                setState(6);
                                break;
                            default:
                                setMode(previousMode);
                                break;
                        }
                    }
                    if ((key & 0x20) != 0) {
                        Camera.dirty = true;
                        switch (menuAction) {
                            // Action 0 starts the battle: mode 2, the battle track, cursor
                            // neighbours cleared by moveCursor(-1), and bits 0x180 unlocked when
                            // flags[11] is set.
                            case 0:
                                targetCellType = -1;
                                highlightedOption = -1;
                                setMode(2);
                                Progress.flags[3] = 1;
                                Progress.flags[35] = 0;
                                Sound.stop();
                                Sound.prepare();
                                Sound.play(42);
                                Progress.flags[18] = 1;
                                Notifier.trigger(163);
                                moveCursor(-1);
                                if (Progress.flags[11] > 0) {
                                    unlockMask |= 0x180;
                                }
                                battleActive = true;
                                return;
                            // Action 1 replaces the unit at optionCursor with a new one of
                            // selectedUnitId and charges its price.
                            case 1:
                                squads[0][selectedSquad].setUnit(new Unit(squads[0][selectedSquad], selectedUnitId),
                                        optionCursor);
                                gold -= getUnitCost(selectedUnitId);
                                setMode(previousMode);
                                return;
                            case 2:
                                squads[0][selectedSquad].removeUnit(optionCursor);
                                previousSelectionState = 0;
                                focusCursorCell();
                                setSelectionState(0);
                                setMode(previousMode);
                                return;
                            // Action 3 sells the cursor cell. getUnitCost(19) is negative, so gold
                            // rises: a type 2 cell (price 400) at 50 of 100 health returns
                            // 400*50/100 = 200.
                            case 3:
                                if (canUseUnit(currentOptionList[optionCursor])) {
                                    gold -= getUnitCost(currentOptionList[optionCursor]);
                                    int index = cursorRow * 5 + cursorCol;
                                    gridCells[index].destroy(index);
                                    gridCells[index] = Cell.emptyCell;
                                    Cell.recalcEnergy();
                                    setSelectionState(previousSelectionState);
                                }
                                setMode(previousMode);
                                return;
                            // Action 4 reloads the level from load step 0.
                            case 4:
                                loadStep = 0;
                                setState(9);
                                return;
                            case 6:
                                buildSelected();
                                setSelectionState(0);
                                setMode(previousMode);
                                return;
                            case 7:
                                trainSelected();
                                setMode(previousMode);
                                return;
                            // Action 8 places a new type 0 cell at the cursor; when
                            // Progress.flags[1] is still 0, Notifier.onFirstBuilding is called
                            // first.
                            case 8: {
                                int index = cursorRow * 5 + cursorCol;
                                if (Progress.flags[1] == 0) {
                                    Notifier.onFirstBuilding();
                                }
                                gridCells[index] = new Cell((byte) 0, 0, (byte) cursorCol, (byte) cursorRow, true);
                                setMode(2);
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                // Attack statistics pages: confirm closes, left and right change page, up and down
                // scroll.
                if (mode == 5) {
                    if ((key & 0x1030) != 0) {
                        Camera.dirty = true;
                        setMode(previousMode);
                        Progress.flags[24] = 1;
                    }
                    if ((key & 0x804) != 0) {
                        changeStatPage(-1);
                    }
                    if ((key & 0x2008) != 0) {
                        changeStatPage(1);
                    }
                    if ((key & 0x8002) != 0) {
                        activePanel.scrollDown();
                    }
                    if ((key & 0x201) != 0) {
                        activePanel.scrollUp();
                        return;
                    }
                }
                break;
            // Level intro: scroll keys page through the briefing, code 64 returns to the main
            // menu, and 0x1030 starts loading. Because 0x1010 lies inside 0x1030, a 0x1010 key
            // scrolls and then starts loading in the same press.
            case 25:
                if (activePanel != null) {
                    if ((key & 0x201) != 0) {
                        activePanel.scrollUp();
                    } else if ((key & 0x8002) != 0) {
                        activePanel.scrollDown();
                    } else if ((key & 0x1010) != 0) {
                        activePanel.scrollDown();
                    } else if (key == 64) {
                        setState(6);
                    }
                }
                if ((key & 0x1030) != 0) {
                    setState(9);
                    loadStep = 0;
                    return;
                }
                break;
            // Stage title: confirm moves on to the level intro.
            case 27:
                if ((key & 0x1030) != 0) {
                    setState(25);
                    return;
                }
                break;
            // Result screen: the campaign has 12 levels and arcade 10. Below the last one, confirm
            // loads currentLevel directly in arcade mode or through the intro in the campaign. At
            // the last one, the end panel of state 31 opens with text 51 and the result of
            // SDKMIDlet.a, and the campaign sets bonusUnlocked.
            case 30: {
                int lastLevel = 12;
                if (arcadeMode) {
                    lastLevel = 10;
                }
                if ((key & 0x1030) != 0) {
                    if (currentLevel < lastLevel) {
                        if (arcadeMode) {
                            loadStep = 0;
                            setState(9);
                            return;
                        }
                        setState(35);
                        return;
                    }
                    setState(31);
                    if (!arcadeMode) {
                        bonusUnlocked = true;
                    }
                    layoutPanel();
                    Picture versionText = TextRenderer.getText(51, textPicture);
                    Picture text = versionText.insert(SDKMIDlet.a("MIDlet-Version"));
                    activePanel = new Animator(-1, fontHighlight, text, fontNormal, panelX, panelY);
                    return;
                }
                // Back leaves to the main menu unless the final level is done, in which case it
                // opens the end panel just as confirm does.
                if (key == 64) {
                    pauseSprite = null;
                    if (currentLevel < lastLevel) {
                        setState(6);
                        return;
                    }
                    setState(31);
                    if (!arcadeMode) {
                        bonusUnlocked = true;
                    }
                    layoutPanel();
                    Picture versionText = TextRenderer.getText(51, textPicture);
                    Picture text = versionText.insert(SDKMIDlet.a("MIDlet-Version"));
                    activePanel = new Animator(-1, fontHighlight, text, fontNormal, panelX, panelY);
                    return;
                }
                break;
            }
            // End panel: code 32 returns to the main menu, and scroll keys page through the text.
            case 31:
                if (key == 32) {
                    setState(6);
                }
                if (activePanel != null) {
                    if ((key & 0x201) != 0) {
                        activePanel.scrollUp();
                        return;
                    }
                    if ((key & 0x8002) != 0) {
                        activePanel.scrollDown();
                        return;
                    }
                    if ((key & 0x1010) != 0) {
                        activePanel.scrollDown();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Remembers the playing sound for resume and stops it; during grid or battle play it first
     * switches to the pause menu, so play does not continue unseen.
     */
    public static void pause() {
        lastSoundId = Sound.current();
        if (state == 21 && (mode == 2 || mode == 1)) {
            setState(22);
        }
        Sound.stop();
    }

    /**
     * Forces a repaint of the screen, top bar and bottom bar, drops held keys so the cursor does
     * not keep moving, and restarts the remembered sound.
     */
    public static void resume() {
        needsRedraw = true;
        redrawFlags = 3;
        heldKeys = 0;
        if (lastSoundId >= 0) {
            Sound.prepare();
            Sound.play(lastSoundId);
        }
    }

    /**
     * panelY is measured up from the 116 pixel screen height by three lines plus 6: with a line
     * height of 10 it is 116 - 34 - 2 = 80.
     */
    private void layoutPanel() {
        panelX = 100;
        TextRenderer.setFont(fontHighlight);
        panelY = 116 - (4 + 3 * TextRenderer.lineHeight()) - 2;
    }

    /**
     * Builds every menu from item ids. The main menu gets its continue item (36) only when slot 2
     * holds data, and its shop item (41) only when shopScreen.implMode is not 0. Option items get
     * the current sound, difficulty and display values.
     */
    private static void createMenus() {
        (soundMenu = new Menu(8)).addItem(5);
        soundMenu.addItem(6);
        languageMenu = new Menu(0);
        for (int i = 0; i < languageCount; i++) {
            languageMenu.addItem(1);
        }
        (mainMenu = new Menu(-100)).addItem(18);
        mainMenu.addItem(36);
        // removeLastItem here takes back item 36, which was just added.
        if (saveStore.isEmpty(2)) {
            mainMenu.removeLastItem();
        }
        mainMenu.addItem(158);
        mainMenu.addItem(21);
        mainMenu.addItem(38);
        if (shopScreen.productIndexes == null) {
            shopScreen.readAppProperties();
        }
        if (shopScreen.implMode != 0) {
            mainMenu.addItem(41);
        }
        mainMenu.addItem(40);
        mainMenu.addItem(50);
        (helpMenu = new Menu(57)).addItem(22);
        helpMenu.addItem(23);
        helpMenu.addItem(24);
        helpMenu.addItem(25);
        helpMenu.addItem(26);
        helpMenu.addItem(27);
        (optionsMenu = new Menu(59)).addItem(39);
        optionsMenu.addItem(4);
        optionsMenu.addOption(34, (byte) 1, (byte) 0);
        optionsMenu.setValue(34, soundEnabled);
        (battleMenu = new Menu(58)).addItem(19);
        battleMenu.addItem(20);
        battleMenu.addItem(21);
        battleMenu.addOption(34, (byte) 1, (byte) 0);
        battleMenu.addItem(35);
        battleMenu.setValue(34, soundEnabled);
        (restartMenu = new Menu(60)).addItem(6);
        restartMenu.addItem(5);
        (newCampaignMenu = new Menu(56)).addItem(6);
        newCampaignMenu.addItem(5);
        (leaveMenu = new Menu(55)).addItem(6);
        leaveMenu.addItem(5);
        (quitMenu = new Menu(53)).addItem(6);
        quitMenu.addItem(5);
        (arcadeMenu = new Menu(158)).addItem(37);
        arcadeMenu.addItem(36);
        (settingsMenu = new Menu(159)).addOption(42, (byte) 2, difficulty);
        settingsMenu.addSpacer();
        settingsMenu.addOption(48, (byte) 3, displayMode);
        settingsMenu.addSpacer();
        settingsMenu.addItem(46);
        (stageMenu = new Menu(18)).addItem(150);
        stageMenu.addItem(151);
        stageMenu.addItem(152);
        (confirmMenu = new Menu(52)).addItem(6);
        confirmMenu.addItem(5);
    }

    /**
     * Opens a confirm panel showing text textId; see openPanel.
     */
    public static void showMessagePanel(int textId, int action) {
        openPanel(TextRenderer.getText(textId, null), action);
    }

    /**
     * Actions 6 and 7 use the narrow panelBounds size, leaving room for a building or unit picture
     * on the left; other actions use the wide buttonBounds size. The panel then waits in mode 4
     * for menuAction to be confirmed.
     */
    public static void openPanel(Picture text, int action) {
        switch (action) {
            case 6:
            case 7:
                activePanel = new Animator(text, fontNormal, panelBounds[2], panelBounds[3]);
                break;
            default:
                activePanel = new Animator(text, fontNormal, buttonBounds[2], buttonBounds[3]);
                break;
        }
        menuAction = action;
        setMode(4);
    }

    /**
     * Squad i starts at Camera.spawnPoints[i + 1] with its target set to itself, and its units are
     * lined up in formation from step 0.
     */
    public static void resetSquadPositions() {
        for (int i = 0; i < squadCounts[0]; i++) {
            Squad squad;
            (squad = squads[0][i]).centerX = Camera.spawnPoints[i + 1][0];
            squad.centerY = Camera.spawnPoints[i + 1][1];
            squad.targetX = squad.centerX;
            squad.targetY = squad.centerY;
            for (int j = 0; j < squad.unitCount; j++) {
                squad.units[j].placeInFormation(j);
                squad.units[j].moveStep = 0;
            }
        }
    }

    /**
     * Settings record layout: 0 sound, 1 savedLevel, 2 bonusLevel, 3 language, 4 optionOn
     * inverted, 5 displayMode, 6 difficulty, 7 bonusUnlocked. loadSettings reads the same
     * positions.
     */
    public static void saveSettings() {
        byte[] data;
        (data = new byte[8])[0] = (byte) soundEnabled;
        data[2] = (byte) bonusLevel;
        data[1] = (byte) savedLevel;
        data[3] = (byte) TextRenderer.language();
        data[4] = (byte) (optionOn ? 0 : 1);
        data[5] = displayMode;
        data[6] = difficulty;
        data[7] = (byte) (bonusUnlocked ? 1 : 0);
        saveStore.write(1, data);
    }

    /**
     * Game record layout, read back by loadGame in the same order. It holds the map offset as two
     * shorts and gold as an int. Each cell gets a type byte, followed by health, max health and
     * level shorts for real buildings only. Then come the player squad count, and per squad its
     * kind, state and unit count bytes with a type and experience byte per unit. It ends with
     * airstrikes, missiles and builtCannons.
     */
    public static void saveGame(int slot) {
        ByteArrayOutputStream stream;
        Util.writeShort(stream = new ByteArrayOutputStream(), (short) mapOffsetX);
        Util.writeShort(stream, (short) mapOffsetY);
        Util.writeInt(stream, gold);
        for (int i = 0; i < gridCells.length; i++) {
            Util.writeByte(stream, gridCells[i].type);
            if (gridCells[i].type >= 0) {
                Util.writeShort(stream, (short) gridCells[i].health);
                Util.writeShort(stream, (short) gridCells[i].maxHealth);
                Util.writeShort(stream, (short) gridCells[i].level);
            }
        }
        Util.writeByte(stream, (byte) squadCounts[0]);
        for (int i = 0; i < squadCounts[0]; i++) {
            Util.writeByte(stream, (byte) squads[0][i].kind);
            Util.writeByte(stream, (byte) squads[0][i].state);
            Util.writeByte(stream, squads[0][i].unitCount);
            for (int j = 0; j < squads[0][i].unitCount; j++) {
                Util.writeByte(stream, squads[0][i].units[j].type);
                Util.writeByte(stream, (byte) squads[0][i].units[j].experience);
            }
        }
        Util.writeByte(stream, (byte) Cell.airstrikes);
        Util.writeByte(stream, (byte) Cell.missiles);
        Util.writeShort(stream, (short) (byte) builtCannons);
        saveStore.write(slot, stream.toByteArray());
    }

    /**
     * Reads the settings record into the fields. An empty record is created with language byte -1
     * and false is returned, which sends state 2 to the language menu.
     */
    private static boolean loadSettings() {
        byte[] defaults = new byte[8];
        if (saveStore.isEmpty(1)) {
            defaults[3] = -1;
            saveStore.write(1, defaults);
            return false;
        }
        byte[] data;
        bonusLevel = (data = saveStore.read(1))[2];
        savedLevel = data[1];
        savedLanguage = data[3];
        optionOn = data[4] == 0;
        displayMode = data[5];
        difficulty = data[6];
        bonusUnlocked = data[7] == 1;
        return true;
    }

    /**
     * Deleting a slot fails silently; any exception is ignored.
     */
    private static void deleteRecord(int slot) {
        try {
            saveStore.delete(slot);
        } catch (Exception e) {
        }
    }

    /**
     * The player side always has two squad slots; selection restarts at 0.
     */
    public static void resetSquads() {
        squads[0] = new Squad[2];
        squadCounts[0] = 0;
        selectedSquad = 0;
    }

    /**
     * A new grid is all blocked cells, and stored strikes and cannons are cleared with it.
     */
    public static void resetGrid() {
        mapOffsetX = 0;
        mapOffsetY = 0;
        gridCells = new Cell[25];
        for (int i = 0; i < 25; i++) {
            gridCells[i] = Cell.blockedCell;
        }
        Cell.missiles = 0;
        Cell.airstrikes = 0;
        builtCannons = 0;
    }

    /**
     * Clears every side and the grid; sides 1 and 2 get 11 slots each.
     */
    public static void resetAll() {
        resetSquads();
        resetGrid();
        squadsLoaded = 0;
        squads[1] = new Squad[11];
        squadCounts[1] = 0;
        squads[2] = new Squad[11];
        squadCounts[2] = 0;
    }

    /**
     * Restores a game written by saveGame into the current grid and squads, so gridCells and
     * squads[0] must already exist. An empty slot is first written from the current state and
     * false is returned.
     */
    static boolean loadGame(int slot) {
        if (saveStore.isEmpty(slot)) {
            saveGame(slot);
            return false;
        }
        ByteArrayInputStream stream;
        mapOffsetX = Util.readShort(stream = new ByteArrayInputStream(saveStore.read(slot)));
        mapOffsetY = Util.readShort(stream);
        gold = Util.readInt(stream);
        Progress.flags[21] = 0;
        for (int i = 0; i < gridCells.length; i++) {
            byte type;
            // Negative types map back to the shared sentinel cells. Other types become new cells
            // placed from the index: column i % 5, row i / 5.
            switch (type = Util.readByte(stream)) {
                case -3:
                    gridCells[i] = Cell.blockedCell;
                    break;
                case -2:
                    gridCells[i] = Cell.buildableCell;
                    break;
                case -1:
                    gridCells[i] = Cell.emptyCell;
                    break;
                default:
                    gridCells[i] = new Cell(type, 0, (byte) (i % 5), (byte) (i / 5), false);
                    gridCells[i].health = Util.readShort(stream);
                    gridCells[i].maxHealth = Util.readShort(stream);
                    gridCells[i].level = Util.readShort(stream);
                    // Progress.flags[21] records whether a type 0 building is at full health.
                    if (gridCells[i].type == 0 && gridCells[i].health == gridCells[i].maxHealth) {
                        Progress.flags[21] = 1;
                    }
                    break;
            }
        }
        squadCounts[0] = Util.readByte(stream);
        for (int i = 0; i < squadCounts[0]; i++) {
            squads[0][i] = new Squad((short) 0, (short) 0, (short) 0, (short) 0);
            squads[0][i].side = 0;
            squads[0][i].kind = Util.readByte(stream);
            squads[0][i].state = Util.readByte(stream);
            byte unitCount = Util.readByte(stream);
            squads[0][i].active = true;
            squadsLoaded++;
            for (int j = 0; j < unitCount; j++) {
                byte unitType = Util.readByte(stream);
                Unit unit;
                (unit = new Unit(squads[0][i], unitType)).experience = Util.readByte(stream);
                // Each pass needs promote to raise rank, or the loop would not end. With
                // experience 30 a unit is promoted past 5 and past 25 to rank 2; with 10 it is
                // promoted only once.
                while (unit.rank < 2 && unit.experience > upgradeThresholds[unit.rank + 1]) {
                    unit.promote();
                }
                squads[0][i].addUnit(unit);
            }
        }
        Cell.airstrikes = Util.readByte(stream);
        Cell.missiles = Util.readByte(stream);
        // unitLosses restarts and squads are moved to their spawn points, so saved positions are
        // not kept.
        builtCannons = Util.readByte(stream);
        unitLosses = 0;
        resetSquadPositions();
        return true;
    }

    /**
     * Fills attackStats with the expected minimum and maximum counts per attack type for the
     * current level.
     */
    public static void computeAttackStats() {
        int length = Progress.script.length;
        int i = 0;
        attackStats = new byte[10];
        int skipping = 0;
        if (!arcadeMode) {
            // Campaign: scans the level script for records starting with 123 whose opcode at +2 is
            // 13 or 20 and whose +4 byte is 1. It adds the counts at +12 and +14 under the type at
            // +10. Records between opcodes 35 and 37 are skipped, and a matching record jumps 16
            // bytes ahead.
            for (; i + 1 < length; i++) {
                if (Progress.script[i] == 123 && Progress.script[i + 2] == 35) {
                    skipping = 1;
                }
                if (Progress.script[i] == 123 && Progress.script[i + 2] == 37) {
                    skipping = 0;
                }
                if (skipping == 0 && Progress.script[i] == 123) {
                    switch (Progress.script[i + 2]) {
                        case 13:
                        case 20:
                            if (Progress.script[i + 4] == 1) {
                                byte attackType = Progress.script[i + 10];
                                byte minCount = Progress.script[i + 12];
                                byte maxCount = Progress.script[i + 14];
                                attackStats[2 * (attackType - 20)] += minCount;
                                attackStats[2 * (attackType - 20) + 1] += maxCount;
                            }
                            i += 16;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Arcade: each wave row allows byte 0 units in total, so when its counts exceed the
            // limit by excess, each count's guaranteed minimum drops by excess. Limit 5 with
            // counts 3 and 4 gives excess 2, minimums 1 and 2, and maximums 3 and 4.
            for (int row = 0; row < levelRows.length; row++) {
                int total = 0;
                byte limit = levelRows[row][0];
                for (int col = 6; col < levelRows[row].length; col++) {
                    total += levelRows[row][col];
                }
                int excess = total > limit ? total - limit : 0;
                for (int col = 6; col < levelRows[row].length; col++) {
                    attackStats[2 * (col - 6)] += levelRows[row][col] - excess > 0 ? levelRows[row][col] - excess : 0;
                    attackStats[2 * (col - 6) + 1] += levelRows[row][col];
                }
            }
        }
    }

    /**
     * Stage of currentLevel from running sums of stageLevelCounts. Level 5 passes the sum 4 and
     * stops at 8, giving stage 1; levels 12 and above give -1.
     */
    private static int currentStage() {
        byte sum = 0;
        for (byte stage = 0; stage < 3; stage++) {
            if ((sum += stageLevelCounts[stage]) > currentLevel) {
                return stage;
            }
        }
        return -1;
    }

    /**
     * True for levels 0, 4 and 8 outside arcade mode, since each stage start equals the sum of the
     * counts before it.
     */
    private static boolean isStageStart() {
        if (arcadeMode) {
            return false;
        }
        byte sum = 0;
        for (byte stage = 0; stage < 3; stage++) {
            if (sum == currentLevel) {
                return true;
            }
            sum += stageLevelCounts[stage];
        }
        return false;
    }

    /**
     * Builds the font for the current language from resource 9 + fontIndex; an unset (negative)
     * language uses 0.
     */
    private static void loadFonts() {
        int language;
        if ((language = TextRenderer.language()) < 0) {
            language = 0;
        }
        fontHighlight = fontNormal = TextRenderer.createFont(fontImage,
                Resources.loadData(9 + TextRenderer.fontIndex(language)));
    }

    /**
     * Advances the current state by one frame; loading and screen changes happen here, while paint
     * only draws.
     */
    public final void update(long now) {
        switch (state) {
            // First frame: loads sounds, the font image, language and shop data, opens the save
            // store and builds the menus before the splash screens.
            case 1: {
                Sound.load(44);
                Sound.load(42);
                Sound.load(43);
                fontImage = loadImage(5);
                byte[] languageData = Resources.loadData(6);
                byte[] shopData = Resources.loadData(7);
                shopScreen.loadData(shopData);
                saveStore = SaveStore.open();
                languageCount = TextRenderer.countLanguages(languageData);
                createMenus();
                (hudSprite = new SpriteSheet()).load(Resources.loadData(8), 1, false);
                loadFonts();
                setState(2);
                break;
            }
            case 2:
                // Each splash stays for at least 1000 ms. After the last one the overlay and icons
                // load, and the saved language decides between the language menu (3) and the sound
                // question (4).
                if (now - introTime > 1000L) {
                    if (++introIndex < splashImageIds.length) {
                        introImage = Resources.loadImage(splashImageIds[introIndex]);
                        introTime = now;
                        break;
                    }
                    overlayImage = loadImage(2);
                    hudSprite.images[0] = loadImage(3);
                    loadSettings();
                    introImage = null;
                    Object[] fonts = {fontNormal, fontNormal, fontNormal, fontNormal, fontNormal};
                    shopScreen.images = fonts;
                    int language;
                    if ((language = TextRenderer.validateLanguage(savedLanguage)) < 0) {
                        TextRenderer.setLanguage(0);
                        Resources.setLanguage(0);
                        // Clearing bit 0 makes the language choice continue to the sound question
                        // instead of the in-game menu.
                        saveFlags &= 0xfe;
                        setState(3);
                    } else {
                        Resources.setLanguage(language);
                        TextRenderer.setLanguage(language);
                        TextRenderer.setMode(1);
                        setState(4);
                    }
                    try {
                        backgroundImage = loadImage(45);
                    } catch (Exception e) {
                    }
                }
                break;
            case 3:
                if (activeMenu == null) {
                    activeMenu = languageMenu;
                }
                break;
            case 4:
                if (activeMenu == null) {
                    activeMenu = soundMenu;
                }
                break;
            case 6:
                if (activeMenu == null) {
                    activePanel = null;
                    activeMenu = mainMenu;
                }
                break;
            case 7:
                if (activeMenu == null) {
                    activeMenu = stageMenu;
                }
                break;
            // One loading step per frame, so paint can show the progress bar between steps. Steps
            // 0, 10 and 11 only advance the counter, and step 14 enters play.
            case 9: {
                System.gc();
                switch (loadStep) {
                    // Step 1 resets every battle counter and stores the level as progress. It then
                    // drops menus, images and level objects to make room for the level's
                    // resources.
                    case 1:
                        Sound.stop();
                        Notifier.enabled = false;
                        Cell.attackUpgrade = 1;
                        Cell.armorUpgrade = 1;
                        Cell.healthUpgrade = 1;
                        supplyUsed = 0;
                        supplyTimer = 0;
                        strikeActive = false;
                        highlightedOption = -1;
                        unlockMask = 1;
                        gold = 0;
                        Cell.energyUsed = 0;
                        Cell.energyProduced = 0;
                        Cell.airstrikes = 0;
                        Cell.missiles = 0;
                        strikeMenuOpen = false;
                        pointerVisible = false;
                        placingStrike = false;
                        enemyKills = 0;
                        bossKills = 0;
                        unitLosses = 0;
                        cellsCleared = 0;
                        upgradeAvailable = false;
                        timerActive = false;
                        elapsedTime = 0L;
                        requiredMask = 0;
                        targetCellType = -1;
                        wavesDone = 0;
                        resourcesGathered = 0;
                        battleActive = false;
                        if (arcadeMode) {
                            bonusLevel = currentLevel;
                        } else {
                            savedLevel = currentLevel;
                        }
                        saveSettings();
                        pauseSprite = null;
                        pauseImage = null;
                        backgroundImage = null;
                        mainMenu = null;
                        optionsMenu = null;
                        helpMenu = null;
                        soundMenu = null;
                        languageMenu = null;
                        stageMenu = null;
                        newCampaignMenu = null;
                        quitMenu = null;
                        arcadeMenu = null;
                        settingsMenu = null;
                        confirmMenu = null;
                        activeMenu = null;
                        activePanel = null;
                        System.gc();
                        releaseResources();
                        break;
                    case 2:
                        // Steps 2 to 9 each load one group of images or sprite data and then
                        // release the resource cache.
                        Camera.tileImage = loadImage(63);
                        Camera.loadTiles(64);
                        Resources.releaseCache();
                        System.gc();
                        break;
                    case 3: {
                        Cell.buildingSheet = new SpriteSheet();
                        Image image = loadImage(61);
                        Cell.buildingSheet.load(Resources.loadData(62), 1, false);
                        Cell.buildingSheet.images[0] = image;
                        Resources.releaseCache();
                        System.gc();
                        break;
                    }
                    case 4:
                        (Event.sheet = new SpriteSheet()).load(Resources.loadData(93), 1, false);
                        (unitIconSprite = new SpriteSheet()).load(Resources.loadData(94), 1, false);
                        Event.sheet.images[0] = loadImage(91);
                        unitIconSprite.images[0] = loadImage(92);
                        Resources.releaseCache();
                        break;
                    case 5:
                        (unitSheets = new SpriteSheet[15])[4] = new SpriteSheet();
                        unitSheets[4].load(Resources.loadData(65), 2, false);
                        unitSheets[5] = new SpriteSheet();
                        unitSheets[5].load(Resources.loadData(66), 2, false);
                        unitSheets[14] = new SpriteSheet();
                        unitSheets[14].load(Resources.loadData(67), 1, false);
                        unitSheets[3] = new SpriteSheet();
                        unitSheets[3].load(Resources.loadData(68), 1, false);
                        unitSheets[6] = new SpriteSheet();
                        unitSheets[6].load(Resources.loadData(69), 1, false);
                        unitSheets[10] = new SpriteSheet();
                        unitSheets[10].load(Resources.loadData(70), 1, false);
                        unitSheets[11] = new SpriteSheet();
                        unitSheets[11].load(Resources.loadData(71), 1, false);
                        unitSheets[12] = new SpriteSheet();
                        unitSheets[12].load(Resources.loadData(72), 1, false);
                        unitSheets[0] = new SpriteSheet();
                        unitSheets[0].load(Resources.loadData(73), 1, false);
                        unitSheets[2] = new SpriteSheet();
                        unitSheets[2].load(Resources.loadData(74), 1, false);
                        unitSheets[7] = new SpriteSheet();
                        unitSheets[7].load(Resources.loadData(75), 1, false);
                        (Cell.projectileSheet = new SpriteSheet()).load(Resources.loadData(76), 1, false);
                        Resources.releaseCache();
                        System.gc();
                        break;
                    case 6:
                        // Palette mode lets the second image of sheets 4 and 5 be the same image
                        // with palette 78 or 80 applied.
                        Resources.setPaletteMode(true);
                        unitSheets[4].images[0] = loadImage(77);
                        unitSheets[4].images[1] = Resources.loadImageWithPalette(77, 78);
                        Resources.setPaletteMode(false);
                        System.gc();
                        Resources.setPaletteMode(true);
                        unitSheets[5].images[0] = loadImage(79);
                        unitSheets[5].images[1] = Resources.loadImageWithPalette(79, 80);
                        Resources.setPaletteMode(false);
                        Resources.releaseCache();
                        System.gc();
                        break;
                    case 7:
                        unitSheets[14].images[0] = loadImage(81);
                        System.gc();
                        unitSheets[3].images[0] = loadImage(82);
                        System.gc();
                        unitSheets[6].images[0] = loadImage(83);
                        System.gc();
                        unitSheets[10].images[0] = loadImage(84);
                        Resources.releaseCache();
                        System.gc();
                        break;
                    case 8:
                        unitSheets[11].images[0] = loadImage(85);
                        System.gc();
                        unitSheets[12].images[0] = loadImage(86);
                        System.gc();
                        unitSheets[0].images[0] = loadImage(87);
                        System.gc();
                        unitSheets[2].images[0] = loadImage(88);
                        System.gc();
                        unitSheets[7].images[0] = loadImage(89);
                        System.gc();
                        Cell.projectileSheet.images[0] = loadImage(90);
                        Resources.releaseCache();
                        System.gc();
                        break;
                    case 9:
                        (panelSprite = new SpriteSheet()).load(Resources.loadData(54), 1, false);
                        // Dialog geometry: bannerBounds is the full box, buttonBounds its wide
                        // text area, and panelBounds the narrow right text area beside a picture.
                        bannerBounds[0] = 0;
                        bannerBounds[1] = 16;
                        bannerBounds[2] = 128;
                        bannerBounds[3] = 88;
                        buttonBounds[0] = 8;
                        buttonBounds[1] = 23;
                        buttonBounds[2] = 112;
                        buttonBounds[3] = 74;
                        panelBounds[0] = 47;
                        panelBounds[1] = 23;
                        panelBounds[2] = 76;
                        panelBounds[3] = 74;
                        (backgroundSprite = new SpriteSheet()).load(Resources.loadData(55), 1, false);
                        (cursorSprite = new SpriteSheet()).load(Resources.loadData(56), 1, true);
                        panelSprite.images[0] = loadImage(51);
                        System.gc();
                        backgroundSprite.images[0] = loadImage(52);
                        System.gc();
                        cursorSprite.images[0] = loadImage(53);
                        Resources.releaseCache();
                        break;
                    case 12:
                        entityCount = 0;
                        Camera.trackedIndex = -1;
                        // The level script loads here. Campaign levels below 12 use resource 28 +
                        // currentLevel and get their attack statistics; arcade always uses 40.
                        if (!arcadeMode) {
                            if (currentLevel < 12) {
                                Progress.loadLevel(28 + currentLevel);
                                computeAttackStats();
                            }
                            break;
                        }
                        Progress.loadLevel(40);
                        break;
                    case 13:
                        // Arcade passes displayMode to Notifier. The campaign clears Camera.ready,
                        // so updateFrame only runs the level script until it is set again.
                        if (arcadeMode) {
                            Notifier.trigger(displayMode);
                            break;
                        }
                        Camera.ready = false;
                        break;
                    case 14:
                        // Last step: all progress flags are cleared, flags[23] is set to the level
                        // number, and play starts in mode 2.
                        Progress.init();
                        resetAll();
                        for (int i = 0; i < Progress.flags.length; i++) {
                            Progress.flags[i] = 0;
                        }
                        if (arcadeMode) {
                            Progress.flags[23] = (byte) bonusLevel;
                        } else {
                            Progress.flags[23] = (byte) currentLevel;
                        }
                        Camera.dirty = true;
                        setState(21);
                        setMode(2);
                        break;
                    default:
                        break;
                }
                // This also runs after step 14, but the state has already left 9.
                loadStep++;
                break;
            }
            case 10:
                if (activeMenu == null) {
                    activeMenu = helpMenu;
                }
                break;
            case 11:
                if (activePanel == null) {
                    layoutPanel();
                    // Built once per visit: title 22 + optionIndex over text 28 + optionIndex.
                    activePanel = new Animator(22 + optionIndex, fontHighlight,
                            TextRenderer.getText(28 + optionIndex, null), fontNormal, panelX, panelY);
                }
                break;
            case 17: {
                // Info panel with text 51 and the result of SDKMIDlet.a inserted, created on the
                // first frame and animated on later frames.
                int elapsed = (int) (now - lastFrameTime);
                if (activePanel == null) {
                    layoutPanel();
                    Picture versionText = TextRenderer.getText(51, textPicture);
                    Picture text = versionText.insert(SDKMIDlet.a("MIDlet-Version"));
                    activePanel = new Animator(38, fontHighlight, text, fontNormal, panelX, panelY);
                    break;
                }
                activePanel.update(elapsed);
                break;
            }
            case 18:
                // The shop runs until its own running flag drops, then the main menu returns.
                if (shopScreen.running) {
                    shopScreen.handleInput();
                    break;
                }
                setState(6);
                break;
            case 19:
                if (activeMenu == null) {
                    activeMenu = optionsMenu;
                }
                break;
            case 20:
                if (activeMenu == null) {
                    activeMenu = quitMenu;
                }
                break;
            case 21:
                updateFrame(now);
                break;
            case 22:
                if (activeMenu == null) {
                    activeMenu = battleMenu;
                }
                break;
            case 23:
                if (activeMenu == null) {
                    activeMenu = restartMenu;
                }
                break;
            case 24:
                if (activeMenu == null) {
                    activeMenu = leaveMenu;
                }
                break;
            case 26:
                if (activeMenu == null) {
                    activeMenu = newCampaignMenu;
                }
                break;
            case 28:
                if (activeMenu == null) {
                    activeMenu = settingsMenu;
                }
                break;
            case 29:
                if (activeMenu == null) {
                    activeMenu = arcadeMenu;
                }
                break;
            case 31: {
                int elapsed = (int) (now - lastFrameTime);
                if (activePanel != null) {
                    activePanel.update(elapsed);
                }
                break;
            }
            case 32:
                if (activeMenu == null) {
                    activeMenu = confirmMenu;
                }
                break;
            case 33:
                if (activeMenu == null) {
                    activeMenu = confirmMenu;
                }
                break;
            case 35:
                // Level intro after the overlay: level resources are released and the stage
                // picture loads. The briefing is text 119 + 2*currentLevel followed by text 144,
                // so level 5 uses 129. Stage starts show the stage title first.
                if (overlayShown) {
                    Resources.releaseCache();
                    loadStep = 0;
                    releaseResources();
                    (pauseSprite = new SpriteSheet()).load(Resources.loadData(50), 1, false);
                    pauseSprite.images[0] = loadImage(46);
                    if (pauseImage == null) {
                        pauseImage = loadImage(47 + currentStage());
                    }
                    int textId = 119 + (currentLevel << 1);
                    activePanel = new Animator(-1, null,
                            TextRenderer.getText(textId, null).append(
                                    "||" + TextRenderer.getText(144, null)),
                            fontNormal, 66, 49);
                    if (isStageStart() && !arcadeMode) {
                        setState(27);
                        resetAll();
                        break;
                    }
                    setState(25);
                }
                break;
            case 36:
                if (overlayShown) {
                    Resources.releaseCache();
                    if (pauseSprite == null) {
                        releaseResources();
                        (pauseSprite = new SpriteSheet()).load(Resources.loadData(50), 1, false);
                        pauseSprite.images[0] = loadImage(46);
                        backgroundImage = loadImage(45);
                    }
                    // Rating: 256 for no boss kills and no destroyed grid cells in under 360 s,
                    // 257 for boss kills within the same limits, 258 otherwise.
                    if (bossKills == 0 && cellsCleared == 0 && elapsedTime / 1000L < 360L) {
                        ratingTextId = 256;
                    } else if (bossKills != 0 && cellsCleared == 0 && elapsedTime / 1000L < 360L) {
                        ratingTextId = 257;
                    } else {
                        ratingTextId = 258;
                    }
                    setState(30);
                }
                break;
            case 37:
                if (overlayShown) {
                    // Hands saveFlags to Notifier and returns to the previous state.
                    Notifier.trigger(saveFlags);
                    setState(previousState);
                }
                break;
            case 38:
                if (overlayShown) {
                    layoutPanel();
                    setState(6);
                }
                break;
            case 39:
                if (overlayShown) {
                    // Bit 0 picks the menu to return to and the higher bits the language:
                    // saveFlags 5 (binary 101) gives language 2 and the in-game menu. The shift
                    // leaves saveFlags holding only the language.
                    int openMenu = saveFlags & 1;
                    if ((saveFlags >>= 1) != TextRenderer.language()) {
                        Resources.setLanguage(saveFlags);
                        TextRenderer.setLanguage(saveFlags);
                    }
                    if (openMenu != 0) {
                        setState(19);
                    } else {
                        setState(4);
                    }
                    if (openMenu == 0) {
                        TextRenderer.setMode(1);
                    }
                    loadFonts();
                    Resources.releaseCache();
                }
                break;
            default:
                break;
        }
        // Stored last, so every state in the next frame measures time since this one.
        lastFrameTime = now;
    }

    /**
     * Draws the current state. Menu, panel and pause screens draw only while needsRedraw is set,
     * leaving the last picture on screen otherwise.
     */
    public final void paint(Graphics g) {
        TextRenderer.setGraphics(g);
        switch (state) {
            case 1:
                clearScreen(g);
                return;
            case 2:
                clearScreen(g);
                if (introImage != null) {
                    g.drawImage(introImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 19:
            case 20:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                if (!needsRedraw) {
                    return;
                }
                drawMenu(g, true);
                drawSoftKeys(g);
                return;
            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 116);
                g.setColor(0x089DAB);
                // The bar width grows with loadStep out of 15: at step 6 it is 128*6/15 = 51
                // pixels, centred at x = 38.
                int progressWidth = 128 * loadStep / 15;
                g.fillRect(128 - progressWidth >> 1, 102, progressWidth, 7);
                TextRenderer.setFont(fontHighlight);
                TextRenderer.drawText(TextRenderer.getText(142, textPicture), 64, 95 - (TextRenderer.lineHeight() >> 1),
                        Graphics.TOP | Graphics.HCENTER);
                return;
            }
            case 11:
                if (!needsRedraw) {
                    return;
                }
                drawPanel(g, 5, Graphics.LEFT, false);
                drawSoftKeys(g);
                return;
            case 17:
                drawPanel(g, 64, Graphics.HCENTER, true);
                drawSoftKeys(g);
                return;
            case 18:
                shopScreen.paint(g);
                return;
            case 21:
                // While a panel covers the map in modes 3, 4 and 7, the map repaints only when
                // needsRedraw is set.
                if (mode != 7 && mode != 3 && mode != 4 || activePanel == null || needsRedraw) {
                    if (!Camera.ready) {
                        clearScreen(g);
                        return;
                    }
                    drawMap(g);
                    drawSoftKeys(g);
                    return;
                }
                return;
            case 22:
                if (!needsRedraw) {
                    return;
                }
                if (!Camera.ready) {
                    clearScreen(g);
                    return;
                }
                drawMap(g);
                // The pause menu draws over the map, clipped to the map view.
                g.setClip(0, Camera.viewTop, Camera.viewWidth, Camera.viewHeight);
                drawMenu(g, false);
                drawSoftKeys(g);
                break;
            case 25: {
                if (!needsRedraw) {
                    return;
                }
                clearScreen(g);
                // Level intro: stage picture, briefing text and page arrows.
                if (pauseSprite != null && activePanel != null && pauseImage != null) {
                    pauseSprite.drawFrame(0, g, 0, 0);
                    int imageX = pauseSprite.getFrameCoordinate(-1, 0, 2, 0);
                    int imageY = pauseSprite.getFrameCoordinate(-1, 0, 2, 1);
                    g.drawImage(pauseImage, imageX, imageY, Graphics.BOTTOM | Graphics.LEFT);
                    activePanel.draw(52, 34, 0);
                    if (activePanel.hasMore()) {
                        hudSprite.drawIcon(3, g, 116, 77, 0);
                    }
                    if (activePanel.hasPrevious()) {
                        hudSprite.drawIcon(2, g, 116, 34, 0);
                    }
                }
                drawSoftKeys(g);
                return;
            }
            case 27: {
                g.setClip(0, 0, 128, 116);
                g.drawImage(backgroundImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                int stage;
                // Stage title: the stage name, with the line "-" + text 153 + stage number + "-"
                // above it.
                Picture stageName = TextRenderer.getText((stage = currentStage()) + 150, textPicture);
                TextRenderer.setFont(fontHighlight);
                TextRenderer.drawText(stageName, 64, 92, Graphics.TOP | Graphics.HCENTER);
                TextRenderer.drawText(Picture.fromString("-", 1).appendText(TextRenderer.getText(153, textPicture))
                        .append(" ").append("" + (stage + 1)).append("-"),
                        64, 92 - TextRenderer.lineHeight() - 5, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(g);
                return;
            }
            case 30: {
                clearScreen(g);
                if (pauseSprite != null) {
                    pauseSprite.drawFrame(1, g, 0, 0);
                    // Every 15 frames the mark moves to a random spot and pauses for 10 frames;
                    // between moves it is drawn as a growing circle.
                    if (sparkDelay == 0) {
                        if ((sparkFrame = (sparkFrame + 1) % 15) == 0) {
                            sparkX = 25 + Math.abs(random.nextInt()) % 78;
                            sparkY = 45 + Math.abs(random.nextInt()) % 19;
                            sparkDelay = 10;
                        } else if (sparkX > 25 && sparkY > 45) {
                            int size = sparkFrame;
                            g.setColor(0xFF0000);
                            g.fillRect(sparkX, sparkY, 1, 1);
                            g.drawArc(sparkX - size / 2, sparkY - size / 2, size, size, 0, 360);
                        }
                    } else {
                        sparkDelay--;
                    }
                    TextRenderer.setFont(fontNormal);
                    int lineHeight = TextRenderer.lineHeight();
                    TextRenderer.drawText(TextRenderer.getText(247, textPicture), 7, 3, Graphics.LEFT);
                    TextRenderer.drawText(TextRenderer.getText(249, textPicture), 7, lineHeight + 3, Graphics.LEFT);
                    TextRenderer.drawText(Picture.fromString("" + enemyKills, 1),
                            118, lineHeight + 3, Graphics.RIGHT);
                    TextRenderer.drawText(TextRenderer.getText(250, textPicture), 7, 3 + (lineHeight << 1),
                            Graphics.LEFT);
                    TextRenderer.drawText(Picture.fromString("" + unitLosses, 1),
                            118, 3 + (lineHeight << 1), Graphics.RIGHT);
                    TextRenderer.drawText(TextRenderer.getText(248, textPicture), 7, 3 + lineHeight * 3, Graphics.LEFT);
                    TextRenderer.drawText(Picture.fromString("" + bossKills, 1),
                            118, 3 + lineHeight * 3, Graphics.RIGHT);
                    TextRenderer.drawText(TextRenderer.getText(251, textPicture), 7, 3 + (lineHeight << 2),
                            Graphics.LEFT);
                    TextRenderer.drawText(Picture.fromString("" + cellsCleared, 1),
                            118, 3 + (lineHeight << 2), Graphics.RIGHT);
                    TextRenderer.drawText(TextRenderer.getText(252, textPicture), 7, 3 + lineHeight * 5, Graphics.LEFT);
                    TextRenderer.drawText(Picture.fromString("" + wavesDone, 1),
                            118, 3 + lineHeight * 5, Graphics.RIGHT);
                    TextRenderer.drawText(TextRenderer.getText(253, textPicture), 7, 3 + lineHeight * 6, Graphics.LEFT);
                    TextRenderer.drawText(
                            Picture.fromString("" + resourcesGathered, 1), 118,
                            3 + lineHeight * 6, Graphics.RIGHT);
                    TextRenderer.drawText(TextRenderer.getText(254, textPicture), 7, 3 + lineHeight * 7, Graphics.LEFT);
                    // Time is shown as minutes'seconds'': 125000 ms gives 2'5''.
                    TextRenderer.drawText(Picture.fromString(elapsedTime / 60000L + "'" + elapsedTime / 1000L % 60L + "''", 1),
                            118, 3 + lineHeight * 7, Graphics.RIGHT);
                    TextRenderer.drawText(TextRenderer.getText(255, textPicture), 7, 3 + (lineHeight << 3),
                            Graphics.LEFT);
                    TextRenderer.drawText(TextRenderer.getText(ratingTextId, textPicture), 118, 3 + (lineHeight << 3),
                            Graphics.RIGHT);
                }
                drawSoftKeys(g);
                return;
            }
            case 31:
                drawPanel(g, 64, Graphics.HCENTER, true);
                drawSoftKeys(g);
                return;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Transition states only draw the overlay and flag it, letting update do their
                // work on the next frame.
                g.drawImage(overlayImage, 57, 48, 0);
                overlayShown = true;
                return;
            default:
                break;
        }
    }

    /**
     * Paints a bar in 19 strips whose colour rises from black by 1, 3 and 4 steps of red, green
     * and blue per strip, then one last strip.
     */
    private static void drawGradient(Graphics g, int x, int y, int width, int height, int steps) {
        g.setClip(0, y, 128, height);
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int layer = 0; layer < 19; layer++) {
            g.setColor(red, green, blue);
            g.fillRect(layer * 6, y, (layer + 1) * 6, height);
            red++;
            green += 3;
            blue += 4;
        }
        g.setColor(red, green, blue);
        g.fillRect(114, y, 6, height);
    }

    /**
     * Draws activeMenu: an optional wrapped title, then up to six visible items from a window
     * chosen around the selection, with arrows when items lie above or below. Item flag 8 marks
     * spacers, which are skipped and not counted.
     */
    private static void drawMenu(Graphics g, boolean fullScreen) {
        if (activeMenu == null) {
            return;
        }
        if (state != 21) {
            updateSoftKeys();
        }
        if (fullScreen) {
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                clearScreen(g);
            }
        }
        int y;
        if (fullScreen) {
            y = 4;
        } else {
            y = 16;
        }
        if (activeMenu.titleId != -100) {
            Picture title;
            if (activeMenu == languageMenu) {
                title = TextRenderer.getIndexedText(activeMenu.selected, activeMenu.titleId, null);
            } else {
                title = TextRenderer.getText(activeMenu.titleId, textPicture);
            }
            TextRenderer.setFont(fontHighlight);
            short[] lines = TextRenderer.wrap(title, null, 118, (short) 124);
            TextRenderer.drawWrapped(title, lines, 1, lines[0], 64, y, Graphics.TOP | Graphics.HCENTER);
            y += lines[0] * TextRenderer.lineHeight();
        }
        y += 12;
        int lineSpacing = 12;
        // Settings screen items take two lines (label, then value), so rows are taller.
        if (state == 28) {
            lineSpacing = 12 + TextRenderer.lineHeight();
        }
        // The window normally starts two items above the selection but is pulled up near the end.
        // With 7 items and item 5 selected, first becomes 5 - 1 = 4, then steps back over two
        // non-spacer items to 2.
        int first = activeMenu.selected;
        if (activeMenu.selected + 2 >= activeMenu.itemCount - 1) {
            first -= activeMenu.selected + 2 - activeMenu.itemCount + 1;
        }
        if (first <= 0) {
            first = 0;
        }
        int skipped = 0;
        for (; skipped < 2 && first != 0; first--) {
            if ((activeMenu.itemFlags[first] & 8) == 0) {
                skipped++;
            }
        }
        boolean hasPrevious = false;
        for (int i = first - 1; i >= 0; i--) {
            if ((activeMenu.itemFlags[i] & 8) == 0) {
                hasPrevious = true;
                break;
            }
        }
        if (hasPrevious) {
            hudSprite.drawIcon(2, g, 59, y - 6, 0);
        }
        int shown = 0;
        for (int i = first; i < activeMenu.itemCount && shown < 6; i++) {
            if ((activeMenu.itemFlags[i] & 8) == 0) {
                shown++;
                Object labelFont;
                if (activeMenu.selected == i) {
                    labelFont = fontHighlight;
                } else {
                    labelFont = fontNormal;
                }
                TextRenderer.setFont(labelFont);
                Picture label;
                if (activeMenu == languageMenu) {
                    label = TextRenderer.getIndexedText(i, activeMenu.itemIds[i], null);
                } else {
                    label = TextRenderer.getText(activeMenu.itemIds[i], null);
                }
                // The selected item gets a line above and below it, centred or left-aligned like
                // its text.
                if (activeMenu.selected == i) {
                    g.setColor(0x007700);
                    int labelWidth = TextRenderer.textWidth(label);
                    int underlineX = activeMenu.itemAlign[i] == 0 ? (128 - labelWidth) / 2 : 5;
                    g.drawLine(underlineX, y + 2, underlineX + labelWidth, y + 2);
                    g.drawLine(underlineX, y + 12 + 2, underlineX + labelWidth, y + 12 + 2);
                }
                // Items without flag 2 are plain labels; option items draw label and value side by
                // side.
                if ((activeMenu.itemFlags[i] & 2) == 0) {
                    if (activeMenu.itemAlign[i] == 0) {
                        TextRenderer.drawText(label, 64, y, Graphics.HCENTER);
                    } else {
                        TextRenderer.drawText(label, 5, y, Graphics.LEFT);
                    }
                    // Level menu entries beyond savedLevel get lock icons unless bonusUnlocked is
                    // set.
                    if (state == 7) {
                        int requiredLevel = 0;
                        switch (activeMenu.itemIds[i]) {
                            case 150:
                                requiredLevel = 0;
                                break;
                            case 151:
                                requiredLevel = 4;
                                break;
                            case 152:
                                requiredLevel = 8;
                                break;
                            default:
                                break;
                        }
                        // locked difficulty entries get a lock icon on each side
                        if (requiredLevel > savedLevel && !bonusUnlocked) {
                            int labelWidth = TextRenderer.textWidth(label);
                            if (activeMenu.itemAlign[i] == 0) {
                                hudSprite.drawIcon(4, g, (128 - labelWidth) / 2 - 14, y, 0);
                                hudSprite.drawIcon(4, g, (labelWidth + 128) / 2 + 7, y, 0);
                            } else {
                                hudSprite.drawIcon(4, g, 12, y, 0);
                                hudSprite.drawIcon(4, g, labelWidth + 5 + 7, y, 0);
                            }
                        }
                    }
                } else {
                    int labelWidth = TextRenderer.textWidth(label);
                    Picture value = null;
                    switch (activeMenu.itemIds[i]) {
                        case 34:
                            value = TextRenderer.getText(5 + (soundEnabled == 0 ? 1 : 0), textPicture);
                            break;
                        case 42:
                            value = TextRenderer.getText(43 + difficulty, textPicture);
                            break;
                        case 47:
                            value = TextRenderer.getText(5 + (optionOn ? 0 : 1), textPicture);
                            break;
                        case 48:
                            value = TextRenderer.getText(114 + displayMode, textPicture);
                            break;
                        default:
                            break;
                    }
                    int valueWidth = TextRenderer.textWidth(value);
                    // Centred option rows share the width with a 5 pixel gap: label 40 and value
                    // 20 give a total of 65, with the label at 31 and the value at 76.
                    if (activeMenu.itemAlign[i] == 0) {
                        int totalWidth = labelWidth + valueWidth + 5;
                        int valueX = labelWidth + 5 + (128 - totalWidth) / 2;
                        TextRenderer.drawText(label, (128 - totalWidth) / 2, y, Graphics.LEFT);
                        TextRenderer.drawText(value, valueX, y, Graphics.LEFT);
                        if (activeMenu.selected == i) {
                            hudSprite.drawIcon(0, g, (128 - totalWidth) / 2 - 6 - 5, y, 0);
                            hudSprite.drawIcon(1, g, valueX + 5 + valueWidth, y, 0);
                        }
                    } else {
                        TextRenderer.drawText(label, 5, y, Graphics.LEFT);
                        TextRenderer.drawText(value, 117, y + TextRenderer.lineHeight(), Graphics.RIGHT);
                        if (activeMenu.selected == i) {
                            int width = TextRenderer.textWidth(value);
                            hudSprite.drawIcon(0, g, 109 - width, y + 12, 0);
                            hudSprite.drawIcon(1, g, 120, y + 12, 0);
                        }
                    }
                }
                y += lineSpacing;
            }
        }
        // More than five non-spacer items after first means some are not shown, so a down arrow is
        // drawn.
        int remaining = 0;
        for (int i = first + 1; i < activeMenu.itemCount; i++) {
            if ((activeMenu.itemFlags[i] & 8) == 0) {
                remaining++;
            }
        }
        if (remaining > 5) {
            hudSprite.drawIcon(3, g, 59, y + 3, 0);
        }
        needsRedraw = false;
    }

    /**
     * Sets the bottom bar text ids for the state: first the right label, then the left label.
     * State 21 uses the mode's labels instead.
     */
    private static void updateSoftKeys() {
        rightKeyLabel = -1;
        leftKeyLabel = -1;
        switch (state) {
            case 3:
                rightKeyLabel = 2;
                leftKeyLabel = -1;
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                rightKeyLabel = 10;
                leftKeyLabel = -1;
                break;
            case 19:
            case 22:
            case 28:
                // In these states activeMenu is forced to the state's menu, so the right label
                // shows 15 on option items and 10 elsewhere.
                if (state == 22) {
                    activeMenu = battleMenu;
                } else if (state == 19) {
                    activeMenu = optionsMenu;
                }
                switch (activeMenu.itemIds[activeMenu.selected]) {
                    case 34:
                    case 42:
                    case 47:
                    case 48:
                        rightKeyLabel = 15;
                        leftKeyLabel = -1;
                        break;
                    default:
                        rightKeyLabel = 10;
                        leftKeyLabel = -1;
                        break;
                }
                break;
            case 21:
                updateModeKeys();
                return;
            default:
                break;
        }
        switch (state) {
            case 3:
                if (previousState == 19) {
                    leftKeyLabel = 3;
                }
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 17:
            case 19:
            case 22:
            case 23:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 32:
                leftKeyLabel = 9;
                break;
            default:
                break;
        }
        redrawFlags |= 2;
    }

    /**
     * Sets or clears the top bar redraw bit by comparing gold and a packed energy key with the
     * previous frame; a running timer repaints every frame.
     */
    private static void updateHudDirty() {
        if (timerActive) {
            redrawFlags |= 1;
            return;
        }
        // Each energy value gets its own byte in the key, energyProduced from bit 16 up.
        int hudKey = Cell.energyProduced << 16 | supplyUsed << 8 | Cell.energyUsed;
        if (gold == lastGold && lastHudKey == hudKey) {
            redrawFlags &= ~1;
        } else {
            redrawFlags |= 1;
        }
        lastGold = gold;
        lastHudKey = hudKey;
    }

    /**
     * Draws the top bar and the mode overlays; the top bar repaints only when bit 1 of redrawFlags
     * is set.
     */
    private static void drawHud(Graphics g) {
        g.setClip(0, 0, 128, 116);
        if ((redrawFlags & 1) != 0) {
            drawGradient(g, 0, 0, 128, 14, 20);
            g.setClip(0, 0, 128, 116);
            g.setColor(0x089DAB);
            g.fillRect(0, 14, 128, 2);
            if (mode == 1) {
                TextRenderer.setFont(fontHighlight);
                int currency = gold;
                String prefix = "$ ";
                String formatted;
                // Gold gets a space between the thousands and the last three digits: 12045 shows
                // as "$ 12 045" and 7 as "$  7".
                if (currency / 1000 > 0) {
                    String thousands = prefix + currency / 1000 + " ";
                    int rest;
                    if ((rest = currency % 1000) < 10) {
                        formatted = thousands + "00" + rest;
                    } else if (rest < 100) {
                        formatted = thousands + "0" + rest;
                    } else {
                        formatted = thousands + rest;
                    }
                } else {
                    int rest = currency % 1000;
                    formatted = prefix + " " + rest;
                }
                TextRenderer.drawText(Picture.fromString(formatted, 1), 33, 0, Graphics.TOP | Graphics.LEFT);
            }
            // One 2 pixel wide tick per 6 energy units. Produced 60 with no supply gives 10 green
            // ticks; used 30 gives 5 red ticks drawn over the first green ones.
            int available = (Cell.energyProduced - supplyUsed) * 50 / 150 / 2;
            int used = Cell.energyUsed * 50 / 150 / 2;
            g.setColor(0x00FF00);
            for (int i = 0; i < available; i++) {
                g.fillRect(73 + (i << 1), 3, 1, 6);
            }
            g.setColor(0xFF0000);
            for (int i = 0; i < used; i++) {
                g.fillRect(73 + (i << 1), 3, 1, 6);
            }
        }
        // Letterbox: fadeLevel 3 gives 21 pixel bars and a view from y 21, 74 high. Once fadeLevel
        // returns to 0, the normal 16/88 view returns and mode 2 takes over.
        if (mode == 6) {
            if (fadeLevel > 5) {
                fadeLevel = 5;
            }
            int barHeight;
            int viewTop = (barHeight = fadeLevel * 7) > 16 ? barHeight : 16;
            if (fadeLevel < 5) {
                Camera.setViewport(viewTop, 116 - (viewTop << 1), Camera.mapWidth, Camera.mapHeight);
            }
            g.setColor(0);
            g.fillRect(0, 0, 128, barHeight);
            g.fillRect(0, 116 - barHeight, 128, barHeight);
            if ((fadeLevel += fadeStep) == 0) {
                Camera.setViewport(16, 88, Camera.mapWidth, Camera.mapHeight);
                setMode(2);
                return;
            }
        } else if (mode == 7) {
            // Tutorial: black bands leave a window from y 35 to 81, and the current page is drawn
            // in the lower band.
            g.setColor(0);
            g.fillRect(0, 0, 128, 35);
            g.fillRect(0, 81, 128, 35);
            tutorialPanels[sequenceIndex].draw(0, 81, 0);
            if (panelSides[sequenceIndex] != -1) {
                TextRenderer.setFont(fontHighlight);
                if (panelSides[sequenceIndex] == 0) {
                    TextRenderer.drawText(TextRenderer.getText(301, textPicture), 118, 17, 9);
                    return;
                }
                TextRenderer.drawText(TextRenderer.getText(302, textPicture), 118, 17, 9);
                return;
            }
        } else if (mode == 2 && state != 22) {
            drawMinimap(g);
        }
    }

    /**
     * Moves the flying strike toward strikeDestX/Y by about 6 pixels per frame, then drops up to 18
     * hits around it, then sends it back.
     */
    private void updateAirStrike(int elapsed) {
        if (hitDelay > 0) {
            hitDelay -= elapsed;
            return;
        }
        if (strikeHits >= 0 && strikeType == 17) {
            attackSprite.advanceAnimation(0, 1);
        }
        int dx = strikeX - strikeDestX;
        int dy = strikeY - strikeDestY;
        int distance;
        // The step along each axis is d*6/distance: dx 30, dy 40 and a distance of 50 give steps
        // of 3 and 4 pixels. Within 5 pixels the strike snaps to its destination.
        if ((distance = Util.distance(dx, dy)) < 5) {
            strikeX = strikeDestX;
            strikeY = strikeDestY;
        } else {
            strikeX -= dx * 6 / distance;
            strikeY -= dy * 6 / distance;
        }
        strikeDirection = Util.direction(-dx, -dy, (byte) 0);
        // At the destination: if it is also the return point, the strike ends. Otherwise a hit
        // lands within -31..32 pixels, damaging every enemy unit closer than 40 by 180, and air
        // strikes wait 100 ms between hits.
        if (strikeX == strikeDestX && strikeY == strikeDestY) {
            if (strikeX == targetX && strikeY == targetY) {
                strikeActive = false;
                strikeHits = -1;
                return;
            }
            if (++strikeHits < 18) {
                int hitX = strikeDestX + (32 - Math.abs(random.nextInt()) % 64);
                int hitY = strikeDestY + (32 - Math.abs(random.nextInt()) % 64);
                for (int i = 0; i < squadCounts[1]; i++) {
                    if (squads[1][i] != null) {
                        for (int j = 0; j < squads[1][i].unitCount; j++) {
                            if (Util.distance(hitX - squads[1][i].units[j].posX, hitY - squads[1][i].units[j].posY) < 40) {
                                squads[1][i].units[j].damage(180);
                            }
                        }
                    }
                }
                spawnEffect(hitX, hitY, backgroundSprite, (byte) 0);
                if (strikeType == 17) {
                    hitDelay = 100;
                    return;
                }
                hitDelay = 0;
                return;
            }
            // After 18 hits an air strike heads back to targetX/Y. A missile's points are zeroed
            // instead, so it ends when it reaches 0,0.
            if (strikeType == 17) {
                strikeDestX = targetX;
                strikeDestY = targetY;
                strikeHits = -1;
                return;
            }
            targetX = 0;
            targetY = 0;
            strikeDestX = 0;
            strikeDestY = 0;
        }
    }

    /**
     * Runs one frame of play for the current mode, then compacts and re-sorts the entity list.
     * Until Camera.ready is set, only the level script runs.
     */
    private void updateFrame(long now) {
        if (!Camera.ready) {
            if (Progress.update()) {
                Notifier.process();
            }
            return;
        }
        int elapsed = (int) (now - lastFrameTime);
        switch (mode) {
            case 1:
                // Grid mode: player squads, buildings and camera update; Progress.flags[31] tells
                // the script whether gold is below the price of option 7.
                updateHudDirty();
                for (int i = 0; i < 2; i++) {
                    if (squads[0][i] != null && squads[0][i].active) {
                        squads[0][i].update(now, elapsed, true);
                    }
                }
                updateCells(now, elapsed);
                Camera.updateScroll(4);
                Camera.update();
                if (gold < unitCosts[7]) {
                    Progress.flags[31] = 1;
                } else {
                    Progress.flags[31] = 0;
                }
                if (Progress.update()) {
                    Notifier.process();
                }
                // Campaign level 9: flags[17] tracks whether flags[12] has reached 1 and flags[8]
                // has reached 2.
                if (!arcadeMode && currentLevel == 9) {
                    if (Progress.flags[12] >= 1 && Progress.flags[8] >= 2) {
                        Progress.flags[17] = 1;
                        break;
                    }
                    Progress.flags[17] = 0;
                }
                break;
            case 2: {
                updateHudDirty();
                // Held keys move the cursor only while the icon strip is closed; during placement
                // the camera follows the cursor.
                if (!strikeMenuOpen) {
                    if (heldKeys != 0) {
                        Progress.flags[35]++;
                    }
                    Camera.moveCursor(heldKeys);
                    if (placingStrike && heldKeys != 0) {
                        centerCamera(Camera.cursorX, Camera.cursorY, true);
                    }
                }
                for (int side = 0; side < 3; side++) {
                    for (int i = 0; i < squadCounts[side]; i++) {
                        squads[side][i].update(now, elapsed, true);
                    }
                }
                updateCells(now, elapsed);
                if (strikeActive) {
                    switch (strikeType) {
                        case 17:
                        case 18:
                            updateAirStrike(elapsed);
                            break;
                        case 27:
                            updateBurstStrike(elapsed);
                            break;
                        default:
                            break;
                    }
                }
                if (effectCount > 0) {
                    updateEffects(elapsed);
                }
                // Bursts advance one stage every 66 ms, drifting randomly, and free their slot
                // after stage 10.
                for (int i = 0; i < 10; i++) {
                    if (burstStages[i] != 0) {
                        burstTimers[i] += elapsed;
                        if (burstTimers[i] >= 66) {
                            burstTimers[i] -= 66;
                            burstStages[i]++;
                            if (burstStages[i] > 10) {
                                burstStages[i] = 0;
                            }
                            burstX[i] += Progress.random.nextInt() % (burstStages[i] + 1);
                            burstY[i] += Progress.random.nextInt() % (burstStages[i] + 1);
                        }
                    }
                }
                if (pointerVisible) {
                    updatePointer(elapsed);
                }
                Particles.update(now);
                // Scroll speed is 16 normally and 4 while placing a strike.
                if (!placingStrike) {
                    Camera.updateScroll(16);
                } else {
                    Camera.updateScroll(4);
                }
                Camera.update();
                Camera.updateEvents();
                Unit.soundPlayedThisFrame = false;
                // Reserved strike energy is released one unit per full second while flags[5] is
                // above 0.
                if (supplyUsed > 0 && Progress.flags[5] > 0 && (supplyTimer += elapsed) >= 1000) {
                    supplyTimer -= 1000;
                    supplyUsed--;
                    Cell.recalcEnergy();
                }
                if (Progress.update()) {
                    Notifier.process();
                }
                if (timerActive && (timerElapsed += elapsed) > timerLimit) {
                    timerActive = false;
                    Progress.flags[30] = 1;
                }
                elapsedTime += elapsed;
                // Sets Progress.flags[29] once flags[3] is set and either flags[4] is 0, or no
                // squad was loaded and energy use exceeds production or flags[7], strikes,
                // missiles and flags[13] are all 0.
                if (Progress.flags[3] != 0 && (Progress.flags[4] == 0 || squadsLoaded == 0
                        && (Cell.energyUsed > Cell.energyProduced || Progress.flags[7] == 0 && Cell.airstrikes == 0
                                && Cell.missiles == 0 && Progress.flags[13] == 0))) {
                    Progress.flags[29] = 1;
                }
                break;
            }
            case 6:
                // Scripted sequence: the focus squad follows its path with the camera on it, while
                // the world keeps updating.
                if (focusSquad != null && focusSquad.units != null) {
                    focusSquad.followPath();
                    centerCamera(focusSquad.centerX, focusSquad.centerY, true);
                }
                for (int side = 0; side < 3; side++) {
                    for (int i = 0; i < squadCounts[side]; i++) {
                        squads[side][i].update(now, elapsed, true);
                    }
                }
                updateCells(now, elapsed);
                if (strikeActive) {
                    switch (strikeType) {
                        case 17:
                        case 18:
                            updateAirStrike(elapsed);
                            break;
                        case 27:
                            updateBurstStrike(elapsed);
                            break;
                        default:
                            break;
                    }
                }
                if (effectCount > 0) {
                    updateEffects(elapsed);
                }
                if (pointerVisible) {
                    updatePointer(elapsed);
                }
                Particles.update(now);
                Camera.updateScroll(4);
                Camera.update();
                Camera.updateEvents();
                Unit.soundPlayedThisFrame = false;
                if (Progress.update()) {
                    Notifier.process();
                }
                break;
            default:
                break;
        }
        // Holes left by removeEntity are closed without changing the order.
        if (entitiesDirty) {
            int kept = 0;
            for (int i = 0; i < entityCount; i++) {
                if (entities[i] != null) {
                    entities[kept] = entities[i];
                    kept++;
                }
            }
            entityCount = kept;
        }
        entitiesDirty = false;
        // keep entities ordered by their vertical position for drawing
        int i = 0;
        // Entities flagged needsSort move left or right to their place by swaps. After a move to
        // the right, i stays where it was, because another entity now occupies that slot.
        while (i < entityCount) {
            if (entities[i].needsSort) {
                int start = i;
                int current = i;
                entities[current].needsSort = false;
                int advance;
                if (current > 0 && entities[current].posY < entities[current - 1].posY) {
                    for (; current > 0 && entities[current].posY < entities[current - 1].posY; current--) {
                        Entity swap = entities[current];
                        entities[current] = entities[current - 1];
                        entities[current - 1] = swap;
                    }
                    advance = 1;
                } else if (current < entityCount - 1 && entities[current].posY > entities[current + 1].posY) {
                    for (; current < entityCount - 1 && entities[current].posY > entities[current + 1].posY; current++) {
                        Entity swap = entities[current];
                        entities[current] = entities[current + 1];
                        entities[current + 1] = swap;
                    }
                    advance = 0;
                } else {
                    advance = 1;
                }
                i = start + advance;
                continue;
            }
            i++;
        }
        // Drives the phase of the marching outline.
        animTick += 4;
    }

    /**
     * Option 27 strike: every 660 ms six bursts ring aimX/aimY. While strikeTimer lasts, each
     * enemy unit within 100 takes elapsed/3 damage per frame, 20 for a 60 ms frame.
     */
    private static void updateBurstStrike(int elapsed) {
        if (effectTimer <= 0) {
            spawnBurst(aimX, aimY, 255);
            spawnBurst(aimX, (short) (aimY - 32), 255);
            spawnBurst((short) (aimX - 32), (short) (aimY - 10), 255);
            spawnBurst((short) (aimX + 32), (short) (aimY - 10), 255);
            spawnBurst((short) (aimX - 21), (short) (aimY + 21), 255);
            spawnBurst((short) (aimX + 21), (short) (aimY + 21), 255);
            effectTimer = 660;
        }
        effectTimer -= elapsed;
        if ((strikeTimer -= elapsed) > 0) {
            for (int i = 0; i < squadCounts[1]; i++) {
                Squad squad = squads[1][i];
                for (int j = 0; j < squad.unitCount; j++) {
                    if (Util.distance(aimX - squad.units[j].posX, aimY - squad.units[j].posY) < 100) {
                        squad.units[j].damage(elapsed / 3);
                    }
                }
            }
        } else {
            strikeActive = false;
        }
    }

    /**
     * Price of an option at the cursor cell. Table prices above 0 are returned as they are. Option
     * 19 (sell) returns minus the building's price times its remaining health share, 20 (repair)
     * the price times the missing health share, and 21 a fixed price per building type. Anything
     * else costs 0.
     */
    public static int getUnitCost(int unitId) {
        if (unitCosts[unitId] <= 0) {
            int pos = cursorRow * 5 + cursorCol;
            switch (unitId) {
                case 19:
                    return -(unitCosts[gridCells[pos].type] * gridCells[pos].health / gridCells[pos].maxHealth);
                case 20:
                    break;
                case 21:
                    switch (gridCells[pos].type) {
                        case 0:
                            return 1000;
                        case 1:
                            return 1200;
                        case 2:
                            return 800;
                        case 3:
                            return 500;
                        case 4:
                            return 1400;
                        case 5:
                            return 1200;
                        case 6:
                            return 1000;
                        case 7:
                            return 1600;
                        case 8:
                            return 1500;
                        case 9:
                            return 2500;
                        default:
                            break;
                    }
                    break;
                default:
                    return 0;
            }
            // Repairing a type 3 building (500) at 30 of 100 health costs 500*70/100 = 350; option
            // 21 on a type without a fixed price also lands here.
            return unitCosts[gridCells[pos].type] * (gridCells[pos].maxHealth - gridCells[pos].health)
                    / gridCells[pos].maxHealth;
        }
        return unitCosts[unitId];
    }

    /**
     * Whether an option may be chosen at the cursor. Hidden options, the highlighted one and id 1
     * always pass; others need their unlock bits, no lock bit, and their option-specific
     * conditions.
     */
    private static boolean canUseUnit(int unitId) {
        if ((hiddenMask & 1 << unitId) == 0 && unitId != highlightedOption && unitId != 1) {
            if ((unlockMask & unitRequirements[unitId]) != unitRequirements[unitId]) {
                return false;
            }
            if ((lockedMask & 1 << unitId) != 0) {
                return false;
            }
            int row = cursorRow;
            int col = cursorCol;
            switch (unitId) {
                case 17:
                case 18:
                    if (Progress.flags[11] == 0) {
                        return false;
                    }
                    break;
                // Selling is refused for type 0 and for the special buildings of campaign levels 4
                // and 8; repair needs missing health.
                case 19:
                    if (gridCells[row * 5 + col].type == 0) {
                        return false;
                    }
                    if (gridCells[row * 5 + col].type == 7 && currentLevel == 4 && !arcadeMode) {
                        return false;
                    }
                    if (gridCells[row * 5 + col].type == 9 && currentLevel == 8 && !arcadeMode) {
                        return false;
                    }
                    break;
                case 20:
                    if (gridCells[row * 5 + col].health == gridCells[row * 5 + col].maxHealth) {
                        return false;
                    }
                    break;
                case 27:
                    if (Progress.flags[13] == 0) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return true;
    }

    /**
     * Places a new building of the selected id at the cursor, refreshes energy, returns to the
     * previous selection state and charges the table price.
     */
    private static void buildSelected() {
        int row = cursorRow;
        int col = cursorCol;
        gridCells[row * 5 + col] = new Cell(currentOptionList[optionCursor], 0, (byte) col, (byte) row, true);
        Cell.recalcEnergy();
        setSelectionState(previousSelectionState);
        gold -= getUnitCost(currentOptionList[optionCursor]);
        highlightedOption = -1;
        lastMessageId = -1;
    }

    /**
     * Option 14 only increments builtCannons and charges. Other units switch to selectionState 2
     * and scroll the camera to the selected squad, so the player confirms where the unit goes and
     * the price is charged then.
     */
    private static void trainSelected() {
        selectedUnitId = currentOptionList[optionCursor];
        if (selectedUnitId == 14) {
            builtCannons++;
            builtUnits |= 1 << currentOptionList[optionCursor];
            gold -= getUnitCost(selectedUnitId);
        } else if (squads[0][selectedSquad] != null) {
            setSelectionState(2);
            Camera.scrollDX = -Camera.cursorX + squads[0][selectedSquad].centerX;
            Camera.scrollDY = -Camera.cursorY + squads[0][selectedSquad].centerY;
            Camera.cursorX = squads[0][selectedSquad].centerX;
            Camera.cursorY = squads[0][selectedSquad].centerY;
            Camera.startScroll();
            builtUnits |= 1 << currentOptionList[optionCursor];
        }
        highlightedOption = -1;
        lastMessageId = -1;
    }

    /**
     * Confirms the selected option. Checks run in order: price against gold (skipped when coming
     * from squad choice); buildings in state 2 allow only 19 to 22; ids up to 9 build on empty
     * cells; ids above 16 except 28 act on the cell or buy strikes; the rest train units.
     */
    private void confirmOption() {
        int index = cursorRow * 5 + cursorCol;
        // Gold 250 with option 2 (price 400) shows message 147.
        if (canUseUnit(currentOptionList[optionCursor]) && getUnitCost(currentOptionList[optionCursor]) > gold
                && previousSelectionState != 2) {
            Notifier.showMessage(new short[]{147});
            return;
        }
        if (gridCells[index].type >= 0 && gridCells[index].state == 2 && canUseUnit(currentOptionList[optionCursor])
                && currentOptionList[optionCursor] != 19 && currentOptionList[optionCursor] != 20
                && currentOptionList[optionCursor] != 21 && currentOptionList[optionCursor] != 22) {
            Notifier.showMessage(new short[]{148});
            return;
        }
        if (currentOptionList[optionCursor] <= 9) {
            if (canUseUnit(currentOptionList[optionCursor]) && gridCells[index].type == -1) {
                if (highlightedOption > 0 && currentOptionList[optionCursor] != highlightedOption
                        && currentOptionList[optionCursor] != 1 && lastMessageId != -1) {
                    Notifier.showMessage(new short[]{lastMessageId});
                    return;
                }
                if ((builtUnits & 1 << currentOptionList[optionCursor]) == 0) {
                    Notifier.showMessage(new short[]{10003, currentOptionList[optionCursor]});
                    return;
                }
                buildSelected();
                return;
            }
        } else if (currentOptionList[optionCursor] > 16 && currentOptionList[optionCursor] != 28) {
            switch (currentOptionList[optionCursor]) {
                case 17:
                    if (canUseUnit(currentOptionList[optionCursor])) {
                        gold -= getUnitCost(currentOptionList[optionCursor]);
                        Cell.airstrikes++;
                        return;
                    }
                    break;
                case 18:
                    if (canUseUnit(currentOptionList[optionCursor])) {
                        gold -= getUnitCost(currentOptionList[optionCursor]);
                        Cell.missiles++;
                        return;
                    }
                    break;
                case 19:
                    if (canUseUnit(currentOptionList[optionCursor])) {
                        showMessagePanel(146, 3);
                        return;
                    }
                    break;
                case 20:
                    if (canUseUnit(currentOptionList[optionCursor])) {
                        if (highlightedOption > 0 && currentOptionList[optionCursor] != highlightedOption
                                && lastMessageId != -1) {
                            Notifier.showMessage(new short[]{lastMessageId});
                            return;
                        }
                        setSelectionState(previousSelectionState);
                        gold -= getUnitCost(currentOptionList[optionCursor]);
                        gridCells[index].repair();
                        return;
                    }
                    break;
                case 21:
                    if (canUseUnit(currentOptionList[optionCursor])) {
                        setSelectionState(previousSelectionState);
                        gold -= getUnitCost(currentOptionList[optionCursor]);
                        return;
                    }
                    break;
                case 22:
                    if (canUseUnit(currentOptionList[optionCursor])) {
                        short[] message = new short[1];
                        short textId;
                        switch (gridCells[cursorRow * 5 + cursorCol].type) {
                            case 0:
                                textId = 72;
                                break;
                            case 1:
                                textId = 73;
                                break;
                            case 2:
                                textId = 74;
                                break;
                            case 3:
                                textId = 75;
                                break;
                            case 4:
                                textId = 76;
                                break;
                            case 5:
                                textId = 77;
                                break;
                            case 6:
                                textId = 78;
                                break;
                            case 7:
                                textId = 79;
                                break;
                            case 8:
                                textId = 80;
                                break;
                            case 9:
                                textId = 81;
                                break;
                            default:
                                textId = 86;
                                break;
                        }
                        message[0] = textId;
                        Notifier.showMessage(message);
                        setSelectionState(previousSelectionState);
                        return;
                    }
                    break;
                case 23:
                    // Clearing the flag before fillCellOptions drops option 23 from this
                    // building's list.
                    Cell.healthUpgrade = 0;
                    fillCellOptions(gridCells[index]);
                    for (int i = 0; i < squadCounts[0]; i++) {
                        Unit[] units = squads[0][i].units;
                        byte count = squads[0][i].unitCount;
                        for (int j = 0; j < count; j++) {
                            // The health upgrade adds 10 percent of the old maximum to both health
                            // and maximum, so a maximum of 125 becomes 137.
                            units[j].health += units[j].maxHealth * 10 / 100;
                            units[j].maxHealth += units[j].maxHealth * 10 / 100;
                        }
                    }
                    gold -= getUnitCost(currentOptionList[optionCursor]);
                    setSelectionState(0);
                    break;
                case 24:
                    Cell.armorUpgrade = 0;
                    fillCellOptions(gridCells[index]);
                    for (int i = 0; i < squadCounts[0]; i++) {
                        Unit[] units = squads[0][i].units;
                        byte count = squads[0][i].unitCount;
                        for (int j = 0; j < count; j++) {
                            switch (units[j].type) {
                                case 10:
                                case 11:
                                case 12:
                                    units[j].armor++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    gold -= getUnitCost(currentOptionList[optionCursor]);
                    setSelectionState(0);
                    return;
                case 25:
                    Cell.attackUpgrade = 0;
                    fillCellOptions(gridCells[index]);
                    for (int i = 0; i < squadCounts[0]; i++) {
                        Unit[] units = squads[0][i].units;
                        byte count = squads[0][i].unitCount;
                        for (int j = 0; j < count; j++) {
                            switch (units[j].type) {
                                case 10:
                                case 11:
                                case 12:
                                    units[j].damage++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    gold -= getUnitCost(currentOptionList[optionCursor]);
                    setSelectionState(0);
                    return;
                case 26:
                    setSelectionState(0);
                    focusCursorCell();
                    return;
                case 29:
                    // Opens the attack statistics in mode 5.
                    if (canUseUnit(currentOptionList[optionCursor])) {
                        if (attackStats.length > 0) {
                            Camera.dirty = true;
                            setMode(5);
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Training from the list checks the highlighted option and the unlocked bit first.
            if (previousSelectionState == 0) {
                if (canUseUnit(currentOptionList[optionCursor])) {
                    if (highlightedOption > 0 && currentOptionList[optionCursor] != highlightedOption
                            && lastMessageId != -1) {
                        Notifier.showMessage(new short[]{lastMessageId});
                        return;
                    }
                    if ((builtUnits & 1 << currentOptionList[optionCursor]) == 0) {
                        Notifier.showMessage(new short[]{10004, currentOptionList[optionCursor]});
                        return;
                    }
                    trainSelected();
                    return;
                }
            } else if (previousSelectionState == 2) {
                if (squads[0][selectedSquad] != null) {
                    if (currentOptionList[optionCursor] != 28) {
                        showMessagePanel(157, 1);
                    } else {
                        squads[0][selectedSquad].addUnit(new Unit(squads[0][selectedSquad], selectedUnitId));
                        gold -= getUnitCost(selectedUnitId);
                    }
                }
                setSelectionState(0);
                focusCursorCell();
                return;
            }
        }
    }

    /**
     * 1500 per flags[4], 500 per flags[8] and 250 per cannon: values 2, 1 and 3 give 4250.
     */
    public static int computeScore() {
        return 1500 * Progress.flags[4] + 500 * Progress.flags[8] + builtCannons * 250;
    }

    /**
     * Opens the option list of the cursor cell: empty cells get emptyCellOptions, buildings get
     * their own options, and buildings in state 3 get none. The scroll resets only when the list
     * changes, so reopening the same cell keeps the cursor.
     */
    private void openCellMenu() {
        int index = cursorRow * 5 + cursorCol;
        if (selectionState == 0) {
            byte[] options;
            if (gridCells[index].type == -1) {
                options = this.emptyCellOptions;
                setSelectionState(1);
            } else {
                if (gridCells[index].state == 3) {
                    return;
                }
                options = gridCells[index].options;
                setSelectionState(1);
            }
            if (options != currentOptionList) {
                currentOptionList = options;
                resetOptionScroll(true);
            }
        }
    }

    /**
     * Steps down through a list shown in a window of visibleOptions, wrapping to the top. With 5
     * options and a window of 2, cursor 1 at offset 0 moves to 2 with offset 1, and cursor 4 wraps
     * to 0 with offset 0.
     */
    private static void moveOptionNext() {
        if (optionCursor == optionCount - 1) {
            scrollOffset = 0;
        } else if (optionCursor == scrollOffset + visibleOptions - 1) {
            scrollOffset++;
        }
        optionCursor = (optionCursor + 1) % optionCount;
    }

    /**
     * Mirror of moveOptionNext: from cursor 0 of 5 with a window of 2, the offset becomes 3 and
     * the cursor 4.
     */
    private static void moveOptionPrevious() {
        if (optionCursor == 0) {
            scrollOffset = optionCount - visibleOptions;
        } else if (optionCursor == scrollOffset) {
            scrollOffset--;
        }
        optionCursor = (optionCursor + optionCount - 1) % optionCount;
    }

    /**
     * Moves the grid cursor one cell, only onto cells that are neither blocked nor buildable
     * placeholders, and moves the buildable marks along with it. Direction -1 only clears the
     * marks. It then scrolls the camera to the cell in the grid's slanted layout.
     */
    private static void moveCursor(int direction) {
        int row = cursorRow;
        int col = cursorCol;
        switch (direction) {
            case 0: {
                int index = (row - 1) * 5 + col;
                if (row > 0 && gridCells[index].type != -3 && gridCells[index].type != -2) {
                    clearAdjacent(cursorCol, cursorRow);
                    row--;
                    cursorRow--;
                    markAdjacent(cursorCol, cursorRow, Cell.buildableCell);
                }
                break;
            }
            case 1: {
                int index = (row + 1) * 5 + col;
                if (row < 4 && gridCells[index].type != -3 && gridCells[index].type != -2) {
                    clearAdjacent(cursorCol, cursorRow);
                    row++;
                    cursorRow++;
                    markAdjacent(cursorCol, cursorRow, Cell.buildableCell);
                }
                break;
            }
            case 2: {
                int index = row * 5 + col + 1;
                if (col < 4 && gridCells[index].type != -3 && gridCells[index].type != -2) {
                    clearAdjacent(cursorCol, cursorRow);
                    col++;
                    markAdjacent(++cursorCol, cursorRow, Cell.buildableCell);
                }
                break;
            }
            case 3: {
                int index = row * 5 + col - 1;
                if (col > 0 && gridCells[index].type != -3 && gridCells[index].type != -2) {
                    clearAdjacent(cursorCol, cursorRow);
                    col--;
                    markAdjacent(--cursorCol, cursorRow, Cell.buildableCell);
                }
                break;
            }
            default:
                clearAdjacent(cursorCol, cursorRow);
                break;
        }
        // Each row shifts 10 right and 32 down, and each column 32 right and 10 up: row 2, column
        // 1 lies at offset + 68, offset + 70.
        Camera.cursorX = mapOffsetX + row * 10 + 16 + (col << 5);
        Camera.cursorY = mapOffsetY + (row << 5) + 16 - col * 10;
        Camera.scrollDX = Camera.cursorX - (Camera.viewX + (Camera.viewWidth >> 1));
        Camera.scrollDY = Camera.cursorY - (Camera.viewY + (Camera.viewHeight >> 1));
        Camera.startScroll();
    }

    /**
     * Updates every building and replaces destroyed ones with the empty cell, adding an explosion
     * event and counting each one.
     */
    private static void updateCells(long now, int elapsed) {
        for (int i = 0; i < gridCells.length; i++) {
            if (gridCells[i].type >= 0) {
                gridCells[i].update(now, elapsed);
                if (gridCells[i].health <= 0) {
                    Camera.addEvent(new Event((byte) 14, (short) gridCells[i].posX, (short) gridCells[i].posY, (byte) 4));
                    gridCells[i].destroy(i);
                    cellsCleared++;
                    gridCells[i] = Cell.emptyCell;
                    Cell.recalcEnergy();
                }
            }
        }
    }

    /**
     * Returns the free spot next to a building that is nearest to the caller, or -1 when there is
     * no building. Neighbours sit 32 pixels away along each Directions.offsets entry; if all of
     * them are blocked, the building's own spot is used.
     */
    private static int pathTarget(Cell cell, int fromX, int fromY) {
        if (cell != null) {
            int cellX = cell.posX;
            int cellY = cell.posY;
            int bestDistance = 268435455;
            int bestIndex = -1;
            for (int i = 0; i < Directions.offsets.length; i++) {
                int x = cellX + (Directions.offsets[i][0] << 5);
                int y = cellY + (Directions.offsets[i][1] << 5);
                int distance;
                if (!Camera.isBlocked(x, y) && (distance = Util.distance(x - fromX, y - fromY)) < bestDistance) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
            // A position of 100, 50 becomes (100 << 16) + 50 = 6553650.
            if (bestIndex != -1) {
                cellX += Directions.offsets[bestIndex][0] << 5;
                cellY += Directions.offsets[bestIndex][1] << 5;
            }
            // packs the position as x in the high and y in the low 16 bits
            return (cellX << 16) + cellY;
        }
        return -1;
    }

    /**
     * Finds the nearest building of targetType by squared distance, or the nearest building of any
     * type when fallback is set, and returns a spot beside it from pathTarget, or -1. Units of
     * type 22 also remember the chosen building.
     */
    static int findTarget(int fromX, int fromY, int targetType, boolean fallback, Unit unit) {
        Cell nearestCell = null;
        Cell targetCell = null;
        int nearestDistance = 268435455;
        int targetDistance = 268435455;
        for (int i = 0; i < gridCells.length; i++) {
            if (gridCells[i].type >= 0) {
                int distance;
                if ((distance = (fromX - gridCells[i].posX) * (fromX - gridCells[i].posX)
                        + (fromY - gridCells[i].posY) * (fromY - gridCells[i].posY)) < nearestDistance) {
                    nearestDistance = distance;
                    nearestCell = gridCells[i];
                }
                if (gridCells[i].type == targetType && distance < targetDistance) {
                    targetDistance = distance;
                    targetCell = gridCells[i];
                }
            }
        }
        if (targetCell != null) {
            if (unit.type == 22) {
                unit.targetCell = targetCell;
            }
            return pathTarget(targetCell, fromX, fromY);
        }
        if (fallback) {
            if (unit.type == 22) {
                unit.targetCell = nearestCell;
            }
            return pathTarget(nearestCell, fromX, fromY);
        }
        return -1;
    }

    /**
     * Draws the battlefield in layers: map; grid outlines and cursor in grid mode; buildings;
     * entities; markers, effects and strikes; pointer; cursor or option UI; then the top bar,
     * dialogs and timer.
     */
    private void drawMap(Graphics g) {
        Camera.draw(g);
        if (mode == 1 && state != 22) {
            int originX = mapOffsetX - Camera.viewX;
            int originY = mapOffsetY - Camera.viewY + Camera.viewTop;
            // Each grid cell is outlined as a slanted quadrilateral, in one colour for buildable
            // placeholders and another for the rest; blocked cells get no outline.
            for (int row = 0; row < 5; row++) {
                int x = originX + row * 10;
                int y = originY + (row << 5);
                for (int col = 0; col < 5; col++) {
                    if (gridCells[row * 5 + col].type != -3) {
                        if (gridCells[row * 5 + col].type == -2) {
                            g.setColor(0x008FD4);
                        } else {
                            g.setColor(0x00FD24);
                        }
                        g.setStrokeStyle(1);
                        g.drawLine(x + 1 - 5, y + 1 + 5, x + 1 + 32 - 2 - 5, y + 1 - 5);
                        g.drawLine(x + 1 + 32 - 2 - 5, y + 1 - 5, x + 1 + 32 - 2 + 5, y + 1 + 32 - 2 - 5);
                        g.drawLine(x + 1 + 32 - 2 + 5, y + 1 + 32 - 2 - 5, x + 1 + 5, y + 1 + 32 - 2 + 5);
                        g.drawLine(x + 1 + 5, y + 1 + 32 - 2 + 5, x + 1 - 5, y + 1 + 5);
                        g.setStrokeStyle(0);
                    }
                    x += 32;
                    y -= 10;
                }
            }
            // The other three corners are computed from the cell origin before boxX0/boxY0
            // themselves are moved, so this order matters.
            boxX0 = originX + cursorRow * 10 + (cursorCol << 5);
            boxY0 = originY + (cursorRow << 5) - cursorCol * 10;
            boxX1 = boxX0 + 32 - 5 - 1;
            boxY1 = boxY0 - 5 + 1;
            boxX2 = boxX0 + 32 + 5 - 1;
            boxY2 = boxY0 + 32 - 5 - 1;
            boxX3 = boxX0 + 5 + 1;
            boxY3 = boxY0 + 32 + 5 - 1;
            boxX0 = boxX0 - 5 + 1;
            boxY0 = boxY0 + 5 + 1;
            if (selectionState == 1) {
                int color;
                if (gridCells[cursorRow * 5 + cursorCol].type == -1) {
                    color = 0x85D537;
                } else {
                    color = 0xD5373B;
                }
                TextRenderer.fillTriangle(boxX0, boxY0, boxX1, boxY1, boxX2, boxY2, color);
                TextRenderer.fillTriangle(boxX0, boxY0, boxX3, boxY3, boxX2, boxY2, color);
            }
            drawMarchingBox(g, 32, 0xFFFFFF);
        }
        for (int i = 0; i < 25; i++) {
            // Only buildings within 32 pixels of the view are drawn.
            if (gridCells[i].type >= 0 && Camera.viewX <= gridCells[i].posX + 32
                    && Camera.viewY <= gridCells[i].posY + 32
                    && Camera.viewX + Camera.viewWidth + 32 >= gridCells[i].posX
                    && Camera.viewY + Camera.viewHeight + 32 >= gridCells[i].posY) {
                int cellX = 0;
                int cellY = 0;
                int cursorX = 0;
                int cursorY = 0;
                // Target buildings get an outline, and the bouncing arrow shows only when the
                // building's screen spot differs from the cursor's in both axes.
                if (targetCellType != -1 && gridCells[i].type == targetCellType) {
                    cellX = gridCells[i].posX - Camera.viewX;
                    cellY = gridCells[i].posY - Camera.viewY + Camera.viewTop;
                    boxX0 = cellX - 16;
                    boxY0 = cellY - 16;
                    boxX1 = boxX0 + 32 - 5 - 1;
                    boxY1 = boxY0 - 5 + 1;
                    boxX2 = boxX0 + 32 + 5 - 1;
                    boxY2 = boxY0 + 32 - 5 - 1;
                    boxX3 = boxX0 + 5 + 1;
                    boxY3 = boxY0 + 32 + 5 - 1;
                    boxX0 = boxX0 - 5 + 1;
                    boxY0 = boxY0 + 5 + 1;
                    drawMarchingBox(g, 32, 0xFF7733);
                    cursorX = mapOffsetX - Camera.viewX + 16 + cursorRow * 10 + (cursorCol << 5);
                    cursorY = mapOffsetY - Camera.viewY + Camera.viewTop + 16 + (cursorRow << 5) - cursorCol * 10;
                }
                gridCells[i].draw(g);
                if (targetCellType != -1 && gridCells[i].type == targetCellType && cellX != cursorX
                        && cellY != cursorY) {
                    cursorSprite.drawAnimation(4, g, cellX, cellY - 16);
                    cursorSprite.advanceAnimation(4, 1);
                }
            }
        }
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null) {
                entities[i].draw(g);
            }
        }
        if (state != 22 && squads[0][selectedSquad] != null && squads[0][selectedSquad].active) {
            squads[0][selectedSquad].drawSelection();
        }
        if (mode == 1 && state != 22) {
            // Shows the name of the building under the cursor on a black strip near the top.
            if (selectionState == 0 && gridCells[cursorRow * 5 + cursorCol].type >= 0) {
                g.setColor(0);
                textPicture = TextRenderer.getText(cellTextIds[gridCells[cursorRow * 5 + cursorCol].type], textPicture);
                TextRenderer.setFont(fontHighlight);
                int textWidth = TextRenderer.textWidth(textPicture);
                int lineHeight = TextRenderer.lineHeight();
                g.fillRect((128 - textWidth - 10) / 2, 28, textWidth + 10, lineHeight + 2);
                TextRenderer.drawText(textPicture, 64, 29, Graphics.HCENTER);
            }
        }
        if (mode == 2) {
            // Squads more than 20 pixels from their target show a target marker.
            for (int i = 0; i < 2; i++) {
                if (squads[0][i] != null && squads[0][i].active && Util.distance(squads[0][i].targetX
                        - squads[0][i].centerX, squads[0][i].targetY - squads[0][i].centerY) >= 20) {
                    int markerX = squads[0][i].targetX - Camera.viewX;
                    int markerY = squads[0][i].targetY - Camera.viewY + Camera.viewTop;
                    cursorSprite.advanceAnimation(i, 1);
                    cursorSprite.drawAnimation(i, g, markerX, markerY);
                }
            }
            Particles.draw(g);
        }
        // Cutscene and tutorial modes set their own bottom labels here.
        if (mode == 6 || mode == 7) {
            Particles.draw(g);
            rightKeyLabel = -1;
            if (Notifier.awaitingInput) {
                leftKeyLabel = 14;
            } else {
                leftKeyLabel = -1;
            }
            if (mode == 7) {
                rightKeyLabel = 13;
                leftKeyLabel = -1;
            }
        }
        if (mode != 3 && mode != 4) {
            for (int i = 0; i < 10; i++) {
                if (burstStages[i] != 0) {
                    g.setColor(burstColors[i]);
                    for (int j = 0; j < burstStages[i] << 1; j++) {
                        short x = burstX[i];
                        short y = burstY[i];
                        g.drawLine(x - 1, y - 1, x + 1, y + 1);
                        g.drawLine(x - 1, y + 1, x + 1, y - 1);
                    }
                }
            }
        }
        if (strikeActive) {
            switch (strikeType) {
                case 17:
                    if (strikeHits >= 0) {
                        attackSprite.drawAnimation(0, g, strikeX - Camera.viewX, strikeY - Camera.viewY + Camera.viewTop);
                        break;
                    }
                    attackSprite.drawFrame(strikeDirection, g, strikeX - Camera.viewX, strikeY - Camera.viewY + Camera.viewTop);
                    break;
                case 18:
                    attackSprite.drawFrame(strikeDirection, g, strikeX - Camera.viewX, strikeY - Camera.viewY + Camera.viewTop);
                    break;
                case 27:
                    // In the last 2000 ms of option 27, vertical lines sweep the view. Their
                    // spacing is strikeTimer/300 + 2 (7 at 1500 ms), and their shade depends on the
                    // distance from x 64.
                    if (strikeTimer < 2000) {
                        int spacing = strikeTimer / 300 + 2;
                        int lines = Camera.viewWidth / spacing;
                        for (int i = 0; i < lines; i++) {
                            int shade;
                            if (i * spacing < 64) {
                                shade = (64 - i * spacing << 4) / 64;
                            } else {
                                shade = (i * spacing - 64 << 4) / 64;
                            }
                            g.setColor(-1 - shade * 0x111100);
                            g.fillRect(i * spacing, Camera.viewTop, 1, Camera.viewHeight);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (effectCount > 0) {
            for (int i = 0; i < 10; i++) {
                if (effects[i] != null) {
                    int x = effectX[i] - Camera.viewX;
                    int y = effectY[i] - Camera.viewY + Camera.viewTop;
                    effects[i].draw(g, x, y);
                }
            }
        }
        if (pointerVisible && state != 22) {
            TextRenderer.setFont(fontHighlight);
            int x;
            int y;
            // Linear slide: pointerTimer 250 puts the text 75 percent of the way from pointerFrom,
            // and a negative timer keeps it at pointerTo.
            if (pointerTimer >= 0) {
                x = pointerFromX + (pointerToX - pointerFromX) * (1000 - pointerTimer) / 1000;
                y = pointerFromY + (pointerToY - pointerFromY) * (1000 - pointerTimer) / 1000;
            } else {
                x = pointerToX;
                y = pointerToY;
            }
            TextRenderer.drawText(pointerPicture, x, y, Graphics.LEFT);
        }
        if (mode != 6 && mode != 7 && state != 22) {
            int cursorX = Camera.cursorX - Camera.viewX;
            int cursorY = Camera.viewTop + Camera.cursorY - Camera.viewY;
            int cursorFrame = -1;
            if (mode == 2) {
                // Placement reticle: a broken square 80 pixels wide with inner corner marks.
                if (placingStrike) {
                    cursorFrame = 3;
                    g.setColor(0xFF0000);
                    g.fillRect(cursorX - 40, cursorY - 40, 34, 2);
                    g.fillRect(cursorX + 6, cursorY - 40, 34, 2);
                    g.fillRect(cursorX - 40, cursorY + 40, 34, 2);
                    g.fillRect(cursorX + 6, cursorY + 40, 34, 2);
                    g.fillRect(cursorX - 40, cursorY - 40, 2, 34);
                    g.fillRect(cursorX - 40, cursorY + 6, 2, 34);
                    g.fillRect(cursorX + 40, cursorY - 40, 2, 34);
                    g.fillRect(cursorX + 40, cursorY + 6, 2, 34);
                    g.fillRect(cursorX - 40 + 8, cursorY - 40 + 8, 13, 2);
                    g.fillRect(cursorX + 40 - 13 - 8, cursorY - 40 + 8, 13, 2);
                    g.fillRect(cursorX - 40 + 8, cursorY + 40 - 8, 13, 2);
                    g.fillRect(cursorX + 40 - 13 - 8, cursorY + 40 - 8, 13, 2);
                    g.fillRect(cursorX - 40 + 8, cursorY - 40 + 8, 2, 13);
                    g.fillRect(cursorX - 40 + 8, cursorY + 40 - 8 - 13, 2, 13);
                    g.fillRect(cursorX + 40 - 8, cursorY - 40 + 8, 2, 13);
                    g.fillRect(cursorX + 40 - 8, cursorY + 40 - 8 - 13, 2, 13);
                } else {
                    g.setColor(selectedSquad == 0 ? 0x00FF00 : 0x0000FF);
                    g.fillRect(cursorX - 3, cursorY - 3 + 1, 6, 4);
                    g.fillRect(cursorX - 3 + 1, cursorY - 3, 4, 6);
                    g.setColor(0);
                    g.fillRect(cursorX - 1, cursorY - 1, 2, 2);
                }
            } else if (mode == 1) {
                cursorFrame = 2;
            }
            if (cursorFrame != -1) {
                cursorSprite.drawAnimation(cursorFrame, g, cursorX, cursorY);
                cursorSprite.advanceAnimation(cursorFrame, 1);
            }
            if (strikeMenuOpen) {
                // Icons are 26 pixels wide and centred: four options give a 104 pixel strip
                // starting at x 12.
                int iconX = (128 - 26 * currentOptionList.length) / 2;
                g.setColor(0x032F54);
                g.fillRect(iconX, 70, 26 * currentOptionList.length, 26);
                g.setColor(0xFFFFFF);
                g.drawRect(iconX - 1, 69, 26 * currentOptionList.length + 2, 28);
                for (int i = 0; i < currentOptionList.length; i++) {
                    if (canUseUnit(currentOptionList[i])) {
                        unitIconSprite.drawFrame(iconIndexTable[currentOptionList[i]], g, iconX, 70);
                        if (i == optionCursor) {
                            if (currentOptionList[i] == 18) {
                                TextRenderer.setFont(fontNormal);
                                TextRenderer.drawText(Picture.fromString(
                                        "" + Cell.missiles, 1), iconX + 3, 71, Graphics.LEFT);
                            } else if (currentOptionList[i] == 17) {
                                TextRenderer.setFont(fontNormal);
                                TextRenderer.drawText(Picture.fromString(
                                        "" + Cell.airstrikes, 1), iconX + 3, 71, Graphics.LEFT);
                            }
                        }
                    } else {
                        unitIconSprite.drawFrame(30, g, iconX, 70);
                    }
                    if (i == optionCursor) {
                        unitIconSprite.drawFrame(31, g, iconX, 70);
                    }
                    if (currentOptionList[i] == highlightedOption) {
                        setBox(iconX, 70);
                        drawMarchingBox(g, 26, 0xFF7733);
                    }
                    iconX += 26;
                }
            } else if (selectionState == 1 && mode == 1) {
                drawOptionList(g);
            }
        }
        drawHud(g);
        if (mode == 4) {
            rightKeyLabel = -1;
            leftKeyLabel = -1;
            if (activePanel != null) {
                drawDialogFrame(g, 0);
                if (menuAction == 4) {
                    rightKeyLabel = 17;
                    leftKeyLabel = 12;
                } else {
                    rightKeyLabel = 5;
                    leftKeyLabel = 6;
                }
            }
        } else if (mode == 5) {
            if (activePanel != null) {
                drawDialogFrame(g, 0);
            }
            rightKeyLabel = 10;
            leftKeyLabel = -1;
        } else if (mode == 3) {
            rightKeyLabel = -1;
            leftKeyLabel = -1;
            if (activePanel != null) {
                drawDialogFrame(g, 1);
                if (activePanel.hasMore()) {
                    rightKeyLabel = 13;
                } else {
                    rightKeyLabel = 10;
                }
            }
        }
        // Remaining time is shown as minutes'seconds'' with two-digit seconds: 95000 ms gives
        // "01'35''". Below 2 minutes flags[33] is set, and below 30 seconds flags[34].
        if (timerActive && state != 22) {
            TextRenderer.setClip(g, 0, 0, 128, 16);
            long remaining = timerLimit - timerElapsed;
            TextRenderer.setFont(fontHighlight);
            String minutes = "0" + remaining / 60000L + "'";
            String time;
            if (remaining / 1000L % 60L > 9L) {
                time = minutes + remaining / 1000L % 60L + "''";
            } else {
                time = minutes + "0" + remaining / 1000L % 60L + "''";
            }
            TextRenderer.drawText(Picture.fromString(time, 1), 118, 23, Graphics.BOTTOM | Graphics.RIGHT);
            if (remaining < 120000L) {
                Progress.flags[33] = 1;
            }
            if (remaining < 30000L) {
                Progress.flags[34] = 1;
            }
        }
    }

    /**
     * Draws the dialog background with scan lines and a 3 pixel border, then the panel text in the
     * layout for the mode or menuAction, then the scroll arrows.
     */
    private static void drawDialogFrame(Graphics g, int frame) {
        if (activePanel == null) {
            return;
        }
        g.setColor(0);
        g.fillRect(bannerBounds[0], bannerBounds[1], bannerBounds[2], bannerBounds[3]);
        g.setColor(0x17344C);
        for (int i = 0; i < bannerBounds[3]; i += 2) {
            g.fillRect(bannerBounds[0], bannerBounds[1] + i, bannerBounds[2], 1);
        }
        panelSprite.drawFrame(frame, g, bannerBounds[0] - 5, bannerBounds[1] - 5);
        g.setColor(0x089DAB);
        g.fillRect(bannerBounds[0], bannerBounds[1], 3, bannerBounds[3]);
        g.fillRect(bannerBounds[0], bannerBounds[1], bannerBounds[2], 3);
        g.fillRect(bannerBounds[0], bannerBounds[1] + bannerBounds[3] - 3, bannerBounds[2], 3);
        g.fillRect(bannerBounds[0] + bannerBounds[2] - 3, bannerBounds[1], 3, bannerBounds[3]);
        if (mode == 5) {
            g.setColor(0xFFFFFF);
            g.fillRect(panelBounds[0] - 5, panelBounds[1], 1, panelBounds[3]);
            activePanel.draw(panelBounds[0], panelBounds[1], Graphics.TOP | Graphics.LEFT);
            SpriteSheet sheet;
            switch (statIndex + 20) {
                case 20:
                    sheet = unitSheets[10];
                    break;
                case 21:
                    sheet = unitSheets[11];
                    break;
                case 22:
                    sheet = unitSheets[12];
                    break;
                case 23:
                    sheet = unitSheets[4];
                    break;
                case 24:
                    sheet = unitSheets[14];
                    break;
                default:
                    sheet = null;
                    break;
            }
            // Attack type 23 is drawn with its turret sheet as well.
            if (statIndex + 20 == 23) {
                SpriteSheet turret;
                (turret = unitSheets[5]).variant = 1;
                sheet.variant = 1;
                turret.drawFrame(2, g, (bannerBounds[0] + panelBounds[0] - 5) / 2, buttonBounds[1] + buttonBounds[3] / 4);
            }
            sheet.drawFrame(2, g, (bannerBounds[0] + panelBounds[0]) / 2, buttonBounds[1] + buttonBounds[3] / 4);
            hudSprite.drawIcon(0, g, bannerBounds[0] + 10, buttonBounds[1] + buttonBounds[3] / 4, 0);
            hudSprite.drawIcon(1, g, panelBounds[0] - 15, buttonBounds[1] + buttonBounds[3] / 4, 0);
        } else if (frame == 0 && menuAction != 6 && menuAction != 7) {
            activePanel.draw(buttonBounds[0], buttonBounds[1], Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(panelBounds[0] - 5, panelBounds[1], 1, panelBounds[3]);
            activePanel.draw(panelBounds[0], panelBounds[1], Graphics.TOP | Graphics.LEFT);
            if (frame != 1) {
                if (menuAction == 6) {
                    Cell.buildingSheet.drawFrame(currentOptionList[optionCursor], g,
                            buttonBounds[0] + (buttonBounds[2] - panelBounds[2] >> 1) - 5,
                            buttonBounds[1] + (buttonBounds[3] >> 2));
                } else if (menuAction == 7) {
                    unitIconSprite.drawFrame(currentOptionList[optionCursor], g,
                            buttonBounds[0] + (buttonBounds[2] - panelBounds[2] - 26 >> 1) - 5,
                            buttonBounds[1] + (buttonBounds[3] >> 2));
                }
            }
        }
        if (activePanel.hasMore()) {
            hudSprite.drawIcon(3, g, panelBounds[0] + (panelBounds[2] >> 1) - 4, bannerBounds[1] + bannerBounds[3] - 12, 0);
        }
        if (activePanel.hasPrevious()) {
            hudSprite.drawIcon(2, g, panelBounds[0] + (panelBounds[2] >> 1) - 4, bannerBounds[1] + 6, 0);
        }
    }

    /**
     * Moves statIndex by step, wrapping within 0 to 4 and skipping types with a zero maximum (at
     * most five moves, so with every maximum zero it stops on a zero page), then builds the page:
     * name, text 175 with the count range, and the type's description. Counts 2 and 5 show
     * ": 2-5"; equal counts show a single number.
     */
    private static void changeStatPage(int step) {
        int moves = 0;
        do {
            statIndex += step;
            if (step > 0 && statIndex == 5) {
                statIndex = 0;
            } else if (step < 0 && statIndex < 0) {
                statIndex = 4;
            }
        } while (attackStats[2 * statIndex + 1] == 0 && ++moves < 5);
        byte minCount = attackStats[2 * statIndex];
        byte maxCount = attackStats[2 * statIndex + 1];
        Picture name = TextRenderer.getText(165 + statIndex, textPicture);
        Picture header = name.append("||").appendText(TextRenderer.getText(175, textPicture));
        Picture counts;
        if (minCount != maxCount) {
            counts = header.append(": " + minCount + "-" + maxCount + "||");
        } else {
            counts = header.append(": " + minCount + "||");
        }
        Picture text = counts.appendText(TextRenderer.getText(170 + statIndex, null));
        activePanel = new Animator(-1, null, text, fontNormal, panelBounds[2], panelBounds[3]);
    }

    /**
     * Resets the list window to the top of currentOptionList with two visible entries, or fewer
     * for a shorter list. The list sits on the right side for cell menus and on the left for squad
     * options.
     */
    private static void resetOptionScroll(boolean rightSide) {
        optionCursor = 0;
        scrollOffset = 0;
        optionCount = currentOptionList.length;
        visibleOptions = currentOptionList.length >= 2 ? 2 : currentOptionList.length;
        listHeight = 52;
        listY = 26 + (68 - listHeight) / 2;
        listX = rightSide ? 97 : 5;
    }

    /**
     * Draws the option list, its arrows and the detail box of the selected option. Labels wider
     * than 77 pixels wrap and grow the box by one line.
     */
    private void drawOptionList(Graphics g) {
        g.setColor(0x000E35);
        g.fillRect(listX, listY - 4, 26, 4);
        g.setColor(0x000E35);
        g.fillRect(listX, listY + listHeight, 26, 4);
        hudSprite.drawIcon(3, g, listX + 13 - 4, listY + listHeight + 5, 0);
        hudSprite.drawIcon(2, g, listX + 13 - 4, listY - 5 - 6, 0);
        g.setColor(0x032F54);
        g.fillRect(listX, listY, 26, listHeight);
        TextRenderer.setFont(fontNormal);
        int boxHeight = 26;
        short[] lines = null;
        int labelWidth = 0;
        if (unitTextIds[currentOptionList[optionCursor]] >= 0 && (labelWidth = TextRenderer.textWidth(
                textPicture = TextRenderer.getText(unitTextIds[currentOptionList[optionCursor]], textPicture))) > 77) {
            lines = TextRenderer.wrap(textPicture, null, 77, (short) 124);
            boxHeight = 26 + TextRenderer.lineHeight();
        }
        // Squad options: the box shows the unit in slot 5 - optionCursor - 1 with a 30 pixel
        // health bar (50 of 100 health fills 15 pixels) and one chevron per rank.
        if (previousSelectionState == 2) {
            int x = listX;
            int y = listY;
            int infoY = y + (optionCursor - scrollOffset) * 26;
            int infoX = x + 26;
            g.setColor(0x032F54);
            g.fillRect(infoX, infoY, 80, boxHeight);
            unitIconSprite.drawFrame(34, g, infoX, infoY);
            unitIconSprite.drawFrame(35, g, infoX, infoY + boxHeight);
            TextRenderer.setFont(fontNormal);
            if (currentOptionList[optionCursor] == 26) {
                TextRenderer.drawText(TextRenderer.getText(9, textPicture), infoX + 4, infoY + 4, Graphics.LEFT);
            } else if (currentOptionList[optionCursor] != 28) {
                infoY += 2;
                if (lines == null) {
                    TextRenderer.drawText(textPicture, infoX + 2, infoY, Graphics.LEFT);
                } else {
                    TextRenderer.drawWrapped(textPicture, lines, 1, lines[0], infoX + 2, infoY, Graphics.LEFT);
                    infoY += TextRenderer.lineHeight() * (lines[0] - 1);
                }
                Unit unit = squads[0][selectedSquad].units[5 - optionCursor - 1];
                int barY = infoY + (TextRenderer.lineHeight() + 2);
                g.setColor(0x00FF00);
                g.fillRect(infoX + 2, barY, 30 * unit.health / unit.maxHealth, 3);
                g.setColor(0x0000FF);
                g.drawRect(infoX + 2, barY, 30, 3);
                g.setColor(0x00FF00);
                barY += 4;
                if (unit.rank >= 1) {
                    g.drawLine(infoX + 2 + 4, barY, infoX + 2, barY + 4);
                    g.drawLine(infoX + 2 + 4, barY, infoX + 2 + 8, barY + 4);
                }
                barY += 2;
                if (unit.rank == 2) {
                    g.drawLine(infoX + 2 + 4, barY, infoX + 2, barY + 4);
                    g.drawLine(infoX + 2 + 4, barY, infoX + 2 + 8, barY + 4);
                }
            }
            for (int i = scrollOffset; i < scrollOffset + visibleOptions; i++) {
                unitIconSprite.drawFrame(iconIndexTable[currentOptionList[i]], g, x, y);
                if (i == optionCursor) {
                    if (currentOptionList[optionCursor] != 28 && currentOptionList[optionCursor] != 26) {
                        unitIconSprite.drawFrame(32, g, x, y);
                    } else {
                        unitIconSprite.drawFrame(31, g, x, y);
                    }
                }
                y += 26;
            }
        } else {
            // Option 3 shows a range circle of radius 50 around the cursor.
            if (currentOptionList[optionCursor] == 3 && canUseUnit(currentOptionList[optionCursor])) {
                int centerX = Camera.cursorX - Camera.viewX;
                int centerY = Camera.cursorY - Camera.viewY + Camera.viewTop;
                // animated range circle
                g.setColor(0xFFFFFF);
                g.drawArc(centerX - 50, centerY - 50, 100, 100, this.arcStart + 2, this.arcEnd - this.arcStart);
                if (this.arcEnd < 360) {
                    this.arcEnd += 20;
                } else {
                    this.arcEnd = 360;
                    if (this.arcStart < 360) {
                        this.arcStart += 20;
                    } else {
                        this.arcStart = 0;
                        this.arcEnd = 0;
                    }
                }
            }
            int x = listX;
            int y = listY;
            for (int i = scrollOffset; i < scrollOffset + visibleOptions; i++) {
                if (i == optionCursor) {
                    g.setColor(0x032F54);
                    g.fillRect(x - 85 + 5, y, 80, boxHeight);
                    unitIconSprite.drawFrame(36, g, x, y);
                    unitIconSprite.drawFrame(37, g, x, y + boxHeight);
                }
                // Options that fail canUseUnit show the locked frame and text 176 instead of the
                // price.
                if (!canUseUnit(currentOptionList[i])) {
                    unitIconSprite.drawFrame(30, g, x, y);
                    if (i == optionCursor) {
                        unitIconSprite.drawFrame(32, g, x, y);
                        TextRenderer.drawText(TextRenderer.getText(176, textPicture), x - 2, y + 2, Graphics.RIGHT);
                    }
                } else {
                    unitIconSprite.drawFrame(iconIndexTable[currentOptionList[i]], g, x, y);
                    if (i == optionCursor) {
                        unitIconSprite.drawFrame(31, g, x, y);
                    }
                    if (i == optionCursor) {
                        switch (currentOptionList[i]) {
                            case 14:
                                TextRenderer.drawText(Picture.fromString(
                                        "" + builtCannons, 1), x + 3, y + 1, Graphics.LEFT);
                                break;
                            case 17:
                                TextRenderer.drawText(Picture.fromString(
                                        "" + Cell.airstrikes, 1), x + 3, y + 1, Graphics.LEFT);
                                break;
                            case 18:
                                TextRenderer.drawText(Picture.fromString(
                                        "" + Cell.missiles, 1), x + 3, y + 1, Graphics.LEFT);
                                break;
                            default:
                                break;
                        }
                        int cost = getUnitCost(currentOptionList[optionCursor]);
                        if (labelWidth <= 77) {
                            TextRenderer.drawText(textPicture, x - 2, y + 2, Graphics.RIGHT);
                            if (cost != 0) {
                                TextRenderer.drawText(Picture.fromString(
                                        cost + " $", 1), x - 2,
                                        y + boxHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        } else {
                            TextRenderer.drawWrapped(textPicture, lines, 1, lines[0], x - 2, y, Graphics.RIGHT);
                            if (cost != 0) {
                                TextRenderer.drawText(Picture.fromString(
                                        cost + " $", 1), x - 2,
                                        y + boxHeight, Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        }
                    }
                }
                if (i == optionCursor) {
                    unitIconSprite.drawFrame(32, g, x, y);
                }
                if (currentOptionList[i] == highlightedOption) {
                    setBox(x, y);
                    drawMarchingBox(g, 26, 0xFF7733);
                }
                y += 26;
            }
        }
    }

    /**
     * Draws activePanel full screen over the background with its title; clipped panels draw only
     * their visible lines, inside their own height.
     */
    private static void drawPanel(Graphics g, int x, int anchor, boolean clipped) {
        if (activePanel == null) {
            return;
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            clearScreen(g);
        }
        Animator panel = activePanel;
        if (panel.titleId >= 0 && panel.titleFont != null) {
            Picture title = TextRenderer.getText(panel.titleId, textPicture);
            TextRenderer.setFont(panel.titleFont);
            TextRenderer.drawText(title, 64, 4, Graphics.TOP | Graphics.HCENTER);
        }
        int top = 4 + 2 * TextRenderer.lineHeight();
        TextRenderer.setFont(fontHighlight);
        if (activePanel.hasPrevious()) {
            hudSprite.drawIcon(2, g, 59, top - 6, 0);
        }
        int bottom;
        if (!clipped) {
            bottom = top + activePanel.draw(x, top, anchor);
        } else {
            TextRenderer.setFont(panel.font);
            int firstLine = panel.topLine + 1;
            int count = Math.min(panel.visibleLines, panel.lines[0] - panel.topLine);
            TextRenderer.setClip(g, 0, top + panel.topMargin, 128, panel.height - panel.topMargin);
            TextRenderer.drawWrapped(panel.source, panel.lines, firstLine, count, x,
                    top - panel.offset + panel.topMargin, anchor);
            TextRenderer.setClip(g, 0, 0, 128, 116);
            bottom = top + panel.height;
        }
        if (activePanel.hasMore()) {
            hudSprite.drawIcon(3, g, 61, bottom, 0);
        }
    }

    private static void clearScreen(Graphics g) {
        TextRenderer.setClip(g, 0, 0, 128, 116);
        g.setColor(0);
        g.fillRect(0, 0, 128, 116);
    }

    /**
     * Draws the bottom bar labels; during play the bar repaints only when bit 2 of redrawFlags is
     * set. In state 3 the labels come from TextRenderer.getIndexedText with the current language
     * index.
     */
    private static void drawSoftKeys(Graphics g) {
        if ((state == 21 || state == 22) && mode != 6 && mode != 7) {
            if ((redrawFlags & 2) == 0) {
                return;
            }
            drawGradient(g, 0, 106, 128, 10, 20);
            TextRenderer.setClip(g, 0, 0, 128, 116);
            g.setColor(0x089DAB);
            g.fillRect(0, 104, 128, 2);
        }
        TextRenderer.setFont(fontHighlight);
        if (state == 3) {
            if (leftKeyLabel >= 0) {
                TextRenderer.drawText(TextRenderer.getIndexedText(TextRenderer.language(), leftKeyLabel, textPicture), 2,
                        114, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightKeyLabel >= 0) {
                TextRenderer.drawText(TextRenderer.getIndexedText(TextRenderer.language(), rightKeyLabel, textPicture),
                        126, 114, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            if (leftKeyLabel >= 0) {
                TextRenderer.drawText(TextRenderer.getText(leftKeyLabel, textPicture), 2, 114,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightKeyLabel >= 0) {
                TextRenderer.drawText(TextRenderer.getText(rightKeyLabel, textPicture), 126, 114,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        redrawFlags &= ~2;
    }

    /**
     * Removes a squad's units from the entity list. Enemy sides close the gap in their array. The
     * player squad keeps its slot but is marked inactive, so player indices such as selectedSquad
     * stay valid.
     */
    public static void removeSquad(Squad squad) {
        short side = squad.side;
        int count = squadCounts[side];
        Squad[] list = squads[side];
        int index;
        for (index = 0; list[index] != squad && index < count; index++) {
        }
        if (index == count) {
            return;
        }
        for (int i = 0; i < squad.unitCount; i++) {
            removeEntity(squad.units[i]);
            squad.units[i] = null;
        }
        squad.units = null;
        if (side != 0) {
            list[index] = null;
            for (int i = index; i < count - 1; i++) {
                list[i] = list[i + 1];
            }
            squadCounts[side]--;
        } else {
            squad.unitCount = 0;
            list[index].active = false;
        }
        updateModeKeys();
    }

    /**
     * After the slide (1000 ms) and a 1000 ms hold, the two ends swap and the slide repeats. The
     * second swap hides the pointer and clears Progress.flags[18].
     */
    private static void updatePointer(int elapsed) {
        if ((pointerTimer -= elapsed) <= -1000) {
            int swapX = pointerToX;
            pointerToX = pointerFromX;
            pointerFromX = swapX;
            int swapY = pointerToY;
            pointerToY = pointerFromY;
            pointerFromY = swapY;
            pointerTimer = 1000;
            if (++pointerCount > 1) {
                pointerVisible = false;
                Progress.flags[18] = 0;
            }
        }
    }

    /**
     * Starts a one-shot animation at a world position in the first free slot; when all 10 slots
     * are busy, the request is dropped.
     */
    static void spawnEffect(int x, int y, SpriteSheet sheet, byte animation) {
        if (effectCount == 10) {
            return;
        }
        int slot;
        for (slot = 0; slot < 10 && effects[slot] != null; slot++) {
        }
        effectCount++;
        effects[slot] = new Effect(sheet);
        effects[slot].play(animation, (byte) 0, (byte) 1);
        effectX[slot] = x;
        effectY[slot] = y;
    }

    /**
     * Frees the slots whose animation has finished.
     */
    private static void updateEffects(int elapsed) {
        if (effectCount <= 0) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (effects[i] != null) {
                effects[i].update(elapsed);
                if (effects[i].finished) {
                    effects[i] = null;
                    effectCount--;
                }
            }
        }
    }

    /**
     * Reads the current level's wave data from resource 41: section count, one row count per
     * section, all rows at 11 bytes each, then 5 unit bonuses, one count pair per difficulty, and
     * the time bonus pairs. With row counts 3, 4, 5 and level 2, 7 rows are skipped and 5 are
     * read.
     */
    static void loadWaveData() {
        try {
            Resources stream;
            sectionCount = (stream = new Resources(41)).readByte();
            int rowsBefore = 0;
            int rowsAfter = 0;
            int section;
            for (section = 0; section != currentLevel; section++) {
                rowsBefore += stream.readByte();
            }
            waveRowCount = stream.readByte();
            section++;
            for (; section != sectionCount; section++) {
                rowsAfter += stream.readByte();
            }
            stream.skip(rowsBefore * 11);
            levelRows = new byte[waveRowCount][11];
            for (int i = 0; i != waveRowCount; i++) {
                stream.read(levelRows[i]);
            }
            stream.skip(rowsAfter * 11);
            unitBonuses = new short[5];
            for (int i = 0; i < 5; i++) {
                unitBonuses[i] = Resources.readShort();
            }
            // Skips to this difficulty's pair and then past the remaining pairs of the three.
            stream.skip(2 * difficulty);
            bonusCountA = stream.readByte();
            bonusCountB = stream.readByte();
            stream.skip(2 * (3 - difficulty - 1));
            timeBonusA = new short[timeBonusCount = stream.readByte()];
            timeBonusB = new short[timeBonusCount];
            for (int i = 0; i < timeBonusCount; i++) {
                timeBonusA[i] = Resources.readShort();
                timeBonusB[i] = Resources.readShort();
            }
            Progress.flags[19] = waveRowCount;
            Progress.flags[20] = 0;
            spawnLimit = 50;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls so that x, y becomes the view centre, and optionally moves the camera cursor there
     * at once.
     */
    public static void centerCamera(int x, int y, boolean moveCursor) {
        Camera.scrollDX = -(Camera.viewX + Camera.viewWidth / 2) + x;
        Camera.scrollDY = -(Camera.viewY + Camera.viewHeight / 2) + y;
        Camera.startScroll();
        if (moveCursor) {
            Camera.cursorX = x;
            Camera.cursorY = y;
        }
    }

    /**
     * Drops every level object and sprite, creates an empty entity list of 100 and a pool of 30
     * particles, and resets the camera, progress script and notifier.
     */
    private static void releaseResources() {
        effectCount = 0;
        for (int i = 0; i < 10; i++) {
            effects[i] = null;
        }
        entities = new Entity[100];
        entityCount = 0;
        resetAll();
        Particles.pool = new Particles[30];
        for (int i = 0; i < 30; i++) {
            Particles.pool[i] = new Particles();
            Particles.pool[i].timer = 0;
        }
        Camera.reset();
        Event.sheet = null;
        Cell.buildingSheet = null;
        unitIconSprite = null;
        unitSheets = null;
        Progress.clear();
        Cell.projectileSheet = null;
        backgroundSprite = null;
        cursorSprite = null;
        panelSprite = null;
        attackSprite = null;
        Notifier.reset();
        System.gc();
    }

    /**
     * Replaces each of the four neighbours inside the grid with cell when it is a buildable
     * placeholder, or when it is a blocked cell whose four slanted edges cross no obstacle in
     * Directions.obstacleMap.
     */
    public static void markAdjacent(int col, int row, Cell cell) {
        for (int i = 0; i < 4; i++) {
            int neighborRow = row + Directions.offsets[i][1];
            int neighborCol;
            int index = (neighborCol = col + Directions.offsets[i][0]) + neighborRow * 5;
            if (neighborCol >= 0 && neighborCol < 5 && neighborRow >= 0 && neighborRow < 5) {
                boolean buildable = gridCells[index].type == -2;
                boolean reachable;
                if (gridCells[index].type == -3) {
                    int x1 = mapOffsetX + neighborRow * 10 + (neighborCol << 5) - 5;
                    int y1 = mapOffsetY + (neighborRow << 5) - neighborCol * 10 - 5;
                    int x2 = mapOffsetX + (neighborRow + 1) * 10 + (neighborCol + 1 << 5);
                    int y2 = mapOffsetY + (neighborRow + 1 << 5) - (neighborCol + 1) * 10 + 10;
                    int x3 = x1 + 32;
                    int y3 = y1;
                    int x4 = mapOffsetX + (neighborRow + 1) * 10 + (neighborCol << 5) + 5;
                    int y4 = mapOffsetY + (neighborRow + 1 << 5) - neighborCol * 10 + 5;
                    reachable = !(Camera.lineBlocked(x1, y1, x3, y3, (byte) 1, Directions.obstacleMap, false)
                            | Camera.lineBlocked(x1, y1, x4, y4, (byte) 1, Directions.obstacleMap, false)
                            | Camera.lineBlocked(x2, y2, x3, y3, (byte) 1, Directions.obstacleMap, false)
                            | Camera.lineBlocked(x2, y2, x4, y4, (byte) 1, Directions.obstacleMap, false));
                } else {
                    reachable = false;
                }
                if (buildable | reachable) {
                    gridCells[index] = cell;
                }
            }
        }
    }

    /**
     * Turns the buildable placeholders around a cell back into blocked cells, undoing
     * markAdjacent.
     */
    private static void clearAdjacent(int col, int row) {
        for (int i = 0; i < 4; i++) {
            int index = col + Directions.offsets[i][0] + (row + Directions.offsets[i][1]) * 5;
            if (col + Directions.offsets[i][0] >= 0 && col + Directions.offsets[i][0] < 5
                    && row + Directions.offsets[i][1] >= 0 && row + Directions.offsets[i][1] < 5
                    && gridCells[index].type == -2) {
                gridCells[index] = Cell.blockedCell;
            }
        }
    }

    /**
     * Draws a 40 pixel map in the corner with enemy units, player units and buildings scaled by 38
     * over the map size, only while energy covers use. A unit at x 300 on a 600 wide map lands at
     * 1 + 19 = 20.
     */
    private static void drawMinimap(Graphics g) {
        if (Cell.energyProduced - supplyUsed >= Cell.energyUsed) {
            TextRenderer.setClip(g, 0, 0, 41, 41);
            g.setColor(0x444735);
            g.fillRect(0, 0, 40, 40);
            g.setColor(0);
            g.drawRect(0, 0, 40, 40);
            g.drawRect(1, 1, 40, 40);
            g.setColor(0xFF0000);
            if (squads != null) {
                for (int i = 0; i < squadCounts[1]; i++) {
                    if (squads[1][i].units != null) {
                        Unit[] units = squads[1][i].units;
                        for (int j = 0; j < squads[1][i].unitCount; j++) {
                            g.fillRect(1 + units[j].posX * 38 / Camera.mapWidth, 1 + units[j].posY * 38 / Camera.mapHeight,
                                    2, 2);
                        }
                    }
                }
                g.setColor(0x00FF00);
                if (squads[0] != null) {
                    for (int i = 0; i < 2; i++) {
                        if (squads[0][i] != null && squads[0][i].active && squads[0][i].units != null) {
                            Unit[] units = squads[0][i].units;
                            for (int j = 0; j < squads[0][i].unitCount; j++) {
                                g.fillRect(1 + units[j].posX * 38 / Camera.mapWidth,
                                        1 + units[j].posY * 38 / Camera.mapHeight, 2, 2);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < 25; i++) {
                if (gridCells[i] != null && gridCells[i].type >= 0) {
                    g.fillRect(1 + gridCells[i].posX * 38 / Camera.mapWidth, 1 + gridCells[i].posY * 38 / Camera.mapHeight,
                            3, 3);
                }
            }
        }
    }

    /**
     * Draws a 10 pixel dash on each edge of the box quadrilateral, advancing with animTick; when a
     * dash reaches the end of an edge, it continues around the corner.
     */
    private static void drawMarchingBox(Graphics g, int size, int color) {
        int phase = animTick % size;
        int edgeX = boxX0 + (boxX3 - boxX0) * phase / size;
        int edgeY = boxY0 + (boxY3 - boxY0) * phase / size;
        int offsetX = edgeX - boxX0;
        int offsetY = edgeY - boxY0;
        g.setColor(color);
        g.setStrokeStyle(0);
        if (size - phase <= 10) {
            int endX = boxX0 + (boxX3 - boxX0) * (phase + 10) / size;
            int endY = boxY0 + (boxY3 - boxY0) * (phase + 10) / size;
            int wrapX = endX - boxX3;
            int wrapY = endY - boxY3;
            g.drawLine(boxX3, boxY3, edgeX, edgeY);
            g.drawLine(boxX3, boxY3, boxX3 + wrapY, boxY3 - wrapX);
            g.drawLine(boxX1, boxY1, boxX2 - offsetX, boxY2 - offsetY);
            g.drawLine(boxX1, boxY1, boxX1 - wrapY, boxY1 + wrapX);
            g.drawLine(boxX0, boxY0, boxX1 - offsetY, boxY1 + offsetX);
            g.drawLine(boxX0, boxY0, boxX0 + wrapX, boxY0 + wrapY);
            g.drawLine(boxX2, boxY2, boxX3 + offsetY, boxY3 - offsetX);
            g.drawLine(boxX2, boxY2, boxX2 - wrapX, boxY2 - wrapY);
            return;
        }
        int endX = boxX0 + (boxX3 - boxX0) * (phase + 10) / size;
        int endY = boxY0 + (boxY3 - boxY0) * (phase + 10) / size;
        int lengthX = endX - boxX0;
        int lengthY = endY - boxY0;
        g.drawLine(endX, endY, edgeX, edgeY);
        g.drawLine(boxX2 - lengthX, boxY2 - lengthY, boxX2 - offsetX, boxY2 - offsetY);
        g.drawLine(boxX1 - lengthY, boxY1 + lengthX, boxX1 - offsetY, boxY1 + offsetX);
        g.drawLine(boxX3 + lengthY, boxY3 - lengthX, boxX3 + offsetY, boxY3 - offsetX);
    }

    /**
     * Sets the box corners to a 26 pixel square at x, y, inset by one pixel.
     */
    private static void setBox(int x, int y) {
        boxX0 = x;
        boxY0 = y;
        boxX1 = boxX0 + 26 - 1;
        boxY1 = boxY0 + 1;
        boxX2 = boxX0 + 26 - 1;
        boxY2 = boxY0 + 26 - 1;
        boxX3 = boxX0 + 1;
        boxY3 = boxY0 + 26 - 1;
        boxX0++;
        boxY0++;
    }

    public static void focusCursorCell() {
        Camera.focusCell(cursorRow, cursorCol);
    }

    /**
     * Changes state with side effects: the language menu loads its own font, the sound question
     * saves settings, the main menu frees level resources and rebuilds the menus, and transition
     * states wait for a new overlay. The soft key labels then update for the new state.
     */
    public static void setState(int newState) {
        switch (newState) {
            case 3:
                fontHighlight = fontNormal = TextRenderer.createFont(fontImage, Resources.loadData(12));
                break;
            case 4:
                saveSettings();
                break;
            case 6:
                releaseResources();
                createMenus();
                if (backgroundImage == null) {
                    backgroundImage = loadImage(45);
                }
                break;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                overlayShown = false;
                break;
            default:
                break;
        }
        needsRedraw = true;
        previousState = state;
        state = newState;
        updateSoftKeys();
    }

    /**
     * Changes the play mode; panels and the return to mode 1 force a top bar repaint, and mode 5
     * opens the first non-empty statistics page.
     */
    public static void setMode(int newMode) {
        previousMode = mode;
        mode = newMode;
        switch (newMode) {
            case 1:
                // The top bar, drawn without the gold in modes 3 and 4, is drawn again with it.
                lastHudKey = -1;
                break;
            case 3:
            case 4:
                redrawFlags |= 1;
                break;
            case 5:
                statIndex = -1;
                changeStatPage(1);
                break;
            default:
                break;
        }
        updateModeKeys();
    }

    /**
     * Changes the mode 1 sub-state and updates the labels.
     */
    public static void setSelectionState(int newState) {
        needsRedraw = true;
        previousSelectionState = selectionState;
        selectionState = newState;
        updateSelectionKeys();
    }

    private static void updateSelectionKeys() {
        switch (selectionState) {
            case 0:
                rightKeyLabel = 16;
                leftKeyLabel = 11;
                break;
            case 1:
            case 2:
                rightKeyLabel = 7;
                leftKeyLabel = 9;
                break;
            default:
                break;
        }
        redrawFlags |= 2;
    }

    /**
     * Mode 1 labels follow the selection state; mode 2 offers squad switching only when more than
     * one squad is loaded.
     */
    private static void updateModeKeys() {
        switch (mode) {
            case 1:
                updateSelectionKeys();
                return;
            case 2:
                if (squadsLoaded > 1) {
                    rightKeyLabel = 15;
                } else {
                    rightKeyLabel = -1;
                }
                leftKeyLabel = 11;
                break;
            default:
                break;
        }
        redrawFlags |= 2;
    }

    /**
     * Adds amount to the per-type counter Progress.flags[4 + type] and to the total in flags[1],
     * for player buildings (owner 0) only; type 3, for example, uses flags[7].
     */
    public static void addStat(Cell cell, int amount) {
        if (cell.owner != 0) {
            return;
        }
        switch (cell.type) {
            case 0:
                Progress.flags[4] += amount;
                break;
            case 1:
                Progress.flags[5] += amount;
                break;
            case 2:
                Progress.flags[6] += amount;
                break;
            case 3:
                Progress.flags[7] += amount;
                break;
            case 4:
                Progress.flags[8] += amount;
                break;
            case 5:
                Progress.flags[9] += amount;
                break;
            case 6:
                Progress.flags[10] += amount;
                break;
            case 7:
                Progress.flags[11] += amount;
                break;
            case 8:
                Progress.flags[12] += amount;
                break;
            case 9:
                Progress.flags[13] += amount;
                break;
            default:
                break;
        }
        Progress.flags[1] += amount;
    }

    /**
     * Builds a building's option list by its type. Type 8 lists only the upgrades still available,
     * followed by 19, 20 and 22; with all three upgrades available the list is 24, 25, 23, 19, 20,
     * 22.
     */
    public static void fillCellOptions(Cell cell) {
        byte[] options;
        switch (cell.type) {
            case 0:
                (options = new byte[2])[0] = 20;
                options[1] = 22;
                break;
            case 2:
                (options = new byte[6])[0] = 10;
                options[1] = 11;
                options[2] = 12;
                options[3] = 19;
                options[4] = 20;
                options[5] = 22;
                break;
            case 5:
                (options = new byte[7])[0] = 13;
                options[1] = 14;
                options[2] = 15;
                options[3] = 16;
                options[4] = 19;
                options[5] = 20;
                options[6] = 22;
                break;
            case 6:
                options = new byte[]{19, 20, 22, 29};
                break;
            case 7:
                (options = new byte[5])[0] = 17;
                options[1] = 18;
                options[2] = 19;
                options[3] = 20;
                options[4] = 22;
                break;
            case 8: {
                int upgrades = Cell.attackUpgrade + Cell.healthUpgrade + Cell.armorUpgrade;
                options = new byte[upgrades + 3];
                int index = 0;
                if (Cell.armorUpgrade == 1) {
                    index++;
                    options[0] = 24;
                }
                if (Cell.attackUpgrade == 1) {
                    options[index++] = 25;
                }
                if (Cell.healthUpgrade == 1) {
                    options[index++] = 23;
                }
                options[index++] = 19;
                options[index++] = 20;
                options[index] = 22;
                break;
            }
            case 9:
                (options = new byte[3])[0] = 19;
                options[1] = 20;
                options[2] = 22;
                break;
            default:
                options = fallbackOptions;
                break;
        }
        cell.options = options;
    }

    /**
     * Sets speed, health, sprites, damage, armor and range by unit type; types not listed keep
     * their current values.
     */
    public static void applyUnitStats(Unit unit) {
        switch (unit.type) {
            case 10:
                unit.speed = 100;
                unit.maxHealth = 100;
                unit.health = 100;
                unit.sheet = unitSheets[0];
                unit.cooldown = 60;
                unit.damage = 10;
                unit.armor = 1;
                unit.range = 60;
                return;
            case 11:
                unit.speed = 100;
                unit.maxHealth = 75;
                unit.health = 75;
                unit.sheet = unitSheets[0];
                unit.cooldown = 60;
                unit.damage = 15;
                unit.armor = 6;
                unit.range = 70;
                return;
            case 12:
                unit.speed = 100;
                unit.maxHealth = 125;
                unit.health = 125;
                unit.sheet = unitSheets[2];
                unit.cooldown = 60;
                unit.damage = 10;
                unit.armor = 6;
                unit.range = 60;
                return;
            case 13:
                unit.speed = 71;
                unit.maxHealth = 300;
                unit.health = 300;
                unit.sheet = unitSheets[3];
                unit.damage = 12;
                unit.armor = 8;
                unit.range = 75;
                return;
            case 15:
                unit.speed = 71;
                unit.maxHealth = 500;
                unit.health = 500;
                unit.sheet = unitSheets[4];
                unit.turretSheet = unitSheets[5];
                unit.damage = 15;
                unit.armor = 10;
                unit.range = 60;
                return;
            case 16:
                unit.speed = 125;
                unit.maxHealth = 700;
                unit.health = 700;
                unit.sheet = unitSheets[6];
                unit.turretSheet = unitSheets[7];
                unit.damage = 20;
                unit.armor = 12;
                unit.range = 50;
                return;
            case 20:
                unit.speed = 100;
                unit.maxHealth = 100;
                unit.health = 100;
                unit.sheet = unitSheets[10];
                unit.cooldown = 60;
                unit.damage = 10;
                unit.armor = 0;
                unit.range = 60;
                return;
            case 21:
                unit.cooldown = 60;
                unit.speed = 100;
                unit.maxHealth = 75;
                unit.health = 75;
                unit.sheet = unitSheets[11];
                unit.damage = 15;
                unit.armor = 5;
                unit.range = 70;
                return;
            case 22:
                unit.speed = 100;
                unit.maxHealth = 100;
                unit.health = 100;
                unit.sheet = unitSheets[12];
                unit.cooldown = 60;
                unit.damage = 15;
                unit.armor = 0;
                unit.range = 80;
                return;
            case 23:
                unit.speed = 71;
                unit.maxHealth = 500;
                unit.health = 500;
                unit.sheet = unitSheets[4];
                unit.turretSheet = unitSheets[5];
                unit.damage = 16;
                unit.armor = 10;
                unit.range = 60;
                unit.hasSpecial = 1;
                unit.specialLevel = 1;
                return;
            case 24:
                unit.speed = 71;
                unit.maxHealth = 200;
                unit.health = 200;
                unit.sheet = unitSheets[14];
                unit.damage = 13;
                unit.armor = 8;
                unit.range = 75;
                break;
            default:
                break;
        }
    }

    /**
     * Appends the entity and bubbles it down to keep posY order; null holes count as larger, so it
     * moves past them. The array holds 100 entries.
     */
    public static void addEntity(Entity entity) {
        entities[entityCount++] = entity;
        for (int i = entityCount - 1; i > 0 && (entities[i - 1] == null || entities[i].posY < entities[i - 1].posY); i--) {
            Entity swap = entities[i];
            entities[i] = entities[i - 1];
            entities[i - 1] = swap;
        }
    }

    /**
     * Leaves a null hole, which updateFrame compacts on its next pass.
     */
    public static void removeEntity(Entity entity) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == entity) {
                entities[i] = null;
                break;
            }
        }
        entitiesDirty = true;
    }

    /**
     * Stores the setting and plays the track for the context: 43 or 42 from the pause menu, 44
     * elsewhere.
     */
    private static void setSound(int enabled) {
        soundEnabled = enabled;
        Sound.setEnabled(enabled > 0);
        Sound.prepare();
        if (state == 22) {
            if (mode == 1) {
                Sound.play(43);
                return;
            }
            Sound.play(42);
            return;
        }
        Sound.play(44);
    }

    /**
     * Takes the slot with the lowest stage, a free one when any exists, and stores its screen
     * position now, so the burst stays put while the camera moves.
     */
    private static void spawnBurst(short x, short y, int style) {
        int slot = 0;
        for (int i = 1; i < 10; i++) {
            if (burstStages[slot] > burstStages[i]) {
                slot = i;
            }
        }
        burstStages[slot] = 1;
        burstX[slot] = (short) (x - Camera.viewX);
        burstY[slot] = (short) (y + Camera.viewTop - Camera.viewY);
        burstColors[slot] = 0x0000FF;
        burstTimers[slot] = 0;
    }

    /**
     * Retries Resources.loadImage, with a collection and a 100 ms pause before each attempt, until
     * an image comes back; it never returns null but keeps waiting for as long as loading fails.
     */
    private static Image loadImage(int id) {
        Image image;
        for (image = null; image == null; image = Resources.loadImage(id)) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        return image;
    }

    /**
     * Gives other classes the menu background image, which is null between its release in load
     * step 1 and its next load.
     */
    static Image getBackgroundImage() {
        return backgroundImage;
    }

    static void blankScreen(Graphics g) {
        // Clears the full 128 by 116 screen to black for callers outside this class.
        clearScreen(g);
    }
}
