/*
 * Advances every entity record in ent except record 0 by one tick. It first steps the sprite's
 * animation frame and moves the entity along the x axis, or diagonally for figures 4 and 5, using
 * fixed-point coordinates with 256 units per tile. It then reads the tile codes around the entity
 * from data and runs an AI state machine. That machine picks a state and a queued follow-up state,
 * maps them to an animation index for the entity's model, and finally snaps the y coordinate to
 * the surface height of the tile it stands on. All of this works on static arrays shared by the
 * class, and record 0 of ent is both read and written while the other records are processed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances and the methods of this class share one map, one set of
 * entity records and one random source; the explicit this. qualifiers below still reach these
 * static fields.
 */
public class Thief extends Canvas {
    static Random random = new Random();
    static ThiefMIDlet midlet;
    /**
     * Only some slots are used here: index 11 is the map row width used to step one tile up or
     * down in data, index 26 holds in its low 16 bits an offset into enemies, and index 9 is
     * overwritten with -10000.
     */
    static int[] viewState = new int[29];
    static boolean active;
    static DataBlock dataBlock;
    static Image[] images;
    static byte[][] byteTables;
    static byte animation;
    /**
     * Per-tile flag bits, indexed the same way as data; bits 1 and 2 are tested against the facing
     * direction, bits 4 and 8 on slopes, and a low nibble of zero marks a tile with none of these
     * flags.
     */
    static int[] tileFlags;
    /**
     * One tile code per map cell, row-major with viewState[11] cells per row; codes up to 15 give
     * a surface height within the tile, and codes 16 to 20 form the group that sets the ladder
     * flag.
     */
    static byte[] data;
    /**
     * With positions scaled by 256 per tile, tileSize << 4 equals one whole tile (256) and
     * tileSize << 3 equals half a tile (128).
     */
    static int tileSize = 16;
    /**
     * Animation frame tables, indexed by an entity's model number in field 3 and passed with the
     * figure word to maxIndex, stepForward and stepBack.
     */
    static byte[][][] frameData2 = new byte[4][][];
    /**
     * Only bit 0x200 of state[0] is read here; while it is set, every updated entity gets flag
     * 0x100 and states 0 and 5 no longer clear it.
     */
    static int[] state;
    /**
     * Records of 18 ints: 0 flags, 1 and 2 x and y in 1/256-tile units, 3 model, 4 figure in the
     * low byte with the facing bit at 256, 5 frame, 7 AI state, 8 tick counter, 9 to 13 behaviour
     * parameters, 15 a value subtracted from record 0, 16 current state, 17 queued state.
     */
    static int[] ent;
    /**
     * Records of 9 ints; fields 1,2 and 5,6 hold two fixed-point positions, and an entity at the
     * edge of a tile compares its own tile to both.
     */
    static int[] enemies;
    static int cameraMode;
    static int ammo;

