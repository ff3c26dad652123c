/*
 * The tile set /t1 and the level files /c1 (levels 0, 2, 4, 6) and /c2 (levels 8 .. 14). One
 * small level serves every level slot: levelSkips points all four slots of a file at its start.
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
            "#......................................#",   // 4: body row of the upper floor
            "#.......WE.....t..............W........#",   // 5: upper floor, x 9..29; exit at 9, stair top at 15
            "#.......FFFFFFsFFFFFFFFFFFFFFF.........#",
            "#............s.........................#",
            "#...........s..........................#",   // 8: body row of the lower floor
            "#..........b...........................#",   // 9: lower floor, x 1..38; stair foot at 11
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

    static final int LEFT = 0x100;

    /**
     * A guard (type 1). One that walks (field 9) idles, looks round (field 12: between min and
     * max eighths of its tick counter), walks, and turns at fields 10/11 (cell x << 8 | row,
     * bit 31 set where it turns while facing right). Field 6 is the pickup it carries, or -1.
     */
    static int[] guard(int x, int row, int facing, boolean walks, int left, int right, int carried) {
        return new int[] {0, fx(x), fy(row), 1, facing, 0, carried, 0, 0,
                walks ? 1 : 0, left << 8 | row, 0x80000000 | right << 8 | row,
                walks ? 4 << 16 | 2 : 250 << 16 | 200, 2, 0,
                6 << 16 | 5,      // 6 hit points; a strike takes 5 of the player's 15 health
                0, -1};
    }

    /** A civilian (type 2) that stands; seeing the player, it runs and raises the alarm. */
    static int[] civilian(int x, int row, int facing) {
        return new int[] {0, fx(x), fy(row), 2, facing, 0, -1, 0, 0, 0, 0, 0, 250 << 16 | 200, 2, 0, 4 << 16, 0, -1};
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

    /* Pickups, by index: kind (family << 8 | item), cell, flags (bit 1 hidden, bit 4 counted for the statistics). */
    static final int KEY = 2, CARRIED = 3, LOCK_REWARD = 4, CHEST_REWARD = 5;
    static final int[][] PICKUPS = {
            {2 << 8 | 1, 7, 9, 0x10},   // gold ring, on the way to the stairs
            {0 << 8 | 1, 17, 9, 0},     // a light dart
            {3 << 8 | 0, 29, 5, 0},     // the silver key, at the far end upstairs
            {4 << 8 | 2, 0, 0, 0x12},   // a bronze cup the upper guard carries, at its feet when dropped
            {5 << 8 | 3, 21, 5, 0x12},  // a jade coin inside the code lock
            {6 << 8 | 4, 25, 5, 0x12},  // a glass chain inside the locked chest
    };

    /** Actors: the player, a guard walking the lower floor, a guard standing upstairs, a civilian. */
    static int[][] actors() {
        return new int[][] {player(3, 9), guard(27, 9, LEFT, true, 20, 34, -1),
                guard(23, 5, 0, false, 0, 0, CARRIED), civilian(31, 9, 0)};
    }

    /** Offsets of the script action lists in scriptAlt. */
    static int WIN, TALK, RESTART_OBJECT;

    static byte[] actions() {
        MakeData.Out o = new MakeData.Out();
        WIN = o.size();
        // WIN: command 0 on table 0 (state), record 0: set bit 0x2, the level is won
        o.u8(1).u8(0).u8(0).u8(0).u32(2).u32(0);
        TALK = o.size();
        // TALK: command 3, three lines shown over the game (align 3), each waiting 2 * 8 frames,
        // with the camera on table 2 (actors) record 1, the lower guard
        o.u8(1).u8(3).u8(3).u32(0x40000000 | 2 << 16).u16(2 << 8 | 1).u16(0).u16(0);
        for (int t = 0; t < 3; t++) o.u32(Texts.TALK + t).u32(t == 1 ? 0x8cf : 0xfc8);
        RESTART_OBJECT = o.size();
        // RESTART_OBJECT: command 2 on table 1 (animated objects), record 0: field 3 = step 0, limit 5
        o.u8(1).u8(2).u8(1).u8(0).u8(1).u8(3).u32(5 << 8);
        return o.get();
    }

    /** Triggers (extraData): flags (bit 1 fires once), action list, conditions. */
    static byte[] triggers() {
        return new MakeData.Out()
                .u32(2).u32(WIN).u32(1)
                .u8(1).u8(2).u8(0).u16(9 << 8).u16(5 << 8)     // test 1: actor 0 stands in cell (9, 5)
                .u32(2).u32(TALK).u32(1)
                .u8(1).u8(2).u8(0).u16(38 << 8).u16(9 << 8)    // actor 0 in cell (38, 9)
                .u32(0).u32(RESTART_OBJECT).u32(1)
                .u8(0).u8(7).u8(0).u32(4).u32(4)              // test 0: timer 0 fired this frame
                .get();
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
        // Timers: flags (bit 0 running, bit 1 repeats), period in frames
        o.u8(1).u32(3).u32(32);
        int[][] actors = actors();
        o.u8(actors.length);
        for (int[] a : actors) for (int v : a) o.u32(v);
        // Light sources: flags (bit 0 lit), position, four counts of lit cells (codes -16, -15,
        // -14, -14), the cells; each lamp's first half is bright (-16) and the rest dim (-14).
        // One lamp lights the lower guard's walk, the other the civilian's corner.
        o.u8(2);
        o.u32(1).u16(fx(24)).u16(7 * 256 + 128).u32(4 << 24 | 4 << 8);
        for (int x = 20; x < 28; x++) o.u16(x << 8).u16(8 << 8);
        o.u32(1).u16(fx(34)).u16(7 * 256 + 128).u32(2 << 24 | 2 << 8);
        for (int x : new int[] {33, 34, 35, 32}) o.u16(x << 8).u16(8 << 8);
        o.u8(PICKUPS.length);
        for (int[] p : PICKUPS) o.u32(p[0]).u16(p[1] == 0 ? 0 : fx(p[1])).u16(p[1] == 0 ? 0 : fy(p[2])).u8(p[3]);
        // Locks: cell, +3 (key pickup << 16 | reward pickup), flags (bit 0 shut, 1 code, 2 key), code (length << 16 | 2 bits an entry: up 0, right 1, down 2, left 3)
        o.u8(2);
        o.u16(fx(21)).u16(fy(5)).u32(LOCK_REWARD).u32(3).u32(3 << 16 | 0 | 1 << 2 | 2 << 4);   // up, right, down
        o.u16(fx(25)).u16(fy(5)).u32(KEY << 16 | CHEST_REWARD).u32(5).u32(0);
        // Doors: two cells, +3 (linked door), flags (bit 0 shut), code, text, map region shown
        o.u8(3);
        o.u16(fx(5)).u16(fy(9)).u16(fx(5)).u16(fy(9)).u32(255).u32(1).u32(0).u16(Texts.SIGN).u8(0);   // 0: a sign to read
        o.u16(fx(36)).u16(fy(9)).u16(fx(36)).u16(fy(9)).u32(2).u32(0).u32(0).u16(0).u8(2);   // 1: a passage up to door 2
        o.u16(fx(28)).u16(fy(5)).u16(fx(28)).u16(fy(5)).u32(1).u32(0).u32(0).u16(0).u8(1);   // 2: and back down to door 1
        // Animated objects: flags (bit 2: run to the limit and stop), cell, step | limit << 8 | set - 8 << 16, frames
        o.u8(1).u32(4).u32(fx(26)).u32(fy(4)).u32(5 << 8).u32(0x00010203).u32(0x04000000).u32(0);
        byte[] actions = actions();
        o.u32(actions.length).bytes(actions);
        byte[] triggers = triggers();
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
                int region = y * 2 < 6 ? 2 : 1;     // 1: the lower floor, 2: the upper one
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
    static int[] levelSkips() {
        return new int[16];
    }
}
