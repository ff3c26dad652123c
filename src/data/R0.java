/*
 * /r0 (71912 bytes): the splash art, the key map, the play tables and every image that
 * Thief.loadImages builds. Offsets are the ones ThiefMIDlet and Thief read; the free areas
 * between them hold the sprite sets and the loose PNGs that spriteOffsets and imageRanges point at.
 */
class R0 {
    static final byte[] R = new byte[71912];

    /** Free areas, in order: [start, end) pairs. */
    static final int[] FREE = {2261, 54334, 54682, 55595, 55731, 68647};
    static int area, cursor = FREE[0];

    /** Places data in the next free area that holds it and returns its offset. */
    static int place(byte[] data) {
        while (cursor + data.length > FREE[area * 2 + 1]) {
            area++;
            cursor = FREE[area * 2];
        }
        MakeData.put(R, cursor, data);
        cursor += data.length;
        return cursor - data.length;
    }

    /*
     * Key map: keyMap[slot] is the key (0-9 digits, 10 '#', 11 '*', 12-15 up/down/left/right,
     * 16 fire) that acts as that slot.
     */
    static final byte[] KEY_MAP = MakeData.b(
            2,   // 0: up; menus move up, play cycles the item
            8,   // 1: down
            4,   // 2: left
            6,   // 3: right
            5,   // 4: confirm
            0,   // 5: action: rest and hide
            1,   // 6: left, climbs up on stairs
            3,   // 7: right, climbs up on stairs
            7,   // 8: left, climbs down on stairs
            9,   // 9: right, climbs down on stairs
            0);  // 10: no reader

    /*
     * Sprite sets (loadFrames): spriteOffsets[i] points at set i. Each actor is drawn as a lower body
     * (set 2 * type + 1) and an upper body (set 2 * type) in a cell of CELL_W x CELL_H pixels
     * anchored at its feet. Frames are 16 x 16 and flat.
     */
    static final int CELL_W = 32, CELL_H = 32, FRAMES = 5;

    /** A set of flat frames; frame f is drawn in colour rgb[f % rgb.length]. */
    static byte[] spriteSet(int cellW, int cellH, int frameY, int fw, int fh, int... rgb) {
        MakeData.Out o = new MakeData.Out().u16(FRAMES).u8(cellW).u8(cellH);
        for (int f = 0; f < FRAMES; f++) o.u8((cellW - fw) / 2).u8(frameY).u8(fw).u8(fh);
        o.u8(1 + rgb.length).u8(0).u8(0).u8(0);   // colour 0 is transparent
        for (int c : rgb) o.u8(c >> 16).u8(c >> 8).u8(c);
        for (int f = 0; f < FRAMES; f++) {
            byte[] rows = MakeData.flatRows(fw, fh, 4, 1 + f % rgb.length);
            o.u32(rows.length).bytes(rows);
        }
        return o.get();
    }

    /*
     * Animation tables, one per entity type: list 2a holds the lower-body frame codes of
     * animation a and list 2a+1 the upper-body codes (code c draws frame c - 1). Every list is
     * two frames long except where the play code steps further: walking and climbing stop on
     * the fourth upper frame, and a guard looks back on the fifth frame of animation 10.
     */
    static byte[] animTable(int anims, int[][] longer) {
        byte[][] lists = new byte[anims * 2][];
        for (int i = 0; i < lists.length; i++) lists[i] = MakeData.b(1, 2);
        for (int[] l : longer) {
            byte[] codes = new byte[l[1]];
            for (int k = 0; k < codes.length; k++) codes[k] = (byte) (1 + k % 4);
            lists[l[0]] = codes;
        }
        return MakeData.byteArrays(lists);
    }

    static final byte[] PLAYER_ANIMS = animTable(33, new int[][] {
            {2, 4}, {3, 4},      // 1: walk
            {6, 4}, {7, 4},      // 3: run
            {8, 4}, {9, 4},      // 4: climb up
            {10, 4}, {11, 4},    // 5: climb down
            {22, 4}, {23, 4},    // 11: sneak walk
    });
    static final byte[] GUARD_ANIMS = animTable(19, new int[][] {
            {2, 4}, {3, 4},      // 1: walk
            {6, 4}, {7, 4},      // 3: run
            {21, 5},             // 10: look around, upper body
            {27, 4}, {26, 4},    // 13: walk
            {31, 4},             // 15: strike, upper body
    });
    static final byte[] CIVILIAN_ANIMS = animTable(11, new int[][] {
            {2, 4}, {3, 4},      // 1: walk
            {6, 4}, {7, 4},      // 3: run
    });

