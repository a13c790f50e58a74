/*
 * Runs a level's script: resource 28 + level in the campaign, 40 for every arcade level. A script
 * is a row of records of little-endian shorts, each starting with 123 ('{') and its opcode, then
 * ARGS[opcode] arguments, so that computeAttackStats finds an opcode at +2 and a wave's counted
 * flag, attack type, least and most units at +4, +10, +12 and +14. update runs records in order
 * until one has to wait; a waiting record runs again next frame, with count holding the frames it
 * has waited. Besides GameScreen's indexes, flags[0] says whether BASE found a saved base,
 * flags[2] asks for the win (Notifier.dismiss), and flags[14] and [15] mark the timer warnings as
 * shown; load step 14 clears them all.
 */
package unnamed;

import java.util.Random;

public final class Progress {
    /**
     * Level progress shared with GameScreen, whose comments give the meaning of each index.
     */
    public static byte[] flags = new byte[40];
    public static byte[] script = new byte[0];
    public static Random random = new Random();
    /**
     * Arguments per opcode: 0 END, 1 CELL col row type, 2 GOLD amount, 3 BASE, 4 SQUAD kind type
     * count, 5 MODE mode, 6 WAIT source compare value frames, 7 DELAY frames, 8 MSG text, 9 PANEL
     * text action, 10 PAGE text side, 11 SET field low high, 12 CURSOR col row, 13 WAVE and 20
     * WAVE_CLEAR counted entry kind type least most frames, 15 READY, 16 WIN, 18 JUMP offset, 19
     * TUTORIAL, 21 ROW, 22 LOAD_WAVES, 23 TIMER seconds, 24 CUT_IN entry x y type count, 25
     * CUT_OUT, 35 IF source compare value, 37 END_IF. 14 and 17 are unused.
     */
    private static final byte[] ARGS = {0, 3, 1, 0, 3, 1, 4, 1, 1, 2, 2, 3, 2, 7, 0, 0, 0, 0, 1, 0, 7, 0, 0, 1, 5, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0};
    /**
     * Byte offset of the current record, and the frames it has waited so far.
     */
    private static int pc;
    private static int count;
    /**
     * Frames since the battle started; the arcade time bonus reads it at 20 frames a second.
     */
    private static int frames;
    /**
     * Gold owed for the arcade units on the field, paid when no enemy squad is left.
     */
    private static int bounty;
    private static boolean ended;

    public static void loadLevel(int id) {
        script = Resources.loadData(id);
    }

    /**
     * Load step 14, before the level is emptied: the script starts from its first record.
     */
    public static void init() {
        pc = 0;
        count = 0;
        frames = 0;
        bounty = 0;
        ended = false;
        GameScreen.sequenceIndex = 0;
        GameScreen.sequenceLength = 0;
    }

    public static void clear() {
        script = new byte[0];
    }

    /**
     * One frame of the level. Nothing runs while the Notifier still holds a request or after the
     * level has ended. A win asked for by dismiss, the lose flags 29 (battle lost) and 30 (time up),
     * the arcade bounty and the timer warnings come before the script. Answers whether the
     * Notifier has a request to show.
     */
    public static boolean update() {
        if (!ended && Notifier.request == null) {
            if (flags[3] != 0) {
                frames++;
            }
            if (flags[2] != 0) {
                win();
            } else if (flags[29] != 0 || flags[30] != 0) {
                ended = true;
                GameScreen.showMessagePanel(402, 4);
            } else {
                if (bounty != 0 && GameScreen.squadCounts[1] == 0) {
                    GameScreen.gold += bounty;
                    GameScreen.resourcesGathered += bounty;
                    bounty = 0;
                }
                if (flags[33] > flags[14]) {
                    flags[14] = 1;
                    Notifier.showMessage(new short[]{403});
                } else if (flags[34] > flags[15]) {
                    flags[15] = 1;
                    Notifier.showMessage(new short[]{404});
                } else {
                    while (run()) {
                    }
                }
            }
        }
        return Notifier.request != null;
    }

