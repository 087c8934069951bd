/*
 * Checks the readers the start-up relies on against the resource files themselves. The test
 * decodes block files with its own entry and varint and compares the result with what the MIDlet's
 * readVarInt, getString and getBytes return. It then loads frames and a sprite by reflection and
 * checks the palette patch by recomputing the chunk's CRC32. start runs once, waits for the
 * language screen (state 31) and finds the Frame class that the tests call statically.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The readers the start-up rests on: block files, frame streams and sprites, the PNG palette patch. */
public class DataTest {

    /**
     * The MIDlet's Frame class; loadFrame is called on it with no instance.
     */
    static Class frame;

    @BeforeClass
    public static void start() throws Exception {
        Life.start();
        Life.waitForState(31);
        frame = Emulator.type(Life.midlet, "Frame");
    }

    /** Entry id of block file /name, read by the format of the files: varint length, type byte, data. */
    static byte[] entry(String name, int index) throws IOException {
        // The path is relative to the working directory, so the tests must run from the module's
        // root.
        DataInputStream in = new DataInputStream(new FileInputStream(new File("src/main/resources", name)));
        try {
            // Entries are skipped by their lengths until index is reached, so the file must hold
            // more than index entries.
            for (int i = 0;; i++) {
                int length = varint(in);
                byte[] data = new byte[length];
                in.readFully(data);
                // The entry is returned with its leading type byte still in place.
                if (i == index) return data;
            }
        } finally {
            in.close();
        }
    }

    static int varint(java.io.InputStream in) throws IOException {
        int x = 0, b;
        do {
            b = in.read();
            // Seven bits per byte, high group first; a set top bit means another byte follows. For
            // example, 0x81 0x05 gives (1 << 7) | 5 = 133.
            x = x << 7 | b & 127;
        } while ((b & 128) != 0);
        return x;
    }

    @Test
    public void blockReaderReadsStringTablesAndByteEntries() throws Exception {
        assertEquals(5, Life.call("readVarInt", new ByteArrayInputStream(new byte[] { 5 })));
        assertEquals(133, Life.call("readVarInt", new ByteArrayInputStream(new byte[] { (byte) 0x81, 5 })));

        // Table 9 of the English bank (/0, entry 9): string 129 is the main menu's "best" label.
        ByteArrayInputStream table = new ByteArrayInputStream(entry("0", 9));
        // The entry's first byte is its type, and 3 is what a string table has.
        assertEquals(3, table.read());
        int count = varint(table);
        assertEquals(169, count);
        byte[] text = null;
        // Reads strings 0 to 129 in turn, so text ends up holding string 129.
        for (int i = 0; i <= 129; i++) {
            text = new byte[varint(table)];
            table.read(text, 0, text.length);
        }
        Life.set("bank", 0);
        Life.call("acquire", 9);
        Life.call("refresh");
        // The id puts the table in the high 16 bits and the string in the low 16 bits: (9 << 16) |
        // 129 = 589953.
        assertEquals(new String(text), Life.call("getString", (9 << 16) | 129));

        // Resource 107 (/6, the seventh entry) is kept as raw bytes: the sine table.
        byte[] raw = entry("6", 6);
        Life.call("acquire", 107);
        Life.call("refresh");
        byte[] bytes = (byte[]) Life.call("getBytes", 107);
        // getBytes gives the entry without its type byte, hence the copy from index 1.
        assertArrayEquals(java.util.Arrays.copyOfRange(raw, 1, raw.length), bytes);
        short[] sine = (short[]) Life.call("readShortArray", bytes, new int[1]);
        assertEquals(91, sine.length);
        // 91 values cover 0 to 90, and the value at 90, 16384, is 1.0 scaled by 2^14.
        assertEquals(16384, sine[90]);
    }

    @Test
    public void framesAndSpritesParse() throws Exception {
        // The title background: stream /b at offset 4, a PNG.
        Object background = Emulator.call(frame, "loadFrame", 0x100004);
        Emulator.call(background, "loadData");
        byte[] png = (byte[]) Emulator.get(background, "data");
        assertEquals((byte) 0x89, png[0]);
        // A PNG starts with the byte 0x89 followed by the letters PNG.
        assertEquals("PNG", new String(png, 1, 3));

        // The list sprite: sequence i shows frame i, and frames 101 to 104 are the arrows.
        Object cards = Life.type("Sprite").getConstructor(int.class).newInstance(968);
        Object data = Emulator.get(cards, "spriteData");
        byte[][] sequences = (byte[][]) Emulator.get(data, "pieceData");
        assertTrue(sequences.length >= 105);
        // The second byte of sequence 104 names frame 104, as each sequence shows its own frame.
        assertEquals(104, sequences[104][1] & 0xff);
        int[][] pieces = (int[][]) Emulator.get(data, "pieceFlags");
        assertTrue(pieces.length >= 105 && pieces[101].length >= 1);
        Object[] cells = (Object[]) Emulator.get(cards, "layers");
        // The sprite's layers come in groups of four.
        assertEquals(0, cells.length % 4);
    }

    @Test
    public void paletteSwapKeepsThePngValid() throws Exception {
        Object font = Emulator.call(frame, "loadFrame", 11636);
        int[] images = (int[]) Emulator.get(font, "offsets");
        Object image = Emulator.call(frame, "loadFrame", images[0]);
        Emulator.call(image, "loadData");
        int[] palettes = (int[]) Emulator.get(image, "offsets");
        Object palette = Emulator.call(frame, "loadFrame", palettes[2]);
        // The font frame lists its images, the first image lists its palettes, and palette 2 is
        // the one applied here.
        Emulator.call(palette, "loadData");
        byte[] colors = (byte[]) Emulator.get(palette, "data");
        byte[] png = ((byte[]) Emulator.get(image, "data")).clone();
        // After the 8-byte signature and the 25-byte IHDR chunk (4 length + 4 type + 13 data + 4
        // CRC), the next chunk starts at 33 = 0x21. Its length is at 0x21, its type at 0x25 and
        // its data at 0x29.
        assertEquals("PLTE", new String(png, 0x25, 4));
        int length = (Integer) Life.call("readInt", png, 0x21);
        Life.call("patchChecksum", png, colors);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data and is stored right after the data. Only
        // min(length, colors.length) bytes are written, and only those are checked.
        crc.update(png, 0x25, 4 + Math.min(length, colors.length));
        assertEquals((int) crc.getValue(), ((Integer) Life.call("readInt", png, 0x29 + Math.min(length, colors.length))).intValue());
        assertArrayEquals(java.util.Arrays.copyOf(colors, Math.min(length, colors.length)), java.util.Arrays.copyOfRange(png, 0x29, 0x29 + Math.min(length, colors.length)));
        // The patched bytes must still decode as an image.
        assertTrue(javax.microedition.lcdui.Image.createImage(png, 0, png.length) != null);
    }
}
