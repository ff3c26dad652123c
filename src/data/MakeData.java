/*
 * Makes the data files that the game reads from its jar: /text, /a0, /r0, /r1, /s0, /s1, /t1,
 * /c1 and /c2. The build compiles the classes of src/data and runs this one in the
 * generate-resources phase; its one argument is the folder the files are written to.
 *
 * Art is a blank placeholder: flat-coloured images of the sizes the drawing code reads. The
 * byte layouts follow what ThiefMIDlet, Thief and TextWidget read at fixed offsets, so every
 * file that the code loads with a fixed length is made exactly that long.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeData {

    // ---------------------------------------------------------------- byte writing

    /** A growing big-endian byte buffer. */
    static class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out u8(int v) { b.write(v); return this; }
        Out u16(int v) { u8(v >> 8); return u8(v); }
        Out u32(int v) { u16(v >> 16); return u16(v); }
        Out bytes(byte[] a) { b.write(a, 0, a.length); return this; }
        int size() { return b.size(); }
        byte[] get() { return b.toByteArray(); }
    }

    static void write(String dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(dir + "/" + name)) {
            f.write(data);
        }
    }

    static void put(byte[] dst, int off, byte[] src) {
        System.arraycopy(src, 0, dst, off, src.length);
    }

    static void putInts(byte[] dst, int off, int... v) {
        for (int i = 0; i < v.length; i++) {
            dst[off + 4 * i] = (byte) (v[i] >> 24);
            dst[off + 4 * i + 1] = (byte) (v[i] >> 16);
            dst[off + 4 * i + 2] = (byte) (v[i] >> 8);
            dst[off + 4 * i + 3] = (byte) v[i];
        }
    }

    /** readByteArrays' format: a count byte, then each entry as a size byte and its bytes. */
    static byte[] byteArrays(byte[]... lists) {
        Out o = new Out().u8(lists.length);
        for (byte[] l : lists) o.u8(l.length).bytes(l);
        return o.get();
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    // ---------------------------------------------------------------- PNG

    static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes();
        crc.update(t);
        crc.update(data);
        return new Out().u32(data.length).bytes(t).bytes(data).u32((int) crc.getValue()).get();
    }

    static byte[] zlib(byte[] raw) {
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        byte[] r = new byte[n];
        System.arraycopy(buf, 0, r, 0, n);
        return r;
    }

    /** Rows of an indexed image with a filter byte 0 in front of each, as IDAT holds them. */
    static byte[] filtered(byte[] rows, int w, int h, int bits) {
        int rowBytes = (w * bits + 7) >> 3;
        byte[] r = new byte[(rowBytes + 1) * h];
        for (int y = 0; y < h; y++) System.arraycopy(rows, y * rowBytes, r, y * (rowBytes + 1) + 1, rowBytes);
        return r;
    }

    /** Raw rows of a w x h image at the given bit depth, every pixel set to index c. */
    static byte[] flatRows(int w, int h, int bits, int c) {
        int rowBytes = (w * bits + 7) >> 3;
        byte[] r = new byte[rowBytes * h];
        int v = bits == 4 ? (c << 4 | c) : c;
        java.util.Arrays.fill(r, (byte) v);
        return r;
    }

    /** A complete 8-bit indexed PNG; index 0 is transparent when trns is set. */
    static byte[] png(int w, int h, byte[] palette, byte[] rows, boolean trns) {
        Out o = new Out().bytes(b(0x89, 'P', 'N', 'G', 13, 10, 26, 10));
        o.bytes(chunk("IHDR", new Out().u32(w).u32(h).u8(8).u8(3).u8(0).u8(0).u8(0).get()));
        o.bytes(chunk("PLTE", palette));
        if (trns) o.bytes(chunk("tRNS", b(0)));
        o.bytes(chunk("IDAT", zlib(filtered(rows, w, h, 8))));
        o.bytes(chunk("IEND", new byte[0]));
        return o.get();
    }

    /** A flat image of one colour. */
    static byte[] flat(int w, int h, int rgb) {
        return png(w, h, b(rgb >> 16, rgb >> 8, rgb), flatRows(w, h, 8, 0), false);
    }

    /** A 1-pixel frame of one colour around a transparent inside. */
    static byte[] frame(int w, int h, int rgb) {
        byte[] rows = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                rows[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
        return png(w, h, b(0, 0, 0, rgb >> 16, rgb >> 8, rgb), rows, true);
    }

    /** A strip of cells, each a flat square of its own colour inside a 1-pixel transparent gap. */
    static byte[] strip(int cw, int ch, int... colours) {
        int w = cw * colours.length;
        Out pal = new Out().u8(0).u8(0).u8(0);
        for (int c : colours) pal.u8(c >> 16).u8(c >> 8).u8(c);
        byte[] rows = new byte[w * ch];
        for (int y = 1; y < ch - 1; y++)
            for (int x = 0; x < w; x++)
                if (x % cw != 0 && x % cw != cw - 1) rows[y * w + x] = (byte) (1 + x / cw);
        return png(w, ch, pal.get(), rows, true);
    }

    /** A tEXt chunk of exactly len bytes, which decoders pass over. */
    static byte[] padding(int len) {
        if (len < 20) throw new IllegalStateException("no room for " + len + " bytes of padding");
        byte[] text = new byte[len - 12];
        put(text, 0, "Comment\0".getBytes());
        java.util.Arrays.fill(text, 8, text.length, (byte) ' ');
        return chunk("tEXt", text);
    }

    /** Pads a PNG with a tEXt chunk before IEND so that it is exactly len bytes long. */
    static byte[] fit(byte[] png, int len) {
        Out o = new Out();
        o.b.write(png, 0, png.length - 12);
        return o.bytes(padding(len - png.length)).bytes(chunk("IEND", new byte[0])).get();
    }

    /**
     * A prebuilt IDAT chunk for buildPng(..., prebuiltData = true): the image's rows at 4 bits,
     * compressed, followed by a tEXt chunk that pads the block to exactly len bytes, since
     * buildPng appends IEND right after len bytes.
     */
    static byte[] idat(byte[] rows4, int w, int h, int len) {
        byte[] c = chunk("IDAT", zlib(filtered(rows4, w, h, 4)));
        return new Out().bytes(c).bytes(padding(len - c.length)).get();
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws IOException {
        String dir = args[0];
        write(dir, "text", Texts.make());
        write(dir, "a0", Menus.make());
        write(dir, "r0", R0.make());
        write(dir, "r1", R1.make());
        write(dir, "s0", Sounds.make());
        write(dir, "s1", flat(120, 60, 0x224466));
        write(dir, "t1", Level.tiles());
        write(dir, "c1", Level.file(false));
        write(dir, "c2", Level.file(true));
    }
}