    private static int arg(int i) {
        return Util.readShort(script, pc + 4 + 2 * i);
    }

    /**
     * Runs the record at pc. Answers true to go on with the next record in this frame, false to
     * stop until the next frame; a record that waits returns before pc moves on.
     */
    private static boolean run() {
        if (pc >= script.length) {
            return false;
        }
        int op = script[pc + 2];
        int next = pc + 4 + 2 * ARGS[op];
        int waited = count++;
        boolean go = true;
        switch (op) {
            case 0:
                return false;
            case 1: {
                int type = arg(2);
                GameScreen.gridCells[arg(1) * 5 + arg(0)] = type == -3 ? Cell.blockedCell
                        : type == -2 ? Cell.buildableCell : type == -1 ? Cell.emptyCell
                                : new Cell((byte) type, 0, (byte) arg(0), (byte) arg(1), false);
                break;
            }
            case 2:
                GameScreen.gold += arg(0);
                break;
            case 3: {
                // A saved base replaces the base that the script puts in before this record, and
                // that base's buildings stop counting; an empty slot saves that base instead.
                Cell[] fallback = new Cell[25];
                System.arraycopy(GameScreen.gridCells, 0, fallback, 0, 25);
                flags[0] = (byte) (GameScreen.loadGame(GameScreen.arcadeMode ? 3 : 2) ? 1 : 0);
                for (int i = 0; i < 25 && flags[0] == 1; i++) {
                    if (fallback[i].type >= 0) {
                        GameScreen.addStat(fallback[i], -1);
                    }
                }
                Cell.recalcEnergy();
                break;
            }
            case 4:
                // Player squads start at their spawn points and count as loaded, like a saved one.
                spawn(0, arg(0), Camera.spawnPoints[1], arg(1), arg(2));
                GameScreen.resetSquadPositions();
                break;
            case 5:
                GameScreen.setMode(arg(0));
                if (arg(0) == 1) {
                    GameScreen.setSelectionState(0);
                    GameScreen.focusCursorCell();
                }
                go = false;
                break;
            case 6:
                if (!test(arg(0), arg(1), arg(2)) && (arg(3) == 0 || waited < arg(3))) {
                    return false;
                }
                break;
            case 7:
                if (waited < arg(0)) {
                    return false;
                }
                break;
            case 8:
                if ((Notifier.displayMode & 1) == 0) {
                    Notifier.showMessage(new short[]{(short) arg(0)});
                }
                go = false;
                break;
            case 9:
                GameScreen.showMessagePanel(arg(0), arg(1));
                go = false;
                break;
            case 10: {
                // A page after a finished tutorial starts the next one.
                if (GameScreen.sequenceIndex == GameScreen.sequenceLength) {
                    GameScreen.sequenceIndex = 0;
                    GameScreen.sequenceLength = 0;
                }
                int page = GameScreen.sequenceLength++;
                GameScreen.tutorialPanels[page] = new Animator(TextRenderer.getText(arg(0), null),
                        GameScreen.fontNormal, 128, 35);
                GameScreen.panelSides[page] = arg(1);
                break;
            }
            case 11:
                set(arg(0), arg(1) & 0xffff | arg(2) << 16);
                break;
            case 12:
                GameScreen.cursorCol = arg(0);
                GameScreen.cursorRow = arg(1);
                GameScreen.focusCursorCell();
                break;
            case 13:
            case 20:
                // A wave of least to most units at a spawn point; 13 then waits its frames, 20
                // until no enemy squad is left.
                if (waited == 0) {
                    int[] point = Camera.spawnPoints[arg(1)];
                    spawn(1, arg(2), point, arg(3), arg(4) + (random.nextInt() >>> 1) % (arg(5) - arg(4) + 1));
                    if (arg(0) == 1) {
                        GameScreen.wavesDone++;
                    }
                }
                if (op == 13 ? waited < arg(6) : GameScreen.squadCounts[1] > 0) {
                    return false;
                }
                break;
            case 15:
                Camera.ready = true;
                GameScreen.redrawFlags = 3;
                Notifier.enabled = true;
                break;
            case 16:
                win();
                return false;
            case 18:
                next = arg(0);
                break;
            case 19:
                GameScreen.sequenceIndex = 0;
                GameScreen.setMode(7);
                go = false;
                break;
            case 21:
                if (waited < GameScreen.levelRows[flags[20]][1] * 20) {
                    return false;
                }
                spawnRow(GameScreen.levelRows[flags[20]++]);
                break;
            case 22:
                // The wave data loads behind the state 37 overlay, in Notifier.trigger.
                GameScreen.saveFlags = 64;
                GameScreen.setState(37);
                go = false;
                break;
            case 23:
                GameScreen.timerLimit = arg(0) * 1000L;
                GameScreen.timerElapsed = 0;
                GameScreen.timerActive = true;
                break;
            case 24: {
                // The letterbox opens on a squad of side 2 that walks to x, y (Squad.followPath); the left soft key
                // (text 14) sets flags[25].
                spawn(2, 0, Camera.spawnPoints[arg(0)], arg(3), arg(4));
                Squad squad = GameScreen.focusSquad = GameScreen.squads[2][GameScreen.squadCounts[2] - 1];
                squad.targetX = arg(1);
                squad.targetY = arg(2);
                GameScreen.fadeLevel = 0;
                GameScreen.fadeStep = 1;
                flags[25] = 0;
                Notifier.awaitingInput = true;
                GameScreen.setMode(6);
                go = false;
                break;
            }
            case 25:
                // The bars close by themselves; drawHud returns to mode 2 when fadeLevel is 0.
                if (waited == 0) {
                    Notifier.awaitingInput = false;
                    GameScreen.fadeLevel = Math.max(GameScreen.fadeLevel, 1);
                    GameScreen.fadeStep = -1;
                    GameScreen.removeSquad(GameScreen.focusSquad);
                    GameScreen.focusSquad = null;
                }
                if (GameScreen.mode == 6) {
                    return false;
                }
                break;
            case 35:
                // A false test skips to the record after the next END_IF; there is no nesting.
                if (!test(arg(0), arg(1), arg(2))) {
                    while (script[next + 2] != 37) {
                        next += 4 + 2 * ARGS[script[next + 2]];
                    }
                    next += 4;
                }
                break;
            default:
                break;
        }
        pc = next;
        count = 0;
        return go;
    }

