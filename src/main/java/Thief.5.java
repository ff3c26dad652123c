/*
 * Runs one frame of a tile-based stealth game whose state lives almost entirely in static arrays
 * shared with ThiefMIDlet and helper methods. Entities are packed 18 ints per slot in entities,
 * with slot 0 the player. Each slot holds a flag word at +0, x and y at +1 and +2 (256 units per
 * tile), the type at +3, the animation and facing at +4 and the frame at +5. update first latches
 * input. It then either drives a screen chosen by state[11] or runs the player state machine:
 * stairs, the context action chosen through viewState[2], tool aiming and flight, guard vision and
 * contact, pickups, timers and script dialogue. Flags set by one section are read later in the
 * same call or in the next one, so the order of the sections matters, and every input latch is
 * cleared at the end of each call.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Almost all game state is static, so every section of update reads and writes the same shared
 * arrays; only dx, dy and mapPixels belong to the instance.
 */
public class Thief extends Canvas {
    static Random random = new Random();
    /**
     * Owning MIDlet, used here for sounds, strings, key consumption, menus and state changes.
     */
    static ThiefMIDlet midlet;
    /**
     * Shared scratch state. [9] and [10] are camera x and y in 1/256-tile units, and [11] and [12]
     * are the map width and height in tiles. [2] packs the context group in its high 16 bits and
     * the action index in its low bits. [14]/[15] hold a cursor or projectile position, [16]/[17]
     * its velocity, [18]/[19] its acceleration and [20]/[21] the aim point. [25] holds code entry,
     * and [26] a table tag in its high half with a record index in its low half.
     */
    static int[] viewState = new int[29];
    /**
     * Latched direction flags, set from keyDown at the start of update and cleared at its end. In
     * free-camera mode inMenu, dirty, dead and dirty2 pan left, right, up and down, and gameplay
     * reads the same four as its directions.
     */
    static boolean inMenu;
    static boolean dirty;
    static boolean dead;
    static boolean dirty2;
    /**
     * Latched from keyMap[5]; with no other mode active it starts animation 13, and while bit 0x2
     * is set it requests leaving that animation.
     */
    static boolean action;
    /**
     * Confirm latch from key 16 or keyMap[4]: performs the selected action, advances screens and
     * fires tools.
     */
    static boolean isRunning;
    /**
     * True for a frame in which no key was held or a script was running; branches that test
     * !isDirty therefore act only while some key is still down.
     */
    static boolean isDirty;
    /**
     * Secondary latches from keyMap[7], [6], [9] and [8]; they also feed inMenu and dirty, and on
     * a stair context they climb directly.
     */
    static boolean running;
    static boolean dashRight;
    static boolean dashDown;
    static boolean dashLeft;
    /**
     * Scrolling text box shown over play; while its align is 3 the rest of update is skipped.
     */
    static TextWidget popup;
    static TextWidget[] dialogItems;
    static Image[] images;
    static Image[][] tileImages;
    static byte[][] frameData;
    static int[] cellY;
    static int[] levelData;
    static byte[][] bgData;
    static int[] cellFlags;
    static byte animation;
    static byte[][] animFrames;
    /**
     * Player contact bar: x offset 30 and width 4, shifted left by 4 into position units and
     * mirrored when the player faces left.
     */
    static byte[] barDims = {30, 4};
    static byte[][] dataChunks;
    /**
     * Contact panel for type 1 slots: x offset 26 and width 14, scaled by 16 like barDims.
     */
    static byte[] panelDims = {26, 14};
    static byte[] flags;
    static byte[] buffer;
    /**
     * Per-cell words whose low 4 bits update rewrites at the player's cell each frame: 1 or 2 off
     * the stairs by facing, 4 or 8 on the stairs. Respawn and warp clear that nibble in every
     * cell.
     */
    static int[] mapTiles;
    /**
     * Cell type per map cell, indexed x + width * y. Values up to 15 set the standing height, 15
     * blocks walking, cursors and traces, and 16 to 20 are stair pieces.
     */
    static byte[] tileTypes;
    /**
     * Tile size used to scale screen-relative offsets; with 16, one tile spans tileSize << 4 = 256
     * position units.
     */
    static int tileSize = 16;
    /**
     * Per-type animation tables indexed by entities[slot + 3]. Row (anim << 1) lists frame codes
     * whose low 7 bits minus one pick a hitbox pair.
     */
    static byte[][][] frameData2 = new byte[4][][];
    /**
     * Per-type (x offset, width) pairs per frame code, scaled by 16 in the contact tests.
     */
    static byte[][] hitboxes = new byte[4][];
    static int[] state;
    /**
     * Timer records of 3 ints: flags (bit 0 running, bit 1 repeat, bit 2 fired this frame), a
     * period word and a countdown.
     */
    static int[] objectTable;
    /**
     * Records of 7 ints whose +3 word holds a step in its low byte and the step limit in the next
     * byte.
     */
    static int[] counters;
    /**
     * Entity slots of 18 ints; loops over non-player slots start at the last slot and stop before
     * reaching 0.
     */
    static int[] entities;
    /**
     * Targets for tool 1. Word 0 holds bit 0 available, bit 1 reachable this frame and bit 2
     * selected; words 1 and 2 hold a position.
     */
    static int[][] blockTables;
    /**
     * Records of 4 ints: flags (bit 0 collected, bit 4 counted in the percentage), x, y, and a
     * kind word whose high byte is the category and low byte the item.
     */
    static int[] pickups;
    /**
     * Records of 5 ints matched against the player's cell; viewState[26] refers to them with tag 4
     * in its high half.
     */
    static int[] enemyTable;
    /**
     * Records of 9 ints with two positions (+1/+2 and +5/+6); viewState[26] refers to them with
     * tag 6.
     */
    static int[] enemies;
    /**
     * Records of 5 ints selected by the low byte of state[10]; +1 to +4 give the respawn x, y,
     * animation and frame.
     */
    static int[] spawnTable;
    /**
     * Running script step, or null. While non-null, input latches are dropped every frame and its
     * dialogue lines are shown one by one.
     */
    static int[] actorState;
    /**
     * Four trail marks of 3 ints each (frames left, x, y), laid while a thrown item flies or
     * lands.
     */
    static int[] alerts = new int[12];
    /**
     * Selected shop entry, 0 to 6, moved through directionTable.
     */
    static int menuIndex;
    /**
     * Shop entries as byte pairs: a stock or kind first (-1 leaves the shop, 0 means sold out),
     * then the price.
     */
    static byte[] costs;
    /**
     * Four neighbour entries per shop entry, in the order inMenu, dirty, dead, dirty2; the 28
     * bytes cover 7 entries.
     */
    static byte[] directionTable = {2, 1, 6, 3, 0, 2, 4, 4, 1, 0, 5, 5, 5, 4, 0, 6, 3, 5, 1, 1, 4, 3, 2, 2, 6, 6, 3, 0};
    /**
     * Statistic counters bumped during play; [1] holds the collected percentage and [0] counts
     * gameplay frames.
     */
    static int[] bonusState;
    /**
     * Loot values, 6 per category, indexed by ((kind >> 8) - 2) * 6 + (kind & 0xFF).
     */
    static byte[] regionData;
    /**
     * Map-view scroll offsets, changed by one per direction each frame and kept in range by
     * clampScroll.
     */
    int dx;
    int dy;
    /**
     * Map-view buffer whose first half gets bit 0x80 set when the map view opens.
     */
    byte[] mapPixels;
    /**
     * Entity slot offset cycled in steps of 18 by key 10 when flag 0x20 is on.
     */
    static int cameraMode;
    /**
     * Text selector for the 0x60000 context: either a plain textOffsets index, or, above 65536, a
     * chunk index in the high half to be inserted into the text named by the low half.
     */
    static int actionCode;
    /**
     * Inventory counts indexed by action index; a purchase adds to menuIndex + 1, and using an
     * item subtracts from it unless flag 0x40 is set.
     */
    static byte[] amounts;
    /**
     * Value tallied from collected pickups when the level ends, then moved into money on the shop
     * screen.
     */
    static int loot;
    static int money;

