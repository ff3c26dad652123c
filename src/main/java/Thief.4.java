/*
 * A game canvas that keeps most of its state in shared static arrays, mainly vars, status and
 * levelInfo, and reads and writes them from every method. status[11] holds the current mode:
 * toggleView, showMainMenu and openDialog set it, and showMessage reads it. Drawing works on
 * packed tile ids and per-frame geometry tables. Menu and popup text is built as TextWidget
 * objects in ThiefMIDlet.sprites. animFrame and the two-nibble frame indices are moved by small
 * step methods.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends Canvas {
    static Random random = new Random();

    static ThiefMIDlet midlet;

    static int[] vars = new int[29];

    static boolean running;

    static boolean paused;

    static boolean soundEnabled;

    static boolean loaded;

    static boolean redraw;

    static TextWidget popup;

    static Image[] images;

    static Image[][] tileImages;

    /**
     * Per tile: byte 0 is the width and byte 1 the height, then four bytes (sx, sy, sw, sh) for
     * each frame.
     */
    static byte[][] frameData;

    static byte[][] animTables;

    static int[] tileIds;

    static int[] tileOffsets;

    static int[] markers;

    /**
     * Silhouette tables: eight bytes per frame, holding two rectangles as x, y, w, h.
     */
    static byte[][] dataChunks;

    /**
     * World coordinates are scaled by this value and shifted right by 8, so 512 with 16 gives 32
     * pixels.
     */
    static int tileSize = 16;

    static int[] status;

    static int[] levelInfo;

    static byte animFrame;

    static int menuIndex;

    static byte[] costs;

    int mapWidth;
    int mapHeight;
    int dx;
    int dy;
    /**
     * Row-major cells; the low 7 bits hold a value and bit 7 is the mark that markCells sets.
     */
    byte[] mapPixels;
    static byte[] amounts;
    static int ammo;

    /**
     * The low byte picks a 16-pixel column and bits 8-15 pick a row image in tileImages[13]. For
     * example 0x0203 draws row 2 at x-48, so with the clip on only column 3 shows at x. Anchor 20
     * is TOP|LEFT.
     */
    public void drawIcon(Graphics g, int id, int x, int y, boolean useClip) {
        int idx = id & 0xff;
        int row = (id >> 8) & 0xff;
        if (useClip) {
            midlet.setClipRect(g, x, y, 16, 16);
        }
        g.drawImage(tileImages[13][row], x - idx * 16, y, 20);
    }

    public void drawTile(Graphics g, int silhouetteIndex, int tileId, int animState, int originX,
                    int originY, int worldX, int worldY, boolean mirrored, int shade,
                    int zOff, int shiftX, int shiftY) {
        // Bit 7 of animState flips mirroring and the low 7 bits are a 1-based frame. For example
        // 0x83 flips mirroring and reads frame 2 at bytes 10-13.
        if ((animState & 0x80) != 0) mirrored = !mirrored;
        int frame = (animState & 0x7f) - 1;
        int sx = frameData[tileId][2 + frame * 4];
        int sy = frameData[tileId][2 + frame * 4 + 1] + zOff;
        int sw = frameData[tileId][2 + frame * 4 + 2];
        int sh = frameData[tileId][2 + frame * 4 + 3];
        // The sprite is anchored at its horizontal centre and 2 pixels above its bottom edge.
        int baseX = (worldX * tileSize >> 8) - (frameData[tileId][0] >> 1) + originX;
        int baseY = (worldY * tileSize >> 8) - (frameData[tileId][1] - 2) + originY;
        // Visible band of the screen lies between y = 40 and y = 152
        int clipY = 40 > baseY + shiftY ? 40 : baseY + shiftY;
        // If the bottom edge passes 152 the height is cut to 152 - top. A negative result means
        // the sprite starts below the band, so nothing is drawn.
        int visH = 152 > (baseY + shiftY) + frameData[tileId][1] ? frameData[tileId][1] : 152 - (baseY + shiftY);
        if (visH < 0) return;
        byte[] silh = dataChunks[silhouetteIndex];
        // The shade rectangles are drawn only for even tile ids. When mirrored, each x is
        // reflected as width - (x + w).
        if (silh != null && (tileId & 1) == 0) {
            // Grey shade built from the low byte of the shade value
            g.setColor(-16777216 | ((shade & 0xff) << 16) | ((shade & 0xff) << 8) | (shade & 0xff));
            int dw = mirrored ? frameData[tileId][0] - (silh[frame * 8] + silh[frame * 8 + 2]) : silh[frame * 8];
            g.fillRect(baseX + dw, baseY + silh[frame * 8 + 1], silh[frame * 8 + 2], silh[frame * 8 + 3]);
            dw = mirrored ? frameData[tileId][0] - (silh[frame * 8 + 4] + silh[frame * 8 + 6]) : silh[frame * 8 + 4];
            g.fillRect(baseX + dw, baseY + silh[frame * 8 + 5], silh[frame * 8 + 6], silh[frame * 8 + 7]);
        }
        midlet.setClipRect(g, baseX + shiftX, clipY, frameData[tileId][0], visH);
        if (mirrored) {
            // The source x is reflected within the frame width to match drawRegion transform 2,
            // which is the horizontal mirror.
            sx = frameData[tileId][0] - sx - sw;
        }
        g.drawRegion(tileImages[tileId][frame], 0, 0, sw, sh, mirrored ? 2 : 0,
                baseX + sx + shiftX, baseY + sy + shiftY, 20);
    }

    public void toggleView() {
        // Calls must alternate. The first saves vars[9] and vars[10] into vars[14] and vars[15],
        // and the next one restores them.
        if (status[11] != 1) {
            clampScroll();
            vars[14] = vars[9];
            vars[15] = vars[10];
            vars[9] = levelInfo[1] - 5632;
            if (vars[9] < 0) {
                vars[9] = 0;
            }
            vars[10] = 0;
            status[11] = 1;
        } else {
            vars[9] = vars[14];
            vars[10] = vars[15];
            status[11] = 0;
        }
        resetInput();
    }

    public void clampScroll() {
        // The upper bounds are applied before the lower ones, so a map narrower than 17 (width 10
        // gives -7) ends at 0.
        int d = this.mapWidth - 17;
        if (this.dx > d) {
            this.dx = d;
        }
        int d2 = this.mapHeight - 15;
        if (this.dy > d2) {
            this.dy = d2;
        }
        if (this.dx < 0) {
            this.dx = 0;
        }
        if (this.dy < 0) {
            this.dy = 0;
        }
    }

    public void markCells(int mask) {
        boolean first = true;
        int idx = 0;
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                // The mask is compared against the low 7 bits, so cells already marked still
                // match.
                if ((this.mapPixels[idx] & 127) == mask) {
                    this.mapPixels[idx] |= 128;
                    if (first) {
                        // Only the first match in scan order moves the view, centred 8 left and 7
                        // up and not clamped. With no match dx and dy keep their values.
                        this.dx = x - 8;
                        this.dy = y - 7;
                        first = false;
                    }
                }
                idx++;
            }
        }
    }

    public void showMainMenu(boolean showText) {
        onEnter();
        // Slots 0-4 are refilled here and in buildMenuItems, so sprites needs a length of at least
        // 5.
        for (int i = 0; i < ThiefMIDlet.sprites.length; i++) {
            ThiefMIDlet.sprites[i] = null;
        }
        int i2 = 0;
        while (i2 < 2) {
            ThiefMIDlet.sprites[i2] = new TextWidget(midlet);
            ThiefMIDlet.sprites[i2].setStringRes(126 + i2, 4, 0, 44 + 44);
            ThiefMIDlet.sprites[i2].color = 11171839;
            i2++;
        }
        ThiefMIDlet.sprites[i2] = new TextWidget(midlet);
        ThiefMIDlet.sprites[i2].setStringRes(126 + i2, 4, 0, 58);
        ThiefMIDlet.sprites[i2].color = 11171839;
        ThiefMIDlet.font.stringWidth(new StringBuffer().append("000").append(midlet.getString(129)).toString());
        menuIndex = 0;
        buildMenuItems();
        status[11] = 6;
        // The popup appears only when the caller asks for it and bit 16 of status[0] is set.
        if (showText && (status[0] & 16) != 0) {
            popup = new TextWidget(midlet);
            popup.setStringRes(136, 1, 3, 176 - 32);
        }
    }

    public void buildMenuItems() {
        int firstStr = 104 + menuIndex;
        int secondStr = 130 + menuIndex;
        // Index 6 breaks the 104+i and 130+i string pattern and uses 141/142 instead.
        if (menuIndex == 6) {
            firstStr = 141;
            secondStr = 142;
        }
        ThiefMIDlet.sprites[3] = new TextWidget(midlet);
        String s = midlet.getString(firstStr);
        // Each menu entry uses two bytes in costs, and only the first is read here. -1 means no
        // cost suffix. For example a cost of 5 gives "name (5)".
        if (costs[menuIndex << 1] != -1) {
            s = new StringBuffer().append(s).append(" (").append(costs[menuIndex << 1]).append(")").toString();
        }
        ThiefMIDlet.sprites[3].setText(s, 4, 0, 100);
        ThiefMIDlet.sprites[3].color = 15658717;
        ThiefMIDlet.sprites[4] = new TextWidget(midlet);
        ThiefMIDlet.sprites[4].setStringRes(secondStr, 1, 0, 176);
        ThiefMIDlet.sprites[4].color = 15658717;
    }

    public void openDialog() {
        status[11] = 2;
        buildListMenu(-1);
    }

    public boolean isLocked() {
        return (status[0] & 128) != 0;
    }

    public void recordStat(int i) {
        // High bytes 2-7 with a zero low byte go to amounts[9..14], and high byte 0 indexes
        // amounts by its low byte.
        if ((i >> 8) >= 2 && (i >> 8) <= 7 && (i & 255) == 0) {
            amounts[((i >> 8) - 2) + 9]++;
        } else if ((i >> 8) == 0) {
            amounts[i & 255]++;
        } else if (i == 2050) {
            // Only the high nibble of levelInfo[15] is incremented; the low nibble is kept. ammo
            // mirrors the new count.
            int low = levelInfo[15] & 15;
            int high = (levelInfo[15] & 240) >> 4;
            high++;
            levelInfo[15] = (high << 4) + low;
            ammo = high;
        }
    }

    public void showMessage(int id) {
        popup = new TextWidget(midlet);
        popup.setIconId(id);
        String msg = null;
        // The high byte selects which string family is used and the low byte offsets within it. In
        // family 0 the prefix is string 103 while in mode 7 and string 102 otherwise.
        switch (id >> 8) {
            case 0:
                msg = new StringBuffer().append(midlet.getString(status[11] == 7 ? 103 : 102)).append(" ").append(midlet.getString(80 + (id & 255))).toString();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                msg = new StringBuffer().append(midlet.getString(101)).append(" ").append(midlet.getString(74 + ((id >> 8) - 2))).append(" ").append(midlet.getString(68 + (id & 255))).toString();
                break;
            case 8:
                msg = new StringBuffer().append(midlet.getString(102)).append(" ").append(midlet.getString(88 + (id & 255))).toString();
                break;
            case 9:
                msg = new StringBuffer().append(midlet.getString(102)).append(" ").append(midlet.getString(91 + (id & 255))).toString();
                break;
            case 10:
                msg = new StringBuffer().append(midlet.getString(102)).append(" ").append(midlet.getString(94 + (id & 255))).toString();
                break;
        }
        popup.setText(msg, 1, 3, 176 - 32);
    }

    public void advanceAnim() {
        // The low 2 bits hold the state. State 0 makes two separate randomBelow draws, state 1
        // waits for stateTicks to reach a multiple of 8, and state 2 counts steps in the upper
        // bits.
        switch (animFrame & 3) {
            case 0:
                if (randomBelow(64) < 4) {
                    animFrame = 1;
                    return;
                } else if (randomBelow(64) < 8) {
                    animFrame = 2;
                    return;
                } else {
                    return;
                }
            case 1:
                if ((ThiefMIDlet.stateTicks & 7) == 0) {
                    animFrame = 0;
                    return;
                }
                return;
            case 2:
                // Upper bits count the steps of this animation
                animFrame += 4;
                // Starting from 2, the value goes 6, 10, 14 and then 18, whose upper bits equal 4,
                // so state 2 lasts four calls.
                if (animFrame >> 2 == 4) {
                    animFrame = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public int stepForward(byte[][] data, int idx, int frame) {
        // The high and low nibbles move independently up to the lengths of the paired arrays minus
        // 1. Once both limits are reached the value wraps to 0. With lengths 3 and 5 the sequence
        // is 0x00, 0x11, 0x22, 0x23, 0x24, 0x00.
        int a = (frame >> 4) & 15;
        int b = frame & 15;
        int c = data[(idx & 255) << 1].length - 1;
        int d = data[((idx & 255) << 1) + 1].length - 1;
        if (a == c && b == d) {
            b = 0;
            a = 0;
        } else {
            if (a < c) {
                a++;
            }
            if (b < d) {
                b++;
            }
        }
        return ((a & 15) << 4) | (b & 15);
    }

    public int stepBack(byte[][] data, int idx, int frame) {
        int a = (frame >> 4) & 15;
        int b = frame & 15;
        // Only the larger nibble is lowered, or both when they are equal. From 0x00 both wrap to
        // 15, giving 0xFF, which is not checked against data.
        if (a > b) {
            a--;
        } else if (a < b) {
            b--;
        } else {
            a--;
            b--;
        }
        return ((a & 15) << 4) | (b & 15);
    }

    public int maxIndex(byte[][] data, int idx) {
        // Packs the same two limits that stepForward wraps at. Arrays longer than 16 are cut to 4
        // bits by the mask.
        return ((data[(idx & 255) << 1].length - 1 & 15) << 4) | (data[((idx & 255) << 1) + 1].length - 1 & 15);
    }
}