    /**
     * Sources 0 to 39 are flags; 40 the enemy squads on the field, 41 the arcade rows still to
     * come, 42 the units in the player's squads. Compare 0 is ==, 1 is >=, 2 is <.
     */
    private static boolean test(int source, int compare, int value) {
        int v = 0;
        if (source == 40) {
            v = GameScreen.squadCounts[1];
        } else if (source == 41) {
            v = flags[19] - flags[20];
        } else if (source == 42) {
            for (int i = 0; i < GameScreen.squadCounts[0]; i++) {
                v += GameScreen.squads[0][i].unitCount;
            }
        } else {
            v = flags[source];
        }
        return compare == 0 ? v == value : compare == 1 ? v >= value : v < value;
    }

    /**
     * SET: 0 highlightedOption, 1 lastMessageId, 2 targetCellType, 3 blockedMessage, 4
     * requiredMask, 5 missingCostMessage, 6 unlockMask (added), 7 lockedMask, 8 hiddenMask, 9
     * builtUnits (added), 10 upgradeAvailable, 11 mapOffsetX, 12 mapOffsetY.
     */
    private static void set(int field, int v) {
        switch (field) {
            case 0:
                GameScreen.highlightedOption = (short) v;
                break;
            case 1:
                GameScreen.lastMessageId = (short) v;
                break;
            case 2:
                GameScreen.targetCellType = (short) v;
                break;
            case 3:
                GameScreen.blockedMessage = (short) v;
                break;
            case 4:
                GameScreen.requiredMask = v;
                break;
            case 5:
                GameScreen.missingCostMessage = (short) v;
                break;
            case 6:
                GameScreen.unlockMask |= v;
                break;
            case 7:
                GameScreen.lockedMask = v;
                break;
            case 8:
                GameScreen.hiddenMask = v;
                break;
            case 9:
                GameScreen.builtUnits |= v;
                break;
            case 10:
                GameScreen.upgradeAvailable = v != 0;
                break;
            case 11:
                GameScreen.mapOffsetX = v;
                break;
            default:
                GameScreen.mapOffsetY = v;
                break;
        }
    }