    // Per-frame logic: input, menus, player state machine, entities and triggers.
    public void update() {
        // Each direction is latched from a fixed key index or from its remapped keyMap slot; |=
        // keeps a press until the flags are cleared at the end of update.
        inMenu |= (ThiefMIDlet.keyDown[14] || ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[2]]);
        dirty |= (ThiefMIDlet.keyDown[15] || ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[3]]);
        dead |= (ThiefMIDlet.keyDown[12] || ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[0]]);
        dirty2 |= (ThiefMIDlet.keyDown[13] || ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[1]]);
        isRunning |= (ThiefMIDlet.keyDown[16] || ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[4]]);
        action |= ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[5]];
        dashRight |= ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[6]];
        Thief.running |= ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[7]];
        dashLeft |= ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[8]];
        dashDown |= ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[9]];
        // The secondary keys also count as the main horizontal inputs: keyMap[6] and [8] act as
        // inMenu, and keyMap[7] and [9] act as dirty.
        inMenu |= (dashRight || dashLeft);
        dirty |= (Thief.running || dashDown);
        // Scan all 19 key slots; idle stays 1 only when none of them is held.
        int idle = 1;
        for (int key = 0; key < 19; ++key) {
            if (ThiefMIDlet.keyDown[key] != false) {
                idle = 0;
            }
        }
        // With nothing held, or with a script running, every latch is dropped and isDirty marks
        // the frame as key-free for the branches that wait for a held key.
        if (idle != 0 || Thief.actorState != null) {
            Thief.isDirty = true;
            Thief.inMenu = false;
            Thief.dirty = false;
            Thief.dead = false;
            Thief.dirty2 = false;
            Thief.isRunning = false;
            Thief.dashRight = false;
            Thief.dashLeft = false;
            Thief.running = false;
            Thief.dashDown = false;
        }
        // Flag 0x100 enables the camera key. With flag 0x80000000 also set, the camera is panned
        // by hand instead of following the player.
        if ((ThiefMIDlet.flags & 0x100) != 0x0) {
            if ((ThiefMIDlet.flags & 0x80000000) != 0x0) {
                int camX = Thief.viewState[9];
                int camY = Thief.viewState[10];
                // Each held direction moves the target by one tile (256 units).
                if (Thief.inMenu) {
                    camX -= 256;
                }
                if (Thief.dirty) {
                    camX += 256;
                }
                if (Thief.dead) {
                    camY -= 256;
                }
                if (Thief.dirty2) {
                    camY += 256;
                }
                // Lower the clamp by a screen-sized margin; with tileSize 16 the margin is 28928 /
                // 16 = 1808, so a 20-row map caps camY at 5120 - 1808 = 3312.
                int maxCamY = (Thief.viewState[12] << 8) - 28928 / Thief.tileSize;
                if (camY > maxCamY) {
                    camY = maxCamY;
                }
                if (camY < 0) {
                    camY = 0;
                }
                // Same for x with a margin of 45312 / 16 = 2832; a 40-column map caps camX at
                // 10240 - 2832 = 7408.
                int maxCamX = (Thief.viewState[11] << 8) - 45312 / Thief.tileSize;
                if (camX > maxCamX) {
                    camX = maxCamX;
                }
                if (camX < 0) {
                    camX = 0;
                }
                // Move halfway to the clamped target each frame: from 1000 toward a target of 1256
                // the camera goes to 1128, then 1192, approaching without overshoot.
                Thief.viewState[9] = camX + Thief.viewState[9] >> 1;
                Thief.viewState[10] = camY + Thief.viewState[10] >> 1;
                // The directions were spent on panning, so they are cleared before the gameplay
                // code can read them.
                Thief.dirty2 = false;
                Thief.dead = false;
                Thief.dirty = false;
                Thief.inMenu = false;
            }
            // Key 18 toggles the free camera and is consumed, so one press flips it only once.
            if (ThiefMIDlet.keyDown[18]) {
                ThiefMIDlet.flags ^= 0x80000000;
                ThiefMIDlet.keyDown[18] = false;
            }
        }
        // Flag 0x20 with key 10 steps cameraMode to the next 18-int slot, wrapping to 0 at the end
        // of entities, and sets viewState[9] to -10000 as the respawn and warp paths also do.
        if ((ThiefMIDlet.flags & 0x20) != 0x0 && ThiefMIDlet.keyDown[10]) {
            Thief.midlet.takeKeyPress();
            Thief.cameraMode += 18;
            Thief.viewState[9] = -10000;
            if (Thief.cameraMode >= Thief.entities.length) {
                Thief.cameraMode = 0;
            }
        }
        // The popup scrolls one step per frame, and scrollRatio is its progress in 1/256 units.
        // With height 3 and width 144 the divisor is (4 * 144) >> 6 = 9, so the ratio reaches 256
        // at step 9.
        if (Thief.popup != null) {
            final TextWidget popup = Thief.popup;
            final int scrollPos = popup.scrollPos + 1;
            popup.scrollPos = scrollPos;
            Thief.popup.scrollRatio = (scrollPos << 8) / ((Thief.popup.getHeight() + 1) * Thief.popup.width >> 6);
            // Close when fully scrolled, or on confirm after step 4; resetInput drops the confirm
            // so it does not also act further down.
            if (Thief.popup.scrollRatio >= 256 || ((ThiefMIDlet.keyDown[16] || ThiefMIDlet.keyDown[ThiefMIDlet.keyMap[4]]) && Thief.popup.scrollPos > 4)) {
                Thief.isRunning = false;
                Thief.popup = null;
                this.resetInput();
            }
            // An open popup with align 3 holds the game: nothing below runs this frame.
            if (Thief.popup != null && Thief.popup.align == 3) {
                return;
            }
        }
        // Bit 0x8000000 of the player word runs a 24-frame sequence counted in entities[8]; all
        // other gameplay is skipped until it ends.
        if ((Thief.entities[0] & 0x8000000) != 0x0) {
            // During the sequence, state bit 0x20 is cleared every frame and only the player's
            // channel is stepped.
            Thief.state[0] &= 0xFFFFFFDF;
            this.stepChannel(0);
            final int[] entities = Thief.entities;
            final int n = 8;
            ++entities[n];
            // At frame 24 the sequence ends: bonusState[4] counts it, and the count in bits 4 to 7
            // of entities[15] decides between MIDlet state 37 and a respawn.
            if (Thief.entities[8] == 24) {
                final int[] entities2 = Thief.entities;
                final int n2 = 0;
                entities2[n2] &= 0xF7FFFFFF;
                final int[] bonusState = Thief.bonusState;
                final int n3 = 4;
                ++bonusState[n3];
                if ((Thief.entities[15] & 0xF0) >> 4 <= 0) {
                    Thief.state[0] |= 0x40;
                    Thief.midlet.setState(37);
                }
                else {
                    Thief.popup = null;
                    Thief.actorState = null;
                    // Respawn record index: 5 ints per record, so a low byte of 3 in state[10]
                    // reads spawnTable[15] to [19].
                    final int n4 = (Thief.state[10] & 0xFF) * 5;
                    Thief.entities[1] = Thief.spawnTable[n4 + 1];
                    Thief.entities[2] = Thief.spawnTable[n4 + 2];
                    // updateCamera runs with viewState[9] at -10000, and both camera coordinates
                    // are overwritten right after it, so the final view is the fixed offset from
                    // the spawn point computed below.
                    Thief.viewState[9] = -10000;
                    this.updateCamera();
                    // With tileSize 16, ((112 + 96) << 7) / 16 = 1664 puts the camera 6.5 tiles
                    // above the spawn point, and 22528 / 16 = 1408 puts it 5.5 tiles to its left.
                    Thief.viewState[10] = Thief.entities[2] - (112 + Thief.tileSize * 6 << 7) / Thief.tileSize;
                    Thief.viewState[9] = Thief.entities[1] - 22528 / Thief.tileSize;
                    Thief.entities[4] = Thief.spawnTable[n4 + 3];
                    Thief.entities[5] = Thief.spawnTable[n4 + 4];
                    final int[] entities3 = Thief.entities;
                    final int n5 = 0;
                    // The respawned player gets bit 0x400 and loses bit 0x8.
                    entities3[n5] |= 0x400;
                    final int[] entities4 = Thief.entities;
                    final int n6 = 0;
                    entities4[n6] &= 0xFFFFFFF7;
                    // Drop the cell marker nibble everywhere so no marker from before the respawn
                    // remains.
                    for (int cell = 0; cell < Thief.mapTiles.length; ++cell) {
                        final int[] mapTiles = Thief.mapTiles;
                        final int n7 = cell;
                        mapTiles[n7] &= 0xFFFFFFF0;
                    }
                    // Visit the other slots from the last down to 18. A slot without 0x40 but with
                    // 0x100 loses 0x100 unless state bit 0x200 is set, and has +7, +8, +16 and +17
                    // reset; a type 1 slot also loses 0x2000.
                    for (int slot = Thief.entities.length - 18; slot != 0; slot -= 18) {
                        if ((Thief.entities[slot + 0] & 0x40) == 0x0 && (Thief.entities[slot + 0] & 0x100) != 0x0) {
                            if ((Thief.state[0] & 0x200) == 0x0) {
                                final int[] entities5 = Thief.entities;
                                final int n8 = slot + 0;
                                entities5[n8] &= 0xFFFFFEFF;
                            }
                            Thief.entities[slot + 7] = 5;
                            Thief.entities[slot + 16] = -1;
                            Thief.entities[slot + 17] = 1;
                            Thief.entities[slot + 8] = 0;
                            if (Thief.entities[slot + 3] == 1) {
                                final int[] entities6 = Thief.entities;
                                final int n9 = slot + 0;
                                entities6[n9] &= 0xFFFFDFFF;
                            }
                        }
                    }
                }
            }
            return;
        }
        // A nonzero state[11] selects a screen that replaces gameplay for this frame; update
        // returns right after the switch.
        if (Thief.state[11] != 0) {
            switch (Thief.state[11]) {
                case 1: {
                    // Case 1: on its first frame (state bit 0x1) the first half of mapPixels gets
                    // bit 0x80, and the state bit is cleared so this runs only once.
                    if ((Thief.state[0] & 0x1) != 0x0) {
                        for (int k = 0; k < this.mapPixels.length >> 1; ++k) {
                            this.mapPixels[k] |= 0x80;
                        }
                        final int[] state = Thief.state;
                        final int n9 = 0;
                        state[n9] &= 0xFFFFFFFE;
                    }
                    // Directions scroll the map view by one per frame, clampScroll keeps the
                    // offsets in range, and confirm leaves through toggleView.
                    if (Thief.inMenu) {
                        --this.dx;
                    }
                    if (Thief.dirty) {
                        ++this.dx;
                    }
                    if (Thief.dead) {
                        --this.dy;
                    }
                    if (Thief.dirty2) {
                        ++this.dy;
                    }
                    this.clampScroll();
                    if (Thief.isRunning) {
                        this.toggleView();
                        break;
                    }
                    break;
                }
                // Case 2 waits for confirm and returns to play; case 3 does the same after
                // playMusic(9).
                case 2: {
                    if (Thief.isRunning) {
                        this.resetInput();
                        Thief.state[11] = 0;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (Thief.isRunning) {
                        Thief.midlet.playMusic(9);
                        this.resetInput();
                        Thief.state[11] = 0;
                        break;
                    }
                    break;
                }
                // Case 4 resets cameraMode; confirm moves to case 5 and builds the stats menu.
                case 4: {
                    Thief.cameraMode = 0;
                    if (Thief.isRunning) {
                        Thief.midlet.playMusic(9);
                        this.resetInput();
                        Thief.state[11] = 5;
                        this.buildStatsMenu();
                        break;
                    }
                    break;
                }
                case 5: {
                    if (Thief.isRunning) {
                        Thief.midlet.playMusic(9);
                        // With state bit 0x100 set and the MIDlet not complete, confirm returns to
                        // the main menu; otherwise it goes to MIDlet state 17.
                        if ((Thief.state[0] & 0x100) != 0x0 && !Thief.midlet.isComplete()) {
                            this.showMainMenu(true);
                        }
                        else {
                            Thief.midlet.setState(17);
                        }
                        this.resetInput();
                        break;
                    }
                    break;
                }
                case 6: {
                    // Case 6, first frame: money takes the level's loot, guarded by sprites[5]
                    // being null. The message shows string 137 when the loot is 0, else string 138
                    // with %N replaced by the amount. loot is zeroed so it cannot be added twice.
                    if (ThiefMIDlet.sprites[5] == null && Thief.popup == null) {
                        Thief.money += Thief.loot;
                        ThiefMIDlet.sprites[5] = new TextWidget(Thief.midlet);
                        if (Thief.loot == 0) {
                            ThiefMIDlet.sprites[5].setStringRes(137, 1, 15, 144);
                        }
                        else {
                            ThiefMIDlet.sprites[5].setText(ThiefMIDlet.replaceAll(Thief.midlet.getString(138), "%N", "" + Thief.loot), 1, 15, 144);
                        }
                        Thief.loot = 0;
                        // Return so the message exists before any confirm is read.
                        return;
                    }
                    // Confirm with no popup open drops the message and enters the shop (case 7).
                    if (Thief.isRunning && Thief.popup == null) {
                        ThiefMIDlet.sprites[5] = null;
                        Thief.state[11] = 7;
                        this.resetInput();
                    }
                    this.advanceAnim();
                    break;
                }
                case 7: {
                    if (Thief.isRunning && Thief.popup == null) {
                        // Two bytes per entry: the first holds the stock or kind, the second the
                        // price.
                        final byte cost = Thief.costs[(Thief.menuIndex << 1) + 1];
                        final byte kind = Thief.costs[(Thief.menuIndex << 1) + 0];
                        // Kind -1 leaves the shop through onExit to MIDlet state 17; kind 0 shows
                        // string 139; too little money shows string 140.
                        if (kind == -1) {
                            this.onExit();
                            this.resetInput();
                            Thief.midlet.setState(17);
                        }
                        else if (kind == 0) {
                            Thief.popup = this.createLabel(139, null, 1, 2, 144);
                        }
                        else if (Thief.money < cost) {
                            Thief.popup = this.createLabel(140, null, 1, 2, 144);
                        }
                        else {
                            // Purchase example: menuIndex 2, stock 3, price 10 and money 25 leave
                            // stock 2, money 15 and amounts[3] one higher. The menu is then
                            // rebuilt and message menuIndex + 1 is shown.
                            Thief.midlet.playMusic(9);
                            final byte[] costs = Thief.costs;
                            final int n10 = (Thief.menuIndex << 1) + 0;
                            --costs[n10];
                            Thief.money -= cost;
                            final byte[] amounts = Thief.amounts;
                            final int n11 = 1;
                            ++amounts[Thief.menuIndex + n11];
                            this.buildMenuItems();
                            this.showMessage(0 | Thief.menuIndex + 1);
                        }
                        this.resetInput();
                    }
                    this.advanceAnim();
                    // Directions move through directionTable, four bytes per entry. From entry 1,
                    // inMenu reads byte 4 (entry 0) and dirty reads byte 5 (entry 2).
                    if (Thief.inMenu || Thief.dirty || Thief.dead || Thief.dirty2) {
                        Thief.midlet.playMusic(8);
                        if (Thief.inMenu) {
                            Thief.menuIndex = Thief.directionTable[(Thief.menuIndex << 2) + 0];
                        }
                        else if (Thief.dirty) {
                            Thief.menuIndex = Thief.directionTable[(Thief.menuIndex << 2) + 1];
                        }
                        else if (Thief.dead) {
                            Thief.menuIndex = Thief.directionTable[(Thief.menuIndex << 2) + 2];
                        }
                        else if (Thief.dirty2) {
                            Thief.menuIndex = Thief.directionTable[(Thief.menuIndex << 2) + 3];
                        }
                        // The key is consumed so that one press moves the cursor once.
                        Thief.midlet.takeKeyPress();
                        this.buildMenuItems();
                        break;
                    }
                    break;
                }
                // Case 8: confirm switches to case 3 and builds the list menu from state[5].
                case 8: {
                    if (Thief.isRunning) {
                        Thief.midlet.playMusic(9);
                        this.resetInput();
                        Thief.state[11] = 3;
                        this.buildListMenu(Thief.state[5]);
                        break;
                    }
                    break;
                }
            }
            // In every screen mode, while sprites[0] exists, up and down scroll it by 12 per
            // frame.
            if (ThiefMIDlet.sprites[0] != null) {
                if (Thief.dirty2) {
                    ThiefMIDlet.scrollPos += 12;
                }
                if (Thief.dead) {
                    ThiefMIDlet.scrollPos -= 12;
                }
            }
            return;
        }
        // Key 11 drops any script and popup and opens the pause menu.
        if (ThiefMIDlet.keyDown[11]) {
            Thief.actorState = null;
            Thief.popup = null;
            Thief.midlet.showPauseMenu();
            return;
        }
        // Flag 0x80 with key 17 sets state bit 0x2, which ends the level at the bottom of update.
        if ((ThiefMIDlet.flags & 0x80) != 0x0 && ThiefMIDlet.keyDown[17]) {
            final int[] state2 = Thief.state;
            final int n12 = 0;
            state2[n12] |= 0x2;
        }
        // bonusState[0] counts gameplay frames.
        final int[] bonusState2 = Thief.bonusState;
        final int n13 = 0;
        ++bonusState2[n13];
        this.updateEntities();
        // Marks that a branch has already used this frame's input or animation; most later
        // sections run only while it is still false.
        boolean handled = false;
        // Last frame of the player's current animation, used to detect when an animation ends.
        int maxFrame = this.maxIndex(Thief.frameData2[Thief.entities[3]], Thief.entities[4]);
        // Bit 0x2 of the player word is set exactly while animation 13 rests on its last frame;
        // later sections use it to choose between the two variants of an action.
        if ((Thief.entities[4] & 0xFF) == 13 && Thief.entities[5] == maxFrame) {
            final int[] entities7 = Thief.entities;
            final int n14 = 0;
            entities7[n14] |= 0x2;
        }
        else {
            final int[] entities8 = Thief.entities;
            final int n15 = 0;
            entities8[n15] &= 0xFFFFFFFD;
        }
        // Animation 9, unless state bit 0x80 is set, steps every other frame. On its last frame it
        // starts the 0x8000000 sequence with entities[8] at 0 and state bit 0x20 set. It always
        // counts as handled.
        if ((Thief.entities[4] & 0xFF) == 9 && (Thief.state[0] & 0x80) == 0x0) {
            if ((Thief.entities[0] & 0x8000000) == 0x0) {
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    final int[] entities9 = Thief.entities;
                    final int n16 = 5;
                    entities9[n16] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.entities[5] == maxFrame) {
                    final int[] entities10 = Thief.entities;
                    final int n17 = 0;
                    entities10[n17] |= 0x8000000;
                    final int[] state3 = Thief.state;
                    final int n18 = 0;
                    state3[n18] |= 0x20;
                    Thief.entities[8] = 0;
                }
            }
            handled = true;
        }
        // Player cell index: tile column plus width times tile row. x 0x0530 and y 0x0300 on a
        // 40-wide map give 5 + 120 = 125.
        int tile = (Thief.entities[1] >> 8) + Thief.viewState[11] * (Thief.entities[2] >> 8);
        // Facing step: bit 0x100 of entities[4], shifted right by 7 and masked with 2, is 2 when
        // facing left, so dir is -1 facing left and +1 facing right.
        int dir = 1 - (Thief.entities[4] >> 7 & 0x2);
        int below = tile + Thief.viewState[11];
        if (below >= 0 && below < Thief.tileTypes.length) {
            final int n19 = Thief.tileTypes[below] & 0xFF;
        }
        // Each case advances entities[5] through stepForward or stepBack. A one-shot animation
        // returns at its end to idle 0, or to 10 while bit 0x8 is set.
        switch (Thief.entities[4] & 0xFF) {
            // Looping animations step only on even stateTicks, at half rate.
            case 0:
            case 6:
            case 7:
            case 10:
            case 23:
            case 32: {
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    final int[] entities11 = Thief.entities;
                    final int n20 = 5;
                    entities11[n20] = this.stepForward(Thief.frameData2[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                    break;
                }
                break;
            }
            // Animations 1, 3, 4, 5 and 11 set viewState[8], the speed factor read by the
            // horizontal step below; it is zeroed after that step.
            case 1: {
                Thief.viewState[8] = 1;
                final int[] entities12 = Thief.entities;
                final int n21 = 5;
                entities12[n21] = this.stepForward(Thief.frameData2[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                final int[] entities13 = Thief.entities;
                final int n22 = 0;
                entities13[n22] &= 0xFFFFFBF9;
                // With no key held and viewState[5] empty, the current frame is stored there; a
                // new press within 4 frame steps of it switches to animation 3 further down.
                if (Thief.isDirty && Thief.viewState[5] == -1) {
                    Thief.viewState[5] = Thief.entities[5];
                    break;
                }
                break;
            }
            // Turn: when the animation wraps to frame 0, return to idle and flip facing bit 0x100.
            case 2: {
                final int[] entities14 = Thief.entities;
                final int n23 = 5;
                entities14[n23] = this.stepForward(Thief.frameData2[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    final int[] entities15 = Thief.entities;
                    final int n24 = 4;
                    entities15[n24] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    final int[] entities16 = Thief.entities;
                    final int n25 = 4;
                    entities16[n25] ^= 0x100;
                    Thief.entities[5] = 0;
                }
                handled = true;
                break;
            }
            case 3: {
                Thief.viewState[8] = 3;
                final int[] entities17 = Thief.entities;
                final int n26 = 5;
                entities17[n26] = this.stepForward(Thief.frameData2[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                break;
            }
            case 4:
            case 5: {
                Thief.viewState[8] = 1;
                final int[] entities18 = Thief.entities;
                final int n27 = 5;
                entities18[n27] = this.stepForward(Thief.frameData2[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                break;
            }
            // Animation 8 plays once from animFrames and returns to idle.
            case 8: {
                final int[] entities19 = Thief.entities;
                final int n28 = 5;
                entities19[n28] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    final int[] entities20 = Thief.entities;
                    final int n29 = 4;
                    entities20[n29] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                }
                handled = true;
                break;
            }
            case 11: {
                Thief.viewState[8] = 1;
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    final int[] entities21 = Thief.entities;
                    final int n30 = 5;
                    entities21[n30] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.isDirty && Thief.viewState[5] == -1) {
                    Thief.viewState[5] = Thief.entities[5];
                    break;
                }
                break;
            }
            // Animation 12 returns to 10 when it wraps. On the frame before its last, it scans
            // other slots that share the player's tile row, have a type with nonzero low 2 bits,
            // and touch the player (0x8000).
            case 12: {
                final int[] entities22 = Thief.entities;
                final int n31 = 5;
                entities22[n31] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    final int[] entities23 = Thief.entities;
                    final int n32 = 4;
                    entities23[n32] = ((Thief.entities[4] & 0xFFFFFF00) | 0xA);
                    break;
                }
                handled = true;
                if ((Thief.entities[5] & 0xF) == (maxFrame & 0xF) - 1) {
                    for (int other = Thief.entities.length - 18; other != 0; other -= 18) {
                        if (Thief.entities[2] >> 8 == Thief.entities[other + 2] >> 8 && (Thief.entities[other + 3] & 0x3) != 0x0 && (Thief.entities[other + 0] & 0x8000) != 0x0) {
                            // A hit sets entities[8] to -(2 + randomBelow(4)). Negative values
                            // skip the contact tests and rise by one per frame at the end of
                            // update.
                            Thief.midlet.playMusic(1);
                            Thief.entities[8] = -(2 + this.randomBelow(4));
                            // stepTimer receives 0 when flag 0x1 is set, else 2. When it returns
                            // true, bonusState[6] and [11] count the hit, and [12] does too for a
                            // type 2 slot.
                            if (this.stepTimer(other, ((ThiefMIDlet.flags & 0x1) != 0x0) ? 0 : 2)) {
                                final int[] bonusState3 = Thief.bonusState;
                                final int n33 = 6;
                                ++bonusState3[n33];
                                final int[] bonusState4 = Thief.bonusState;
                                final int n34 = 11;
                                ++bonusState4[n34];
                                if (Thief.entities[other + 3] == 2) {
                                    final int[] bonusState5 = Thief.bonusState;
                                    final int n35 = 12;
                                    ++bonusState5[n35];
                                }
                            }
                        }
                    }
                    break;
                }
                break;
            }
            // Animation 13 has three drivers: forward while 0x80000 or 0x400 is set, backward
            // while 0x4 is set, and a short forward start while 0x10 is set.
            case 13: {
                if ((Thief.entities[0] & 0x80400) != 0x0) {
                    if (Thief.entities[5] != maxFrame) {
                        final int[] entities24 = Thief.entities;
                        final int n36 = 5;
                        entities24[n36] = this.stepForward(Thief.frameData2[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                        // Reaching the last frame clears 0x400. If 0x80000 is set, both bits are
                        // then cleared and 0x4 is set so the animation plays back.
                        if (Thief.entities[5] == maxFrame) {
                            final int[] entities25 = Thief.entities;
                            final int n37 = 0;
                            entities25[n37] &= 0xFFFFFBFF;
                        }
                        handled = true;
                        break;
                    }
                    if ((Thief.entities[0] & 0x80000) != 0x0) {
                        final int[] entities26 = Thief.entities;
                        final int n38 = 0;
                        entities26[n38] &= 0xFFF7FBFF;
                        final int[] entities27 = Thief.entities;
                        final int n39 = 0;
                        entities27[n39] |= 0x4;
                    }
                    break;
                }
                else if ((Thief.entities[0] & 0x4) != 0x0) {
                    // Playing back: at frame 0 the next animation follows the request bits. 0x80
                    // gives 18; 0x100 or 0x200 give 19 with the cursor 192 right of and 352 above
                    // the player; 0x100000 gives 27; otherwise idle.
                    if (Thief.entities[5] != 0) {
                        final int[] entities28 = Thief.entities;
                        final int n40 = 5;
                        entities28[n40] = this.stepBack(Thief.frameData2[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                        if (Thief.entities[5] == 0) {
                            if ((Thief.entities[0] & 0x80) != 0x0) {
                                final int[] entities29 = Thief.entities;
                                final int n41 = 4;
                                entities29[n41] = ((Thief.entities[4] & 0xFFFFFF00) | 0x12);
                            }
                            else if ((Thief.entities[0] & 0x100) != 0x0) {
                                final int[] entities30 = Thief.entities;
                                final int n42 = 4;
                                entities30[n42] = ((Thief.entities[4] & 0xFFFFFF00) | 0x13);
                                Thief.entities[5] = 0;
                                final int[] viewState = Thief.viewState;
                                final int n43 = 14;
                                final int n44 = Thief.entities[1];
                                if ((Thief.entities[4] & 0x100) == 0x100) {}
                                viewState[n43] = n44 + 192;
                                Thief.viewState[15] = Thief.entities[2] - 352;
                            }
                            else if ((Thief.entities[0] & 0x200) != 0x0) {
                                final int[] entities31 = Thief.entities;
                                final int n46 = 4;
                                entities31[n46] = ((Thief.entities[4] & 0xFFFFFF00) | 0x13);
                                Thief.entities[5] = 0;
                                final int[] viewState2 = Thief.viewState;
                                final int n47 = 14;
                                final int n48 = Thief.entities[1];
                                if ((Thief.entities[4] & 0x100) == 0x100) {}
                                viewState2[n47] = n48 + 192;
                                Thief.viewState[15] = Thief.entities[2] - 352;
                            }
                            else if ((Thief.entities[0] & 0x100000) != 0x0) {
                                final int[] entities32 = Thief.entities;
                                final int n50 = 4;
                                entities32[n50] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1B);
                            }
                            else {
                                final int[] entities33 = Thief.entities;
                                final int n51 = 4;
                                entities33[n51] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                            }
                            // Mask 0xFFF7F829 clears 0x2, 0x4, 0x10, 0x40, 0x80, 0x100, 0x200,
                            // 0x400 and 0x80000, ending every request that led to this point.
                            final int[] entities34 = Thief.entities;
                            final int n52 = 0;
                            entities34[n52] &= 0xFFF7F829;
                        }
                    }
                    handled = true;
                    break;
                }
                // 0x10 start: play until the frame's low nibble reaches 1, then switch to
                // animation 14 with 0x20 set, which enables target selection.
                if ((Thief.entities[0] & 0x10) != 0x0) {
                    if ((Thief.entities[5] & 0xF) < 1) {
                        final int[] entities35 = Thief.entities;
                        final int n53 = 5;
                        entities35[n53] = this.stepForward(Thief.frameData2[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                    }
                    else {
                        final int[] entities36 = Thief.entities;
                        final int n54 = 0;
                        entities36[n54] &= 0xFFFFFFEF;
                        final int[] entities37 = Thief.entities;
                        final int n55 = 0;
                        entities37[n55] |= 0x20;
                        final int[] entities38 = Thief.entities;
                        final int n56 = 4;
                        entities38[n56] = ((Thief.entities[4] & 0xFFFFFF00) | 0xE);
                        Thief.entities[5] = 0;
                    }
                    handled = true;
                    break;
                }
                break;
            }
            // Animation 14 with 0x20 plays to its end and switches to 15. With 0x40 it plays back
            // to 0 and then re-enters 13 at frame 17, in reverse (0x4), with viewState[13]
            // cleared.
            case 14: {
                if ((Thief.entities[0] & 0x20) != 0x0) {
                    if (Thief.entities[5] != maxFrame) {
                        final int[] entities39 = Thief.entities;
                        final int n57 = 5;
                        entities39[n57] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                        handled = true;
                        break;
                    }
                    final int[] entities40 = Thief.entities;
                    final int n58 = 4;
                    entities40[n58] = ((Thief.entities[4] & 0xFFFFFF00) | 0xF);
                    Thief.entities[5] = 0;
                    final int[] entities41 = Thief.entities;
                    final int n59 = 0;
                    entities41[n59] |= 0x20;
                    break;
                }
                else {
                    if ((Thief.entities[0] & 0x40) != 0x0) {
                        if (Thief.entities[5] == 0) {
                            final int[] entities42 = Thief.entities;
                            final int n60 = 4;
                            entities42[n60] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                            final int[] entities43 = Thief.entities;
                            final int n61 = 0;
                            entities43[n61] |= 0x4;
                            Thief.entities[5] = 17;
                            Thief.viewState[13] = -1;
                        }
                        else {
                            final int[] entities44 = Thief.entities;
                            final int n62 = 5;
                            entities44[n62] = this.stepBack(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                        }
                        handled = true;
                        break;
                    }
                    break;
                }
            }
            // Animations 15 to 17 advance only after a launch (0x1000), and stop at their last
            // frame.
            case 15:
            case 16:
            case 17: {
                if ((Thief.entities[0] & 0x1000) != 0x0 && Thief.entities[5] != maxFrame) {
                    final int[] entities45 = Thief.entities;
                    final int n63 = 5;
                    entities45[n63] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                    handled = true;
                    break;
                }
                break;
            }
            // Animation 18 plays once and returns to idle.
            case 18: {
                final int[] entities46 = Thief.entities;
                final int n64 = 5;
                entities46[n64] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    final int[] entities47 = Thief.entities;
                    final int n65 = 4;
                    entities47[n65] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    Thief.entities[5] = 0;
                }
                handled = true;
                break;
            }
            // Animations 19 and 21 play to their last frame and set 0x4000, which activates the
            // throw block further down.
            case 19:
            case 21: {
                if (Thief.entities[5] != maxFrame) {
                    final int[] entities48 = Thief.entities;
                    final int n66 = 5;
                    entities48[n66] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                    if ((Thief.entities[0] & 0x4000) == 0x0) {
                        final int[] entities49 = Thief.entities;
                        final int n67 = 0;
                        entities49[n67] |= 0x4000;
                    }
                    handled = true;
                    break;
                }
                break;
            }
            // Animations 20 and 22 play once after a throw and return to idle.
            case 20:
            case 22: {
                final int[] entities50 = Thief.entities;
                final int n68 = 5;
                entities50[n68] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    final int[] entities51 = Thief.entities;
                    final int n69 = 4;
                    entities51[n69] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    Thief.entities[5] = 0;
                }
                handled = true;
                break;
            }
            // Animation 24 chains into 25 when it wraps.
            case 24: {
                final int[] entities52 = Thief.entities;
                final int n70 = 5;
                entities52[n70] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    final int[] entities53 = Thief.entities;
                    final int n71 = 4;
                    entities53[n71] = ((Thief.entities[4] & 0xFFFFFF00) | 0x19);
                    Thief.entities[5] = 0;
                }
                break;
            }
            // Animations 25 and 28 loop at quarter rate (stateTicks a multiple of 4).
            case 25:
            case 28: {
                if ((ThiefMIDlet.stateTicks & 0x3) == 0x0) {
                    final int[] entities54 = Thief.entities;
                    final int n72 = 5;
                    entities54[n72] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                    break;
                }
                break;
            }
            // Animation 27 chains into 28 and sets animation to 17.
            case 27: {
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    final int[] entities55 = Thief.entities;
                    final int n73 = 5;
                    entities55[n73] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.entities[5] == 0) {
                    final int[] entities56 = Thief.entities;
                    final int n74 = 4;
                    entities56[n74] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1C);
                    Thief.entities[5] = 0;
                    Thief.animation = 17;
                    break;
                }
                break;
            }
            // Animation 29, on wrap: return to 13 played forward (0x400) and leave the 0x100000
            // mode. If the slot in the low byte of entities[6] carries a pickup (its +6 is not
            // -1), that pickup is moved by the slot's position, marked collected, and forgotten by
            // the slot.
            case 29: {
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    final int[] entities57 = Thief.entities;
                    final int n75 = 5;
                    entities57[n75] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.entities[5] == 0) {
                    final int[] entities58 = Thief.entities;
                    final int n76 = 0;
                    entities58[n76] |= 0x400;
                    final int[] entities59 = Thief.entities;
                    final int n77 = 4;
                    entities59[n77] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                    final int[] entities60 = Thief.entities;
                    final int n78 = 0;
                    entities60[n78] &= 0xFFEFFFFF;
                    Thief.animation = 13;
                    final int ownerSlot = Thief.entities[6] & 0xFF;
                    if (Thief.entities[ownerSlot + 6] != -1) {
                        final int pIdx = (Thief.entities[ownerSlot + 6] & 0xFF) * 4;
                        final int[] pickups = Thief.pickups;
                        final int n79 = pIdx + 1;
                        pickups[n79] += Thief.entities[ownerSlot + 1];
                        final int[] pickups2 = Thief.pickups;
                        final int n80 = pIdx + 2;
                        pickups2[n80] += Thief.entities[ownerSlot + 2];
                        final int[] pickups3 = Thief.pickups;
                        final int n81 = pIdx;
                        pickups3[n81] |= 0x1;
                        Thief.entities[ownerSlot + 6] = -1;
                        this.recordStat(Thief.pickups[pIdx + 3]);
                        this.showMessage(Thief.pickups[pIdx + 3]);
                        Thief.midlet.playMusic(3);
                        final int[] bonusState6 = Thief.bonusState;
                        final int n82 = 5;
                        ++bonusState6[n82];
                    }
                    handled = true;
                    break;
                }
                break;
            }
            // Animation 30 plays to its end. The first time it gets there it sets bit 0x200000 and
            // the one-frame state bit 0x4000, and puts viewState[9] at -10000.
            case 30: {
                if (Thief.entities[5] != maxFrame) {
                    final int[] entities61 = Thief.entities;
                    final int n83 = 5;
                    entities61[n83] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.entities[5] == maxFrame && (Thief.entities[0] & 0x200000) == 0x0) {
                    final int[] entities62 = Thief.entities;
                    final int n84 = 0;
                    entities62[n84] |= 0x200000;
                    final int[] state4 = Thief.state;
                    final int n85 = 0;
                    state4[n85] |= 0x4000;
                    Thief.viewState[9] = -10000;
                }
                handled = true;
                break;
            }
            // Animation 31 plays once and returns to idle.
            case 31: {
                final int[] entities63 = Thief.entities;
                final int n86 = 5;
                entities63[n86] = this.stepForward(Thief.animFrames, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    final int[] entities64 = Thief.entities;
                    final int n87 = 4;
                    entities64[n87] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    Thief.entities[5] = 0;
                }
                handled = true;
                break;
            }
        }
        // Horizontal step = 128 * (viewState[8] + 1) / divisor, signed by facing. Animation 1 with
        // factor 1 moves 64 per frame, animation 3 with factor 3 moves 128, and animation 11 with
        // factor 1 moves 256 / 10 = 25. Facing left negates the step.
        final int stepX = 128 * (Thief.viewState[8] + 1) / (((Thief.entities[4] & 0xFF) == 11) ? 10 : 4) * (1 - (((Thief.entities[4] & 0x100) >> 8 & 1) << 1));
        switch (Thief.entities[4] & 0xFF) {
            case 1:
            case 3:
            case 11:
            case 23: {
                // A blocking cell (type 15) ahead returns the player to idle instead of moving.
                if (Thief.tileTypes[tile + dir] == 15) {
                    final int[] entities65 = Thief.entities;
                    final int n88 = 4;
                    entities65[n88] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
                    Thief.entities[5] = 0;
                    handled = true;
                    break;
                }
                final int[] entities66 = Thief.entities;
                final int n89 = 1;
                entities66[n89] += stepX;
                break;
            }
            // The climbing animations also change y by 64 per frame: up for 4, down for 5.
            case 4: {
                final int[] entities67 = Thief.entities;
                final int n90 = 1;
                entities67[n90] += stepX;
                final int[] entities68 = Thief.entities;
                final int n91 = 2;
                entities68[n91] -= 64;
                break;
            }
            case 5: {
                final int[] entities69 = Thief.entities;
                final int n92 = 1;
                entities69[n92] += stepX;
                final int[] entities70 = Thief.entities;
                final int n93 = 2;
                entities70[n93] += 64;
                break;
            }
        }
        // The speed factor is used up here; animations must set it again every frame.
        Thief.viewState[8] = 0;
        // Cell and neighbours are taken again after the move; out-of-range neighbours read as type
        // 0.
        int tileNow = (Thief.entities[1] >> 8) + Thief.viewState[11] * (Thief.entities[2] >> 8);
        final int dirNow = 1 - (Thief.entities[4] >> 7 & 0x2);
        final int ahead = tileNow + Thief.viewState[11];
        if (ahead >= 0 && ahead < Thief.tileTypes.length) {
            final int aheadType = Thief.tileTypes[ahead] & 0xFF;
        }
        final int above = tileNow - Thief.viewState[11];
        if (above >= 0 && above < Thief.tileTypes.length) {
            final int aboveType = Thief.tileTypes[above] & 0xFF;
        }
        // Diagonal neighbours relative to facing: front-up, front-down, back-up and back-down.
        int n94 = tileNow + dirNow - Thief.viewState[11];
        final int frontUpType = (n94 >= 0 && n94 < Thief.tileTypes.length) ? (Thief.tileTypes[n94] & 0xFF) : 0;
        n94 = tileNow + dirNow + Thief.viewState[11];
        final int frontDownType = (n94 >= 0 && n94 < Thief.tileTypes.length) ? (Thief.tileTypes[n94] & 0xFF) : 0;
        n94 = tileNow - dirNow - Thief.viewState[11];
        final int backUpType = (n94 >= 0 && n94 < Thief.tileTypes.length) ? (Thief.tileTypes[n94] & 0xFF) : 0;
        n94 = tileNow - dirNow + Thief.viewState[11];
        final int backDownType = (n94 >= 0 && n94 < Thief.tileTypes.length) ? (Thief.tileTypes[n94] & 0xFF) : 0;
        // tile types 16..20 are stair tiles
        final boolean onStairs = Thief.tileTypes[tileNow] == 16 || Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 17
                || Thief.tileTypes[tileNow] == 20 || Thief.tileTypes[tileNow] == 19;
        // climbUp and climbDown apply only while already on the stairs (bit 0x1). They look for
        // stair pieces that continue upward ahead or downward behind, and the reverse.
        boolean climbUp = (Thief.entities[0] & 0x1) != 0x0 && onStairs && (frontUpType == 16 || frontUpType == 18
                || frontUpType == 20 || backDownType == 16 || backDownType == 17 || backDownType == 19);
        boolean climbDown = (Thief.entities[0] & 0x1) != 0x0 && onStairs && (frontDownType == 16 || frontDownType == 17
                || frontDownType == 19 || backUpType == 16 || backUpType == 18 || backUpType == 20);
        // upperStair and lowerStair split the stair pieces at the player's cell into types 18/20
        // and 17/19.
        final boolean upperStair = Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 20;
        final boolean lowerStair = Thief.tileTypes[tileNow] == 17 || Thief.tileTypes[tileNow] == 19;
        // Stepping off the bottom: on a 17 or 19 cell, once y is at least halfway into the tile
        // (fraction 128 with tileSize 16), bit 0x1 is dropped and walking resumes.
        if (climbDown && (Thief.tileTypes[tileNow] == 17 || Thief.tileTypes[tileNow] == 19) && Thief.entities[2] >= (Thief.entities[2] & 0xFFFFFF00) + (Thief.tileSize << 3)) {
            Thief.entities[5] = 0;
            final int[] entities71 = Thief.entities;
            final int n100 = 4;
            entities71[n100] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1);
            final int[] entities72 = Thief.entities;
            final int n101 = 0;
            entities72[n101] &= 0xFFFFFFFE;
            handled = true;
            climbUp = false;
            climbDown = false;
        }
        // Starting a descent from a 20 cell, with a 16 piece ahead-down and x at least 120 into
        // the cell: set 0x1 and animation 7. Snap y to fraction 240, and x to fraction 240 facing
        // right or 0 facing left, then mark the cell with 4.
        if (!handled && (Thief.entities[0] & 0x1) == 0x0 && Thief.tileTypes[tileNow] == 20 && frontDownType == 16 && Thief.entities[1] >= (Thief.entities[1] & 0xFFFFFF00) + 120) {
            final int[] entities73 = Thief.entities;
            final int n102 = 0;
            entities73[n102] |= 0x1;
            final int[] entities74 = Thief.entities;
            final int n103 = 4;
            entities74[n103] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
            Thief.entities[5] = 0;
            Thief.viewState[5] = -1;
            final int[] entities75 = Thief.entities;
            final int n104 = 1;
            entities75[n104] = (Thief.entities[1] & 0xFFFFFF00) + (1 - (Thief.entities[4] >> 8 & 0x1)) * 240;
            final int[] entities76 = Thief.entities;
            final int n105 = 2;
            entities76[n105] = (Thief.entities[2] & 0xFFFFFF00) + 240;
            handled = true;
            climbDown = true;
            Thief.mapTiles[tileNow] &= ~0xF;
            Thief.mapTiles[tileNow] |= 4;
        }
        // Starting an ascent from a 19 cell with a 16 piece ahead-up: animation 6, x fraction 0
        // facing right or 240 facing left, y fraction 240, cell marker 8.
        if (!handled && (Thief.entities[0] & 0x1) == 0x0 && Thief.tileTypes[tileNow] == 19 && frontUpType == 16) {
            final int[] entities77 = Thief.entities;
            final int n106 = 0;
            entities77[n106] |= 0x1;
            final int[] entities78 = Thief.entities;
            final int n107 = 4;
            entities78[n107] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
            Thief.entities[5] = 0;
            Thief.viewState[5] = -1;
            final int[] entities79 = Thief.entities;
            final int n108 = 1;
            entities79[n108] = (Thief.entities[1] & 0xFFFFFF00) + (Thief.entities[4] >> 8 & 0x1) * 240;
            final int[] entities80 = Thief.entities;
            final int n109 = 2;
            entities80[n109] = (Thief.entities[2] & 0xFFFFFF00) + 240;
            handled = true;
            climbUp = true;
            Thief.mapTiles[tileNow] &= ~0xF;
            Thief.mapTiles[tileNow] |= 8;
        }
        // Reaching an 18 or 20 cell while climbing (animation 4 or 6) leaves the stairs: idle, bit
        // 0x1 cleared, position snapped to x fraction 120 and y fraction 240.
        if (!handled && (Thief.entities[0] & 0x1) != 0x0 && (Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 20) && ((Thief.entities[4] & 0xFF) == 4 || (Thief.entities[4] & 0xFF) == 6)) {
            Thief.entities[5] = 0;
            final int[] entities81 = Thief.entities;
            final int n110 = 4;
            entities81[n110] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
            final int[] entities82 = Thief.entities;
            final int n111 = 0;
            entities82[n111] &= 0xFFFFFFFE;
            handled = true;
            climbUp = false;
            climbDown = false;
            final int[] entities83 = Thief.entities;
            final int n112 = 1;
            entities83[n112] = (Thief.entities[1] & 0xFFFFFF00) + 120;
            final int[] entities84 = Thief.entities;
            final int n113 = 2;
            entities84[n113] = (Thief.entities[2] & 0xFFFFFF00) + 240;
        }
        // Off the stairs, on a 17 cell (for canClimbUp) or an 18 cell (for canClimbDown), not
        // already moving that way, with a 16 piece diagonally ahead up or down. These feed the
        // stair context and the confirm actions.
        final boolean canClimbUp = Thief.tileTypes[tileNow] == 17 && (Thief.entities[4] & 0xFF) != 4 && (Thief.entities[0] & 0x1) == 0x0
                && Thief.tileTypes[tileNow + (1 - (Thief.entities[4] >> 7 & 0x2)) - Thief.viewState[11]] == 16;
        final boolean canClimbDown = Thief.tileTypes[tileNow] == 18 && (Thief.entities[4] & 0xFF) != 5 && (Thief.entities[0] & 0x1) == 0x0
                && Thief.tileTypes[tileNow + (1 - (Thief.entities[4] >> 7 & 0x2)) + Thief.viewState[11]] == 16;
        // Idle on the stairs switches to the in-place climbing animation 6 or 7.
        if ((Thief.entities[4] & 0xFF) == 0) {
            if (climbUp) {
                final int[] entities85 = Thief.entities;
                final int n114 = 4;
                entities85[n114] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                Thief.entities[5] = 0;
            }
            else if (climbDown) {
                final int[] entities86 = Thief.entities;
                final int n115 = 4;
                entities86[n115] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                Thief.entities[5] = 0;
            }
        }
        // Rewrite the player's cell marker: 1 facing right or 2 facing left off the stairs; on the
        // stairs, 8 during animations 4 and 6, else 4.
        if ((Thief.entities[0] & 0x1) == 0x0) {
            final int[] mapTiles2 = Thief.mapTiles;
            final int n116 = tileNow;
            mapTiles2[n116] &= ~0xF;
            if ((Thief.entities[4] & 0x100) == 0x100) {
                final int[] mapTiles3 = Thief.mapTiles;
                final int n117 = tileNow;
                mapTiles3[n117] |= 2;
            }
            else {
                final int[] mapTiles4 = Thief.mapTiles;
                final int n118 = tileNow;
                mapTiles4[n118] |= 1;
            }
        }
        else {
            final int[] mapTiles5 = Thief.mapTiles;
            final int n119 = tileNow;
            mapTiles5[n119] &= 0xFFFFFFF0;
            if ((Thief.entities[4] & 0xFF) != 4 && (Thief.entities[4] & 0xFF) != 6) {
                final int[] mapTiles6 = Thief.mapTiles;
                final int n120 = tileNow;
                mapTiles6[n120] |= 4;
            }
            else {
                final int[] mapTiles7 = Thief.mapTiles;
                final int n121 = tileNow;
                mapTiles7[n121] |= 8;
            }
        }
        // Bits 5 and 6 of viewState[2] lock action cycling. Set to 0x60 on a change, they step
        // down by 32 to 0x40, 0x20 and 0, so another change is possible after three frames.
        if ((Thief.viewState[2] & 0x60) != 0x0) {
            Thief.viewState[2] -= 32;
        }
        // Animation value 14 or 15 falls back to 13 whenever stateTicks is a multiple of 32.
        if ((Thief.animation == 15 || Thief.animation == 14) && (ThiefMIDlet.stateTicks & 0x1F) == 0x0) {
            Thief.animation = 13;
        }
        // Code entry mode (bit 0x20000). viewState[25] keeps a countdown in its top byte, the
        // entered length in bits 16 to 23, and two bits per entry from bit 0 upward.
        if ((Thief.entities[0] & 0x20000) != 0x0) {
            // A countdown above 1 drops by 1 << 24 each frame. At 1 the mode ends: 0x20000 and
            // 0x40000 are cleared, the player goes idle and animation is set to 13. Bit 0x8000000
            // puts 8 in the top byte, so the exit comes 7 frames after it is set.
            if (Thief.viewState[25] >> 24 > 1) {
                Thief.viewState[25] -= 16777216;
            }
            else if (Thief.viewState[25] >> 24 == 1) {
                final int[] entities88 = Thief.entities;
                final int n122 = 0;
                entities88[n122] &= 0xFFF9FFFF;
                final int[] entities89 = Thief.entities;
                final int n123 = 4;
                entities89[n123] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
                Thief.entities[5] = 0;
                Thief.viewState[25] = 0;
                Thief.animation = 13;
            }
            else if (!Thief.isDirty) {
                // Entries are taken only while a key is held; confirm clears 0x40000 and starts
                // the exit countdown.
                if (Thief.isRunning) {
                    final int[] entities90 = Thief.entities;
                    final int n124 = 0;
                    entities90[n124] &= 0xFFFBFFFF;
                    final int[] viewState3 = Thief.viewState;
                    final int n125 = 25;
                    viewState3[n125] |= 0x8000000;
                }
                else {
                    // append the pressed direction (2 bits) to the entered code
                    int codeLength = Thief.viewState[25] >> 16 & 0xFF;
                    // dead, dirty, dirty2 and inMenu encode as 0, 1, 2 and 3.
                    int keyCode = 0;
                    if (Thief.dead) {
                        keyCode = 0;
                    }
                    else if (Thief.dirty) {
                        keyCode = 1;
                    }
                    else if (Thief.dirty2) {
                        keyCode = 2;
                    }
                    else if (Thief.inMenu) {
                        keyCode = 3;
                    }
                    final int[] viewState4 = Thief.viewState;
                    final int n128 = 25;
                    viewState4[n128] |= keyCode << (codeLength << 1);
                    ++codeLength;
                    Thief.viewState[25] = codeLength << 16 | Thief.viewState[25] & 0xFF00FFFF;
                    // Only the entered prefix is compared; after 2 entries the mask is 0xF.
                    final int mask = (1 << (codeLength << 1)) - 1;
                    int expected = 0;
                    if (Thief.viewState[26] >> 16 == 4) {
                        expected = Thief.enemyTable[(Thief.viewState[26] & 0xFFFF) + 4];
                    }
                    else if (Thief.viewState[26] >> 16 == 6) {
                        expected = Thief.enemies[(Thief.viewState[26] & 0xFFFF) + 4];
                    }
                    // Take an expected value of 0x00020006 (length 2, entries 2 then 1). dirty2
                    // gives 0x00010002: the prefix matches but the length differs, so 0x40000 is
                    // set. dirty then gives 0x00020006 and both match. A wrong prefix resets
                    // viewState[25] to 0.
                    if ((expected & mask) == (Thief.viewState[25] & mask)) {
                        if ((expected & 0xFF0000) == (Thief.viewState[25] & 0xFF0000)) {
                            // Success on an enemyTable record (tag 4) clears its bit 0 and
                            // collects the pickup named by the low byte of +3, or shows string 66
                            // when that byte is 255. An enemies record only loses bit 0.
                            if (Thief.viewState[26] >> 16 == 4) {
                                final int[] enemyTable = Thief.enemyTable;
                                final int n132 = (Thief.viewState[26] & 0xFFFF) + 0;
                                enemyTable[n132] &= 0xFFFFFFFE;
                                final int pickIdx2 = Thief.enemyTable[(Thief.viewState[26] & 0xFFFF) + 3] & 0xFF;
                                if (pickIdx2 != 255) {
                                    final int[] pickups2 = Thief.pickups;
                                    final int n134 = pickIdx2 * 4 + 0;
                                    pickups2[n134] |= 0x1;
                                    this.recordStat(Thief.pickups[pickIdx2 * 4 + 3]);
                                    this.showMessage(Thief.pickups[pickIdx2 * 4 + 3]);
                                    Thief.midlet.playMusic(3);
                                }
                                else {
                                    Thief.popup = new TextWidget(Thief.midlet);
                                    Thief.popup.setStringRes(66, 1, 2, 144);
                                }
                            }
                            else {
                                final int[] enemies = Thief.enemies;
                                final int n135 = (Thief.viewState[26] & 0xFFFF) + 0;
                                enemies[n135] &= 0xFFFFFFFE;
                            }
                            // Start the exit countdown, count the success in bonusState[2] and
                            // call playMusic(3).
                            final int[] viewState6 = Thief.viewState;
                            final int n136 = 25;
                            viewState6[n136] |= 0x8000000;
                            Thief.animation = 13;
                            ++Thief.bonusState[2];
                            Thief.midlet.playMusic(3);
                        }
                        else {
                            final int[] entities91 = Thief.entities;
                            final int n137 = 0;
                            entities91[n137] |= 0x40000;
                        }
                    }
                    else {
                        Thief.viewState[25] = 0;
                    }
                    this.resetInput();
                }
            }
            handled = true;
        }
        // Bit 0x100000: viewState[25] counts frames, and at 16 the player moves to animation 29.
        // If the slot in the low byte of entities[6] leaves its idle animation before then, the
        // mode is dropped back to 13 played forward.
        if ((Thief.entities[0] & 0x100000) != 0x0) {
            final int[] viewState7 = Thief.viewState;
            final int n138 = 25;
            ++viewState7[n138];
            if (Thief.viewState[25] == 16) {
                final int[] entities92 = Thief.entities;
                final int n139 = 4;
                entities92[n139] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1D);
                Thief.entities[5] = 0;
                Thief.animation = 13;
            }
            else {
                final int slot2 = Thief.entities[6] & 0xFF;
                if ((Thief.entities[slot2 + 4] & 0xFF) != 0x0) {
                    final int[] entities93 = Thief.entities;
                    final int n140 = 0;
                    entities93[n140] |= 0x400;
                    final int[] entities94 = Thief.entities;
                    final int n141 = 4;
                    entities94[n141] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                    final int[] entities95 = Thief.entities;
                    final int n142 = 0;
                    entities95[n142] &= 0xFFEFFFFF;
                    Thief.animation = 13;
                }
            }
            handled = true;
        }
        // Bit 0x200000 holds the player at the enemies record named by viewState[26]. On the first
        // frame (record bit 0x8 still clear), markCells is called with the record's +8 value; then
        // 0x8 is set.
        if ((Thief.entities[0] & 0x200000) != 0x0) {
            if ((Thief.enemies[(Thief.viewState[26] & 0xFFFF) + 0] & 0x8) == 0x0) {
                this.markCells(Thief.enemies[(Thief.viewState[26] & 0xFFFF) + 8]);
            }
            final int[] enemies2 = Thief.enemies;
            final int n143 = (Thief.viewState[26] & 0xFFFF) + 0;
            enemies2[n143] |= 0x8;
            // Without a script and without state bit 0x4000: releasing every key leaves the mode
            // with animation 31 and clears record bit 0x8. Confirm warps to the linked record in
            // the low byte of +3 (9 ints per record) at its +5/+6 position, clears the cell
            // markers and flags the origin with 0x20.
            if (Thief.actorState == null && (Thief.state[0] & 0x4000) == 0x0) {
                if (!Thief.isDirty && !Thief.isRunning) {
                    final int[] entities96 = Thief.entities;
                    final int n144 = 0;
                    entities96[n144] &= 0xFFDFFFFF;
                    Thief.viewState[9] = -10000;
                    final int[] entities97 = Thief.entities;
                    final int n145 = 4;
                    entities97[n145] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1F);
                    Thief.entities[5] = 0;
                    final int[] enemies3 = Thief.enemies;
                    final int n146 = (Thief.viewState[26] & 0xFFFF) + 0;
                    enemies3[n146] &= 0xFFFFFFF7;
                }
                else if (Thief.isRunning) {
                    final int pIdx2 = Thief.enemies[(Thief.viewState[26] & 0xFFFF) + 3] & 0xFF;
                    for (int k2 = 0; k2 < Thief.mapTiles.length; ++k2) {
                        final int[] mapTiles8 = Thief.mapTiles;
                        final int n147 = k2;
                        mapTiles8[n147] &= 0xFFFFFFF0;
                    }
                    if (pIdx2 != 255) {
                        Thief.entities[1] = Thief.enemies[pIdx2 * 9 + 5];
                        Thief.entities[2] = Thief.enemies[pIdx2 * 9 + 6];
                        final int[] entities98 = Thief.entities;
                        final int n148 = 0;
                        entities98[n148] &= 0xFFDFFFFF;
                        final int[] entities99 = Thief.entities;
                        final int n149 = 4;
                        entities99[n149] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1F);
                        Thief.entities[5] = 0;
                        this.resetInput();
                        Thief.enemies[(Thief.viewState[26] & 0xFFFF) + 0] &= 0xFFFFFFF7;
                        Thief.enemies[(Thief.viewState[26] & 0xFFFF) + 0] |= 0x20;
                        // Recompute the cell so the tile tests and the standing height further
                        // down use the new position.
                        tileNow = (Thief.entities[1] >> 8) + (Thief.entities[2] >> 8) * Thief.viewState[11];
                    }
                }
            }
            handled = true;
        }
        // Bit 0x800, started by action 7. A positive entities[8] counts down and ends the mode at
        // 0. Otherwise a held key other than inMenu or dirty recentres the cursor 384 above the
        // player and sets entities[8] to 1, so the mode ends on the next frame.
        if ((Thief.entities[0] & 0x800) != 0x0) {
            if (Thief.entities[8] > 0) {
                final int[] entities100 = Thief.entities;
                final int n150 = 8;
                --entities100[n150];
                if (Thief.entities[8] == 0) {
                    final int[] entities101 = Thief.entities;
                    final int n151 = 0;
                    entities101[n151] &= 0xFFFFF7FF;
                    handled = true;
                    this.resetInput();
                }
            }
            else if (!Thief.isDirty) {
                if (!Thief.inMenu & !Thief.dirty && Thief.entities[8] == 0) {
                    Thief.viewState[14] = Thief.entities[1];
                    Thief.viewState[15] = Thief.entities[2] - 384;
                    handled = true;
                    this.resetInput();
                    Thief.entities[8] = 1;
                }
            }
        }
        // The high 16 bits name the context under the player; the action index is the low bits
        // without bit 7.
        final int groupBits = Thief.viewState[2] & 0xFFFF0000;
        final int actionIdx = Thief.viewState[2] & 0xFF7F;
        // Actions are taken only without state bit 0x80, when nothing has handled the frame, and
        // while none of 0x1000, 0x2000, 0x4000, 0x8000, 0x10000 or 0x80000 (mask 0x9F000) is set.
        if ((Thief.state[0] & 0x80) == 0x0 && !handled && (Thief.entities[0] & 0x9f000) == 0x0) {
            // dead steps the action index up and dirty2 steps it down, wrapping through 0 to 8: 8
            // up gives 0, and 0 down gives 8. The old code goes to viewState[4] and the new index
            // to viewState[3]; bit 7 records an upward step, and 0x60 starts the lockout.
            if ((Thief.dead || Thief.dirty2) && (Thief.viewState[2] & 0x60) == 0x0) {
                final int n152 = Thief.viewState[2] & 0x1F;
                int newDir = Thief.dead ? (n152 + 1) : (n152 - 1);
                if (newDir == 9) {
                    newDir = 0;
                }
                if (newDir == -1) {
                    newDir = 8;
                }
                Thief.viewState[4] = Thief.viewState[2];
                Thief.viewState[2] = ((Thief.viewState[2] & 0xFFFFFF00) | (Thief.dead ? 128 : 0) | 0x60 | newDir);
                Thief.viewState[3] = newDir;
                handled = true;
                final int[] entities102 = Thief.entities;
                final int n153 = 0;
                entities102[n153] &= 0xFFFFFFF7;
                // Changing the action also leaves mode 0x8 and its animations 10 and 11.
                if ((Thief.entities[4] & 0xFF) == 10 || (Thief.entities[4] & 0xFF) == 11) {
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
                    Thief.entities[5] = 0;
                }
            }
            // Context 0x80000 starts animation 13 forward with bit 0x80000 set; the pickup loop
            // below collects the item when that animation rests on its last frame.
            if (groupBits == 524288 && (Thief.entities[0] & 0x80000) == 0x0) {
                final int[] entities103 = Thief.entities;
                final int n154 = 0;
                entities103[n154] |= 0x80000;
                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                Thief.entities[5] = 0;
                handled = true;
            }
            // State bit 0x2000 is a stair request waiting for the turn (animation 2) to finish;
            // once it has, the player climbs if a climb starts here in either direction.
            if ((Thief.state[0] & 0x2000) != 0x0) {
                handled = true;
                if ((Thief.entities[4] & 0xFF) != 2) {
                    final int[] state5 = Thief.state;
                    final int n155 = 0;
                    state5[n155] &= 0xFFFFDFFF;
                    if (canClimbDown) {
                        final int[] entities104 = Thief.entities;
                        final int n156 = 0;
                        entities104[n156] |= 0x1;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                        Thief.entities[5] = 0;
                        Thief.viewState[5] = -1;
                        final int[] entities105 = Thief.entities;
                        final int n157 = 1;
                        entities105[n157] = (Thief.entities[1] & 0xFFFFFF00) + (1 - (Thief.entities[4] >> 8 & 0x1)) * 240;
                        final int[] entities106 = Thief.entities;
                        final int n158 = 2;
                        entities106[n158] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                        Thief.mapTiles[tileNow] &= -16;
                        Thief.mapTiles[tileNow] |= 4;
                    }
                    else if (canClimbUp) {
                        final int[] entities107 = Thief.entities;
                        final int n159 = 0;
                        entities107[n159] |= 0x1;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                        Thief.entities[5] = 0;
                        Thief.viewState[5] = -1;
                        final int[] entities108 = Thief.entities;
                        final int n160 = 1;
                        entities108[n160] = (Thief.entities[1] & 0xFFFFFF00) + (Thief.entities[4] >> 8 & 0x1) * 240;
                        final int[] entities109 = Thief.entities;
                        final int n161 = 2;
                        entities109[n161] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                        Thief.mapTiles[tileNow] &= -16;
                        Thief.mapTiles[tileNow] |= 8;
                    }
                }
            }
            // On the stair context the secondary keys climb at once: dashLeft and dashDown go
            // down, running and dashRight go up.
            if (!handled && groupBits == 131072) {
                if ((Thief.dashLeft || Thief.dashDown) && canClimbDown) {
                    final int[] entities110 = Thief.entities;
                    final int n162 = 0;
                    entities110[n162] |= 0x1;
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                    Thief.entities[5] = 0;
                    Thief.viewState[5] = -1;
                    final int[] entities111 = Thief.entities;
                    final int n163 = 1;
                    entities111[n163] = (Thief.entities[1] & 0xFFFFFF00) + (1 - (Thief.entities[4] >> 8 & 0x1)) * 240;
                    final int[] entities112 = Thief.entities;
                    final int n164 = 2;
                    entities112[n164] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                    Thief.mapTiles[tileNow] &= -16;
                    Thief.mapTiles[tileNow] |= 4;
                    handled = true;
                }
                if ((Thief.running || Thief.dashRight) && canClimbUp) {
                    final int[] entities113 = Thief.entities;
                    final int n165 = 0;
                    entities113[n165] |= 0x1;
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                    Thief.entities[5] = 0;
                    Thief.viewState[5] = -1;
                    final int[] entities114 = Thief.entities;
                    final int n166 = 1;
                    entities114[n166] = (Thief.entities[1] & 0xFFFFFF00) + (Thief.entities[4] >> 8 & 0x1) * 240;
                    final int[] entities115 = Thief.entities;
                    final int n167 = 2;
                    entities115[n167] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                    Thief.mapTiles[tileNow] &= -16;
                    Thief.mapTiles[tileNow] |= 8;
                    handled = true;
                }
            }
            // Confirm performs the selected action. Index 8 runs the context action for the
            // current group; any other index needs a positive amount of that item.
            if (!handled && Thief.isRunning && (Thief.viewState[2] & 0x60) == 0x0) {
                handled = true;
                if (actionIdx == 8) {
                    if (groupBits == 131072 && canClimbUp) {
                        final int[] entities116 = Thief.entities;
                        final int n168 = 0;
                        entities116[n168] |= 0x1;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                        Thief.entities[5] = 0;
                        Thief.viewState[5] = -1;
                        final int[] entities117 = Thief.entities;
                        final int n169 = 1;
                        entities117[n169] = (Thief.entities[1] & 0xFFFFFF00) + (Thief.entities[4] >> 8 & 0x1) * 240;
                        final int[] entities118 = Thief.entities;
                        final int n170 = 2;
                        entities118[n170] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                        Thief.mapTiles[tileNow] &= -16;
                        Thief.mapTiles[tileNow] |= 8;
                    }
                    else if (groupBits == 131072 && canClimbDown) {
                        final int[] entities119 = Thief.entities;
                        final int n171 = 0;
                        entities119[n171] |= 0x1;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                        Thief.entities[5] = 0;
                        Thief.viewState[5] = -1;
                        final int[] entities120 = Thief.entities;
                        final int n172 = 1;
                        entities120[n172] = (Thief.entities[1] & 0xFFFFFF00) + (1 - (Thief.entities[4] >> 8 & 0x1)) * 240;
                        final int[] entities121 = Thief.entities;
                        final int n173 = 2;
                        entities121[n173] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                        Thief.mapTiles[tileNow] &= -16;
                        Thief.mapTiles[tileNow] |= 4;
                    }
                    else if ((groupBits == 131072 && upperStair && !canClimbDown) || (groupBits == 131072 && lowerStair && !canClimbUp)) {
                        final int[] state6 = Thief.state;
                        final int n174 = 0;
                        state6[n174] |= 0x2000;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x2);
                        Thief.entities[5] = 0;
                    }
                    else if (groupBits == 393216) {
                        Thief.popup = new TextWidget(Thief.midlet);
                        final byte[] text;
                        if (Thief.actionCode > 65536) {
                            final int chunkIdx = Thief.actionCode >> 16;
                            final byte[] chunk = new byte[ThiefMIDlet.textOffsets[chunkIdx + 1] - ThiefMIDlet.textOffsets[chunkIdx]];
                            System.arraycopy(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[chunkIdx], chunk, 0, chunk.length);
                            text = Thief.midlet.replacePlaceholder(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[Thief.actionCode & 0xFFFF], ThiefMIDlet.textOffsets[(Thief.actionCode & 0xFFFF) + 1], chunk);
                        }
                        else {
                            final int textIdx = Thief.actionCode & 0xFFFF;
                            text = new byte[ThiefMIDlet.textOffsets[textIdx + 1] - ThiefMIDlet.textOffsets[textIdx]];
                            System.arraycopy(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[textIdx], text, 0, text.length);
                        }
                        Thief.popup.setText(new String(text, 0, text.length), 1, 2, 144);
                    }
                    else if (groupBits == 458752 || groupBits == 262144) {
                        final int[] entities122 = Thief.entities;
                        final int n175 = 0;
                        entities122[n175] |= 0x20000;
                        Thief.viewState[25] = 0;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x18);
                        Thief.entities[5] = 0;
                        Thief.animation = 18;
                    }
                    else if (groupBits == 589824 || groupBits == 655360) {
                        int[] table = Thief.enemyTable;
                        if (Thief.viewState[26] >> 16 == 6) {
                            table = Thief.enemies;
                        }
                        final int[] array = table;
                        final int n176 = (Thief.viewState[26] & 0xFFFF) + 0;
                        array[n176] &= 0xFFFFFFFE;
                        if (Thief.viewState[26] >> 16 == 4) {
                            final int pickIdx3 = Thief.enemyTable[(Thief.viewState[26] & 0xFFFF) + 3] & 0xFF;
                            final int[] pickups4 = Thief.pickups;
                            final int n177 = pickIdx3 * 4 + 0;
                            pickups4[n177] |= 0x1;
                            this.recordStat(Thief.pickups[pickIdx3 * 4 + 3]);
                            this.showMessage(Thief.pickups[pickIdx3 * 4 + 3]);
                            Thief.midlet.playMusic(3);
                        }
                        final int objIndex = table[(Thief.viewState[26] & 0xFFFF) + 3] >> 16 & 0xFF;
                        final int kindInfo = Thief.pickups[objIndex * 4 + 3];
                        final int n178 = (kindInfo >> 8) - 2 + 9;
                        --Thief.amounts[n178];
                    }
                    else if (groupBits == 327680) {
                        final int[] entities123 = Thief.entities;
                        final int n179 = 0;
                        entities123[n179] |= 0x4;
                        final int[] entities124 = Thief.entities;
                        final int n180 = 0;
                        entities124[n180] |= 0x100000;
                        Thief.viewState[25] = 0;
                        Thief.animation = 17;
                    }
                    else if (groupBits == 65536) {
                        if ((Thief.entities[0] & 0x200000) == 0x0 && (Thief.entities[4] & 0xFF) != 30) {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1E);
                            Thief.entities[5] = 0;
                        }
                    }
                    else if (groupBits == 0) {
                        final int[] entities125 = Thief.entities;
                        final int n181 = 0;
                        entities125[n181] &= 0xFFFFBFD7;
                        if ((Thief.entities[0] & 0x2) != 0x0) {
                            final int[] entities126 = Thief.entities;
                            final int n182 = 0;
                            entities126[n182] |= 0x4;
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                        }
                        else {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
                            Thief.entities[5] = 0;
                        }
                    }
                }
                else if (Thief.amounts[actionIdx & 0xFF] > 0) {
                    // Index 0 turns on mode 0x8, playing 10, or 12 when resting in 13; when the
                    // mode is already on it plays 12.
                    if (actionIdx == 0) {
                        if ((Thief.entities[0] & 0x8) == 0x0) {
                            final int[] entities127 = Thief.entities;
                            final int n183 = 0;
                            entities127[n183] |= 0x8;
                            if ((Thief.entities[0] & 0x2) != 0x0) {
                                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xC);
                                Thief.entities[5] = 0;
                            }
                            else {
                                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xA);
                                Thief.entities[5] = 0;
                            }
                        }
                        else {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xC);
                            Thief.entities[5] = 0;
                        }
                    }
                    else if (actionIdx == 1 || actionIdx == 2 || actionIdx == 3) {
                        // Indices 1 to 3 start aiming. The action is refused (handled false, input
                        // kept) if 0x10 or 0x20 is set. Otherwise the target and velocity are
                        // cleared, the cursor goes 192 right of and 352 above the player, and the
                        // tool bit is set: 0x400000, 0x800000 (with the aim point copied from the
                        // cursor) or 0x1000000.
                        if ((Thief.entities[0] & 0x20) != 0x0 || (Thief.entities[0] & 0x10) != 0x0) {
                            handled = false;
                        }
                        else {
                            Thief.viewState[13] = -1;
                            Thief.viewState[17] = (Thief.viewState[16] = 0);
                            final int[] viewState8 = Thief.viewState;
                            final int n184 = 14;
                            final int n185 = Thief.entities[1];
                            if ((Thief.entities[4] & 0x20) == 0x20) {}
                            viewState8[n184] = n185 + 192;
                            Thief.viewState[15] = Thief.entities[2] - 352;
                            if (actionIdx == 1) {
                                final int[] entities128 = Thief.entities;
                                final int n187 = 0;
                                entities128[n187] |= 0x400000;
                            }
                            else if (actionIdx == 2) {
                                final int[] entities129 = Thief.entities;
                                final int n188 = 0;
                                entities129[n188] |= 0x800000;
                                Thief.viewState[20] = Thief.viewState[14];
                                Thief.viewState[21] = Thief.viewState[15];
                            }
                            else {
                                final int[] entities130 = Thief.entities;
                                final int n189 = 0;
                                entities130[n189] |= 0x1000000;
                            }
                            // From rest in 13, go straight to selection with animation 14 and
                            // 0x20; otherwise clear 0x20 and 0x40 and run the 0x10 start of 13.
                            if ((Thief.entities[0] & 0x2) != 0x0) {
                                final int[] entities131 = Thief.entities;
                                final int n190 = 0;
                                entities131[n190] |= 0x20;
                                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xE);
                                Thief.entities[5] = 0;
                            }
                            else {
                                final int[] entities132 = Thief.entities;
                                final int n191 = 0;
                                entities132[n191] &= 0xFFFFFF9F;
                                final int[] entities133 = Thief.entities;
                                final int n192 = 0;
                                entities133[n192] |= 0x10;
                                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                                Thief.entities[5] = 0;
                            }
                        }
                    }
                    else if (actionIdx == 4) {
                        // Index 4: from rest in 13, 0x80 makes the reverse end in 18; otherwise 18
                        // plays at once. An item is used unless flag 0x40 is set, and the low
                        // nibble of entities[15] becomes 15 while its high nibble is kept.
                        if ((Thief.entities[0] & 0x2) != 0x0) {
                            final int[] entities134 = Thief.entities;
                            final int n193 = 0;
                            entities134[n193] |= 0x80;
                            final int[] entities135 = Thief.entities;
                            final int n194 = 0;
                            entities135[n194] |= 0x4;
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                        }
                        else {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x12);
                            Thief.entities[5] = 0;
                        }
                        if ((ThiefMIDlet.flags & 0x40) == 0x0) {
                            final byte[] amounts2 = Thief.amounts;
                            final int n195 = 4;
                            --amounts2[n195];
                        }
                        final int[] entities136 = Thief.entities;
                        final int n196 = 15;
                        entities136[n196] = ((entities136[n196] & 0xF0) | 0xF);
                    }
                    else if (actionIdx == 5) {
                        // Indices 5 and 6 start a throw with animation 21 or 19 and the cursor 192
                        // right of and 352 above the player; from rest in 13 they set 0x200 or
                        // 0x100 so the reverse does it. The throw is refused while 0x4000 is
                        // active.
                        if ((Thief.entities[0] & 0x2) != 0x0) {
                            final int[] entities137 = Thief.entities;
                            final int n197 = 0;
                            entities137[n197] |= 0x200;
                            final int[] entities138 = Thief.entities;
                            final int n198 = 0;
                            entities138[n198] |= 0x4;
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                        }
                        else if ((Thief.entities[0] & 0x4000) == 0x0) {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x15);
                            Thief.entities[5] = 0;
                            final int[] viewState9 = Thief.viewState;
                            final int n199 = 14;
                            final int n200 = Thief.entities[1];
                            if ((Thief.entities[4] & 0x100) == 0x100) {}
                            viewState9[n199] = n200 + 192;
                            Thief.viewState[15] = Thief.entities[2] - 352;
                        }
                        else {
                            handled = false;
                        }
                    }
                    else if (actionIdx == 6) {
                        if ((Thief.entities[0] & 0x2) != 0x0) {
                            final int[] entities139 = Thief.entities;
                            final int n202 = 0;
                            entities139[n202] |= 0x100;
                            final int[] entities140 = Thief.entities;
                            final int n203 = 0;
                            entities140[n203] |= 0x4;
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                        }
                        else if ((Thief.entities[0] & 0x4000) == 0x0) {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x13);
                            Thief.entities[5] = 0;
                            final int[] viewState10 = Thief.viewState;
                            final int n204 = 14;
                            final int n205 = Thief.entities[1];
                            if ((Thief.entities[4] & 0x100) == 0x100) {}
                            viewState10[n204] = n205 + 192;
                            Thief.viewState[15] = Thief.entities[2] - 352;
                        }
                        else {
                            handled = false;
                        }
                    }
                    else if (actionIdx == 7) {
                        // Index 7 toggles mode 0x800, turning it on only in animations 13, 0, 10,
                        // 6 or 7. The cursor goes to camera x + ((176 + 16) << 7) / 16 = camera x
                        // + 1536 and 384 above the player, and entities[14] is saved in
                        // viewState[28].
                        if ((Thief.entities[0] & 0x800) == 0x0) {
                            if ((Thief.entities[4] & 0xFF) == 13 || (Thief.entities[4] & 0xFF) == 0 || (Thief.entities[4] & 0xFF) == 10 || (Thief.entities[4] & 0xFF) == 6 || (Thief.entities[4] & 0xFF) == 7) {
                                final int[] entities141 = Thief.entities;
                                final int n207 = 0;
                                entities141[n207] |= 0x800;
                                Thief.viewState[14] = Thief.viewState[9] + (176 + Thief.tileSize << 7) / Thief.tileSize;
                                Thief.viewState[15] = Thief.entities[2] - 384;
                                Thief.viewState[28] = Thief.entities[14];
                            }
                        }
                        else {
                            final int[] entities142 = Thief.entities;
                            final int n208 = 0;
                            entities142[n208] &= 0xFFFFF7FF;
                        }
                    }
                }
                // Only an accepted action consumes the input; a refused one leaves it for the
                // sections below.
                if (handled) {
                    this.resetInput();
                }
            }
        }
        // Groups are rebuilt every frame: the old code is kept, the group is cleared, and each
        // detector below sets its own. When the new group differs from the previous frame's, the
        // index resets to 8 so that confirm runs the new context action.
        final int prevCode = Thief.viewState[2];
        final int[] viewState11 = Thief.viewState;
        final int n209 = 2;
        viewState11[n209] &= 0xFFFF;
        // Being able to climb, or standing on a stair piece off the stairs, gives group 0x20000.
        if ((canClimbDown || canClimbUp) && (Thief.entities[0] & 0x1) == 0x0) {
            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x20000;
            if ((prevCode & 0xFFFF0000) != 0x20000) {
                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
            }
        }
        if ((Thief.entities[0] & 0x1) == 0x0 && (upperStair || lowerStair)) {
            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x20000;
            if ((prevCode & 0xFFFF0000) != 0x20000) {
                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
            }
        }
        // Throw block (0x4000): flight (0x8000), landing (0x10000), or aiming the cursor.
        if (!handled && (Thief.entities[0] & 0x4000) != 0x0) {
            // Flight: velocity gains acceleration and position gains velocity. Then every trail
            // mark ages by one frame and the first free one is refilled with 4 frames at the
            // current position.
            if ((Thief.entities[0] & 0x8000) != 0x0) {
                final int[] viewState18 = Thief.viewState;
                final int n216 = 16;
                viewState18[n216] += Thief.viewState[18];
                final int[] viewState19 = Thief.viewState;
                final int n217 = 17;
                viewState19[n217] += Thief.viewState[19];
                final int[] viewState20 = Thief.viewState;
                final int n218 = 14;
                viewState20[n218] += Thief.viewState[16];
                final int[] viewState21 = Thief.viewState;
                final int n219 = 15;
                viewState21[n219] += Thief.viewState[17];
                for (int i28 = 0; i28 < 4; ++i28) {
                    if (Thief.alerts[i28 * 3 + 0] != 0) {
                        final int[] alerts = Thief.alerts;
                        final int n220 = i28 * 3 + 0;
                        --alerts[n220];
                    }
                }
                for (int i28 = 0; i28 < 4; ++i28) {
                    if (Thief.alerts[i28 * 3 + 0] == 0) {
                        Thief.alerts[i28 * 3 + 0] = 4;
                        Thief.alerts[i28 * 3 + 1] = Thief.viewState[14];
                        Thief.alerts[i28 * 3 + 2] = Thief.viewState[15];
                        break;
                    }
                }
                // Once y passes the stored target y in viewState[24], the item lands: 0x8000 gives
                // way to 0x10000, the frame counter in viewState[13] restarts at 0, and
                // playMusic(0) is called.
                if (Thief.viewState[15] > Thief.viewState[24]) {
                    final int[] entities143 = Thief.entities;
                    final int n221 = 0;
                    entities143[n221] &= 0xFFFF7FFF;
                    final int[] entities144 = Thief.entities;
                    final int n222 = 0;
                    entities144[n222] |= 0x10000;
                    Thief.viewState[13] = 0;
                    Thief.midlet.playMusic(0);
                }
            }
            else if ((Thief.entities[0] & 0x10000) != 0x0) {
                // Landing: with tileSize 16, marks scatter around the impact by randomBelow(1024)
                // - 512 in x and randomBelow(512) - 256 in y, while the high half of viewState[13]
                // counts frames.
                for (int i28 = 0; i28 < 4; ++i28) {
                    if (Thief.alerts[i28 * 3 + 0] != 0) {
                        final int[] alerts2 = Thief.alerts;
                        final int n223 = i28 * 3 + 0;
                        --alerts2[n223];
                    }
                }
                for (int i28 = 0; i28 < 4; ++i28) {
                    if (Thief.alerts[i28 * 3 + 0] == 0) {
                        Thief.alerts[i28 * 3 + 0] = 4;
                        Thief.alerts[i28 * 3 + 1] = Thief.viewState[14] + (this.randomBelow(Thief.tileSize << 6) - (Thief.tileSize << 5));
                        Thief.alerts[i28 * 3 + 2] = Thief.viewState[15] + (this.randomBelow(Thief.tileSize << 5) - (Thief.tileSize << 4));
                        break;
                    }
                }
                final int[] viewState22 = Thief.viewState;
                final int n224 = 13;
                viewState22[n224] += 65536;
                // On frame 8, slots within 4 columns and 2 rows of the impact react. For action 6,
                // unless flag 0x4 is set, they get animation 9 (17 for a type 1 slot with 0x2000),
                // bit 0x40 and bonus counts. For any other action they get 0x80.
                if (Thief.viewState[13] >> 16 == 8) {
                    for (int slot3 = Thief.entities.length - 18; slot3 != 0; slot3 -= 18) {
                        final int tx = Thief.entities[slot3 + 1] >> 8;
                        final int ty = Thief.entities[slot3 + 2] >> 8;
                        if (tx >= (Thief.viewState[14] >> 8) - 4 && tx <= (Thief.viewState[14] >> 8) + 4 && ty >= (Thief.viewState[15] >> 8) - 2 && ty <= (Thief.viewState[15] >> 8) + 2) {
                            if (actionIdx == 6) {
                                if ((ThiefMIDlet.flags & 0x4) == 0x0) {
                                    final int[] entities145 = Thief.entities;
                                    final int n225 = slot3 + 0;
                                    entities145[n225] |= 0x40;
                                    Thief.entities[slot3 + 5] = 0;
                                    Thief.entities[slot3 + 4] = ((Thief.entities[slot3 + 4] & 0xFFFFFF00) | 0x9);
                                    if (Thief.entities[slot3 + 3] == 1 && (Thief.entities[slot3 + 0] & 0x2000) != 0x0) {
                                        Thief.entities[slot3 + 4] = ((Thief.entities[slot3 + 4] & 0xFFFFFF00) | 0x11);
                                    }
                                    final int[] bonusState7 = Thief.bonusState;
                                    final int n226 = 7;
                                    ++bonusState7[n226];
                                    final int[] bonusState8 = Thief.bonusState;
                                    final int n227 = 11;
                                    ++bonusState8[n227];
                                    if (Thief.entities[slot3 + 3] == 2) {
                                        final int[] bonusState9 = Thief.bonusState;
                                        final int n228 = 12;
                                        ++bonusState9[n228];
                                    }
                                }
                            }
                            else {
                                final int[] entities146 = Thief.entities;
                                final int n229 = slot3 + 0;
                                entities146[n229] |= 0x80;
                                final int[] bonusState10 = Thief.bonusState;
                                final int n230 = 9;
                                ++bonusState10[n230];
                            }
                        }
                    }
                }
                else if (Thief.viewState[13] >> 16 > 16) {
                    // After 16 frames the throw ends: mask 0xFFFEBFFF clears 0x10000 and 0x4000.
                    final int[] entities147 = Thief.entities;
                    final int n231 = 0;
                    entities147[n231] &= 0xFFFEBFFF;
                    Thief.viewState[13] = -1;
                }
            }
            else {
                // Aiming: the cursor moves 160 per frame in the facing direction; its cell index
                // is capped at the last cell.
                final int[] viewState24 = Thief.viewState;
                final int n232 = 14;
                viewState24[n232] += ((Thief.entities[4] & 0x100) == 0x100) ? -160 : 160;
                int n233 = (Thief.viewState[14] >> 8) + Thief.viewState[11] * (Thief.viewState[15] >> 8);
                if (n233 >= Thief.tileTypes.length) {
                    n233 = Thief.tileTypes.length - 1;
                }
                // More than 2816 (11 tiles) from the player, or on a blocking cell, cancels the
                // throw: mask 0xFFFF3FFF clears 0x4000 and 0x8000 and the player goes idle.
                if (((Thief.entities[4] & 0x100) == 0x100 && Thief.viewState[14] < Thief.entities[1] - 2816) || ((Thief.entities[4] & 0x100) == 0x0 && Thief.viewState[14] > Thief.entities[1] + 2816) || (Thief.tileTypes[n233] & 0xFF) == 0xF) {
                    final int[] entities148 = Thief.entities;
                    final int n235 = 0;
                    entities148[n235] &= 0xffff3fff;
                    final int[] entities149 = Thief.entities;
                    final int n236 = 4;
                    entities149[n236] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    Thief.entities[5] = 0;
                }
                else if (Thief.isRunning) {
                    // Confirm throws: 19 becomes 20, 21 becomes 22, 0x8000 starts flight, and
                    // amounts[6] or [5] drops by one unless flag 0x40 is set.
                    final int[] entities150 = Thief.entities;
                    final int n237 = 4;
                    int n238;
                    if ((Thief.entities[4] & 0xFF) == 19) {
                        n238 = 20;
                    }
                    else {
                        n238 = 22;
                    }
                    entities150[n237] = ((Thief.entities[4] & 0xFFFFFF00) | n238);
                    Thief.entities[5] = 0;
                    final int[] entities151 = Thief.entities;
                    final int n239 = 0;
                    entities151[n239] |= 0x8000;
                    if ((ThiefMIDlet.flags & 0x40) == 0x0) {
                        final byte[] amounts3 = Thief.amounts;
                        int n240;
                        if ((Thief.entities[4] & 0xFF) == 20) {
                            n240 = 6;
                        }
                        else {
                            n240 = 5;
                        }
                        final int n241 = n240 & 0xFF;
                        --amounts3[n241];
                    }
                    final int n243 = Thief.entities[1];
                    if ((Thief.entities[4] & 0x100) == 0x100) {}
                    // The throw starts 192 left of and 576 above the player, and
                    // viewState[23]/[24] keep the target. Horizontal speed is distance >> 4, so x
                    // arrives in 16 frames; gravity is 16 per frame; the vertical start speed is
                    // |dx| * 16 / (2 * vx), made negative. A target 1600 to the right gives vx 100
                    // and vy -128, which rises and ends 128 below the start height after 16
                    // frames.
                    final int originX = n243 - 192;
                    final int originY = Thief.entities[2] - 576;
                    Thief.viewState[23] = Thief.viewState[14];
                    Thief.viewState[24] = Thief.viewState[15];
                    Thief.viewState[16] = Thief.viewState[14] - originX >> 4;
                    Thief.viewState[18] = 0;
                    Thief.viewState[19] = 16;
                    Thief.viewState[17] = (Thief.viewState[14] - originX < 0 ? -(Thief.viewState[14] - originX) : Thief.viewState[14] - originX) * Thief.viewState[19] / (Thief.viewState[16] << 1);
                    Thief.viewState[17] = ((Thief.viewState[17] < 0) ? Thief.viewState[17] : (-Thief.viewState[17]));
                    Thief.viewState[14] = originX;
                    Thief.viewState[15] = originY;
                    // Old trail marks are wiped at launch.
                    int i32 = 0;
                    while (i32 < Thief.alerts.length) {
                        Thief.alerts[i32] = 0;
                        ++i32;
                    }
                }
            }
            handled = true;
        }
        else if (!handled && (Thief.entities[0] & 0x20) != 0x0) {
            // Selection block (0x20). With tileSize 16 the target window spans columns player - 10
            // to player when facing left, or player + 2 to player + 13 when facing right, and rows
            // from the camera row down by 7.
            final int vty = Thief.viewState[10] >> 8;
            int sy1 = (Thief.entities[1] >> 8) - (((Thief.entities[4] & 0x100) == 0x100) ? (176 / Thief.tileSize - 1) : -2);
            int sx2 = sy1 + 176 / Thief.tileSize - (((Thief.entities[4] & 0x100) == 0x100) ? 1 : 0);
            int sy2 = vty + 112 / Thief.tileSize;
            boolean refresh = false;
            // Targets are picked only before a launch (0x1000) and before the flight result
            // (0x2000).
            if ((Thief.entities[0] & 0x3000) == 0x0) {
                // Tool 1: each available block target inside the window is checked for a clear
                // line.
                if ((Thief.entities[0] & 0x400000) != 0x0) {
                    for (int bi = 0; bi < Thief.blockTables.length; ++bi) {
                        final int[] array2 = Thief.blockTables[bi];
                        final int n245 = 0;
                        array2[n245] &= 0xFFFFFFFD;
                        if ((Thief.blockTables[bi][0] & 0x1) != 0x0 && Thief.blockTables[bi][1] >> 8 >= sy1 && Thief.blockTables[bi][1] >> 8 <= sx2 && Thief.blockTables[bi][2] >> 8 >= vty && Thief.blockTables[bi][2] >> 8 <= sy2) {
                            // Direction from the cursor to the target scaled to one tile per step:
                            // dx 600 and dy 800 with dist 1000 give steps of 144 and 192.
                            final int dx = Thief.blockTables[bi][1] - Thief.viewState[14];
                            final int dy = Thief.blockTables[bi][2] - Thief.viewState[15];
                            final int dist = this.isqrt(dx * dx + dy * dy);
                            if (dist != 0) {
                                int vx = dx * 16 / dist << 4;
                                int vy = dy * 16 / dist << 4;
                                int cx = Thief.viewState[14];
                                int cy = Thief.viewState[15];
                                final int targetDist = this.isqrt((Thief.entities[1] - Thief.blockTables[bi][1]) * (Thief.entities[1] - Thief.blockTables[bi][1]) + (Thief.entities[2] - Thief.blockTables[bi][2]) * (Thief.entities[2] - Thief.blockTables[bi][2]));
                                boolean ok = true;
                                boolean end = false;
                                // trace towards the target until a wall or the target distance is reached
                                while (ok && !end) {
                                    cx += vx;
                                    cy += vy;
                                    final int d = this.isqrt((Thief.entities[1] - cx) * (Thief.entities[1] - cx) + (Thief.entities[2] - cy) * (Thief.entities[2] - cy));
                                    if (Thief.tileTypes[(cx >> 8) + Thief.viewState[11] * (cy >> 8)] == 15) {
                                        end = true;
                                        ok = false;
                                    }
                                    if (d >= targetDist) {
                                        end = true;
                                    }
                                }
                                // Targets the trace reached without hitting a blocking cell get
                                // bit 0x2 for this frame.
                                if (ok) {
                                    final int[] array3 = Thief.blockTables[bi];
                                    final int n246 = 0;
                                    array3[n246] |= 0x2;
                                }
                            }
                        }
                    }
                    // With nothing selected, select the first reachable target not already marked
                    // 0x4.
                    if (Thief.viewState[13] == -1) {
                        for (int bi = 0; bi < Thief.blockTables.length; ++bi) {
                            if ((Thief.blockTables[bi][0] & 0x2) != 0x0 && (Thief.blockTables[bi][0] & 0x4) == 0x0) {
                                final int[] array4 = Thief.blockTables[bi];
                                final int n247 = 0;
                                array4[n247] |= 0x4;
                                Thief.viewState[13] = bi;
                                break;
                            }
                        }
                    }
                    // dirty moves the selection to the next reachable target and inMenu to the
                    // previous one.
                    if (Thief.dirty && Thief.viewState[13] != -1) {
                        final int[] array5 = Thief.blockTables[Thief.viewState[13] & 0xFFFF];
                        final int n248 = 0;
                        array5[n248] &= 0xFFFFFFFB;
                        for (int bi = (Thief.viewState[13] & 0xFFFF) + 1; bi < Thief.blockTables.length; ++bi) {
                            if ((Thief.blockTables[bi][0] & 0x2) != 0x0) {
                                final int[] array6 = Thief.blockTables[bi];
                                final int n249 = 0;
                                array6[n249] |= 0x4;
                                Thief.viewState[13] = bi;
                                break;
                            }
                        }
                        this.resetInput();
                    }
                    else if (Thief.inMenu && Thief.viewState[13] != -1) {
                        final int[] array7 = Thief.blockTables[Thief.viewState[13] & 0xFFFF];
                        final int n250 = 0;
                        array7[n250] &= 0xFFFFFFFB;
                        for (int bi = (Thief.viewState[13] & 0xFFFF) - 1; bi >= 0; --bi) {
                            if ((Thief.blockTables[bi][0] & 0x2) != 0x0) {
                                final int[] array8 = Thief.blockTables[bi];
                                final int n251 = 0;
                                array8[n251] |= 0x4;
                                Thief.viewState[13] = bi;
                                break;
                            }
                        }
                        this.resetInput();
                    }
                    else if (Thief.isRunning && Thief.viewState[13] != -1 && (Thief.viewState[16] != 0 || Thief.viewState[17] != 0)) {
                        // Confirm with a nonzero velocity launches (0x1000), uses amounts[1]
                        // unless flag 0x40 is set, and calls playMusic(2).
                        final int[] entities152 = Thief.entities;
                        final int n252 = 0;
                        entities152[n252] |= 0x1000;
                        if ((ThiefMIDlet.flags & 0x40) == 0x0) {
                            final byte[] amounts4 = Thief.amounts;
                            final int n253 = 1;
                            --amounts4[n253];
                        }
                        this.resetInput();
                        Thief.midlet.playMusic(2);
                    }
                    // The aim point is the selected target. Once the high half of viewState[13]
                    // passes 40 it jitters by up to ±128. Between 17 and 40 it jitters by ±64 when
                    // randomBelow(24) is at least 40 minus that count, so a count of 30 needs a
                    // roll of 10 or more.
                    if (Thief.viewState[13] != -1) {
                        Thief.viewState[20] = Thief.blockTables[Thief.viewState[13] & 0xFFFF][1];
                        Thief.viewState[21] = Thief.blockTables[Thief.viewState[13] & 0xFFFF][2];
                        int i = Thief.viewState[13] >> 16;
                        if (i > 40) {
                            final int[] viewState28 = Thief.viewState;
                            final int n254 = 20;
                            viewState28[n254] += this.randomBelow(256) - 128;
                            final int[] viewState29 = Thief.viewState;
                            final int n255 = 21;
                            viewState29[n255] += this.randomBelow(256) - 128;
                        }
                        else if (i > 16) {
                            i = 40 - i;
                            if (this.randomBelow(24) >= i) {
                                final int[] viewState30 = Thief.viewState;
                                final int n256 = 20;
                                viewState30[n256] += this.randomBelow(128) - 64;
                                final int[] viewState31 = Thief.viewState;
                                final int n257 = 21;
                                viewState31[n257] += this.randomBelow(128) - 64;
                            }
                        }
                    }
                }
                else if ((Thief.entities[0] & 0x1000000) != 0x0) {
                    // Tool 3: each frame, non-0x40 slots inside the window are flagged 0x10, and a
                    // selection that left the window is dropped.
                    for (int slot3 = Thief.entities.length - 18; slot3 != 0; slot3 -= 18) {
                        final int[] entities153 = Thief.entities;
                        final int n258 = slot3 + 0;
                        entities153[n258] &= 0xFFFFFFEF;
                        if ((Thief.entities[slot3 + 0] & 0x40) == 0x0 && Thief.entities[slot3 + 1] >> 8 >= sy1 && Thief.entities[slot3 + 1] >> 8 <= sx2 && Thief.entities[slot3 + 2] >> 8 >= vty && Thief.entities[slot3 + 2] >> 8 <= sy2) {
                            final int[] entities154 = Thief.entities;
                            final int n259 = slot3 + 0;
                            entities154[n259] |= 0x10;
                        }
                    }
                    if (Thief.viewState[13] != -1 && (Thief.entities[(Thief.viewState[13] & 0xFFFF) + 0] & 0x10) == 0x0) {
                        final int[] entities155 = Thief.entities;
                        final int n260 = (Thief.viewState[13] & 0xFFFF) + 0;
                        entities155[n260] &= 0xFFFFFFDF;
                        Thief.viewState[21] = (Thief.viewState[20] = 0);
                        Thief.viewState[13] = -1;
                    }
                    // Select the first flagged slot, scanning from the last; dirty moves toward
                    // lower slots and inMenu toward higher ones.
                    if (Thief.viewState[13] == -1) {
                        for (int slot3 = Thief.entities.length - 18; slot3 != 0; slot3 -= 18) {
                            if ((Thief.entities[slot3 + 0] & 0x10) != 0x0 && (Thief.entities[slot3 + 0] & 0x20) == 0x0) {
                                final int[] entities156 = Thief.entities;
                                final int n261 = slot3 + 0;
                                entities156[n261] |= 0x20;
                                Thief.viewState[13] = slot3;
                                break;
                            }
                        }
                    }
                    if (Thief.dirty && Thief.viewState[13] != -1) {
                        final int[] entities157 = Thief.entities;
                        final int n262 = (Thief.viewState[13] & 0xFFFF) + 0;
                        entities157[n262] &= 0xFFFFFFDF;
                        for (int slot3 = (Thief.viewState[13] & 0xFFFF) - 18; slot3 != 0; slot3 -= 18) {
                            if ((Thief.entities[slot3 + 0] & 0x10) != 0x0) {
                                final int[] entities158 = Thief.entities;
                                final int n263 = slot3 + 0;
                                entities158[n263] |= 0x20;
                                Thief.viewState[13] = slot3;
                                break;
                            }
                        }
                        this.resetInput();
                    }
                    else if (Thief.inMenu && Thief.viewState[13] != -1) {
                        final int[] entities159 = Thief.entities;
                        final int n264 = (Thief.viewState[13] & 0xFFFF) + 0;
                        entities159[n264] &= 0xFFFFFFDF;
                        for (int slot3 = (Thief.viewState[13] & 0xFFFF) + 18; slot3 != Thief.entities.length; slot3 += 18) {
                            if ((Thief.entities[slot3 + 0] & 0x10) != 0x0) {
                                final int[] entities160 = Thief.entities;
                                final int n265 = slot3 + 0;
                                entities160[n265] |= 0x20;
                                Thief.viewState[13] = slot3;
                                break;
                            }
                        }
                        this.resetInput();
                    }
                    else if (Thief.isRunning && Thief.viewState[13] != -1 && (Thief.viewState[16] != 0 || Thief.viewState[17] != 0)) {
                        // Tool 3 launches the same way, using amounts[3].
                        final int[] entities161 = Thief.entities;
                        final int n266 = 0;
                        entities161[n266] |= 0x1000;
                        if ((ThiefMIDlet.flags & 0x40) == 0x0) {
                            final byte[] amounts5 = Thief.amounts;
                            final int n267 = 3;
                            --amounts5[n267];
                        }
                        this.resetInput();
                        Thief.midlet.playMusic(2);
                    }
                    // The aim point is the selected slot, 320 above its position, with the same
                    // jitter as tool 1.
                    if (Thief.viewState[13] != -1) {
                        Thief.viewState[20] = Thief.entities[(Thief.viewState[13] & 0xFFFF) + 1] + 0;
                        Thief.viewState[21] = Thief.entities[(Thief.viewState[13] & 0xFFFF) + 2] - 320;
                        int i = Thief.viewState[13] >> 16;
                        if (i > 40) {
                            final int[] viewState32 = Thief.viewState;
                            final int n268 = 20;
                            viewState32[n268] += this.randomBelow(256) - 128;
                            final int[] viewState33 = Thief.viewState;
                            final int n269 = 21;
                            viewState33[n269] += this.randomBelow(256) - 128;
                        }
                        else if (i > 16) {
                            i = 40 - i;
                            if (this.randomBelow(24) >= i) {
                                final int[] viewState34 = Thief.viewState;
                                final int n270 = 20;
                                viewState34[n270] += this.randomBelow(128) - 64;
                                final int[] viewState35 = Thief.viewState;
                                final int n271 = 21;
                                viewState35[n271] += this.randomBelow(128) - 64;
                            }
                        }
                    }
                }
                else if ((Thief.entities[0] & 0x800000) != 0x0) {
                    // Tool 2: the aim point moves 160 per frame in the facing direction with the
                    // counter held at 0. Going out of range, or the cursor sitting on a blocking
                    // cell, closes the aim.
                    final int[] viewState36 = Thief.viewState;
                    final int n272 = 20;
                    viewState36[n272] += ((Thief.entities[4] & 0x100) == 0x100) ? -160 : 160;
                    Thief.viewState[13] = 0;
                    if (((Thief.entities[4] & 0x100) == 0x100 && Thief.viewState[20] < Thief.entities[1] - 2816) || ((Thief.entities[4] & 0x100) == 0x0 && Thief.viewState[20] > Thief.entities[1] + 2816) || Thief.tileTypes[(Thief.viewState[14] >> 8) + Thief.viewState[11] * (Thief.viewState[15] >> 8)] == 15) {
                        refresh = true;
                    }
                    else if (Thief.isRunning && (Thief.viewState[16] != 0 || Thief.viewState[17] != 0)) {
                        // Tool 2 launches using amounts[2].
                        final int[] entities162 = Thief.entities;
                        final int n273 = 0;
                        entities162[n273] |= 0x1000;
                        if ((ThiefMIDlet.flags & 0x40) == 0x0) {
                            final byte[] amounts6 = Thief.amounts;
                            final int n274 = 2;
                            --amounts6[n274];
                        }
                        Thief.midlet.playMusic(2);
                    }
                }
                // After launch, viewState[22] keeps the distance from the player to the aim point
                // as the projectile's travel limit.
                if ((Thief.entities[0] & 0x1000) != 0x0) {
                    Thief.viewState[22] = this.isqrt((Thief.entities[1] - Thief.viewState[20]) * (Thief.entities[1] - Thief.viewState[20]) + (Thief.entities[2] - Thief.viewState[21]) * (Thief.entities[2] - Thief.viewState[21]));
                }
            }
            // Flight or result: the position moves by the velocity each frame.
            if ((Thief.entities[0] & 0x3000) != 0x0) {
                final int[] viewState37 = Thief.viewState;
                final int n275 = 14;
                viewState37[n275] += Thief.viewState[16];
                final int[] viewState38 = Thief.viewState;
                final int n276 = 15;
                viewState38[n276] += Thief.viewState[17];
                final int dist2 = this.isqrt((Thief.entities[1] - Thief.viewState[14]) * (Thief.entities[1] - Thief.viewState[14]) + (Thief.entities[2] - Thief.viewState[15]) * (Thief.entities[2] - Thief.viewState[15]));
                if ((Thief.entities[0] & 0x2000) == 0x0) {
                    boolean redirect = false;
                    boolean done = true;
                    // Hitting a blocking cell stops the flight as a miss; reaching the travel
                    // limit stops it as a possible hit.
                    if (Thief.tileTypes[(Thief.viewState[14] >> 8) + Thief.viewState[11] * (Thief.viewState[15] >> 8)] == 15) {
                        redirect = true;
                        done = false;
                    }
                    if (dist2 >= Thief.viewState[22]) {
                        redirect = true;
                    }
                    if (redirect) {
                        Thief.viewState[17] = 0;
                        Thief.viewState[16] = 0;
                        final int[] entities163 = Thief.entities;
                        final int n280 = 0;
                        entities163[n280] &= 0xFFFFEFFF;
                        final int[] entities164 = Thief.entities;
                        final int n281 = 0;
                        entities164[n281] |= 0x2000;
                        // A possible hit can still miss by the same counter rules as the jitter:
                        // always past 40 frames, by chance between 17 and 40.
                        if (done) {
                            if (Thief.viewState[13] >> 16 > 40) {
                                done = false;
                            }
                            else if (Thief.viewState[13] >> 16 > 16) {
                                final int n282 = 40 - (Thief.viewState[13] >> 16);
                                if (this.randomBelow(24) >= n282) {
                                    done = false;
                                }
                            }
                        }
                        if (done) {
                            // Tool 1 hit: snap to the aim point and retire the target (bit 0
                            // cleared). The landing point goes to entities[10]/[11] with bit
                            // 0x2000000, and bonusState[3] counts the hit.
                            if ((Thief.entities[0] & 0x400000) != 0x0) {
                                Thief.viewState[14] = Thief.viewState[20];
                                Thief.viewState[15] = Thief.viewState[21];
                                final int[] array9 = Thief.blockTables[Thief.viewState[13] & 0xFFFF];
                                final int n283 = 0;
                                array9[n283] &= 0xFFFFFFFE;
                                final int[] entities165 = Thief.entities;
                                final int n284 = 0;
                                entities165[n284] |= 0x2000000;
                                Thief.entities[10] = Thief.viewState[14];
                                Thief.entities[11] = Thief.viewState[15];
                                final int[] bonusState11 = Thief.bonusState;
                                final int n285 = 3;
                                ++bonusState11[n285];
                            }
                            else if ((Thief.entities[0] & 0x1000000) != 0x0 && Thief.entities[(Thief.viewState[13] & 0xFFFF) + 1] + 0 >> 8 == Thief.viewState[20] >> 8 && Thief.entities[(Thief.viewState[13] & 0xFFFF) + 2] - 320 >> 8 == Thief.viewState[21] >> 8 && this.stepTimer(Thief.viewState[13] & 0xFFFF, ((ThiefMIDlet.flags & 0x2) != 0x0) ? 0 : 6)) {
                                // A tool 3 hit counts only if the aim cell still matches the
                                // slot's cell and stepTimer (0 with flag 0x2, else 6) returns
                                // true.
                                final int[] bonusState12 = Thief.bonusState;
                                final int n286 = 8;
                                ++bonusState12[n286];
                                final int[] bonusState13 = Thief.bonusState;
                                final int n287 = 11;
                                ++bonusState13[n287];
                                if (Thief.entities[(Thief.viewState[13] & 0xFFFF) + 3] == 2) {
                                    final int[] bonusState14 = Thief.bonusState;
                                    final int n288 = 12;
                                    ++bonusState14[n288];
                                }
                            }
                        }
                        // Tool 2 always marks where it stopped as a landing point.
                        if ((Thief.entities[0] & 0x800000) != 0x0) {
                            final int[] entities166 = Thief.entities;
                            final int n289 = 0;
                            entities166[n289] |= 0x2000000;
                            Thief.entities[10] = Thief.viewState[14];
                            Thief.entities[11] = Thief.viewState[15];
                        }
                        // Keep only the target index; the frame counter restarts for the result
                        // phase.
                        final int[] viewState41 = Thief.viewState;
                        final int n290 = 13;
                        viewState41[n290] &= 0xFFFF;
                    }
                }
                else if ((Thief.entities[0] & 0x2000) != 0x0) {
                    // The result phase lasts 8 frames, then the selection is closed.
                    final int[] viewState42 = Thief.viewState;
                    final int n291 = 13;
                    viewState42[n291] += 65536;
                    if (Thief.viewState[13] >> 16 > 8) {
                        refresh = true;
                    }
                }
            }
            else if (Thief.viewState[13] != -1) {
                // Aiming at a selected target: the velocity is the unit direction times 16,
                // shifted left by 4, about 256 per frame. The pose follows the slope (dy << 8) /
                // |dx|: above 106 gives 17, below -106 gives 16, otherwise or straight vertical
                // 15. dx 300 and dy 200 give 170, so 17.
                Thief.viewState[16] = Thief.viewState[20] - Thief.viewState[14];
                Thief.viewState[17] = Thief.viewState[21] - Thief.viewState[15];
                int n292;
                if (Thief.viewState[16] < 0) {
                    n292 = -Thief.viewState[16];
                }
                else {
                    n292 = Thief.viewState[16];
                }
                final int dx2 = n292;
                final int dist3 = this.isqrt(Thief.viewState[16] * Thief.viewState[16] + Thief.viewState[17] * Thief.viewState[17]);
                if (dist3 != 0) {
                    Thief.viewState[18] = Thief.viewState[16] * 16 / dist3;
                    Thief.viewState[19] = Thief.viewState[17] * 16 / dist3;
                    if (dx2 == 0) {
                        final int[] entities167 = Thief.entities;
                        final int n293 = 4;
                        entities167[n293] = ((entities167[n293] & 0xFFFFFF00) | 0xF);
                    }
                    else if ((Thief.viewState[17] << 8) / dx2 > 106) {
                        final int[] entities168 = Thief.entities;
                        final int n294 = 4;
                        entities168[n294] = ((entities168[n294] & 0xFFFFFF00) | 0x11);
                    }
                    else if ((Thief.viewState[17] << 8) / dx2 < -106) {
                        final int[] entities169 = Thief.entities;
                        final int n295 = 4;
                        entities169[n295] = ((entities169[n295] & 0xFFFFFF00) | 0x10);
                    }
                    else {
                        final int[] entities170 = Thief.entities;
                        final int n296 = 4;
                        entities170[n296] = ((entities170[n296] & 0xFFFFFF00) | 0xF);
                    }
                    Thief.viewState[16] = Thief.viewState[18] << 4;
                    Thief.viewState[17] = Thief.viewState[19] << 4;
                    final int[] viewState43 = Thief.viewState;
                    final int n297 = 13;
                    // Frames spent aiming are counted; after 64 the selection closes.
                    viewState43[n297] += 65536;
                    if (Thief.viewState[13] >> 16 > 64) {
                        refresh = true;
                    }
                }
                else {
                    refresh = true;
                }
            }
            // Closing, or moving the action index off 1 to 3, plays 14 back (0x40) and clears
            // every target mark. Mask 0xFE3FCFDF drops 0x20, 0x1000, 0x2000 and the three tool
            // bits.
            if (refresh || ((Thief.viewState[2] & 0xFF7F) != 1 && (Thief.viewState[2] & 0xFF7F) != 2 && (Thief.viewState[2] & 0xFF7F) != 3)) {
                final int[] entities171 = Thief.entities;
                final int n298 = 4;
                entities171[n298] = ((entities171[n298] & 0xFFFFFF00) | 0xE);
                final int[] entities172 = Thief.entities;
                final int n299 = 0;
                entities172[n299] |= 0x40;
                int i = 0;
                while (i < Thief.blockTables.length) {
                    final int[] array10 = Thief.blockTables[i];
                    final int n300 = 0;
                    array10[n300] &= 0xFFFFFFFD;
                    final int[] array11 = Thief.blockTables[i];
                    final int n301 = 0;
                    array11[n301] &= 0xFFFFFFFB;
                    ++i;
                }
                int slot = Thief.entities.length - 18;
                while (slot != 0) {
                    final int[] entities173 = Thief.entities;
                    final int n302 = slot + 0;
                    entities173[n302] &= 0xFFFFFFEF;
                    final int[] entities174 = Thief.entities;
                    final int n303 = slot + 0;
                    entities174[n303] &= 0xFFFFFFDF;
                    slot -= 18;
                }
                Thief.viewState[13] = -1;
                Thief.viewState[21] = (Thief.viewState[20] = 0);
                final int[] entities175 = Thief.entities;
                final int n304 = 0;
                entities175[n304] &= 0xfe3fcfdf;
            }
            handled = true;
        }
        // While resting in 13 (0x2) outside mode 0x800, inMenu, dirty or action request the
        // reverse (0x4), and viewState[5] is cleared.
        if ((Thief.entities[0] & 0x2) != 0x0 && (Thief.entities[0] & 0x800) == 0x0) {
            if (Thief.inMenu || (Thief.dirty | Thief.action)) {
                final int[] entities176 = Thief.entities;
                final int n305 = 0;
                entities176[n305] |= 0x4;
            }
            handled = true;
            Thief.viewState[5] = -1;
        }
        else if (!handled && (Thief.entities[0] & 0x800) != 0x0) {
            // In mode 0x800 the cursor moves 128 left or right unless the cell on that side of it
            // blocks.
            final int tx = (Thief.viewState[14] >> 8) + (Thief.viewState[15] >> 8) * Thief.viewState[11];
            if (Thief.tileTypes[tx + (Thief.dirty ? 1 : (Thief.inMenu ? -1 : 0))] != 15) {
                if (Thief.dirty) {
                    final int[] viewState44 = Thief.viewState;
                    final int n306 = 14;
                    viewState44[n306] += 128;
                }
                if (Thief.inMenu) {
                    final int[] viewState45 = Thief.viewState;
                    final int n307 = 14;
                    viewState45[n307] -= 128;
                }
            }
            handled = true;
        }
        else if (!handled && Thief.action && (Thief.entities[0] & 0x406) == 0x0) {
            // action starts animation 13 forward (0x400) when none of 0x2, 0x4 or 0x400 is set.
            final int[] entities177 = Thief.entities;
            final int n308 = 0;
            entities177[n308] |= 0x400;
            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
            Thief.entities[5] = 0;
            handled = true;
        }
        else if (!handled && (Thief.inMenu || Thief.dirty)) {
            // A press against the facing turns first (animation 2). Otherwise the player walks
            // with 1, with 11 in mode 0x8, or with 3 under state bit 0x80, unless already moving
            // or blocked ahead; on the stairs the player climbs with 4 or 5.
            if (Thief.inMenu && (Thief.entities[4] & 0x100) == 0x0) {
                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x2);
                Thief.entities[5] = 0;
            }
            else if (Thief.dirty && (Thief.entities[4] & 0x100) == 0x100) {
                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x2);
                Thief.entities[5] = 0;
            }
            else {
                if (!climbUp && !climbDown) {
                    if ((Thief.state[0] & 0x80) != 0x0) {
                        if ((Thief.entities[4] & 0xFF) != 1 && (Thief.entities[4] & 0xFF) != 3 && (Thief.entities[4] & 0xFF) != 4 && (Thief.entities[4] & 0xFF) != 5 && (Thief.entities[4] & 0xFF) != 6 && (Thief.entities[4] & 0xFF) != 7 && Thief.tileTypes[tileNow + dirNow] != 15) {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x3);
                            Thief.entities[5] = 0;
                            final int[] entities178 = Thief.entities;
                            final int n309 = 0;
                            entities178[n309] &= 0xFFFFFFFE;
                        }
                    }
                    else if ((Thief.entities[4] & 0xFF) != 1 && (Thief.entities[4] & 0xFF) != 3 && (Thief.entities[4] & 0xFF) != 11 && (Thief.entities[4] & 0xFF) != 4 && (Thief.entities[4] & 0xFF) != 5 && (Thief.entities[4] & 0xFF) != 6 && (Thief.entities[4] & 0xFF) != 7 && Thief.tileTypes[tileNow + dirNow] != 15) {
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 11 : 1));
                        Thief.entities[5] = 0;
                        final int[] entities179 = Thief.entities;
                        final int n310 = 0;
                        entities179[n310] &= 0xFFFFFFFE;
                    }
                }
                else if (climbUp && (Thief.entities[4] & 0xFF) != 4) {
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x4);
                    Thief.entities[5] = 0;
                }
                else if (climbDown && (Thief.entities[4] & 0xFF) != 5) {
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x5);
                    Thief.entities[5] = 0;
                }
                // A press whose walk frame is within 4 steps of the frame stored at release
                // switches to animation 3 and leaves mode 0x8.
                if (((Thief.entities[4] & 0xFF) == 1 || (Thief.entities[4] & 0xFF) == 11) && Thief.viewState[5] != -1 && (Thief.entities[5] & 0xF) - (Thief.viewState[5] & 0xF) < 4 && Thief.tileTypes[tileNow + dirNow] != 15) {
                    if ((Thief.entities[4] & 0xFF) != 3) {
                        Thief.entities[5] = 0;
                    }
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x3);
                    final int[] entities180 = Thief.entities;
                    final int n311 = 0;
                    entities180[n311] &= 0xFFFFFFF7;
                }
            }
            Thief.viewState[5] = -1;
            handled = true;
        }
        // Standing height: for cell types up to 15 the y fraction is (14 - type) << 4, so type 10
        // gives 64 and type 14 gives 0; walking on an 18 or 20 piece gives 224. It is applied
        // after the contact tests.
        int n312 = Thief.entities[2];
        if (Thief.tileTypes[tileNow] <= 15) {
            n312 = (Thief.entities[2] & 0xFFFFFF00) + (14 - Thief.tileTypes[tileNow] << 4);
        }
        else if ((Thief.entities[4] & 0xFF) == 1 && (Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 20)) {
            n312 = (Thief.entities[2] & 0xFFFFFF00) + 224;
        }
        final int targetY = n312;
        // Timer records run from last to first. Bit 0x4 lasts a single frame because it is cleared
        // before each countdown step.
        for (int wi = Thief.objectTable.length - 3; wi != -3; wi -= 3) {
            if ((Thief.objectTable[wi + 0] & 0x1) != 0x0) {
                final int[] objectTable = Thief.objectTable;
                final int n313 = wi + 0;
                objectTable[n313] &= 0xFFFFFFFB;
                final int[] objectTable2 = Thief.objectTable;
                final int n314 = wi + 2;
                if (--objectTable2[n314] <= 0) {
                    final int[] objectTable3 = Thief.objectTable;
                    final int n315 = wi + 0;
                    objectTable3[n315] |= 0x4;
                    if ((Thief.objectTable[wi + 0] & 0x2) == 0x0) {
                        final int[] objectTable4 = Thief.objectTable;
                        final int n316 = wi + 0;
                        objectTable4[n316] &= 0xFFFFFFFE;
                    }
                    // Reload: a high half of 0 gives a fixed period; otherwise the period is min
                    // (low half) + randomBelow(max - min), so 0x00280010 gives 16 +
                    // randomBelow(24).
                    if (Thief.objectTable[wi + 1] >> 16 == 0) {
                        Thief.objectTable[wi + 2] = Thief.objectTable[wi + 1];
                    }
                    else {
                        Thief.objectTable[wi + 2] = (Thief.objectTable[wi + 1] & 0xFFFF) + this.randomBelow((Thief.objectTable[wi + 1] >> 16) - (Thief.objectTable[wi + 1] & 0xFFFF));
                    }
                }
            }
        }
        // Share of bit-0x10 pickups that are collected: 3 of 4 gives (768 * 100 / 4) >> 8 = 75,
        // and with none counted the value is 100.
        if ((Thief.state[0] & 0x80) == 0x0) {
            int n = 0;
            int on = 0;
            for (int pi = Thief.pickups.length - 4; pi != -4; pi -= 4) {
                if ((Thief.pickups[pi + 0] & 0x10) != 0x0) {
                    ++n;
                    if ((Thief.pickups[pi + 0] & 0x1) != 0x0) {
                        ++on;
                    }
                }
            }
            if (n == 0) {
                Thief.bonusState[1] = 100;
            }
            else {
                Thief.bonusState[1] = (on << 8) * 100 / n >> 8;
            }
        }
        boolean handled2 = false;
        // First enemyTable record at the player's cell (5 ints per record). An active record that
        // needs an item (0x4) offers 0x90000 once its pickup is collected, 0x70000 code entry when
        // it has 0x2, else text with chunk 74 + kind - 2. An inactive record without 0x8 offers
        // text 66.
        for (int slot2 = Thief.enemyTable.length - 5; slot2 != -5 && !handled2; slot2 -= 5) {
            if (Thief.enemyTable[slot2 + 1] >> 8 == Thief.entities[1] >> 8 && Thief.enemyTable[slot2 + 2] >> 8 == Thief.entities[2] >> 8) {
                if ((Thief.enemyTable[slot2 + 0] & 0x1) != 0x0) {
                    if ((Thief.enemyTable[slot2 + 0] & 0x4) != 0x0) {
                        final int pIdx2 = Thief.enemyTable[slot2 + 3] >> 16 & 0xFF;
                        final int kind = Thief.pickups[pIdx2 * 4 + 3] >> 8;
                        if ((Thief.pickups[pIdx2 * 4 + 0] & 0x1) != 0x0) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x90000;
                            if ((prevCode & 0xFFFF0000) != 0x90000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.cellFlags[9] = (kind << 8 | 0x0);
                            Thief.viewState[26] = 262144 | slot2;
                        }
                        else if ((Thief.enemyTable[slot2 + 0] & 0x2) != 0x0) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x70000;
                            if ((prevCode & 0xFFFF0000) != 0x70000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.viewState[26] = 262144 | slot2;
                        }
                        else {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x60000;
                            if ((prevCode & 0xFFFF0000) != 0x60000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.actionCode = (74 + (kind - 2) << 16 | 0x43);
                        }
                    }
                    else if ((Thief.enemyTable[slot2 + 0] & 0x2) != 0x0) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x70000;
                        if ((prevCode & 0xFFFF0000) != 0x70000) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                        }
                        Thief.viewState[26] = 262144 | slot2;
                    }
                }
                else if ((Thief.enemyTable[slot2 + 0] & 0x8) == 0x0) {
                    Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x60000;
                    if ((prevCode & 0xFFFF0000) != 0x60000) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                    }
                    Thief.actionCode = 66;
                }
                handled2 = true;
            }
        }
        // enemies records (9 ints) match at either position; the first position is taken once, the
        // second every time. Bit 0x20 becomes 0x40, then 0x10, then clears, one step per frame.
        int slot3 = Thief.enemies.length - 9;
        boolean matched = false;
        while (slot3 != -9) {
            if ((Thief.enemies[slot3 + 0] & 0x20) != 0x0) {
                final int[] enemies4 = Thief.enemies;
                final int n337 = slot3 + 0;
                enemies4[n337] &= 0xFFFFFFDF;
                final int[] enemies5 = Thief.enemies;
                final int n338 = slot3 + 0;
                enemies5[n338] |= 0x40;
            }
            else if ((Thief.enemies[slot3 + 0] & 0x40) != 0x0) {
                final int[] enemies6 = Thief.enemies;
                final int n339 = slot3 + 0;
                enemies6[n339] &= 0xFFFFFFBF;
                final int[] enemies7 = Thief.enemies;
                final int n340 = slot3 + 0;
                enemies7[n340] |= 0x10;
            }
            else if ((Thief.enemies[slot3 + 0] & 0x10) != 0x0) {
                final int[] enemies8 = Thief.enemies;
                final int n341 = slot3 + 0;
                enemies8[n341] &= 0xFFFFFFEF;
            }
            // Groups: 0xA0000 when the needed item is collected, 0x40000 for a code, 0x60000 for
            // text (+7 as actionCode), and 0x10000 for an inactive record. viewState[26] uses tag
            // 6.
            if ((!matched && Thief.enemies[slot3 + 1] >> 8 == Thief.entities[1] >> 8 && Thief.enemies[slot3 + 2] >> 8 == Thief.entities[2] >> 8) || (Thief.enemies[slot3 + 5] >> 8 == Thief.entities[1] >> 8 && Thief.enemies[slot3 + 6] >> 8 == Thief.entities[2] >> 8)) {
                if ((Thief.enemies[slot3 + 0] & 0x1) != 0x0) {
                    if ((Thief.enemies[slot3 + 0] & 0x4) != 0x0) {
                        final int pIdx3 = Thief.enemies[slot3 + 3] >> 16 & 0xFF;
                        final int kind2 = Thief.pickups[pIdx3 * 4 + 3] >> 8;
                        if ((Thief.pickups[pIdx3 * 4 + 0] & 0x1) != 0x0) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0xA0000;
                            if ((prevCode & 0xFFFF0000) != 0xA0000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.cellFlags[10] = (kind2 << 8 | 0x0);
                            Thief.viewState[26] = 393216 | slot3;
                        }
                        else if ((Thief.enemies[slot3 + 0] & 0x2) != 0x0) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x40000;
                            if ((prevCode & 0xFFFF0000) != 0x40000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.viewState[26] = 393216 | slot3;
                        }
                        else {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x60000;
                            if ((prevCode & 0xFFFF0000) != 0x60000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.actionCode = (74 + (kind2 - 2) << 16 | 0x43);
                        }
                    }
                    else if ((Thief.enemies[slot3 + 0] & 0x2) != 0x0) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x40000;
                        if ((prevCode & 0xFFFF0000) != 0x40000) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                        }
                        Thief.viewState[26] = 393216 | slot3;
                    }
                    else if (Thief.enemies[slot3 + 7] != 0x0) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x60000;
                        if ((prevCode & 0xFFFF0000) != 0x60000) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                        }
                        Thief.actionCode = Thief.enemies[slot3 + 7];
                    }
                }
                else {
                    Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x10000;
                    if ((prevCode & 0xFFFF0000) != 0x10000) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                    }
                    Thief.viewState[26] = 393216 | slot3;
                }
                matched = true;
            }
            slot3 -= 9;
        }
        // For each non-player slot, cframe is the current frame code (low 7 bits) minus 1, read
        // from the animation row at the frame step in bits 4 to 7 of +5.
        for (slot3 = Thief.entities.length - 18; slot3 != 0; slot3 -= 18) {
            final int cframe = (Thief.frameData2[Thief.entities[slot3 + 3]][(Thief.entities[slot3 + 4] & 0xFF) << 1][Thief.entities[slot3 + 5] >> 4 & 0xF] & 0x7F) - 1;
            // While the player rests in 13, an idle slot facing the same way, touching, and
            // without 0x10000000 offers group 0x50000 and is remembered in entities[6] as tag 2 |
            // slot.
            if ((Thief.entities[0] & 0x2) != 0x0 && (Thief.entities[slot3 + 0] & 0x10000000) == 0x0 && (Thief.entities[slot3 + 0] & 0x40) == 0x0 && (Thief.entities[slot3 + 4] & 0xFF) == 0x0 && (Thief.entities[slot3 + 4] & 0x100) == (Thief.entities[4] & 0x100) && (Thief.entities[slot3 + 0] & 0x8000) != 0x0) {
                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x50000;
                if ((prevCode & 0xFFFF0000) != 0x50000) {
                    Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                }
                Thief.viewState[26] = 131072 | slot3;
                Thief.entities[6] = Thief.viewState[26];
            }
            else if (Thief.entities[slot3 + 6] != -1 && (Thief.entities[slot3 + 0] & 0x40) != 0x0) {
                // A slot that has 0x40 drops its carried pickup at its own position and forgets
                // it.
                final int pIdx3 = (Thief.entities[slot3 + 6] & 0xFF) * 4;
                final int[] pickups5 = Thief.pickups;
                final int n370 = pIdx3 + 1;
                pickups5[n370] += Thief.entities[slot3 + 1];
                final int[] pickups6 = Thief.pickups;
                final int n371 = pIdx3 + 2;
                pickups6[n371] += Thief.entities[slot3 + 2];
                final int[] pickups7 = Thief.pickups;
                final int n372 = pIdx3;
                pickups7[n372] &= 0xFFFFFFFD;
                final int[] pickups8 = Thief.pickups;
                final int n373 = pIdx3;
                pickups8[n373] &= 0xFFFFFFFE;
                Thief.entities[slot3 + 6] = -1;
            }
            else if ((Thief.entities[0] & 0x2000000) != 0x0) {
                // With a landing point set, slots within 2816 of it and 3 rows, whose +7 is 0 or
                // 5, get 0x1000; the point is cleared right after this loop.
                final int dx3 = Thief.entities[slot3 + 1] - Thief.entities[10];
                final int dy2 = Thief.entities[slot3 + 2] - Thief.entities[11];
                if (this.isqrt(dx3 * dx3 + dy2 * dy2) < 2816 && (Thief.entities[slot3 + 7] == 0x0 || Thief.entities[slot3 + 7] == 5) && Thief.entities[slot3 + 2] >> 8 >= (Thief.entities[11] >> 8) - 3 && Thief.entities[slot3 + 2] >> 8 <= (Thief.entities[11] >> 8) + 3) {
                    final int[] entities181 = Thief.entities;
                    final int n374 = slot3 + 0;
                    entities181[n374] |= 0x1000;
                }
            }
            else if ((Thief.entities[slot3 + 0] & 0x40) != 0x0 && (Thief.entities[slot3 + 0] & 0x400000) == 0x0 && (Thief.entities[slot3 + 0] & 0x10000000) == 0x0) {
                // Slots with 0x40 start a counter in +8; once it passes 40 they get 0x200000 and
                // 0x10000000, and bonusState[10] counts them.
                final int[] entities182 = Thief.entities;
                final int n375 = slot3 + 0;
                entities182[n375] |= 0x400000;
                Thief.entities[slot3 + 8] = 0;
            }
            else if ((Thief.entities[slot3 + 0] & 0x800000) != 0x0) {
                // 0x800000 returns the slot to idle; mask 0xEF1FFFBF clears 0x40, 0x200000,
                // 0x400000, 0x800000 and 0x10000000.
                final int[] entities183 = Thief.entities;
                final int n376 = slot3 + 0;
                entities183[n376] &= 0xef1fffbf;
                Thief.entities[slot3 + 4] = ((Thief.entities[slot3 + 4] & 0xFFFFFF00) | 0x0);
                Thief.entities[slot3 + 5] = 0;
            }
            if ((Thief.entities[slot3 + 0] & 0x400000) != 0x0 && (Thief.entities[slot3 + 0] & 0x200000) == 0x0 && Thief.entities[slot3 + 8] > 40) {
                final int[] entities184 = Thief.entities;
                final int n377 = slot3 + 0;
                entities184[n377] |= 0x200000;
                final int[] entities185 = Thief.entities;
                final int n378 = slot3 + 0;
                entities185[n378] |= 0x10000000;
                final int[] bonusState15 = Thief.bonusState;
                final int n379 = 10;
                ++bonusState15[n379];
            }
            // 0x1000000 is recomputed each frame: the player is within 2 rows and 1024 (4 tiles)
            // horizontally.
            final int[] entities186 = Thief.entities;
            final int n380 = slot3 + 0;
            entities186[n380] &= 0xfeffffff;
            final int d = Thief.entities[slot3 + 1] - Thief.entities[1];
            int n381;
            if (d < 0) {
                n381 = -d;
            }
            else {
                n381 = d;
            }
            final int dx4 = n381;
            if (Thief.entities[2] >> 8 >= (Thief.entities[slot3 + 2] >> 8) - 2 && Thief.entities[2] >> 8 <= (Thief.entities[slot3 + 2] >> 8) + 2 && dx4 < (Thief.tileSize << 4) * 4) {
                final int[] entities187 = Thief.entities;
                final int n382 = slot3 + 0;
                entities187[n382] |= 0x1000000;
            }
            final int[] entities188 = Thief.entities;
            final int n383 = slot3 + 0;
            entities188[n383] &= 0xffffbfff;
            // Vision is skipped while a script runs or while the slot has 0x80.
            if (Thief.actorState == null && (Thief.entities[slot3 + 0] & 0x80) == 0x0) {
                // view cone of the guard in front of it, half cone for the near zone
                int offsetX = ((Thief.entities[slot3 + 4] & 0x100) != 0x100) ? 0 : -(6 * Thief.tileSize << 4);
                // A type 1 slot in animation 10 at frame 4 looks the other way. The box is 1536
                // wide by 768 tall above the slot: at x 0x2000 facing left it spans 0x1A00 to
                // 0x2000, and its near half 0x1D00 to 0x2000.
                final boolean turning = Thief.entities[slot3 + 3] == 1 && (Thief.entities[slot3 + 4] & 0xFF) == 10 && Thief.entities[slot3 + 5] == 4;
                if (offsetX == 0 && turning) {
                    offsetX = -(6 * Thief.tileSize << 4);
                }
                else if (offsetX != 0 && turning) {
                    offsetX = 0;
                }
                final int viewLeft = Thief.entities[slot3 + 1] + offsetX;
                final int viewTop = Thief.entities[slot3 + 2] - (3 * Thief.tileSize << 4);
                final int viewW = 6 * Thief.tileSize << 4;
                final int viewH = 3 * Thief.tileSize << 4;
                final boolean inView = Thief.entities[1] >= viewLeft && Thief.entities[1] <= viewLeft + viewW && Thief.entities[2] >= viewTop && Thief.entities[2] <= viewTop + viewH;
                final int mx = Thief.entities[slot3 + 1] + (offsetX >> 1);
                final boolean mview = Thief.entities[1] >= mx && Thief.entities[1] <= mx + (viewW >> 1) && Thief.entities[2] >= viewTop && Thief.entities[2] <= viewTop + viewH;
                final boolean willAgro = (Thief.entities[0] & 0x2) != 0x0;
                boolean spot = false;
                // Detection depends on bits 8 to 15 of entities[14]. 0x4000 needs the near half
                // with the player not resting in 13. 0x8000 needs the full box, or only the near
                // half while resting. 0xC000 accepts either. A slot with 0x100 sees the full box
                // unless the player rests in 13 at level 0.
                switch (Thief.entities[14] & 0xFF00) {
                    case 16384: {
                        if (!willAgro && mview) {
                            spot = true;
                        }
                        break;
                    }
                    case 32768: {
                        if ((!willAgro && inView) || (willAgro && mview)) {
                            spot = true;
                        }
                        break;
                    }
                    case 49152: {
                        if (inView || mview) {
                            spot = true;
                        }
                        break;
                    }
                }
                if (inView && (Thief.entities[slot3 + 0] & 0x100) != 0x0 && ((Thief.entities[0] & 0x2) == 0x0 || (Thief.entities[14] & 0xFF00) != 0x0)) {
                    spot = true;
                }
                // A slot that sees the player gets 0x4000; otherwise bit 0x10000 is cleared.
                if (spot) {
                    final int[] entities189 = Thief.entities;
                    final int n384 = slot3 + 0;
                    entities189[n384] |= 0x4000;
                }
                else {
                    final int[] entities190 = Thief.entities;
                    final int n385 = slot3 + 0;
                    entities190[n385] &= 0xfffeffff;
                }
            }
            // Contact test (0x8000): the slot's hit box from hitboxes, scaled by 16 and mirrored
            // by facing, against the player's bar from barDims (offset 480, width 64), within 280
            // vertically. It is skipped in animations 8, 11 and 16, while entities[8] is negative,
            // and for frames with a zero offset.
            final int hitX = Thief.hitboxes[Thief.entities[slot3 + 3]][cframe << 1] << 4;
            final int hitW = Thief.hitboxes[Thief.entities[slot3 + 3]][(cframe << 1) + 1] << 4;
            final int[] entities191 = Thief.entities;
            final int n386 = slot3 + 0;
            entities191[n386] &= 0xffff7fff;
            if ((Thief.entities[slot3 + 4] & 0xFF) != 8 && (Thief.entities[slot3 + 4] & 0xFF) != 16 && (Thief.entities[slot3 + 4] & 0xFF) != 11 && Thief.entities[8] >= 0 && hitX != 0) {
                final int playerW = Thief.frameData[0][0] << 4;
                final int barX = Thief.barDims[0] << 4;
                final int barW = Thief.barDims[1] << 4;
                int playerLeft;
                if ((Thief.entities[4] & 0x100) == 0x0) {
                    playerLeft = Thief.entities[1] - (playerW >> 1) + barX;
                }
                else {
                    playerLeft = Thief.entities[1] + (playerW >> 1) - (barX + barW);
                }
                final int otherW = Thief.frameData[Thief.entities[slot3 + 3] << 1][0] << 4;
                int otherLeft;
                if ((Thief.entities[slot3 + 4] & 0x100) == 0x0) {
                    otherLeft = Thief.entities[slot3 + 1] - (otherW >> 1) + hitX;
                }
                else {
                    otherLeft = Thief.entities[slot3 + 1] + (otherW >> 1) - (hitX + hitW);
                }
                if (playerLeft <= otherLeft + hitW && playerLeft + barW >= otherLeft && Thief.entities[2] < Thief.entities[slot3 + 2] + 280 && Thief.entities[2] > Thief.entities[slot3 + 2] - 280) {
                    final int[] entities192 = Thief.entities;
                    final int n387 = slot3 + 0;
                    entities192[n387] |= 0x8000;
                }
            }
            // Type 1 reach test (0x80000): the player's hitboxes[0] first pair against the slot's
            // panel from panelDims (416, 224); skipped while the player is in animation 9 or 30.
            if (Thief.entities[slot3 + 3] == 1) {
                final int[] entities193 = Thief.entities;
                final int n388 = slot3 + 0;
                entities193[n388] &= 0xfff7ffff;
                if ((Thief.entities[4] & 0xFF) != 9 && (Thief.entities[4] & 0xFF) != 30) {
                    final int reachX = Thief.hitboxes[0][0] << 4;
                    final int reachW = Thief.hitboxes[0][1] << 4;
                    final int guardW = Thief.frameData[2][0] << 4;
                    final int panelX = Thief.panelDims[0] << 4;
                    final int panelW = Thief.panelDims[1] << 4;
                    int guardLeft;
                    if ((Thief.entities[slot3 + 4] & 0x100) == 0x0) {
                        guardLeft = Thief.entities[slot3 + 1] - (guardW >> 1) + panelX;
                    }
                    else {
                        guardLeft = Thief.entities[slot3 + 1] + (guardW >> 1) - (panelX + panelW);
                    }
                    final int playerW2 = Thief.frameData[0][0] << 4;
                    int playerLeft2;
                    if ((Thief.entities[4] & 0x100) == 0x0) {
                        playerLeft2 = Thief.entities[1] - (playerW2 >> 1) + reachX;
                    }
                    else {
                        playerLeft2 = Thief.entities[1] + (playerW2 >> 1) - (reachX + reachW);
                    }
                    if (guardLeft <= playerLeft2 + reachW && guardLeft + panelW >= playerLeft2 && Thief.entities[2] < Thief.entities[slot3 + 2] + 280 && Thief.entities[2] > Thief.entities[slot3 + 2] - 280) {
                        final int[] entities194 = Thief.entities;
                        final int n389 = slot3 + 0;
                        entities194[n389] |= 0x80000;
                    }
                }
            }
            this.stepChannel(slot3);
        }
        // First uncollected pickup (bits 0 to 2 clear) at the player's cell. It is collected when
        // animation 13 rests on its last frame, which clears 0x80000 and starts the reverse;
        // otherwise it offers group 0x80000.
        boolean found = false;
        for (int s = Thief.pickups.length - 4; s != -4 && !found; s -= 4) {
            if ((Thief.pickups[s + 0] & 0x7) == 0x0 && Thief.pickups[s + 1] >> 8 == Thief.entities[1] >> 8 && Thief.pickups[s + 2] >> 8 == Thief.entities[2] >> 8) {
                if ((Thief.entities[4] & 0xFF) == 13 && Thief.entities[5] == maxFrame) {
                    final int[] pickups9 = Thief.pickups;
                    final int n391 = s;
                    pickups9[n391] |= 0x1;
                    final int[] entities195 = Thief.entities;
                    final int n392 = 0;
                    entities195[n392] &= 0xFFF7FFFF;
                    final int[] entities196 = Thief.entities;
                    final int n393 = 0;
                    entities196[n393] |= 0x4;
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                    this.recordStat(Thief.pickups[s + 3]);
                    this.showMessage(Thief.pickups[s + 3]);
                    Thief.midlet.playMusic(3);
                }
                else {
                    Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x80000;
                    if ((prevCode & 0xFFFF0000) != 0x80000) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                    }
                }
                found = true;
                Thief.pickups[s + 0] = Thief.pickups[s + 0];
            }
        }
        // The landing point lasts for one pass of the slot loop.
        final int[] entities197 = Thief.entities;
        final int n397 = 0;
        entities197[n397] &= 0xfdffffff;
        // Counters step their +3 low byte while running: with 0x4 up to limit - 1, with 0x2 while
        // nonzero, with neither always; above the limit the value wraps to 0. With limit 5 a free
        // counter runs 0 to 5 and back to 0, 0x4 stops it at 4, and 0x2 stops it once it wraps to
        // 0.
        for (int slot4 = Thief.counters.length - 7; slot4 != -7; slot4 -= 7) {
            boolean flag = false;
            if ((Thief.counters[slot4 + 0] & 0x4) != 0x0 && (Thief.counters[slot4 + 3] & 0xFF) < (Thief.counters[slot4 + 3] >> 8 & 0xFF) - 1) {
                flag = true;
            }
            else if ((Thief.counters[slot4 + 0] & 0x2) != 0x0 && (Thief.counters[slot4 + 3] & 0xFF) != 0x0) {
                flag = true;
            }
            else if ((Thief.counters[slot4 + 0] & 0x6) == 0x0) {
                flag = true;
            }
            if (flag) {
                final int[] counters = Thief.counters;
                final int n398 = slot4 + 3;
                ++counters[n398];
                if ((Thief.counters[slot4 + 3] & 0xFF) > (Thief.counters[slot4 + 3] >> 8 & 0xFF)) {
                    final int[] counters2 = Thief.counters;
                    final int n399 = slot4 + 3;
                    counters2[n399] &= 0xFFFFFF00;
                }
            }
        }
        for (int bi = 0; bi < Thief.blockTables.length; ++bi) {
            this.setTileTypes(bi);
        }
        // Level before and after the player's channel step. Newly reaching 0xC000, or reaching it
        // with animation already 13, forces animation 13 and, once, sets bit 31 and calls
        // playMusic(5). A low byte of 0 clears bit 31.
        final int n400 = Thief.entities[14] & 0xFF00;
        this.stepChannel(0);
        if ((Thief.entities[14] & 0xFF00) == 49152 && (n400 != 49152 || Thief.animation == 13)) {
            Thief.animation = 13;
            if ((Thief.entities[0] & 0x80000000) == 0x0) {
                final int[] entities198 = Thief.entities;
                final int n401 = 0;
                entities198[n401] |= 0x80000000;
                Thief.midlet.playMusic(5);
            }
        }
        else if ((Thief.entities[14] & 0xFF) == 0x0) {
            final int[] entities199 = Thief.entities;
            final int n402 = 0;
            entities199[n402] &= Integer.MAX_VALUE;
        }
        // Unhandled frames finish motions. Climbing up stops into 6 at a frame whose low 2 bits
        // are 3, unless on an upper piece; climbing down stops into 7 unless on a lower piece. Off
        // the stairs, other animations, or walks at such a frame, return to idle.
        if (!handled) {
            if ((Thief.entities[0] & 0x1) != 0x0) {
                if ((Thief.entities[4] & 0xFF) == 4) {
                    if ((Thief.entities[5] & 0x3) == 3 && !upperStair) {
                        Thief.entities[5] = 0;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                    }
                }
                else if ((Thief.entities[4] & 0xFF) == 5 && (Thief.entities[5] & 0x3) == 3 && !lowerStair) {
                    Thief.entities[5] = 0;
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                }
            }
            else if (((Thief.entities[4] & 0xFF) != 0 && (Thief.entities[4] & 0xFF) != 1 && (Thief.entities[4] & 0xFF) != 10 && (Thief.entities[4] & 0xFF) != 11) || (((Thief.entities[4] & 0xFF) == 1 || (Thief.entities[4] & 0xFF) == 3 || (Thief.entities[4] & 0xFF) == 11) && (Thief.entities[5] & 0x3) == 3)) {
                Thief.entities[5] = 0;
                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                Thief.viewState[5] = -1;
            }
        }
        // The standing height applies on floors and on 18 and 20 pieces.
        if (Thief.tileTypes[tileNow] <= 15 || Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 20) {
            Thief.entities[2] = targetY;
        }
        // With no context group, mask 0xFFF0 keeps bits 4 to 15 and the index comes back from
        // viewState[3].
        if ((Thief.viewState[2] & 0xFFFF0000) == 0x0) {
            final int[] viewState99 = Thief.viewState;
            final int n403 = 2;
            viewState99[n403] &= 0xFFF0;
            final int[] viewState100 = Thief.viewState;
            final int n404 = 2;
            viewState100[n404] |= Thief.viewState[3];
        }
        // runScript may start or advance actorState; while one exists, state bit 0x8 is set.
        this.runScript();
        if (Thief.actorState != null) {
            final int[] state7 = Thief.state;
            final int n405 = 0;
            state7[n405] |= 0x8;
            // 0x8000000 ends the script: counter +1 is incremented and once it is above 0 the
            // script is dropped, the frame after the end flag is set. 0x4000000 also puts
            // viewState[9] at -10000.
            if ((Thief.actorState[0] & 0x8000000) != 0x0) {
                if ((Thief.actorState[0] & 0x4000000) != 0x0) {
                    Thief.viewState[9] = -10000;
                }
                final int[] actorState = Thief.actorState;
                final int n406 = 1;
                if (++actorState[n406] > 0) {
                    Thief.actorState = null;
                    final int[] state8 = Thief.state;
                    final int n407 = 0;
                    state8[n407] &= 0xFFFFFFF7;
                }
            }
            else if ((Thief.actorState[0] & 0x10000000) == 0x0) {
                // Dialogue lines are int pairs from index 6. The first is a string id, or a low
                // and high pair in its halves from which one id is picked at random. The second is
                // a 12-bit colour expanded by 17 per nibble, so 0xF80 becomes 0xFFFF8800.
                // 0x40000000 selects align 3.
                if (Thief.popup == null) {
                    if (6 + ((Thief.actorState[0] & 0xFFFF) << 1) < Thief.actorState.length) {
                        int n408 = Thief.actorState[6 + ((Thief.actorState[0] & 0xFFFF) << 1)];
                        final int color = Thief.actorState[7 + ((Thief.actorState[0] & 0xFFFF) << 1)];
                        if ((n408 >> 16 & 0xFFFF) != 0x0) {
                            n408 = ((n408 >> 16 & 0xFFFF) + this.randomBelow((n408 & 0xFFFF) - (n408 >> 16 & 0xFFFF)));
                        }
                        (Thief.popup = this.createLabel(n408, null, 1, ((Thief.actorState[0] & 0x40000000) != 0x0) ? 3 : 2, 144)).color = -16777216 + ((color >> 8 & 0xF) * 17 << 16) + ((color >> 4 & 0xF) * 17 << 8) + (color & 0xF) * 17;
                        final int[] actorState2 = Thief.actorState;
                        final int n409 = 0;
                        ++actorState2[n409];
                    }
                    // When no line is left (no popup was made), start waiting (0x10000000) with
                    // the counter at 0.
                    if (Thief.popup == null) {
                        final int[] actorState3 = Thief.actorState;
                        final int n410 = 0;
                        actorState3[n410] |= 0x10000000;
                        Thief.actorState[1] = 0;
                    }
                }
            }
            else if (++Thief.actorState[1] > ((Thief.actorState[0] & 0xFF0000) >> 16) * 8 || Thief.midlet.takeKeyPress() != -1) {
                // Waiting ends after (bits 16 to 23) * 8 frames or on a key press, and then the
                // end flag is set.
                this.resetInput();
                final int[] actorState4 = Thief.actorState;
                final int n411 = 0;
                actorState4[n411] |= 0x8000000;
                Thief.actorState[1] = 0;
            }
        }
        // State bit 0x4000 is a one-frame pulse.
        if ((Thief.state[0] & 0x4000) != 0x0) {
            final int[] state9 = Thief.state;
            final int n412 = 0;
            state9[n412] &= 0xFFFFBFFF;
        }
        // Recovery after a hit: -5 reaches 0 in 5 frames.
        if (Thief.entities[8] < 0) {
            final int[] entities200 = Thief.entities;
            final int n413 = 8;
            ++entities200[n413];
        }
        // All latches are cleared so the next frame starts only from the keys held then.
        Thief.dashRight = false;
        Thief.dashLeft = false;
        Thief.running = false;
        Thief.dashDown = false;
        Thief.inMenu = false;
        Thief.dirty = false;
        Thief.dead = false;
        Thief.dirty2 = false;
        Thief.action = false;
        Thief.isRunning = false;
        Thief.isDirty = false;
        // State bit 0x2 ends the level once, while state[11] is not yet 4. The free camera goes
        // off, the script and popup are dropped, and loot is summed from collected pickups of
        // categories 2 to 7 (kind 0x0403 reads regionData[15]). Then the results list is built
        // from state[6].
        if ((Thief.state[0] & 0x2) != 0x0 && Thief.state[11] != 4) {
            ThiefMIDlet.flags &= Integer.MAX_VALUE;
            Thief.popup = null;
            Thief.actorState = null;
            Thief.loot = 0;
            int slot4 = Thief.pickups.length - 4;
            while (slot4 != -4) {
                final int kind = Thief.pickups[slot4 + 3];
                if (kind >> 8 >= 2 && kind >> 8 <= 7 && (Thief.pickups[slot4 + 0] & 0x1) != 0x0) {
                    Thief.loot += Thief.regionData[((kind >> 8) - 2) * 6 + (kind & 0xFF)];
                }
                slot4 -= 4;
            }
            Thief.state[11] = 4;
            this.buildListMenu(Thief.state[6]);
            return;
        }
        // State bit 0x4 reloads the level once the script has finished.
        if ((Thief.state[0] & 0x4) != 0x0 && Thief.actorState == null) {
            final int[] state10 = Thief.state;
            final int n414 = 0;
            state10[n414] &= 0xFFFFFFFB;
            this.loadLevel(ThiefMIDlet.level);
            this.loadTables();
            Thief.state[11] = 0;
            return;
        }
        // The camera follows the player only outside free-camera mode.
        if ((ThiefMIDlet.flags & 0x80000000) == 0x0) {
            this.updateCamera();
        }
    }
}
