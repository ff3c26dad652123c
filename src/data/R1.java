/*
 * /r1 (3279 bytes), loaded for the title: the title image's prebuilt IDAT chunk (165 x 52,
 * 4 bits, drawn with ThiefMIDlet.palette), the menu scroll bar track and the picture of the
 * closing states 26 and 36.
 */
class R1 {
    static byte[] make() {
        byte[] r = new byte[3279];
        int rowBytes = (165 * 4 + 7) >> 3;
        byte[] title = new byte[rowBytes * 52];
        for (int y = 0; y < 52; y++)
            for (int x = 0; x < rowBytes; x++)
                title[y * rowBytes + x] = (byte) (y < 2 || y > 49 ? 0x22 : 0x33);   // white edge, green field
        MakeData.put(r, 0, MakeData.idat(title, 165, 52, 718));
        // Scroll bar track: five 9-pixel columns (top, top 2, middle, bottom 2, bottom)
        MakeData.put(r, 718, MakeData.fit(MakeData.strip(9, 9, 0x6677aa, 0x5566aa, 0x445599, 0x5566aa, 0x6677aa), 234));
        MakeData.put(r, 952, MakeData.fit(MakeData.flat(160, 50, 0x553377), 2327));
        return r;
    }
}