    /**
     * Puts n units of one type on the field in squads of up to five at point, each squad in
     * the first free slot of its side. The player's squads count as loaded.
     */
    private static void spawn(int side, int kind, int[] point, int type, int n) {
        while (n > 0 && GameScreen.squadCounts[side] < GameScreen.squads[side].length) {
            Squad squad = new Squad((short) side, (short) kind, (short) point[0], (short) point[1]);
            for (int i = 0; i < 5 && n > 0; i++, n--) {
                squad.addUnit(new Unit(squad, (byte) type));
            }
            GameScreen.squads[side][GameScreen.squadCounts[side]++] = squad;
            if (side == 0) {
                GameScreen.squadsLoaded++;
            }
        }
    }

    /**
     * An arcade wave from a row of the wave data: byte 0 the most units, 1 the seconds to wait
     * before it, 2 the spawn point, 3 the squad kind, 6 to 10 the units of attack types 20 to 24.
     * Units above the most are left out at random, as computeAttackStats' ranges allow; each unit
     * adds its type's bonus, scaled by bonusCountB percent, to the bounty.
     */
    private static void spawnRow(byte[] row) {
        int[] counts = new int[5];
        int total = 0;
        for (int i = 0; i < 5; i++) {
            total += counts[i] = row[6 + i];
        }
        while (total > row[0]) {
            int i = (random.nextInt() >>> 1) % 5;
            if (counts[i] > 0) {
                counts[i]--;
                total--;
            }
        }
        for (int i = 0; i < 5; i++) {
            spawn(1, row[3], Camera.spawnPoints[row[2]], 20 + i, counts[i]);
            bounty += counts[i] * GameScreen.unitBonuses[i] * GameScreen.bonusCountB / 100;
        }
        GameScreen.wavesDone++;
    }

    /**
     * The level is won: the score goes to gold and resources (with the arcade time bonus for the
     * first time limit met), the level moves on, settings and the base are saved (slot 3 in
     * arcade) and the result screen follows. The last level keeps its number as progress.
     */
    private static void win() {
        ended = true;
        int bonus = GameScreen.computeScore();
        if (GameScreen.arcadeMode) {
            for (int i = 0; i < GameScreen.timeBonusCount; i++) {
                if (frames / 20 <= GameScreen.timeBonusA[i]) {
                    bonus += GameScreen.timeBonusB[i];
                    break;
                }
            }
        }
        GameScreen.gold += bonus;
        GameScreen.resourcesGathered += bonus;
        GameScreen.currentLevel++;
        if (GameScreen.arcadeMode) {
            if (GameScreen.currentLevel < 10) {
                GameScreen.bonusLevel = GameScreen.currentLevel;
            }
        } else if (GameScreen.currentLevel < 12) {
            GameScreen.savedLevel = GameScreen.currentLevel;
        }
        GameScreen.saveSettings();
        GameScreen.saveGame(GameScreen.arcadeMode ? 3 : 2);
        GameScreen.setState(36);
    }
}
