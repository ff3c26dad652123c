/*
 * The tile set /t1 and the level files /c1 (levels 0, 2, 4, 6) and /c2 (levels 8 .. 14). One
 * small level serves every level slot: levelData points all four slots of a file at its start.
 * The copy in /c2 sets state[0] bit 0x800, which opens the level with the level menu instead of
 * the list briefing.
 *
 * Coordinates in the records are 8.8 fixed point, 256 per cell; an actor stands at fraction 224
 * of its row (cell type 0), and its body is the row above, where the light codes go.
 */
import java.io.ByteArrayOutputStream;

class Level {
    /*
     * The map, one character per cell: its cell type (tileTypes) and ground tile (mapTiles
     * bits 24..31). The ring of '#' is the camera's stop ring (type 15 on tile 251) that
     * updateCamera scans for in every direction.
     */
    static final String[] MAP = {
            "########################################",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#..............Wt.............EW.......#",   // 5: upper floor, x 16..30; stair top at 16, exit at 30
            "#..............sFFFFFFFFFFFFFFF........#",
            "#.............s........................#",
            "#............s.........................#",   // 8: body row of the lower floor
            "#...........b..........................#",   // 9: lower floor, x 1..38; stair foot at 12
            "#FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF#",
            "########################################",
    };
    static final int W = 40, H = 12;

    /** Cell type, ground tile. */
    static int[] cell(char c) {
        switch (c) {
            case '#': return new int[] {15, 251};   // stop ring
            case 'W': return new int[] {15, 3};     // wall
            case 'F': return new int[] {15, 1};     // solid floor below a walking row
            case 's': return new int[] {16, 2};     // stair piece
            case 'b': return new int[] {17, 2};     // stair foot: climbed with the climb keys
            case 't': return new int[] {18, 2};     // stair top
            case 'E': return new int[] {0, 4};      // exit
            default: return new int[] {0, 0};       // open space
        }
    }

    /* Tiles: ids 0..5 and the ring's 251 are flat colours (at most 7 can be); the rest have no image. */
    static final int TILES = 252;
    static final int[][] FLAT = {
            {0, 0x202838},    // open space
            {1, 0x665544},    // floor
            {2, 0x998866},    // stairs
            {3, 0x555566},    // wall
            {4, 0x44aa44},    // exit
            {5, 0x886622},    // lamp
            {251, 0x000000},  // stop ring
    };

    static byte[] tiles() {
        MakeData.Out o = new MakeData.Out().u16(TILES);
        for (int id = 0; id < TILES; id++) {
            int rgb = -1;
            for (int[] f : FLAT) if (f[0] == id) rgb = f[1];
            if (rgb < 0) o.u8(0);
            else o.u8(1).u8(rgb >> 16).u8(rgb >> 8).u8(rgb);
        }
        return o.get();
    }

    static int fx(int cellX) { return cellX * 256 + 128; }   // x at the middle of a cell
    static int fy(int row) { return row * 256 + 224; }       // y of an actor standing in a row

    /** Player: type 0, record 0. */
    static int[] player(int x, int row) {
        return new int[] {0, fx(x), fy(row), 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1};
    }

    /**
     * A guard (type 1) that patrols its row between two turning points: it idles, looks round
     * (field 12: between min and max eighths of a tick counter), walks (field 9) and turns at
     * fields 10/11 (cell x << 8 | row, bit 31 set where it turns while facing right).
     */
    static int[] guard(int x, int row, int left, int right, int carried) {
        return new int[] {0, fx(x), fy(row), 1, 0x100, 0, carried, 0, 0,
                1, left << 8 | row, 0x80000000 | right << 8 | row, 4 << 16 | 2, 2, 0,
                6 << 16 | 5,      // 6 hit points, takes 5 of the player's 15 health
                0, -1};
    }

    static void state(MakeData.Out o, int flags, int k) {
        int[] s = new int[18];
        s[0] = flags;
        s[1] = W;
        s[2] = H;
        s[4] = Texts.LEVEL_NAME + k;      // briefing title
        s[5] = Texts.BRIEFING;            // the briefing's first line
        s[6] = Texts.RESULT;              // the line over the results
        s[7] = k + 1;                     // "Level %N"
        s[8] = k + 1;                     // the level menu's "Level %N"
        s[9] = Texts.MENU_HEADER << 16 | Texts.MENU_ENTRY;
        s[10] = 0;                        // spawn record
        for (int v : s) o.u32(v);
    }