    /** Hit boxes per lower-body frame code: (x offset, width) in pixels inside the cell, the middle 14. */
    static byte[] hitBoxes(int pairs) {
        byte[] h = new byte[pairs * 2];
        for (int i = 0; i < pairs; i++) {
            h[2 * i] = (byte) ((CELL_W - 14) / 2);
            h[2 * i + 1] = 14;
        }
        return h;
    }

    /** Loot value of each pickup kind: family 2..7 times item 0..5; item 0 is a key. */
    static byte[] lootValues() {
        byte[] v = new byte[36];
        for (int f = 0; f < 6; f++)
            for (int item = 1; item < 6; item++) v[f * 6 + item] = (byte) (60 - 8 * f + 10 * item);
        return v;
    }

    /** A palette of n colours after the transparent index 0, every one a shade of rgb. */
    static byte[] palette(int n, int rgb) {
        MakeData.Out o = new MakeData.Out().u8(0).u8(0).u8(0);
        for (int i = 1; i <= n; i++) {
            int s = 0x40 + 0xbf * i / n;
            o.u8((rgb >> 16 & 0xff) * s >> 8).u8((rgb >> 8 & 0xff) * s >> 8).u8((rgb & 0xff) * s >> 8);
        }
        return o.get();
    }

    /** A 4-bit strip of 16 x 16 cells, cell k filled with index k + 1. */
    static byte[] cells4(int count) {
        int w = 16 * count, rowBytes = w / 2;
        byte[] rows = new byte[rowBytes * 16];
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < w; x += 2) {
                int c = 1 + x / 16;
                rows[y * rowBytes + x / 2] = (byte) (y == 0 || y == 15 ? 0 : c << 4 | c);
            }
        return rows;
    }

    /** Loose images, spriteImages[13][slot], as the drawing code sizes them. */
    static byte[] looseImage(int slot) {
        switch (slot) {
            case 0: return MakeData.strip(16, 16, 0x6688aa, 0xaaaaaa, 0x4488ff, 0xffcc44, 0x8844cc,
                    0xff4444, 0x88cc88, 0xcccc44, 0x44cccc);     // items 0..8
            case 1: return MakeData.strip(16, 16, 0x999999, 0x6699cc, 0x99cc66, 0xcc9966,
                    0xcc66cc, 0x66cccc, 0xcccc66, 0x9966cc, 0x669966);   // context actions
            case 8: return MakeData.strip(16, 16, 0xeeeecc, 0xddddbb, 0xccccaa);
            case 9: return MakeData.strip(16, 16, 0xccaa88, 0xbb9977, 0xaa8866);
            case 10: return MakeData.strip(16, 16, 0x88aacc, 0x7799bb, 0x6688aa);
            case 13: case 14: case 15: case 16: case 17: case 18:
                return MakeData.flat(81, 30, 0x303060 + 0x101000 * (slot - 13));   // portraits
            case 19: return MakeData.flat(10, 10, 0xffcc00);      // menu bullet
            case 20: return MakeData.strip(8, 16, 0x333333, 0x666666, 0x999999, 0x446644,
                    0x664444, 0x444466, 0x888844, 0x448888, 0x884488, 0x222222, 0x555555,
                    0x777777, 0x339933, 0x993333, 0x333399, 0xcccccc, 0xaaaa55, 0x55aaaa,
                    0xaa55aa, 0x000000, 0x999999, 0x777777, 0x555555, 0x333333, 0x111111,
                    0xeeeeee);                                        // minimap cells
            case 24: return MakeData.frame(176, 40, 0x8888aa);    // top bar
            case 25: return MakeData.frame(176, 52, 0x8888aa);    // bottom panel
            case 26: case 27: case 28: case 29: return MakeData.flat(6, 6, 0x999999);   // popup corners
            case 30: return MakeData.flat(8, 6, 0xcc3333);        // health segment
            case 31: return MakeData.frame(56, 56, 0x222222);     // darkness mask
            case 32: return MakeData.strip(20, 22, 0x777777, 0xaaaa44, 0xcccc66, 0xeeee88,
                    0xffffaa, 0x44aa44);                          // lock pins
            case 33: return MakeData.flat(80, 36, 0x665544);      // lock body
            case 34: return MakeData.strip(8, 8, 0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0xffffff);
            case 37: return MakeData.frame(64, 64, 0x6666aa);     // screen frame sheet
            case 38: return MakeData.flat(55, 55, 0x554433);      // shop portrait
            case 39: return MakeData.strip(19, 15, 0x886655, 0x997766, 0xaa8877, 0xbb9988);
            case 40: return MakeData.frame(150, 100, 0xaaaacc);   // shop panel
            case 41: return MakeData.strip(20, 20, 0x666688, 0xccccff);   // shop slot, selected
            case 47: return MakeData.strip(4, 8, 0xffffff, 0xeeeeee, 0xdddddd, 0xcccccc,
                    0xbbbbbb, 0xaaaaaa, 0x999999, 0x888888, 0x777777, 0x666666, 0x555555,
                    0x444444, 0x333333, 0x222222, 0x111111, 0x000000);   // digits
            default: return null;   // built at load time (2..7, 21..23) or never read
        }
    }

    static byte[] make() {
        // Splash images of states 2 and 3, complete PNGs of fixed length
        MakeData.put(R, 0, MakeData.fit(MakeData.flat(100, 50, 0xaa88cc), 516));
        MakeData.put(R, 516, MakeData.fit(MakeData.flat(120, 60, 0x335577), 1745));

        // Sprite sets 0..12; 6 and 7 would be type 3, which no entity has
        int[] spriteOffsets = new int[13];
        java.util.Arrays.fill(spriteOffsets, -1);
        spriteOffsets[0] = place(spriteSet(CELL_W, CELL_H, 0, 16, 16, 0x3355ff));    // player, upper body
        spriteOffsets[1] = place(spriteSet(CELL_W, CELL_H, 16, 16, 16, 0x2233aa));   // player, lower body
        spriteOffsets[2] = place(spriteSet(CELL_W, CELL_H, 0, 16, 16, 0xff5533));    // guard, upper body
        spriteOffsets[3] = place(spriteSet(CELL_W, CELL_H, 16, 16, 16, 0xaa3322));   // guard, lower body
        spriteOffsets[4] = place(spriteSet(CELL_W, CELL_H, 0, 16, 16, 0x33cc55));    // civilian, upper body
        spriteOffsets[5] = place(spriteSet(CELL_W, CELL_H, 16, 16, 16, 0x228833));   // civilian, lower body
        spriteOffsets[8] = place(spriteSet(16, 16, 0, 16, 16, 0xcccc33, 0xcc9933, 0xcc6633, 0xcc3333, 0xcc33cc));   // animated object
        MakeData.putInts(R, 71396, spriteOffsets);

        int[] imageRanges = new int[100];
        for (int slot = 0; slot < 50; slot++) {
            byte[] png = looseImage(slot);
            imageRanges[2 * slot] = png == null ? -1 : place(png);
            imageRanges[2 * slot + 1] = png == null ? 0 : png.length;
        }
        MakeData.putInts(R, 71448, imageRanges);

        // Loot icons: a 96 x 16 block of six cells, drawn with each family's palette
        MakeData.put(R, 54334, MakeData.idat(cells4(6), 96, 16, 348));
        // Stance icons: a 26 x 14 block drawn with three palettes
        int rowBytes = 13;
        byte[] stance = new byte[rowBytes * 14];
        for (int y = 0; y < 14; y++)
            for (int x = 0; x < rowBytes; x++) stance[y * rowBytes + x] = (byte) (y == 0 || y == 13 ? 0x22 : 0x11);
        MakeData.put(R, 55595, MakeData.idat(stance, 26, 14, 136));

        MakeData.put(R, 68647, KEY_MAP);
        MakeData.put(R, 68658, fits(PLAYER_ANIMS, 277));
        MakeData.put(R, 68935, fits(GUARD_ANIMS, 191));
        MakeData.put(R, 69126, fits(CIVILIAN_ANIMS, 96));
        // 69222, 69974, 70542: silhouette rectangles per upper frame; zeros draw none

        MakeData.put(R, 70766, fits(MakeData.byteArrays(palette(6, 0xffcc33), palette(6, 0xdddddd),
                palette(6, 0xcc8844), palette(6, 0x44cc88), palette(6, 0x88ccff), palette(6, 0x888888)), 133));
        MakeData.put(R, 70899, lootValues());
        MakeData.put(R, 70935, fits(MakeData.byteArrays(palette(9, 0xffffff), palette(9, 0xffcc66),
                palette(9, 0x6688ff)), 94));

        // contextIcons: the HUD icon of each context group, (image << 8) | column
        int[] groupIcon = new int[13];
        for (int g = 0; g < 13; g++) groupIcon[g] = 1 << 8 | (g % 8);
        MakeData.putInts(R, 71029, groupIcon);

        MakeData.put(R, 71173, hitBoxes(71));   // type 1
        MakeData.put(R, 71315, hitBoxes(35));   // type 2
        // Record sizes of the tables runScript and the camera address by number:
        // state, counters, entities, pickups, locks, (blocks), doors, timers, objectives, spawns, stats
        MakeData.put(R, 71385, MakeData.b(18, 7, 18, 4, 5, 0, 9, 3, 2, 5, 1));
        MakeData.putInts(R, 71848, Level.levelSkips());
        return R;
    }

    static byte[] fits(byte[] table, int slot) {
        if (table.length > slot) throw new IllegalStateException("table of " + table.length + " bytes over its " + slot);
        return table;
    }
}
