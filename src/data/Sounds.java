/*
 * /s0 (1053 bytes): the sounds as Standard MIDI Files, then at 973 a table of ten
 * (offset, length) pairs; a length of 0 leaves that sound out. The code plays only sound 9
 * (menu confirm) and sound 3 (every other game sound).
 */
class Sounds {
    /** A one-track MIDI file that plays the given notes one after another. */
    static byte[] midi(int... notes) {
        MakeData.Out track = new MakeData.Out();
        for (int n : notes) {
            track.u8(0).u8(0x90).u8(n).u8(100);   // note on
            track.u8(24).u8(0x80).u8(n).u8(0);    // note off a sixteenth later
        }
        track.u8(0).u8(0xff).u8(0x2f).u8(0);      // end of track
        byte[] t = track.get();
        return new MakeData.Out().bytes("MThd".getBytes()).u32(6).u16(0).u16(1).u16(96)
                .bytes("MTrk".getBytes()).u32(t.length).bytes(t).get();
    }

    static byte[] make() {
        byte[] s = new byte[1053];
        byte[] confirm = midi(72, 79);
        byte[] game = midi(60, 64, 67);
        MakeData.put(s, 0, confirm);
        MakeData.put(s, confirm.length, game);
        int[] table = new int[20];
        table[9 * 2] = 0;
        table[9 * 2 + 1] = confirm.length;
        table[3 * 2] = confirm.length;
        table[3 * 2 + 1] = game.length;
        MakeData.putInts(s, 973, table);
        return s;
    }
}
