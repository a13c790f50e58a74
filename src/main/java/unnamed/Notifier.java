/*
 * Messages, panels and the sliding pointer text of a level. showMessage only records a request;
 * Progress.update answers true while one waits, and process then opens it: a text id or code
 * 10005 in the mode 3 message panel, codes 10002 to 10004 in a mode 4 confirm panel. Script texts
 * use ids 400 to 599.
 */
package unnamed;

public final class Notifier {
    /**
     * Off from load step 1 until the level script has put the map in place; requests wait
     * meanwhile.
     */
    public static boolean enabled;
    /**
     * Set while a letterboxed sequence may be skipped: the left soft key shows text 14 and sets
     * Progress.flags[25].
     */
    public static boolean awaitingInput;
    static short[] request;
    /**
     * Arcade display mode (texts 114 to 117): bit 0 hides the script's messages, bit 1 the
     * pointer text at battle start. reset clears it at load step 1, so the campaign has 0.
     */
    static int displayMode;

    public static void reset() {
        request = null;
        awaitingInput = false;
        displayMode = 0;
    }

    /**
     * ids[0] is a text id or a code: {10002, form} asks to start the battle, {10003, option} and
     * {10004, option} describe a building or unit the first time it is chosen, {10005} answers
     * the hidden key sequence.
     */
    public static void showMessage(short[] ids) {
        request = ids;
    }

    /**
     * Opens the waiting request. 10002 shows text 400, or 401 when the power check passed on
     * level 9, with action 0; 10003 marks the building as known and shows its description (72 +
     * option) with action 6; 10004 shows the unit's description (400 + option) with action 7;
     * 10005 shows text 405 with the level number.
     */
    public static void process() {
        if (!enabled || request == null) {
            return;
        }
        short[] ids = request;
        request = null;
        Picture text;
        switch (ids[0]) {
            case 10002:
                GameScreen.showMessagePanel(400 + ids[1], 0);
                return;
            case 10003:
                GameScreen.builtUnits |= 1 << ids[1];
                GameScreen.showMessagePanel(72 + ids[1], 6);
                return;
            case 10004:
                GameScreen.showMessagePanel(400 + ids[1], 7);
                return;
            case 10005:
                text = TextRenderer.getText(405, null).append(" " + (Progress.flags[23] + 1));
                break;
            default:
                text = TextRenderer.getText(ids[0], null);
                break;
        }
        GameScreen.activePanel = new Animator(text, GameScreen.fontNormal, GameScreen.panelBounds[2],
                GameScreen.panelBounds[3]);
        GameScreen.setMode(3);
    }

    /**
     * The hidden key sequence in battle: the level counts as won on the next frame.
     */
    public static void dismiss() {
        Progress.flags[2] = 1;
    }

    /**
     * 163: the text slides in from the right edge to the middle of the map, stays, and slides
     * back (GameScreen.updatePointer, which clears flags[18] at the end). 64: state 37 loads the
     * arcade wave data and its statistics and adds the start gold, bonusCountA hundred, which a
     * saved arcade base loaded after it replaces.
     * Anything else is the arcade display mode, passed at load step 13.
     */
    public static void trigger(int id) {
        if (id == 163) {
            if ((displayMode & 2) != 0) {
                Progress.flags[18] = 0;
                return;
            }
            TextRenderer.setFont(GameScreen.fontHighlight);
            Picture text = GameScreen.pointerPicture = TextRenderer.getText(id, null);
            GameScreen.pointerFromX = 128;
            GameScreen.pointerToX = 64 - TextRenderer.textWidth(text) / 2;
            GameScreen.pointerFromY = 40;
            GameScreen.pointerToY = 40;
            GameScreen.pointerTimer = 1000;
            GameScreen.pointerCount = 0;
            GameScreen.pointerVisible = true;
        } else if (id == 64) {
            GameScreen.loadWaveData();
            GameScreen.computeAttackStats();
            GameScreen.gold += GameScreen.bonusCountA * 100;
        } else {
            displayMode = id;
        }
    }

    /**
     * Before the first building is placed at the cursor (panel action 8), the reachable cells
     * beside it become empty lots.
     */
    public static void onFirstBuilding() {
        GameScreen.markAdjacent(GameScreen.cursorCol, GameScreen.cursorRow, Cell.emptyCell);
    }
}
