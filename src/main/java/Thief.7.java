/*
 * Holds the game's shared static state (the flat entity array, tile map, view slots and key
 * tables) and the per-frame logic that steps entity values. `stepChannel` and `stepTimer` read and
 * write entity slots at a base offset `ent`; entity 0 is the one at offset 0, and `viewState[11]`
 * is taken as the map row width. Key events pass through `setKeyState` into
 * `keyHeld`/`keyJustPressed`, and `updateKeys` later copies them into `ThiefMIDlet.keyDown` before
 * repainting.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends Canvas {
    // Formats a number of seconds as mm:ss
    public static final String formatTime(int sec) {
        // For example, 125 gives min 2 and sec 5, so the result is "02:05"; 6000 seconds gives a
        // three-digit minute field.
        int min = sec / 60;
        sec -= min * 60;
        return twoDigits(min) + (char) ':' + twoDigits(sec);
    }
    public static final String twoDigits(int num) {
        // Negative values become "00" rather than a signed string.
        return (num < 10) ? ((num < 0) ? "00" : ("0" + num)) : ("" + num);
    }

    // Moves the low byte of the entity's value 16 steps towards the target in its high byte,
    // the target being chosen from the terrain below the entity
    public void stepChannel(int ent) {
        // The high byte of `anim` holds the target and the low byte holds the current value.
        int anim = Thief.entities[ent + 14];
        if (ent == 0 && (Thief.entities[0] & 2048) != 0) {
            anim = Thief.viewState[28];
        }

        int gx = (Thief.entities[ent + 1] >> 8);
        int gy = (Thief.entities[ent + 2] >> 8);
        int cellIdx = gx + Thief.viewState[11] * gy;
        // Terrain is read from the cell one row above, since `viewState[11]` is subtracted from
        // the index.
        int groundTerrain = Thief.tileTypes[cellIdx - Thief.viewState[11]] & 255;

        if (ent == 0 && (Thief.entities[0] & 2048) != 0) {
            // With flag 2048, entity 0 takes its position from `viewState[14]`/`[15]` and reads
            // that cell itself, with no row offset.
            groundTerrain = Thief.tileTypes[(Thief.viewState[14] >> 8) + Thief.viewState[11] * (Thief.viewState[15] >> 8)] & 255;
        }

        // Flag 134217728 on entity 0 zeroes the target for every entity; other terrain codes keep
        // the existing target.
        if ((Thief.entities[0] & 134217728) != 0) {
            anim &= 255;
        } else if (groundTerrain == 0) {
            anim &= 255;
        } else if (groundTerrain == 240) {
            anim = (anim & 255) | 49152;
        } else if (groundTerrain == 241) {
            anim = (anim & 255) | 32768;
        } else if (groundTerrain == 242) {
            anim = (anim & 255) | 16384;
        }

        // For example, a low byte of 0x20 with a target of 0x80 becomes 0x30, keeping the high
        // byte.
        if ((anim & 255) < ((anim >> 8) & 255)) {
            anim = (anim & 0xff00) | ((anim + 16) & 255);
        } else if ((anim & 255) > ((anim >> 8) & 255)) {
            anim = (anim & 0xff00) | ((anim - 16) & 255);
        }

        if (ent == 0 && (Thief.entities[0] & 2048) != 0) {
            Thief.viewState[28] = anim;
        } else {
            Thief.entities[ent + 14] = anim;
        }
    }

    // Subtracts delta from the timer in the high half of the entity's slot 15; returns true when it runs out
    public boolean stepTimer(int ent, int delta) {
        // This is 1 when bit 256 of slot 4 matches entity 0's slot 4.
        int moveStatus = (Thief.entities[4] & 256) == (Thief.entities[ent + 4] & 256) ? 1 : 0;
        boolean justExpired = false;

        // The random draw happens before the flag-64 check, so it consumes randomness even when
        // the method returns early. Type 2 always quadruples delta; type 1 does so 44 times in 64.
        if (moveStatus != 0 && (Thief.entities[ent + 3] == 2 || (Thief.entities[ent + 3] == 1 && Thief.randomBelow(64) < 44))) {
            delta <<= 2;
        }

        if ((Thief.entities[ent + 0] & 64) != 0) {
            return false;
        }

        // The timer is the high 16 bits of slot 15. For example, 0x00050003 with delta 2 gives 3,
        // and with the quadrupled delta 8 gives -3, which counts as expired.
        int timer = (Thief.entities[ent + 15] >> 16) - delta;
        if (timer <= 0) {
            if (Thief.entities[ent + 3] == 1 && (Thief.entities[ent + 0] & 8192) != 0) {
                Thief.entities[ent + 4] = (Thief.entities[ent + 4] & -256) | 17;
            } else {
                Thief.entities[ent + 4] = (Thief.entities[ent + 4] & -256) | 9;
            }
            // Flag 64 makes every later call return false until something clears it.
            Thief.entities[ent + 0] = Thief.entities[ent + 0] | 64;
            timer = 0;
            justExpired = true;
        } else {
            if (Thief.entities[ent + 3] == 1 && (Thief.entities[ent + 0] & 8192) != 0) {
                Thief.entities[ent + 4] = (Thief.entities[ent + 4] & -256) | 16;
            } else {
                Thief.entities[ent + 4] = (Thief.entities[ent + 4] & -256) | 8;
            }
            Thief.entities[ent + 0] = Thief.entities[ent + 0] & -65537;
            Thief.entities[ent + 0] = Thief.entities[ent + 0] | 256;
            if (Thief.entities[ent + 3] == 2) {
                Thief.entities[ent + 0] = Thief.entities[ent + 0] | 131072;
            } else {
                Thief.entities[ent + 7] = 2;
                if (moveStatus != 0) {
                    Thief.entities[ent + 16] = -1;
                    Thief.entities[ent + 17] = 2;
                } else {
                    Thief.entities[ent + 16] = 0;
                }
            }
        }

        // Only the high half is rewritten; the low 16 bits of slot 15 are kept.
        Thief.entities[ent + 15] = (int) ((timer << 16) + (Thief.entities[ent + 15] & 65535));
        Thief.entities[ent + 5] = 0;
        return justExpired;
    }

    // Integer square root by Newton's method
    static int isqrt(int dist) {
        int di = dist;
        if (dist > 0) {
            int dvi;
            do {
                dvi = di;
                // For example, 10 goes 10, 5, 3, then 3 again, so the loop stops and returns 3.
                // Non-positive input is returned unchanged.
                di = (dvi + ((dist) / dvi)) >> 1;
            } while (di < dvi && di > 0);
            return di;
        } else {
            return di;
        }
    }

    static boolean inMenu;
    static boolean dead;
    static boolean dirty;
    static boolean stateChanged;
    static boolean actionPending;
    static int[] viewState = new int[29];
    static Random random = new Random();

    static int randomBelow(int end) {
        // Masking to 24 bits keeps the value non-negative; `end` must be positive or the modulo
        // throws.
        return (random.nextInt() & 16777215) % end;
    }

    static ThiefMIDlet midlet;

    public void paint(Graphics g) {
        midlet.paint(g);
    }
    static boolean isRunning;
    static boolean isDirty;
    static byte[][] hudData;
    static Image[] images;
    static int[] cellFlags;
    static byte[] tileTypes;
    static boolean dashRight;
    static int[] entities;

    public boolean keyHeld[];
    public boolean keyJustPressed[];

    public void updateKeys() {
        // A just-pressed slot sets `keyDown` and clears its own flag. A slot with `keyHeld` set
        // clears `keyDown`; otherwise `keyDown` keeps its last value.
        for (int i = 0; i < 19; i++) {
            if (keyJustPressed[i]) {
                keyJustPressed[i] = false;
                ThiefMIDlet.keyDown[i] = true;
            } else if (keyHeld[i]) {
                ThiefMIDlet.keyDown[i] = false;
            }
        }

        repaint();
    }

    public void resetInput() {
        for (int i = 0; i < 19; i++) {
            keyJustPressed[i] = false;
            keyHeld[i] = false;
            ThiefMIDlet.keyDown[i] = false;
        }

        // `isDirty` is the only flag left true.
        inMenu = dead = dirty = stateChanged = actionPending = isRunning = false;
        isDirty = true;
    }

    // Maps a key code to one of 19 key slots and records its state
    void setKeyState(int keyCode, boolean r) {
        int bit = -1;

        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            bit = keyCode - Canvas.KEY_NUM0;
        } else if (keyCode == Canvas.KEY_STAR) {
            bit = 11;
        } else if (keyCode == Canvas.KEY_POUND) {
            bit = 10;
        } else if (keyCode == -22 || keyCode == 22) {
            bit = 18;
        } else if (keyCode == -21 || keyCode == 21) {
            bit = 17;
        } else {
            // If `getGameAction` throws, the raw key code is compared against the action constants
            // instead.
            int action = keyCode;
            try {
                action = getGameAction(keyCode);
            } catch (Exception swallow) {
            }

            if (action == Canvas.UP) {
                bit = 12;
            } else if (action == Canvas.LEFT) {
                bit = 14;
            } else if (action == Canvas.RIGHT) {
                bit = 15;
            } else if (action == Canvas.DOWN) {
                bit = 13;
            } else if (action == Canvas.FIRE) {
                bit = 16;
            }
        }

        if (bit != -1) {
            // Because `keyHeld` is set to the inverse of `r`, a call from `keyPressed` leaves it
            // false, while a call from `keyReleased` sets it true and records the slot.
            keyHeld[bit] = !r;

            if (r) {
                keyJustPressed[bit] = true;
            }

            if (keyHeld[bit]) {
                // `keyHistory` is a ring buffer: `keyIndex` advances and wraps at its length
                // before the write.
                midlet.keyIndex = (midlet.keyIndex + 1) % midlet.keyHistory.length;
                midlet.keyHistory[midlet.keyIndex] = bit;
            }
        }
    }

    protected void keyPressed(int kc) {
        setKeyState(kc, true);
    }

    protected void keyReleased(int kc) {
        setKeyState(kc, false);
    }
}
