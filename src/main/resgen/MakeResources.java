/*
 * Builds every output file in memory, then writes them only if no rule failed. Each generator
 * encodes its tables with the little-endian writer Le and stores the result through put, which can
 * also check a fixed byte size. Broken rules are gathered by check into one error list instead of
 * stopping at the first. The PNG helpers serve both the flat sprite sheets and the reordered
 * packed blobs. main must call texts before stageTables, because texts fills textIds and
 * stageTables' text checks read it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource files in their plainest working form: the sound index and menu
 * theme (SB, S0), the key maps (D0), the frame table (D1) and flat-colour sprite sheets, the
 * packed palette PNGs (D2, indexed by D69), the text index and menu tables (D57), one text file
 * per language (D58-D62, from texts.tsv), the stage, wave, glyph, scene, cut-scene and unit tables
 * (D70-D81) and /Z/D.png. Before it writes, it checks the rules the game's readers depend on.
 *
 * Run from the repository root: java src/main/resgen/MakeResources.java src/main/resources
 * The output is deterministic: running it again gives the same bytes.
 */
public class MakeResources {
    /**
     * Maps each output path under the root to its bytes; a TreeMap keeps the write loop and the
     * printed count in a fixed name order.
     */
    static final Map<String, byte[]> files = new TreeMap<>();
    /**
     * Filled by check instead of throwing, so one run reports every broken rule together.
     */
    static final List<String> errors = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args.length > 0 ? args[0] : "src/main/resources");
        sounds();
        keyMaps();
        images();
        packedImages();
        // The path is resolved against the working directory, which is why the tool is run from
        // the repository root.
        texts(Path.of("src/main/resgen/texts.tsv"));
        stageTables();
        // Exits before any write, so a failed rule never leaves a partly updated resource tree
        // behind.
        if (!errors.isEmpty()) {
            errors.forEach(e -> System.err.println("error: " + e));
            System.exit(1);
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Path p = out.resolve(f.getKey());
            // Creates the app/game and Z directories the first time a file goes into them.
            Files.createDirectories(p.getParent());
            Files.write(p, f.getValue());
        }
        System.out.println(files.size() + " files written to " + out);
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            errors.add(message);
        }
    }

    /** Little-endian writer. */
    static final class Le {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        /**
         * Only the low byte of each value is kept, because ByteArrayOutputStream.write drops the
         * upper 24 bits; -1 becomes 0xFF.
         */
        Le u8(int... values) {
            for (int v : values) {
                b.write(v);
            }
            return this;
        }

        /**
         * Low byte first, truncated to 16 bits: 0x2000 gives 00 20 and -1 gives FF FF.
         */
        Le s16(int... values) {
            for (int v : values) {
                b.write(v);
                b.write(v >> 8);
            }
            return this;
        }

        /**
         * Writes two little-endian shorts, low half first, so 0x6080C0 comes out as C0 80 60 00.
         */
        Le s32(int... values) {
            for (int v : values) {
                s16(v, v >> 16);
            }
            return this;
        }

        Le bytes(byte[] data) {
            b.writeBytes(data);
            return this;
        }

        byte[] done() {
            return b.toByteArray();
        }
    }

    /**
     * A negative size skips the length check, for files whose size follows from the input; the
     * data is stored even when the check fails, but main then writes nothing.
     */
    static void put(String name, byte[] data, int size) {
        check(size < 0 || data.length == size, name + " is " + data.length + " bytes, not " + size);
        files.put(name, data);
    }

    static String res(String name) {
        return "app/game/" + name;
    }

    // ---- SB, S0: one menu theme, a MIDI note of 2.5 s (a clip must outlast playSound's wait)

    static void sounds() {
        // A format-0 MIDI file with one track and 96 ticks per quarter note (0x60). The track
        // length 0x17 counts the 23 event bytes that follow, so the file is 22 + 23 = 45 bytes.
        // The delta 0x83 0x60 is a variable-length 3 * 128 + 96 = 480 ticks, five quarters of 0.5
        // s, which gives 2.5 s.
        byte[] midi = new Le().u8('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0, 0x17)
            .u8(0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20) // tempo 120 bpm
            .u8(0x00, 0xC0, 0x00) // program 0
            .u8(0x00, 0x90, 0x3C, 0x64, 0x83, 0x60, 0x80, 0x3C, 0x40) // C4 for 480 ticks
            .u8(0x00, 0xFF, 0x2F, 0x00).done();
        byte[] type = "audio/midi".getBytes(StandardCharsets.US_ASCII);
        // 1 + 2 + 4 + 1 + 1 + 4 bytes of counts and offsets, then one byte, the 10-byte type and a
        // 0 byte: 25 in all.
        Le sb = new Le().u8(1).s16(4).u8(2, 0, 1, 0) // one track at offset 2: one sound, id 0
            .u8(1).u8(0) // one sound, content type 0
            .s16(0, midi.length) // start and length in S0
            .u8(1).bytes(type).u8(0);
        put(res("SB"), sb.done(), 25);
        put(res("S0"), midi, 45);
    }

    // ---- D0: the key maps (35 key indices each), and D81's copy for name entry

    static final int[] MENU_KEYS = new int[35];
    /**
     * Each map holds one 32-bit value per key index; unassigned indices stay 0 and so give no bit.
     */
    static final int[] PLAY_KEYS = new int[35];
    static final int[] RIDE_KEYS = new int[35];

    /**
     * The shared bits are set in all three maps first, and only index 15 then differs between
     * them. D0 is the three maps in order, 3 * 35 * 4 = 420 bytes.
     */
    static void keyMaps() {
        // digits 0-9: special, the 3x3 pad (diagonals carry two bits), *: the map's skip bit
        int[] digits = {0x20, 0x05, 0x04, 0x06, 0x01, 0x10, 0x02, 0x09, 0x08, 0x0A};
        for (int[] map : new int[][] {MENU_KEYS, PLAY_KEYS, RIDE_KEYS}) {
            // Indices 0-9 take the digits table, so digit d sends digits[d].
            System.arraycopy(digits, 0, map, 0, 10);
            map[10] = 0x200;
            map[16] = 0x80; // right soft key: back / no / skip
            map[18] = map[23] = 0x04; // up
            map[19] = map[24] = 0x08; // down
            map[20] = map[25] = 0x01; // left
            map[21] = map[26] = 0x02; // right
            map[27] = 0x10; // centre (FIRE)
        }
        MENU_KEYS[15] = 0x10; // left soft key: select / yes in menus
        PLAY_KEYS[15] = RIDE_KEYS[15] = 0x2000; // left soft key: the in-game menu
        // Every digit must set some bit, or that digit of a code typed in the menus would go
        // unseen.
        for (int d = 0; d < 10; d++) {
            check(MENU_KEYS[d] != 0, "digit " + d + " gives no bit in the menus (secret code)");
        }
        // Digit 5 in the menus, digit 0 in play and indices 18 and 19 must keep exactly these
        // bits.
        check(MENU_KEYS[5] == 0x10 && PLAY_KEYS[0] == 0x20 && MENU_KEYS[18] == 4 && MENU_KEYS[19] == 8,
            "select, special, up and down need keys of exactly 16, 32, 4 and 8");
        put(res("D0"), new Le().s32(MENU_KEYS).s32(PLAY_KEYS).s32(RIDE_KEYS).done(), 420);
    }

    // ---- D1 and /Z/SEclub.ORG.<id>.png: every drawn image, frames side by side, flat colours

    static final int[][][] FRAMES = new int[65][][]; // id -> frames of (w, h, anchorX, anchorY)
    /**
     * The base colour of each sheet; frame k is drawn in shade(colour, k).
     */
    static final int[] COLOURS = new int[65];

    static void image(int id, int colour, int[]... frames) {
        FRAMES[id] = frames;
        COLOURS[id] = colour;
    }

    /**
     * Fills the result with n references to the same array rather than copies.
     */
    static int[][] times(int n, int... frame) {
        int[][] f = new int[n][];
        for (int i = 0; i < n; i++) {
            f[i] = frame;
        }
        return f;
    }

    /**
     * Concatenates the frame lists in the order given.
     */
    static int[][] join(int[][]... parts) {
        List<int[]> all = new ArrayList<>();
        for (int[][] p : parts) {
            all.addAll(List.of(p));
        }
        return all.toArray(new int[0][]);
    }

    static void images() {
        image(0, 0xE04040, new int[] {64, 32, 32, 16}, new int[] {56, 28, 28, 14}, new int[] {48, 24, 24, 12},
            new int[] {40, 20, 20, 10}, new int[] {32, 16, 16, 8});
        image(1, 0x40A0E0, new int[] {64, 32, 32, 16});
        image(2, 0xE0A020, new int[] {96, 48, 48, 24});
        image(3, 0x8040C0, new int[] {12, 16, 6, 8});
        image(4, 0x20A060, new int[] {22, 14, 0, 0}, new int[] {22, 14, 22, 0}, new int[] {11, 10, 0, 0},
            new int[] {48, 12, 24, 0}, new int[] {8, 4, 0, 0});
        image(5, 0xE060C0, new int[] {8, 6, 4, 6}, new int[] {8, 6, 4, 0}, new int[] {8, 8, 0, 0}, new int[] {8, 8, 8, 0});
        image(6, 0xD8D8C8, new int[] {16, 16, 8, 8}, new int[] {14, 14, 7, 7}, new int[] {12, 12, 6, 6},
            new int[] {2, 2, 1, 1}, new int[] {4, 4, 2, 2}, new int[] {32, 32, 0, 0}, new int[] {8, 32, 0, 0},
            new int[] {8, 32, 8, 0}, new int[] {16, 16, 8, 8}, new int[] {16, 8, 0, 0});
        // Three 8x8 frames plus six listed ones: nine frames, matching entry 7 of drawn.
        image(7, 0xF0F040, join(times(3, 8, 8, 4, 24), new int[][] {{6, 6, 3, 6}, {8, 8, 4, 8}, {10, 10, 5, 10},
            {16, 16, 8, 16}, {16, 10, 8, 10}, {16, 4, 8, 4}}));
        image(8, 0x40E0E0, new int[] {8, 8, 4, 8}, new int[] {10, 10, 5, 10}, new int[] {12, 12, 6, 12},
            new int[] {14, 14, 7, 14}, new int[] {20, 20, 10, 10}, new int[] {26, 26, 13, 13});
        image(9, 0xA06030, join(times(3, 12, 12, 6, 12), new int[][] {{12, 4, 6, 2}, {16, 8, 8, 8}}));
        image(10, 0x808080, new int[] {24, 32, 12, 32}, new int[] {24, 12, 12, 12});
        // Eight listed frames plus ten repeated ones: the 18 that drawn asks for.
        image(11, 0xFFFFFF, join(new int[][] {{16, 4, 0, 0}, {16, 2, 0, -6}, {7, 4, 0, 0}, {3, 4, 0, 0}, {6, 1, 0, -26},
            {6, 6, 0, -20}, {14, 14, 0, -10}, {12, 12, 0, 6}}, times(10, 6, 8, 0, -4)));
        image(12, 0x604020, new int[] {16, 16, 8, 8}, new int[] {12, 12, 6, 6}, new int[] {4, 24, 2, 0});
        image(13, 0xC02020, times(2, 16, 32, 8, 32));
        image(14, 0xFF8000, times(2, 8, 4, 4, 2));
        // 2 + 14 + 3 = 19 frames, the count checked below.
        image(62, 0x2040C0, join(times(2, 32, 24, 16, 24), times(14, 1, 1, 0, 0), times(3, 14, 6, 0, 6)));
        image(64, 0x20C020, times(2, 16, 32, 8, 32));

        // D1 opens with 65 frame counts, 0 for ids without an image, before any frame record.
        Le d1 = new Le();
        for (int id = 0; id < 65; id++) {
            d1.s16(FRAMES[id] == null ? 0 : FRAMES[id].length);
        }
        for (int id = 0; id < 65; id++) {
            if (FRAMES[id] == null) {
                continue;
            }
            int[][] frames = FRAMES[id];
            // The sheet puts the frames side by side: its width is the sum of the frame widths and
            // its height the tallest frame, so image 4 is 22 + 22 + 11 + 48 + 8 = 111 by 14.
            int width = 0, height = 0;
            for (int[] f : frames) {
                width += f[0];
                height = Math.max(height, f[1]);
            }
            int[] palette = new int[frames.length];
            // Pixels are palette indices; the array starts zero-filled and every column is
            // overwritten below by its frame's index.
            byte[][] rows = new byte[height][width];
            int x = 0;
            for (int k = 0; k < frames.length; k++) {
                int[] f = frames[k];
                palette[k] = shade(COLOURS[id], k);
                // Each frame's columns are filled over the full sheet height, even below the
                // frame's own height.
                for (int y = 0; y < height; y++) {
                    for (int i = 0; i < f[0]; i++) {
                        rows[y][x + i] = (byte) k;
                    }
                }
                // Frame record of six shorts (12 bytes): x, y (always 0), width, height and the
                // anchor pair.
                d1.s16(x, 0, f[0], f[1], f[2], f[3]);
                check(x + f[0] <= width && f[1] <= height, "image " + id + " frame " + k + " lies outside its sheet");
                x += f[0];
            }
            // The sheets go in without a size check; their size depends on compression.
            files.put("Z/SEclub.ORG." + id + ".png", png(width, height, palette, rows));
        }
        // The least frame count the code draws for each image 0-14, so every one of those ids
        // needs an image.
        int[] drawn = {5, 1, 1, 1, 5, 4, 10, 9, 6, 5, 2, 18, 3, 2, 2};
        for (int id = 0; id < drawn.length; id++) {
            check(FRAMES[id].length >= drawn[id], "image " + id + " has fewer frames than the code draws");
        }
        check(FRAMES[62].length == 19 && FRAMES[64].length == 2, "images 62 and 64 need 19 and 2 frames");
        // 65 * 2 = 130 bytes of counts plus 95 frames * 12 = 1270.
        put(res("D1"), d1.done(), 1270);
        // A 96x32 sheet in one colour: every pixel is index 0.
        files.put("Z/D.png", png(96, 32, new int[] {0x000080}, new byte[32][96]));
    }

    /** Frame k of a sheet: the sheet's colour with 0x30 * k added to each channel (mod 256). */
    static int shade(int colour, int k) {
        // Adds to blue, green and red in turn, each wrapping at 256: 0xE04040 at k = 1 gives E0 +
        // 30 = 0x10 and 40 + 30 = 0x70, so 0x107070. Bits above 23 of colour are dropped.
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            result |= ((colour >> shift) + 0x30 * k & 255) << shift;
        }
        return result;
    }

    // ---- PNG: colour type 3, depth 8, one IDAT

    static byte[] chunk(String type, byte[] data) {
        // A PNG chunk: big-endian data length, the 4-byte type, the data, then a CRC-32 over the
        // type and data but not the length; each chunk is data.length + 12 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeBe(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        // getValue returns the CRC in the low 32 bits of a long; the cast keeps exactly those
        // bits.
        writeBe(out, (int) crc.getValue());
        return out.toByteArray();
    }

    /**
     * Big-endian, as PNG requires for lengths, sizes and CRCs.
     */
    static void writeBe(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * The fixed 8-byte PNG signature.
     */
    static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    /** The chunks of a palette PNG: IHDR, PLTE, IDAT, IEND. */
    static byte[][] pngChunks(int width, int height, int[] palette, byte[][] rows) {
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeBe(ihdr, width);
        writeBe(ihdr, height);
        // Bit depth 8 and colour type 3 (palette), then compression, filter and interlace methods
        // 0, which makes 13 bytes of IHDR data.
        ihdr.writeBytes(new byte[] {8, 3, 0, 0, 0});
        // Each 0xRRGGBB entry becomes three bytes, red first.
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] row : rows) {
            // A filter byte 0 (None) starts each scanline, as PNG requires.
            raw.write(0);
            raw.writeBytes(row);
        }
        // Deflater's default output is a zlib stream, the form IDAT data must take.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // After finish(), deflate is called until the whole stream has been drained into z.
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        // Frees the deflater's native memory.
        deflater.end();
        // The chunks come back separately, so packedImages can lay them out in another order.
        return new byte[][] {chunk("IHDR", ihdr.toByteArray()), chunk("PLTE", plte), chunk("IDAT", z.toByteArray()),
            chunk("IEND", new byte[0])};
    }

    static byte[] png(int width, int height, int[] palette, byte[][] rows) {
        byte[][] c = pngChunks(width, height, palette, rows);
        return new Le().bytes(SIGNATURE).bytes(c[0]).bytes(c[1]).bytes(c[2]).bytes(c[3]).done();
    }

    // ---- D2 and D69: packed palette PNGs for loadPackedImage, and the triples that point at them

    static void packedImages() {
        // Grouped by position for D69: blobs 0-2, blobs 3-11 and blob 12.
        int[][] blobs = { // width, height, colour
            {32, 40, 0x706050}, {32, 12, 0x504030}, {32, 40, 0x8C7C64},
            {32, 12, 0x305070}, {32, 16, 0x3A6A8A}, {32, 20, 0x4A7A4A}, {32, 24, 0x6A8A4A}, {32, 28, 0x8A6A4A},
            {32, 32, 0x6A4A8A}, {32, 36, 0x4A8A8A}, {32, 40, 0x9A9A5A}, {32, 44, 0x5A5A9A},
            {8, 32, 0xB04040}};
        Le d2 = new Le();
        int[][] triple = new int[blobs.length][];
        int offset = 0;
        for (int i = 0; i < blobs.length; i++) {
            byte[][] c = pngChunks(blobs[i][0], blobs[i][1], new int[] {blobs[i][2]}, new byte[blobs[i][1]][blobs[i][0]]);
            // head (signature, IHDR, PLTE), IEND at tailOffset, then IDAT, then the trailer
            int head = SIGNATURE.length + c[0].length + c[1].length;
            // With one palette colour, IHDR is 25 bytes and PLTE 15, so head = 8 + 25 + 15 = 48.
            // IEND then sits at 48 and IDAT at 60, and the 16-byte trailer holds 33, 60, 48 and 0
            // as little-endian ints.
            byte[] blob = new Le().bytes(SIGNATURE).bytes(c[0]).bytes(c[1]).bytes(c[3]).bytes(c[2])
                .s32(SIGNATURE.length + c[0].length, head + c[3].length, head, 0).done();
            // Each blob, once rebuilt the way checkBlob does it, must equal a PNG of the same
            // image written directly.
            checkBlob(i, blob, png(blobs[i][0], blobs[i][1], new int[] {blobs[i][2]}, new byte[blobs[i][1]][blobs[i][0]]));
            d2.bytes(blob);
            // Each triple is the value 2, the blob's start in D2 and its length; the offset grows
            // by each length, so the blobs lie back to back.
            triple[i] = new int[] {2, offset, blob.length};
            offset += blob.length;
        }
        put(res("D2"), d2.done(), -1);
        Le d69 = new Le();
        // Group 0 takes eight triples: blobs 0, 1 and 2, then blob 0 five more times.
        int[] g0 = {0, 1, 2, 0, 0, 0, 0, 0};
        for (int index : g0) {
            d69.s32(triple[index]);
        }
        // Groups 1-9 take one triple each, blobs 3 to 11.
        for (int g = 1; g <= 9; g++) {
            d69.s32(triple[2 + g]);
        }
        for (int i = 0; i < 7; i++) {
            d69.s32(triple[12]);
        }
        // 8 + 9 + 7 = 24 triples of three ints, 24 * 12 = 288 bytes.
        put(res("D69"), d69.done(), 288);
    }

    /** Runs loadPackedImage's copy (variant 0) and compares it with the plain PNG. */
    static void checkBlob(int index, byte[] src, byte[] expected) {
        // The first three trailer ints, which packedImages sets to the PLTE, IDAT and IEND
        // offsets.
        int first = le(src, src.length - 16), palette = le(src, src.length - 12), tail = le(src, src.length - 8);
        // A chunk's size is its big-endian length plus 12 for the length, type and CRC fields.
        int tailSize = be(src, tail) + 12, paletteSize = be(src, palette) + 12;
        byte[] out = new byte[tail + paletteSize + tailSize];
        // The bytes before IEND (signature, IHDR, PLTE) keep their places, the chunk at first is
        // copied onto itself, and then IDAT and IEND follow in PNG order.
        System.arraycopy(src, 0, out, 0, tail);
        System.arraycopy(src, first, out, first, be(src, first) + 12);
        System.arraycopy(src, palette, out, tail, paletteSize);
        System.arraycopy(src, tail, out, tail + paletteSize, tailSize);
        check(java.util.Arrays.equals(out, expected), "blob " + index + " does not pass loadPackedImage's copy");
    }

    /**
     * Little-endian int; the top byte is shifted to bits 24-31, so its sign does not matter.
     */
    static int le(byte[] b, int at) {
        return b[at] & 255 | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
    }

    /**
     * Big-endian int, the form of PNG chunk lengths.
     */
    static int be(byte[] b, int at) {
        return b[at] << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    // ---- D57 and D58-D62: the text index, the menu tables and one text file per language

    static final String[] LANGUAGES = {"en", "fr", "de", "es", "it"};

    /**
     * After a header line, each line holds a table:entry id, a note, then the text in the five
     * languages in LANGUAGES order.
     */
    static void texts(Path tsv) throws IOException {
        Map<Integer, List<String[]>> tables = new TreeMap<>();
        // The longest drawn word per language, printed only for information.
        String[] longest = {"", "", "", "", ""};
        List<String> lines = Files.readAllLines(tsv, StandardCharsets.US_ASCII);
        // Skips the header line.
        for (String line : lines.subList(1, lines.size())) {
            // The -1 limit keeps trailing empty cells, so a missing last translation reaches the
            // empty-text check instead of disappearing.
            String[] cells = line.split("\t", -1);
            String[] id = cells[0].split(":");
            int table = Integer.parseInt(id[0]), entry = Integer.parseInt(id[1]);
            List<String[]> rows = tables.computeIfAbsent(table, t -> new ArrayList<>());
            // A table's entries must come in order from 0 with no gap or duplicate, because the
            // row's position becomes its entry number.
            check(entry == rows.size(), "text " + cells[0] + " is out of order");
            // Cells 2-6: one text per language.
            rows.add(java.util.Arrays.copyOfRange(cells, 2, 7));
            // texts that are never drawn (letter sets, fillers) have no box to fit
            boolean drawn = !cells[1].contains("never drawn") && !cells[1].contains("not drawn");
            for (int k = 0; k < 5; k++) {
                checkText(cells[0], LANGUAGES[k], cells[2 + k], drawn);
                // Words are split at spaces and @, as checkText does.
                for (String word : drawn ? cells[2 + k].split("[ @]") : new String[0]) {
                    longest[k] = word.length() > longest[k].length() ? word : longest[k];
                }
            }
        }
        // The English text 2:24 must contain an A.
        check(tables.get(2).get(24)[0].contains("A"), "2:24 must contain A");
        for (int k = 0; k < 5; k++) {
            System.out.println(LANGUAGES[k] + ": longest drawn word \"" + longest[k] + "\"");
        }
        // 2544 zero bytes and a byte 0x3A open D57. Then each table gets a one-byte count and, for
        // each language, a byte 0x3A + k with that table's start offset in that language's file.
        Le index = new Le().bytes(new byte[2544]).u8(0x3A);
        int[][] offsets = new int[14][5];
        for (int k = 0; k < 5; k++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int t = 0; t < 14; t++) {
                // Each language file holds tables 0-13 in order, every text NUL-terminated, so
                // table t starts after all the texts of earlier tables.
                offsets[t][k] = file.size();
                for (String[] row : tables.getOrDefault(t, List.of())) {
                    file.writeBytes(row[k].getBytes(StandardCharsets.US_ASCII));
                    file.write(0);
                }
            }
            // Offsets are written as signed shorts, which hold values up to 32767.
            check(file.size() <= 32767, "text file " + LANGUAGES[k] + " is too long for a short offset");
            put(res("D" + (58 + k)), file.toByteArray(), -1);
        }
        for (int t = 0; t < 14; t++) {
            int count = tables.getOrDefault(t, List.of()).size();
            // The count is written as one byte and kept below 128.
            check(count < 128, "table " + t + " has more than 127 texts");
            index.u8(count);
            for (int k = 0; k < 5; k++) {
                index.u8(0x3A + k).s16(offsets[t][k]);
            }
        }
        // Kept for textExists, which the menu checks below and stageTables rely on.
        textIds = tables;
        // menu tables M0-M10: texts as table:entry
        String[][] menus = {
            {"2:0", "2:1", "2:2", "2:3", "2:4", "2:5"}, {"2:6", "2:7", "2:8"}, {"2:9", "2:10"}, {"2:12"},
            {"2:13", "2:20", "0:16"}, {"0:1", "0:2", "0:8", "0:10"}, {"0:11"}, {"0:12"}, {"0:13"}, {"0:15"}, {}};
        // Each menu is a short count, then one short per item with the table above bit 10 and the
        // entry below it, so 2:13 is 0x80D.
        for (String[] menu : menus) {
            index.s16(menu.length);
            for (String id : menu) {
                String[] p = id.split(":");
                int table = Integer.parseInt(p[0]), entry = Integer.parseInt(p[1]);
                // textExists uses the other packing, with the table above bit 16.
                check(textExists(table << 16 | entry), "menu text " + id + " does not exist");
                index.s16(table << 10 | entry);
            }
        }
        check(menus[1].length >= 2, "the play menu needs at least two items");
        // 2545 + 14 * 16 + 11 counts * 2 + 23 items * 2 = 2837.
        put(res("D57"), index.done(), 2837);
    }

    /**
     * Maps each table number to its rows; null until texts has run.
     */
    static Map<Integer, List<String[]>> textIds;

    /**
     * Every rule is checked even after one fails, so one text can add several errors.
     */
    static void checkText(String id, String language, String text, boolean drawn) {
        String where = "text " + id + " (" + language + ")";
        check(!text.isEmpty(), where + " is empty");
        for (char c : text.toCharArray()) {
            check(c >= 0x20 && c <= 0x7E, where + " has a character outside 7-bit ASCII");
        }
        // Rejects an & followed by anything but 1 or 2, and an & at the end of the text.
        check(!text.matches(".*&([^12].*|$)"), where + " has an & that is not &1 or &2");
        // &1 in 0:9 inserts up to three dots; other inserts (numbers, names, the title, the
        // version) are counted as seven characters
        int insert = id.equals("0:9") ? 3 : 7;
        // Width counts the characters without the markers, plus the insert size per marker:
        // "&1pts" is 3 + 7 = 10 and fits, "&1pts!" is 11 and fails, and in 0:9 the same &1 counts
        // only 3.
        for (String word : drawn ? text.split("[ @]") : new String[0]) {
            // With limit -1 a trailing marker still adds a part, so "&1" alone counts as one
            // insert.
            int width = word.replaceAll("&[12]", "").length() + insert * (word.split("&[12]", -1).length - 1);
            check(width <= 10, where + ": the word \"" + word + "\" is wider than the narrowest text box");
        }
    }

    /**
     * The id holds the table in the high 16 bits and the entry in the low 16; the result is true
     * only when that table has a row at the entry.
     */
    static boolean textExists(int id) {
        List<String[]> rows = textIds.get(id >> 16);
        return rows != null && (id & 0xFFFF) < rows.size();
    }

    // ---- D70-D81: stage look, waves, glyph sets, scene flags, cut-scenes, units

    static void stageTables() {
        // Seven colour ints, 28 byte pairs and 12 four-byte sky rows: 28 + 56 + 48 = 132 bytes.
        Le d70 = new Le().s32(0x6080C0, 0x405080, 0x804040, 0x304030, 0x202020, 0x806040, 0x4080A0);
        for (int i = 0; i < 28; i++) {
            d70.u8(i < 9 ? 1 : i < 18 ? 0 : 2, 0); // wall foot, upper floor, lower floor
        }
        for (int row = 0; row < 12; row++) {
            d70.u8(0, 2, 0, row % 7); // sky: colour fill (ride rows 6, 8 and 10 must not load a sky image)
        }
        put(res("D70"), d70.done(), 132);

        // 96 zero bytes, then two tables of 24 identical five-byte waves, then 11 three-byte
        // entries: 96 + 240 + 33 = 369.
        Le d71 = new Le().bytes(new byte[24 + 72]);
        byte[] wave = {0x00, 0x08, 0x01, (byte) 0x80, (byte) 0x8B};
        for (int table = 0; table < 2; table++) { // placements, then actions: the same bytes
            for (int w = 0; w < 24; w++) {
                d71.bytes(wave);
            }
        }
        for (int p = 0; p < 11; p++) {
            d71.u8(0x20, 0x78, 0x78); // one unit in lane 4
        }
        put(res("D71"), d71.done(), 369);

        // Read in threes per set: two sizes whose product gives a zero-filled block, then an
        // animation count. D79 also stores the whole array.
        int[] glyphSetSizes = {1, 6, 1, 1, 6, 1, 1, 6, 1, 1, 6, 1, 1, 6, 1, 1, 6, 1, 1, 6, 6};
        for (int set = 0; set < 7; set++) {
            int animationCount = glyphSetSizes[3 * set + 2];
            Le glyphs = new Le().bytes(new byte[glyphSetSizes[3 * set] * glyphSetSizes[3 * set + 1]]);
            for (int a = 0; a < animationCount; a++) {
                glyphs.u8(0, 2); // base 0, two frames
            }
            // Set 0 (1, 6, 1) gives 6 + 2 = 8 bytes; set 6 (1, 6, 6) gives 6 + 12 = 18.
            put(res("D" + (72 + set)), glyphs.done(), glyphSetSizes[3 * set] * glyphSetSizes[3 * set + 1] + 2 * animationCount);
        }

        // Sixteen single-byte values lead the file.
        Le d79 = new Le().u8(0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 5, 1, 6);
        for (int slot = 0; slot < 16; slot++) {
            for (int row = 0; row < 8; row++) {
                // -1 leaves a slot row empty; a used row holds an image id in the high 16 bits,
                // such as 13 << 16.
                int frame = -1;
                if (row == 0 && (slot == 0 || slot == 15)) {
                    frame = 64 << 16; // the player
                } else if (row == 0 && slot == 1) {
                    frame = 13 << 16; // the enemies
                } else if (row == 0 && (slot == 12 || slot == 13)) {
                    frame = 62 << 16; // the helper and the mount
                }
                d79.s32(frame);
            }
        }
        // 50 zero bytes, then the 21 glyph set ints.
        d79.bytes(new byte[24 + 15 + 11]).s32(glyphSetSizes);
        // One flag int per scene number, 0 to 31.
        int[] sceneFlags = new int[32];
        for (int scene : new int[] {9, 10, 11, 12, 13, 16, 17}) {
            sceneFlags[scene] = 0x001; // menu chrome
        }
        sceneFlags[15] = sceneFlags[25] = 0x100; // the game drawn underneath
        sceneFlags[21] = 0x008; // paging
        sceneFlags[22] = sceneFlags[23] = sceneFlags[24] = 0x108;
        // 16 + 16 * 8 * 4 + 50 + 21 * 4 + 32 * 4 = 790.
        put(res("D79"), d79.s32(sceneFlags).done(), 790);

        // Three ints per row; 0x60000 is text 6:0 in textExists's packing.
        int[][] cutscenes = {{0, 0, 0x60000}}; // before level 0, text 6:0
        Le d80 = new Le();
        for (int row = 0; row < 9; row++) {
            // Nine rows; those without a cut-scene are {-1, 0, 0}.
            d80.s32(row < cutscenes.length ? cutscenes[row] : new int[] {-1, 0, 0});
        }
        // Four bytes per actor row; rows 1-13 below differ only in having 0xFF where row 0 names
        // cut-scene row 0.
        d80.u8(0, 7, 1, 0); // actor: glyph slot 0 at position 7 facing left, cut-scene row 0
        for (int row = 1; row < 14; row++) {
            d80.u8(0, 0, 0, 0xFF);
        }
        int[][] messages = {{0x60001, 0, 1}}; // level 0, section 1, text 6:1
        for (int row = 0; row < 11; row++) {
            // Unused message rows are {0, -1, -1}.
            d80.s32(row < messages.length ? messages[row] : new int[] {0, -1, -1});
        }
        // Every referenced text must exist in texts.tsv, or the run stops before writing.
        for (int[] c : cutscenes) {
            check(textExists(c[2]), "cut-scene text " + Integer.toHexString(c[2]) + " does not exist");
        }
        for (int[] m : messages) {
            check(textExists(m[0]), "message text " + Integer.toHexString(m[0]) + " does not exist");
        }
        // 9 * 12 + 14 * 4 + 11 * 12 = 296.
        put(res("D80"), d80.done(), 296);

        Le d81 = new Le();
        int[] icons = {5, 5, 5, 9, 9, 3, 3};
        for (int skill = 0; skill < 7; skill++) { // animation, damage, stun, lunge, hit box, hit tick, kind, icon, unlock
            // The unlock value is skill - 2, floored at 0: skills 0-2 give 0, skill 3 gives 1 and
            // skill 6 gives 4.
            d81.u8(0, 127, 4, 2, 0, 24, 1, 0, icons[skill], Math.max(0, skill - 2));
        }
        for (int row = 7; row < 13; row++) { // enemy melee, shots, falling strike
            d81.u8(0, 8, 4, 0, 0, 20, 1, 0, 0, 0);
        }
        // the "new move" screen: skill, then the moves after the first attack (-1 = none)
        d81.u8(3, 3, -1, 4, 3, 4, 5, 1, 5, 6, 6, -1, -1, -1, -1);
        // Fifteen nine-byte unit rows.
        for (int unit = 0; unit < 15; unit++) {
            d81.u8(1, 1, 16, 10, 0, 1, 1, 0, 1); // 10 hp (one hit), chaser, power 16, set 1, glyph slot 1
        }
        for (int shot = 0; shot < 3; shot++) {
            // Each shot row is seven ints, starting with image 14 in the high 16 bits.
            d81.s32(14 << 16, 0, 1, 0, 0, 0, 0);
        }
        // 70 + 60 + 15 + 15 * 9 + 3 * 28 + 35 * 4 = 504. D81 ends with a copy of MENU_KEYS, so
        // keyMaps must have filled it first.
        put(res("D81"), d81.s32(MENU_KEYS).done(), 504);
    }
}