    /**
     * Runs a fixed order of phases on each record: animation stepping, horizontal movement, tile
     * sampling, forced reactions to flags, the AI switch, slope handling, state-to-figure mapping,
     * then the y snap. Later phases only act while PHOVERING is still false, so the first phase
     * that sets a state wins.
     */
    void updateEntities() {
        // entity records are 18 ints long; the record at index 0 is not updated here
        for (int eptr = this.ent.length - 18; eptr != 0; eptr -= 18) {
            // Last frame index of the current figure. Figures 9, 10 and 17 compare field 5 against
            // it to stop or reverse at the end of the cycle.
            int frameCount = this.maxIndex(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4]);
            // Stays true while a looping or movement figure plays. Once a one-shot figure such as
            // 2, 8 or 11 is mid-cycle it turns false, and that skips both the position step and
            // every AI decision this tick.
            boolean ai_constantstate = true;
            int curHSpeed = 1;
            // A record with flag 0x10000000 is skipped entirely: no animation, movement, AI or
            // snapping.
            if ((this.ent[eptr + 0] & 0x10000000) == 0) {
                // advance the animation frame of the current figure
                switch (this.ent[eptr + 4] & 0xFF) {
                    case 0:
                    case 6:
                    case 7:
                        // Figures 0, 6 and 7 advance only on even stateTicks, so they animate at
                        // half the rate of figures 1, 4 and 5.
                        if ((ThiefMIDlet.stateTicks & 1) == 0)
                            this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                        break;
                    case 1:
                    case 4:
                    case 5:
                        this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                        break;
                    case 2:
                        this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                        // A frame of 0 after stepForward is taken as the end of the one-shot
                        // cycle. The entity then flips its facing bit, goes back to figure 0 with
                        // the facing bit kept, and sets field 16 to -1 so the queued state in
                        // field 17 can be applied further down.
                        if (this.ent[eptr + 5] == 0) {
                            this.ent[eptr + 4] ^= 256;
                            this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | 0;
                            this.ent[eptr + 16] = -1;
                        } else
                            ai_constantstate = false;
                        break;
                    case 3:
                        // Figure 3 uses curHSpeed 2, which raises the per-tick step from 64 to 96
                        // units.
                        curHSpeed = 2;
                        this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                        break;
                    case 8:
                        if ((ThiefMIDlet.stateTicks & 1) == 0) {
                            this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                            if (this.ent[eptr + 5] == 0) {
                                // Figure 8 returns to figure 0 at the end of its cycle but does
                                // not clear field 16, so no queued state is taken from this.
                                this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | 0;
                            }
                        }
                        ai_constantstate = false;
                        break;
                    case 9:
                        // Holds figure 9 on its last frame instead of wrapping.
                        if (this.ent[eptr + 5] != frameCount)
                            this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                        ai_constantstate = false;
                        break;
                }
                // Model 1 has extra figures numbered above 9; these run after the shared switch,
                // which has no cases for them.
                if (this.ent[eptr + 3] == 1 && (this.ent[eptr + 4] & 0xFF) > 9) {
                    switch (this.ent[eptr + 4] & 0xFF) {
                        case 10:
                            if ((ThiefMIDlet.stateTicks & 1) == 0) {
                                // Figure 10 plays forward to the last frame, then backward to
                                // frame 0, with flag 0x800 giving the direction. On reaching frame
                                // 0 backward it re-arms forward play and drops to figure 0.
                                if ((this.ent[eptr + 0] & 0x800) != 0) {
                                    this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                                    if (this.ent[eptr + 5] == frameCount)
                                        this.ent[eptr + 0] &= -2049;
                                } else {
                                    this.ent[eptr + 5] = this.stepBack(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                                    if (this.ent[eptr + 5] == 0) {
                                        this.ent[eptr + 0] |= 2048;
                                        this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | 0;
                                    }
                                }
                            }
                            break;
                        case 11:
                            // At the end of figure 11 the entity gets flag 0x2000 and figure 12,
                            // and field 16 becomes -1 so a queued state may follow.
                            this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                            if (this.ent[eptr + 5] == 0) {
                                this.ent[eptr + 0] |= 8192;
                                this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | 12;
                                this.ent[eptr + 16] = -1;
                            } else
                                ai_constantstate = false;
                            break;
                        case 12:
                            // Figure 12 loops at half rate, like figure 0 does for the entities
                            // without flag 0x2000.
                            if ((ThiefMIDlet.stateTicks & 1) == 0) {
                                this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                            }
                            break;
                        case 13:
                            curHSpeed = 1;
                            this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                            break;
                        case 14:
                            this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                            if (this.ent[eptr + 5] == 0) {
                                this.ent[eptr + 4] ^= 256;
                                this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | 12;
                                this.ent[eptr + 16] = -1;
                            }
                            ai_constantstate = false;
                            break;
                        case 15:
                            this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                            // On frame 3 of the low nibble, with flag 0x80000 on this entity and
                            // record 0 not already in figure 9, record 0 is switched to figure 8
                            // from frame 0. Because frames are counted per tick, this happens once
                            // per cycle of figure 15.
                            if ((this.ent[eptr + 5] & 0xF) == 3 && (this.ent[eptr + 0] & 0x80000) != 0 && (this.ent[4] & 0xFF) != 9) {
                                this.ent[4] = this.ent[4] & -256 | 8;
                                this.ent[5] = 0;
                                // Keeps only the flag bits of record 0 that are set in this mask
                                // and clears all the others.
                                this.ent[0] &= 0xfe240249;
                                if ((this.ent[0] & 0x200000) != 0) {
                                    this.ent[0] &= -2097153;
                                    // Clears bit 8 of the enemies record whose offset is in the
                                    // low 16 bits of viewState[26].
                                    this.enemies[(this.viewState[26] & 0xFFFF) + 0] &= -9;
                                    this.viewState[9] = -10000;
                                }
                                animation = 13;
                                cameraMode = 0;
                                this.midlet.playMusic(1);
                                this.ent[0] |= 33554432;
                                this.ent[10] = this.ent[1];
                                this.ent[11] = this.ent[2];
                                // Field 15 of record 0 packs two 4-bit counters: amm in bits 0 to
                                // 3 and mag in bits 4 to 7. Example: 0x23 gives mag 2 and amm 3.
                                int amm = this.ent[15] & 15;
                                int mag = (this.ent[15] & 240) >> 4;
                                if (mag > 0) {
                                    // Subtracts this entity's field 15 from amm. With amm 3 and a
                                    // value of 5 the result is -2, so amm wraps to 15, mag drops
                                    // to 1, record 0 gets figure 9, field 15 becomes 0x1F and ammo
                                    // becomes 1. When mag is 0, field 15 and ammo are left
                                    // unchanged.
                                    int monsterAnim = amm - (this.ent[eptr + 15] & '\uffff');
                                    if (monsterAnim < 0) {
                                        monsterAnim = 15;
                                        mag--;
                                        this.ent[4] = this.ent[4] & -256 | 9;
                                        this.ent[5] = 0;
                                    }
                                    this.ent[15] = (mag << 4) + monsterAnim;
                                    this.ammo = mag;
                                }
                            }
                            // When figure 15 wraps, field 16 is set to 0 rather than -1, so no
                            // queued state is pulled in and the entity returns to figure 12.
                            if (this.ent[eptr + 5] == 0) {
                                this.ent[eptr + 16] = 0;
                                this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | 12;
                            }
                            break;
                        case 16:
                            // Figure 16 advances at half rate and blocks movement and AI until it
                            // wraps back to figure 12.
                            if ((ThiefMIDlet.stateTicks & 1) == 0) {
                                this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                                if (this.ent[eptr + 5] == 0) {
                                    this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | 12;
                                }
                            }
                            ai_constantstate = false;
                            break;
                        case 17:
                            if (this.ent[eptr + 5] != frameCount)
                                this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                            ai_constantstate = false;
                            break;
                        case 18:
                            // At the end of figure 18 the entity drops flag 0x2000 and returns to
                            // figure 0; the rows of figureByState then map states 0 to 2 to
                            // figures 0 to 2 again instead of 12 to 14.
                            this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                            if (this.ent[eptr + 5] == 0) {
                                this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | 0;
                                this.ent[eptr + 0] &= -8193;
                                this.ent[eptr + 16] = -1;
                            } else
                                ai_constantstate = false;
                            break;
                    }
                }
                // Model 2 has only figure 10 above 9; it plays forward and backward like model 1's
                // figure 10, with flag 0x40000 giving the direction and no change of figure at
                // either end.
                if (this.ent[eptr + 3] == 2 && (this.ent[eptr + 4] & 0xFF) > 9) {
                    switch (this.ent[eptr + 4] & 0xFF) {
                        case 10:
                            if ((this.ent[eptr + 0] & 0x40000) != 0) {
                                this.ent[eptr + 5] = this.stepForward(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                                if (this.ent[eptr + 5] == frameCount)
                                    this.ent[eptr + 0] &= -262145;
                            } else {
                                this.ent[eptr + 5] = this.stepBack(frameData2[this.ent[eptr + 3]], this.ent[eptr + 4], this.ent[eptr + 5]);
                                if (this.ent[eptr + 5] == 0)
                                    this.ent[eptr + 0] |= 262144;
                            }
                            break;
                    }
                }
                if (ai_constantstate) {
                    // Step per tick is 128 * (curHSpeed + 1) / 4, signed by the facing bit. Speed
                    // 1 facing right gives +64, speed 2 facing left gives -96; that is a quarter
                    // or three-eighths of a tile.
                    int delta = (128 * (curHSpeed + 1)) / 4 * (1 - (((this.ent[eptr + 4] & 256) >> 8 & 1) << 1));
                    // Only figures 1 and 3, and figure 13 of model 1, move straight; figures 4 and
                    // 5 also move 64 units up or down, one step per tick.
                    if ((this.ent[eptr + 4] & 255) == 1 || (this.ent[eptr + 4] & 255) == 3 || (this.ent[eptr + 3] == 1 && (this.ent[eptr + 4] & 255) == 13)) {
                        this.ent[eptr + 1] += delta;
                    } else if ((this.ent[eptr + 4] & 255) == 4) {
                        this.ent[eptr + 1] += delta;
                        this.ent[eptr + 2] -= 64;
                    } else if ((this.ent[eptr + 4] & 255) == 5) {
                        this.ent[eptr + 1] += delta;
                        this.ent[eptr + 2] += 64;
                    }
                }
                // tile index of the entity and its neighbours in the map
                int ch = (this.ent[eptr + 1] >> 8) + this.viewState[11] * (this.ent[eptr + 2] >> 8);
                // Bit 8 of the figure word shifted right by 7 lands on bit 1, so dir is 1 when
                // facing right and -1 when facing left; all "ahead" and "behind" neighbours below
                // use it.
                int dir = 1 - (this.ent[eptr + 4] >> 7 & 2);
                int lt = 0;
                // Neighbour indices outside data read as tile 0. The entity's own index ch is used
                // without this check, so ch must always fall inside the map.
                if (ch + dir >= 0 && ch + dir < this.data.length)
                    lt = this.data[ch + dir];
                int rt = 0;
                if (ch - this.viewState[11] >= 0 && ch - this.viewState[11] < this.data.length)
                    rt = this.data[ch - this.viewState[11]];
                int lb = 0;
                if (ch + dir - this.viewState[11] >= 0 && ch + dir - this.viewState[11] < this.data.length)
                    lb = this.data[ch + dir - this.viewState[11]];
                int rb = 0;
                if (ch + dir + this.viewState[11] >= 0 && ch + dir + this.viewState[11] < this.data.length)
                    rb = this.data[ch + dir + this.viewState[11]];
                int lc = 0;
                if (ch - dir - this.viewState[11] >= 0 && ch - dir - this.viewState[11] < this.data.length)
                    lc = this.data[ch - dir - this.viewState[11]];
                int rc = 0;
                if (ch - dir + this.viewState[11] >= 0 && ch - dir + this.viewState[11] < this.data.length)
                    rc = this.data[ch - dir + this.viewState[11]];
                boolean ladder = (this.data[ch] == 16 || this.data[ch] == 18 || this.data[ch] == 17 || this.data[ch] == 20 || this.data[ch] == 19);
                // Bit 0 is set when state 4 or 5 begins from the ground and cleared when state 1
                // is forced on tiles 18 or 20. The ladder-command and slope logic below read it
                // through this flag.
                boolean inair = (this.ent[eptr + 0] & 0x1) != 0;
                // upCmd needs the ahead-above or behind-below tile to continue the climb upward;
                // dwnCmd checks the mirrored pair, ahead-below and behind-above. Both only change
                // states 1 and 3 further down.
                boolean upCmd = inair && ladder && (lb == 16 || lb == 18 || lb == 20 || rc == 16 || rc == 17 || rc == 19);
                boolean dwnCmd = inair && ladder && (rb == 16 || rb == 17 || rb == 19 || lc == 16 || lc == 18 || lc == 20);
                boolean platformup = this.data[ch] == 18;
                boolean platformdown = this.data[ch] == 17;
                boolean ladder_up = this.data[ch] == 20;
                boolean ladder_dwn = this.data[ch] == 19;
                // With bit 0 clear, a tile code of 15 directly ahead makes the entity turn around
                // instead of walking on.
                boolean jumpCmd = (this.ent[eptr + 0] & 0x1) == 0 && lt == 15;
                boolean moveright = (this.ent[eptr + 4] >> 8 & 1) == 0;
                boolean moveleft = !moveright;
                int dx = ent[eptr + 1] & (0xFFFFFFFF << 8);
                if ((this.ent[eptr + 4] >> 8 & 1) == 0) dx += this.tileSize;
                else dx += (this.tileSize << 4) - this.tileSize;
                int mdx = this.ent[eptr + 1] & (0xFFFFFFFF << 8);
                if ((this.ent[eptr + 4] >> 8 & 1) == 0) mdx += (this.tileSize << 4) - this.tileSize;
                else mdx += this.tileSize;
                // Starts true whenever the animation phase blocked movement, so a playing one-shot
                // figure skips all the checks below that test !PHOVERING.
                boolean PHOVERING = !ai_constantstate;
                int state = -1;
                int figure = -1;
                // Enters state 5 only once the x offset within the tile is at least (16 - 1) << 3
                // = 120 of 256. For example, tile 4 needs x >= 1144.
                if (!PHOVERING && (this.ent[eptr + 0] & 0x1) == 0 && this.data[ch] == 20 && rb == 16 && this.ent[eptr + 1] >= (this.ent[eptr + 1] & (0xFFFFFFFF << 8)) + (this.tileSize - 1 << 3)) {
                    state = 5;
                    PHOVERING = true;
                }
                if (!PHOVERING && (this.ent[eptr + 0] & 0x1) == 0 && this.data[ch] == 19 && lb == 16) {
                    state = 4;
                    PHOVERING = true;
                }
                // An entity in figure 4 that reaches tile 18 or 20 with bit 0 set goes back to
                // state 1 and sets flags 2 and 4. It is placed at offsets 120 and 240 in its tile,
                // where 15 * 8 = 120 and 16 * 15 = 240.
                if (!PHOVERING && (this.ent[eptr + 0] & 0x1) != 0 && (this.data[ch] == 18 || this.data[ch] == 20) && (this.ent[eptr + 4] & 255) == 4) {
                    state = 1;
                    PHOVERING = true;
                    this.ent[eptr + 0] &= -2;
                    this.ent[eptr + 0] |= 2;
                    this.ent[eptr + 0] |= 4;
                    upCmd = dwnCmd = false;
                    this.ent[eptr + 1] = (this.ent[eptr + 1] & (0xFFFFFFFF << 8)) + 15 * 8;
                    this.ent[eptr + 2] = (this.ent[eptr + 2] & (0xFFFFFFFF << 8)) + 16 * 15;
                }
                // Leaving a downward climb needs the y offset within the tile to be at least 16 <<
                // 3 = 128, the lower half of the tile.
                if (!PHOVERING && dwnCmd && (this.data[ch] == 17 || this.data[ch] == 19) && this.ent[eptr + 2] >= (this.ent[eptr + 2] & (0xFFFFFFFF << 8)) + (this.tileSize << 3)) {
                    state = 1;
                    PHOVERING = true;
                    this.ent[eptr + 0] &= -2;
                    this.ent[eptr + 0] |= 2;
                    this.ent[eptr + 0] |= 4;
                    upCmd = dwnCmd = false;
                }
                // Flag 0x200000 stops the tick counter in field 8, which freezes every timeout
                // below that is based on it.
                if ((this.ent[eptr + 0] & 0x200000) == 0)
                    this.ent[eptr + 8]++;
                // Field 12 holds a minimum in its low 16 bits and a maximum in its high 16 bits,
                // both in units of 8 ticks. With min 5 and max 10 no update happens before tick
                // 41. After that, each tick it happens if randomBelow(80 - ticks) returns 0, and
                // it is certain once the counter reaches 80.
                boolean aiupdate = (this.ent[eptr + 16] != 7 && this.ent[eptr + 8] > (this.ent[eptr + 12] & '\uffff') * 8);
                int countUpdateFrames = ((this.ent[eptr + 12] >> 16 & '\uffff') - (this.ent[eptr + 12] & '\uffff')) * 8;
                if (aiupdate && countUpdateFrames > 0) {
                    countUpdateFrames = (this.ent[eptr + 12] >> 16 & '\uffff') * 8 - this.ent[eptr + 8];
                    aiupdate = (countUpdateFrames > 0) ? (this.randomBelow(countUpdateFrames) == 0) : true;
                }
                // While field 16 is 7, field 13's low 16 bits, times 8 ticks, set when state 0 may
                // leave it.
                boolean stateUpdate = (this.ent[eptr + 16] == 7 && this.ent[eptr + 8] > (this.ent[eptr + 13] & '\uffff') * 8);
                if ((this.state[0] & 0x200) != 0)
                    this.ent[eptr + 0] |= 0x100;
                // Flag 0x80 forces AI state 7 once. Because field 7 then equals 7, the counter is
                // not reset again until state 7 times out and clears the flag.
                if (!PHOVERING && (this.ent[eptr + 0] & 0x80) != 0 && this.ent[eptr + 7] != 7) {
                    this.ent[eptr + 7] = 7;
                    this.ent[eptr + 8] = 0;
                    PHOVERING = true;
                }
                // Flag 0x1000 is handled once and cleared here, which puts the entity in AI state
                // 1. It turns toward record 0's field 10 position if that lies behind it, and
                // otherwise takes state 1.
                if (!PHOVERING && (this.ent[eptr + 0] & 0x1000) != 0) {
                    if ((this.ent[10] > this.ent[eptr + 1] && moveleft) || (this.ent[10] < this.ent[eptr + 1] && moveright)) {
                        state = 2;
                        figure = 1;
                    } else {
                        state = 1;
                    }
                    this.ent[eptr + 0] &= -4097;
                    this.ent[eptr + 7] = 1;
                    this.ent[eptr + 8] = 0;
                    if (this.ent[eptr + 3] == 1) {
                        this.animation = 16;
                        this.midlet.playMusic(6);
                    }
                    PHOVERING = true;
                }
                // Flag 0x4000 is handled only while 0x10000 is clear. Setting 0x10000 keeps it
                // from firing again until AI state 5 clears that bit. Model 2 needs 0x20000 as
                // well to switch to AI state 3, while model 1 switches to AI state 2 unless
                // already in state 2 or 4.
                if (!PHOVERING && (this.ent[eptr + 0] & 0x4000) != 0 && (this.ent[eptr + 0] & 0x10000) == 0) {
                    this.ent[eptr + 0] |= 0x10000;
                    if (this.ent[eptr + 3] == 2 && this.ent[eptr + 7] != 3) {
                        if ((this.ent[eptr + 0] & 0x20000) != 0) {
                            this.ent[eptr + 7] = 3;
                            this.ent[eptr + 8] = 0;
                            this.animation = 14;
                            this.midlet.playMusic(7);
                            if ((moveright && this.ent[1] > this.ent[eptr + 1]) || (moveleft && this.ent[1] < this.ent[eptr + 1])) {
                                state = 2;
                                figure = 3;
                            } else {
                                state = 3;
                            }
                            PHOVERING = true;
                        }
                    } else if (this.ent[eptr + 3] == 1 && this.ent[eptr + 7] != 2 && this.ent[eptr + 7] != 4) {
                        this.ent[eptr + 7] = 2;
                        this.ent[eptr + 8] = 0;
                        this.animation = 15;
                        this.midlet.playMusic(4);
                        if ((moveleft && this.ent[1] > this.ent[eptr + 1]) || (moveright && this.ent[1] < this.ent[eptr + 1])) {
                            state = 2;
                            figure = 1;
                        } else {
                            state = 1;
                        }
                        PHOVERING = true;
                    }
                }
                if (!PHOVERING) {
                    // AI state machine
                    switch (this.ent[eptr + 7]) {
                        // Idle: a random AI update moves the entity to state 7. A state-7 timeout
                        // goes to state 1 only when field 9 is non-zero.
                        case 0:
                            if ((this.state[0] & 0x200) == 0)
                                this.ent[eptr + 0] &= -257;
                            if (aiupdate) {
                                state = 7;
                                this.ent[eptr + 8] = 0;
                            }
                            if (stateUpdate) {
                                if (this.ent[eptr + 9] != 0)
                                    state = 1;
                                this.ent[eptr + 8] = 0;
                            }
                            break;
                        case 1:
                            this.ent[eptr + 0] |= 0x100;
                            if (this.ent[eptr + 3] == 1 && this.ent[eptr + 16] == 1 && (this.ent[eptr + 0] & 0x2000) == 0) {
                                state = 8;
                                figure = 1;
                            }
                            // The pursuit ends once the entity reaches the same tile column as
                            // record 0's field 10 position, or meets a turn tile ahead, which
                            // drops it to state 0.
                            if (((this.ent[10] >> 8) == (this.ent[eptr + 1] >> 8) || jumpCmd) && this.ent[eptr + 16] != 0) {
                                this.ent[eptr + 8] = 0;
                                state = 0;
                            }
                            // After 40 ticks of state 0 the entity gives up and switches to AI
                            // state 5, playing figure 9 first for model 1.
                            if (this.ent[eptr + 8] > 40 && this.ent[eptr + 16] == 0) {
                                if (this.ent[eptr + 3] == 1) {
                                    state = 9;
                                    figure = 1;
                                } else
                                    state = 1;
                                this.ent[eptr + 7] = 5;
                                this.ent[eptr + 8] = 0;
                            }
                            break;
                        case 2:
                            this.ent[eptr + 0] |= 0x100;
                            if (!inair && !ladder) {
                                if ((this.ent[eptr + 0] & 0x4000) == 0) {
                                    // On flat ground the entity turns at a tile whose flag bit
                                    // blocks its facing direction, bit 1 when facing left and bit
                                    // 2 when facing right.
                                    if ((moveleft && (this.tileFlags[ch] & 1) != 0) || (moveright && (this.tileFlags[ch] & 2) != 0)) {
                                        state = 2;
                                        figure = 1;
                                    }
                                    // At the last flagged tile before an unflagged one, the entity
                                    // looks for any enemies record placed on its own tile. Finding
                                    // one ends the chase in AI state 5; otherwise it turns back.
                                    if ((this.tileFlags[ch] & 0xF) != 0 && (this.tileFlags[ch + dir] & 0xF) == 0) {
                                        boolean fnd = false;
                                        // Walks the 9-int records from the last down to offset 0;
                                        // the loop ends at -9, so enemies.length must be a
                                        // multiple of 9.
                                        int eptr2 = this.enemies.length - 9;
                                        while (eptr2 != -9) {
                                            if ((this.ent[eptr + 1] >> 8) == (this.enemies[eptr2 + 1] >> 8) && (this.ent[eptr + 2] >> 8) == (this.enemies[eptr2 + 2] >> 8)) {
                                                fnd = true;
                                                break;
                                            }
                                            if ((this.ent[eptr + 1] >> 8) == (this.enemies[eptr2 + 5] >> 8) && (this.ent[eptr + 2] >> 8) == (this.enemies[eptr2 + 6] >> 8)) {
                                                fnd = true;
                                                break;
                                            }
                                            eptr2 -= 9;
                                        }
                                        if (fnd) {
                                            this.ent[eptr + 7] = 5;
                                            this.ent[eptr + 8] = 0;
                                            if ((this.ent[eptr + 0] & 0x2000) != 0) {
                                                state = 9;
                                                figure = 1;
                                            } else {
                                                state = 1;
                                                figure = -1;
                                            }
                                        } else {
                                            state = 2;
                                            figure = 1;
                                        }
                                    }
                                }
                            } else {
                                // While climbing or on a ladder tile, figure 4 turns at tiles with
                                // flag 4 and figure 5 at tiles with flag 8. The second test also
                                // turns when the ladder continues but the next tile along it has
                                // no flags.
                                if ((this.ent[eptr + 4] & 255) == 4 && (this.tileFlags[ch] & 4) != 0) {
                                    state = 2;
                                    figure = 5;
                                } else if ((this.ent[eptr + 4] & 255) == 5 && (this.tileFlags[ch] & 8) != 0) {
                                    state = 2;
                                    figure = 4;
                                }
                                if ((this.ent[eptr + 4] & 255) == 4 && lb == 16 && (this.tileFlags[ch] & 0xF) != 0 && (this.tileFlags[ch + dir - this.viewState[11]] & 0xF) == 0) {
                                    state = 2;
                                    figure = 5;
                                } else if ((this.ent[eptr + 4] & 255) == 5 && rb == 16 && (this.tileFlags[ch] & 0xF) != 0 && (this.tileFlags[ch + dir + this.viewState[11]] & 0xF) == 0) {
                                    state = 2;
                                    figure = 4;
                                }
                            }
                            // Flag bit 2 in field 0 is set when the entity was placed on tile 18
                            // or 20, which keeps it from re-entering the same slope straight away.
                            if (platformup && !inair && (this.tileFlags[ch] & 4) != 0 && (this.ent[eptr + 0] & 4) == 0) {
                                if (rb != 16) {
                                    state = 2;
                                    figure = 5;
                                } else {
                                    state = 5;
                                    figure = -1;
                                }
                            } else if (platformdown && !inair && (this.tileFlags[ch] & 8) != 0 && (this.ent[eptr + 0] & 4) == 0) {
                                if (lb != 16) {
                                    state = 2;
                                    figure = 4;
                                } else {
                                    state = 4;
                                    figure = -1;
                                }
                            }
                            // With flag 0x80000 a model without 0x2000 first plays state 8 and
                            // queues state 10. Otherwise state 10 is picked at random after at
                            // least 8 to 13 ticks, as long as figure 15 isn't already playing.
                            if ((this.ent[eptr + 0] & 0x80000) != 0) {
                                if ((this.ent[eptr + 0] & 0x2000) == 0) {
                                    state = 8;
                                    figure = 10;
                                    break;
                                }
                                if (this.ent[eptr + 8] > 8 + this.randomBelow(6) && (this.ent[eptr + 0] & 0x2000) != 0 && (this.ent[eptr + 4] & 255) != 15) {
                                    state = 10;
                                    figure = -1;
                                    if (!inair && !ladder && this.randomBelow(32) > 8)
                                        figure = 1;
                                    this.ent[eptr + 8] = 0;
                                }
                                break;
                            }
                            int dist = this.ent[eptr + 1] - this.ent[1];
                            if (dist < 0)
                                dist = -dist;
                            // The distance is along x only: under 16 * 6 << 3 = 768 units (3
                            // tiles) the entity walks, and over 768 it runs. Past (17 * 6) << 4 =
                            // 1632 units, a bit more than 6 tiles, it gives up when it is in any
                            // state other than 0, 1 or 3.
                            if (dist < this.tileSize * 6 << 3 && (this.ent[eptr + 16] == 3 || this.ent[eptr + 16] == 0)) {
                                state = 1;
                                figure = -1;
                            } else if (dist > this.tileSize * 6 << 3 && (this.ent[eptr + 16] == 1 || this.ent[eptr + 16] == 0)) {
                                state = 3;
                                figure = -1;
                            } else if (dist > (this.tileSize + 1) * 6 << 4) {
                                this.ent[eptr + 7] = 5;
                                this.ent[eptr + 8] = 0;
                                if ((this.ent[eptr + 0] & 0x2000) != 0) {
                                    state = 9;
                                    figure = 1;
                                } else {
                                    state = 1;
                                    figure = -1;
                                }
                            }
                            break;
                        // After 24 ticks this entity takes AI state 6 and sets flag 0x2000000 on
                        // record 0. It also copies its own position into record 0's fields 10 and
                        // 11.
                        case 3:
                            this.ent[eptr + 0] |= 0x100;
                            if (this.ent[eptr + 16] == 0 || this.ent[eptr + 16] == 1) {
                                state = 3;
                            }
                            if (this.ent[eptr + 8] > 24) {
                                this.ent[eptr + 7] = 6;
                                this.ent[eptr + 8] = 0;
                                state = 6;
                                this.ent[0] |= 0x2000000;
                                this.ent[10] = this.ent[eptr + 1];
                                this.ent[11] = this.ent[eptr + 2];
                            }
                            break;
                        case 5:
                            if ((this.ent[eptr + 0] & 0x10000) != 0)
                                this.ent[eptr + 0] &= -65537;
                            if ((this.ent[eptr + 0] & 0x2000) != 0 && this.ent[eptr + 16] != 9) {
                                state = 9;
                                figure = 1;
                            }
                            if (this.ent[eptr + 8] > 240 && (this.state[0] & 0x200) == 0)
                                this.ent[eptr + 0] &= -257;
                            // Fields 10 and 11 each pack a tile: x in bits 8 to 15, y in bits 0 to
                            // 7, and a direction in bit 31. Reaching either of these tiles, or 480
                            // ticks passing, ends state 5 in AI state 0.
                            if (this.ent[eptr + 8] > 480 || (this.ent[eptr + 1] >> 8) == (this.ent[eptr + 10] >> 8 & 255) && this.ent[eptr + 2] >> 8 == (this.ent[eptr + 10] & 255) || (this.ent[eptr + 1] >> 8) == (this.ent[eptr + 11] >> 8 & 255) && this.ent[eptr + 2] >> 8 == (this.ent[eptr + 11] & 255)) {
                                this.ent[eptr + 7] = 0;
                                this.ent[eptr + 8] = 0;
                                state = 0;
                            }
                            break;
                        // A 24-tick pause, after which the entity returns to AI state 5.
                        case 6:
                            this.ent[eptr + 0] |= 0x100;
                            if (this.ent[eptr + 8] > 24) {
                                state = 1;
                                this.ent[eptr + 7] = 5;
                                this.ent[eptr + 8] = 0;
                            }
                            break;
                        case 7:
                            // Model 1 may randomly take state 10 or 2 after 8 ticks, but only from
                            // state 0. After 64 ticks the forced state ends, clearing flag 0x80 so
                            // it can be forced again.
                            if (this.ent[eptr + 3] == 1) {
                                if ((this.ent[eptr + 0] & 0x2000) == 0)
                                    state = 8;
                                if (this.ent[eptr + 8] > 8) {
                                    if (this.randomBelow(16) == 0 && this.ent[eptr + 16] == 0) {
                                        state = 10;
                                    } else if (this.randomBelow(16) == 0 && this.ent[eptr + 16] == 0) {
                                        state = 2;
                                    }
                                }
                            } else if (this.ent[eptr + 3] == 2) {
                                state = 0;
                            }
                            if (this.ent[eptr + 8] > 64) {
                                this.ent[eptr + 0] &= -129;
                                this.ent[eptr + 7] = 5;
                                this.ent[eptr + 8] = 0;
                                if (this.ent[eptr + 3] == 1)
                                    state = 9;
                                else
                                    state = 0;
                            }
                            break;
                    }
                    if (this.ent[eptr + 7] == 0 || this.ent[eptr + 7] == 5) {
                        // For example field 10 = 0x80000305 marks tile (3, 5) with bit 31 set. An
                        // entity facing right that stands there, with field 9 non-zero, turns and
                        // queues state 1.
                        if ((((this.ent[eptr + 10] >> 31) & 1) != (this.ent[eptr + 4] >> 8 & 1) && (this.ent[eptr + 1] >> 8) == (this.ent[eptr + 10] >> 8 & 255) && this.ent[eptr + 2] >> 8 == (this.ent[eptr + 10] & 255)) || ((((this.ent[eptr + 11] >> 31) & 1) != (this.ent[eptr + 4] >> 8 & 1) && (this.ent[eptr + 1] >> 8) == (this.ent[eptr + 11] >> 8 & 255) && this.ent[eptr + 2] >> 8 == (this.ent[eptr + 11] & 255))) && this.ent[eptr + 9] != 0) {
                            state = 2;
                            figure = 1;
                            PHOVERING = true;
                        }
                    }
                    // The queued states 4 and 5 are left alone; otherwise the turn queues figure 3
                    // when the entity was running in state 3, and figure 1 when it was not.
                    if (jumpCmd && this.ent[eptr + 17] != 4 && this.ent[eptr + 17] != 5) {
                        state = 2;
                        if (this.ent[eptr + 16] == 3)
                            figure = 3;
                        else
                            figure = 1;
                    }
                }
                if (!PHOVERING) {
                    boolean tlc = (this.ent[eptr + 0] & 2) != 0;
                    boolean trc = (this.ent[eptr + 0] & 4) != 0;
                    // Field 9 selects the direction of travel on slopes: 1, or AI state 5, treats
                    // rising tiles as climbable when facing left, while 2 mirrors that. In both, a
                    // slope with no ladder continuation in rb or lb becomes a turn.
                    if ((this.ent[eptr + 7] == 0 && this.ent[eptr + 9] == 1) || this.ent[eptr + 7] == 5) {
                        if (moveright) {
                            if (platformup && tlc) {
                                state = 2;
                                figure = 1;
                            }
                            if (platformdown && !inair && !trc) {
                                if (lb != 16) {
                                    state = 2;
                                    figure = 4;
                                } else {
                                    state = 4;
                                }
                            }
                        } else if (moveleft) {
                            if (platformup && !inair && !trc) {
                                if (rb != 16) {
                                    state = 2;
                                    figure = 5;
                                } else {
                                    state = 5;
                                }
                            }
                            if (platformdown && tlc) {
                                state = 2;
                                figure = 1;
                            }
                        }
                    } else if (this.ent[eptr + 7] == 0 && this.ent[eptr + 9] == 2) {
                        if (moveright) {
                            if (platformup && !inair && !trc) {
                                if (rb != 16) {
                                    state = 2;
                                    figure = 5;
                                } else {
                                    state = 5;
                                }
                            }
                            if (platformdown && tlc) {
                                state = 2;
                                figure = 1;
                            }
                        } else if (moveleft) {
                            if (platformup && tlc) {
                                state = 2;
                                figure = 1;
                            }
                            if (platformdown && !inair && !trc) {
                                if (lb != 16) {
                                    state = 2;
                                    figure = 4;
                                } else {
                                    state = 4;
                                }
                            }
                        }
                    }
                    // Bits 1 and 2 last one pass only, except that bit 2 is kept while the entity
                    // is still on a ladder tile.
                    if (tlc) {
                        this.ent[eptr + 0] &= -3;
                    }
                    if (ladder == false && trc) {
                        this.ent[eptr + 0] &= -5;
                    }
                }
                // animation index for each state, per sprite model
                int[][] figureByState = new int[][]{{-1}, {((this.ent[eptr + 0] & 0x2000) != 0 ? 12 : 0), ((this.ent[eptr + 0] & 0x2000) != 0 ? 13 : 1), ((this.ent[eptr + 0] & 0x2000) != 0 ? 14 : 2), 3, 4, 5, -1, 10, 11, 18, 15}, {0, 1, 2, 3, 4, 5, 10, 0, -1, -1, -1}};
                boolean figureChange = false;
                // With bit 0 set, a walk or run request becomes a climb in state 4 or 5 whenever
                // the ladder continues in the matching direction.
                if (inair && (state == 1 || state == 3)) {
                    if (upCmd)
                        state = 4;
                    else if (dwnCmd)
                        state = 5;
                }
                // A new state takes effect only when it differs from field 16 and maps to a figure
                // other than -1. The figure chosen with it is queued in field 17.
                if (state != -1 && figureByState[this.ent[eptr + 3]][state] != -1) {
                    if (this.ent[eptr + 16] != state) {
                        this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | figureByState[this.ent[eptr + 3]][state];
                        figureChange = true;
                        this.ent[eptr + 16] = state;
                        this.ent[eptr + 17] = figure;
                    }
                }
                // Field 16 is -1 only after a one-shot figure ends. The queued state then becomes
                // current and field 17 is cleared, so each queued state runs once.
                if (this.ent[eptr + 16] == -1 && this.ent[eptr + 17] != -1 && figureByState[this.ent[eptr + 3]][this.ent[eptr + 17]] != -1) {
                    if (inair && (this.ent[eptr + 17] == 1 || this.ent[eptr + 17] == 3)) {
                        if (upCmd)
                            this.ent[eptr + 17] = 4;
                        else if (dwnCmd)
                            this.ent[eptr + 17] = 5;
                    }
                    this.ent[eptr + 4] = this.ent[eptr + 4] & -256 | figureByState[this.ent[eptr + 3]][this.ent[eptr + 17]];
                    figureChange = true;
                    this.ent[eptr + 16] = this.ent[eptr + 17];
                    this.ent[eptr + 17] = -1;
                }
                if (figureChange) {
                    {
                        // A changed figure always restarts at frame 0. Figure 10 also starts in
                        // forward play by setting its direction flag.
                        this.ent[eptr + 5] = 0;
                        if (this.ent[eptr + 3] == 1) {
                            if ((this.ent[eptr + 4] & 255) == 10)
                                this.ent[eptr + 0] |= 2048;
                        } else if (this.ent[eptr + 3] == 2)
                            if ((this.ent[eptr + 4] & 255) == 10)
                                this.ent[eptr + 0] |= 0x40000;
                        // Starting a climb from the ground sets bit 0 and moves x within the tile
                        // to 0 or 240 (60 * 4). State 4 facing left uses 240 and facing right uses
                        // 0, and state 5 is the mirror of that.
                        if (this.ent[eptr + 16] == 4 && !inair) {
                            this.ent[eptr + 0] |= 1;
                            this.ent[eptr + 1] = (this.ent[eptr + 1] & (0xFFFFFFFF << 8)) + ((this.ent[eptr + 4] >> 8) & 1) * 60 * 4;
                        }
                        if (this.ent[eptr + 16] == 5 && !inair) {
                            this.ent[eptr + 0] |= 1;
                            this.ent[eptr + 1] = (this.ent[eptr + 1] & (0xFFFFFFFF << 8)) + (1 - ((this.ent[eptr + 4] >> 8) & 1)) * 60 * 4;
                        }
                    }
                }
                // Walking in figure 1 over tiles 17 to 20 holds y at offset 224 (16 * 14) in the
                // tile.
                if ((this.ent[eptr + 4] & 255) == 1 && (this.data[ch] == 18 || this.data[ch] == 20 || this.data[ch] == 17 || this.data[ch] == 19))
                    this.ent[eptr + 2] = (this.ent[eptr + 2] & (0xFFFFFFFF << 8)) + 16 * 14;
                int laddery = this.ent[eptr + 2];
                // Tile codes 0 to 15 set the surface offset to (14 - code) * 16. Code 0 gives 224,
                // code 14 gives 0 and code 15 gives -16, just inside the tile above. Tiles 18 and
                // 20 use 224 only in figure 1, and other codes leave y unchanged.
                if (this.data[ch] <= 15)
                    laddery = (this.ent[eptr + 2] & (0xFFFFFFFF << 8)) + (14 - this.data[ch]) * 16;
                else if ((this.ent[eptr + 4] & 255) == 1 && (this.data[ch] == 18 || this.data[ch] == 20))
                    laddery = (this.ent[eptr + 2] & (0xFFFFFFFF << 8)) + 16 * 14;
                if (this.data[ch] <= 15 || this.data[ch] == 18 || this.data[ch] == 20)
                    this.ent[eptr + 2] = laddery;
            }
        }
    }
}