    /** The level block: every record loadLevel and loadTables read, in their order. */
    static byte[] block(boolean levelMenu) {
        MakeData.Out o = new MakeData.Out();
        state(o, levelMenu ? 0x800 : 0, 0);
        // Least amounts of items 0..8 at the start (sneak, three darts, bandage, two throwables, look ahead)
        o.bytes(MakeData.b(1, 3, 3, 3, 2, 3, 3, 1, 0));
        // Objectives: (flags: bit 0 listed, bit 1 greyed; text)
        int[][] goals = {{1, Texts.GOAL_EXIT}, {1, Texts.GOAL_LOOT}, {0, Texts.GOAL_HIDDEN}};
        o.u8(goals.length);
        for (int[] g : goals) o.u32(g[0]).u16(g[1]);
        // Spawn points: x, y, animation, frame
        o.u8(1).u16(fx(3)).u16(fy(9)).u16(0).u8(0);
        // Timers
        o.u8(0);
        // Actors
        int[][] actors = {player(3, 9), guard(27, 9, 20, 34, -1)};
        o.u8(actors.length);
        for (int[] a : actors) for (int v : a) o.u32(v);
        // Light sources: flags (bit 0 lit), position, four counts of lit cells, the cells
        int[][] lit = {{22, 8}, {23, 8}, {24, 8}, {25, 8}};
        o.u8(1).u32(1).u16(fx(24)).u16(7 * 256 + 128).u32(lit.length << 24);
        for (int[] c : lit) o.u16(c[0] << 8).u16(c[1] << 8);
        // Pickups: kind (family << 8 | item), x, y, flags (bit 4: counts for the statistics)
        o.u8(1).u32(2 << 8 | 1).u16(fx(8)).u16(fy(9)).u8(0x10);   // a gold ring
        // Locks, doors, animated objects
        o.u8(0);
        o.u8(0);
        o.u8(0);
        // Script actions, then the triggers that run them
        byte[] actions = new MakeData.Out()
                .u8(1).u8(0).u8(0).u8(0).u32(2).u32(0)   // 1 command: table 0 (state) record 0: set bit 0x2, the level is won
                .get();
        o.u32(actions.length).bytes(actions);
        byte[] triggers = new MakeData.Out()
                .u32(2).u32(0).u32(1)                       // one-shot, action list at 0, one condition
                .u8(1).u8(2).u8(0).u16(30 << 8).u16(5 << 8) // test 1: actor 0 stands in cell (30, 5)
                .get();
        o.u32(triggers.length).bytes(triggers);
        byte[] b = o.get();
        return new MakeData.Out().u32(b.length + 4).bytes(b).get();
    }

    /** Run-length code: 24 is the run marker (24, count, value); a literal 24 is a run of 1. */
    static byte[] rle(byte[] in) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; ) {
            int n = 1;
            while (i + n < in.length && in[i + n] == in[i] && n < 255) n++;
            if (n >= 3 || in[i] == 24) {
                o.write(24);
                o.write(n);
                o.write(in[i]);
            } else {
                for (int k = 0; k < n; k++) o.write(in[i]);
            }
            i += n;
        }
        return o.toByteArray();
    }

    /** The minimap: 20 x 6 cells of 2 x 2 map cells; layer 1 is 0x80 (shown) | region, layer 2 the picture. */
    static byte[] minimap() {
        int mw = W / 2, mh = H / 2;
        byte[] m = new byte[mw * mh * 2];
        for (int y = 0; y < mh; y++)
            for (int x = 0; x < mw; x++) {
                int region = y * 2 < 7 ? 2 : 1;     // 1: the lower floor, 2: the upper one
                char c = MAP[y * 2 + 1].charAt(x * 2);
                m[y * mw + x] = (byte) (region == 1 ? 0x80 | region : region);
                m[mw * mh + y * mw + x] = (byte) (c == '#' ? 9 : c == '.' ? 0 : 1);
            }
        return new MakeData.Out().u8(mw).u8(mh).bytes(m).get();
    }

    static byte[] file(boolean levelMenu) {
        byte[] planes = new byte[W * H * 3];
        byte[] types = new byte[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int[] c = cell(MAP[y].charAt(x));
                types[y * W + x] = (byte) c[0];
                planes[y * W + x] = (byte) c[1];           // ground tile
                planes[W * H + y * W + x] = (byte) 255;    // no overlay tile
                planes[2 * W * H + y * W + x] = 0;         // no mirroring
            }
        byte[] rle1 = rle(planes), rle2 = rle(types);
        return new MakeData.Out().bytes(block(levelMenu))
                .u32(planes.length).u32(rle1.length).bytes(rle1)
                .bytes(new byte[32])                                  // no tile has a picture
                .u32(types.length).u32(rle2.length).bytes(rle2)
                .bytes(minimap()).get();
    }

    /** Where each level slot starts in its file, and what to skip after its block: all at 0. */
    static int[] levelData() {
        return new int[16];
    }
}
