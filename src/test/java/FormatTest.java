import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

/** The inflater and the names of zip entries, which opening and extracting rest on */
public class FormatTest {
    /** Stored, fixed-code and dynamic-code blocks, read at most 1000 bytes at a time; the byte after the deflate data stays unread */
    @Test
    public void inflatesEachBlockType() throws Exception {
        // Each case runs 40 sizes from its start. At level 9, 40 bytes come out as a fixed-code
        // block and 20000 bytes as a dynamic one.
        int[][] cases = {{0, 3000, 0}, {9, 40, 1}, {9, 20000, 2}}; // level, size, block type
        for (int[] c : cases) {
            for (int size = c[1]; size < c[1] + 40; size++) {
                byte[] data = Phone.text(size);
                // nowrap gives raw deflate data with no zlib header or checksum, the form zip
                // entries use.
                Deflater deflater = new Deflater(c[0], true);
                deflater.setInput(data);
                deflater.finish();
                byte[] packed = new byte[size + 100];
                int length = deflater.deflate(packed);
                // Bit 0 of the first byte is the last-block flag, and bits 1 and 2 hold the block
                // type.
                assertEquals(c[2], (packed[0] >> 1) & 3);
                // This sentinel comes right after the data, and the inflater must leave it for the
                // next read.
                packed[length] = 0x5A;

                BufferedInput in = new BufferedInput(new ByteArrayInputStream(packed, 0, length + 1) {
                    public synchronized int read(byte[] b, int off, int len) {
                        return super.read(b, off, Math.min(len, 1000));
                    }
                });
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                assertEquals(size, Inflater.inflate(in, out, false));
                assertArrayEquals(data, out.toByteArray());
                assertEquals(0x5A, in.read());
            }
        }
    }

    /** A dynamic block whose code-length code leaves the code 11 unused, fed the bits 1, 1 */
    @Test(expected = UnknownCodeException.class)
    public void refusesACodeThatNoSymbolHas() throws Exception {
        // last block, dynamic, 257 + 1 codes; lengths of 16, 17, 18, 0: 0, 0, 1 (code 0), 2 (code 10)
        int bits = 1 | 2 << 1 | 1 << 23 | 2 << 26 | 3 << 29;
        // The bits go in low byte first. The zero bytes keep the input from ending at the bad
        // code.
        byte[] block = {(byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24), 0, 0, 0, 0};
        Inflater.inflate(new BufferedInput(new ByteArrayInputStream(block)), new ByteArrayOutputStream(), false);
    }

    /** A dynamic block whose code 16 follows a run of zeros made with code 18: it repeats the length 0 */
    @Test
    public void repeatsTheZeroOfAZeroRun() throws Exception {
        StringBuilder bits = new StringBuilder();
        // last block, dynamic, 257 literal and 2 distance lengths, 18 code-length lengths: 2 for 16, 18, 2 and 1
        put(bits, 1 | 2 << 1 | 0 << 3 | 1 << 8 | 14 << 13, 17);
        for (int length : new int[] {2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2}) put(bits, length, 3);
        // codes 1: 00, 2: 01, 16: 10, 18: 11; 65 zeros, 'A' and 'B' 2, 138 and 45 zeros, 16: 6 more, 256: 1, distances 1, 1
        bits.append("11");
        // Code 18 takes 7 extra bits for 11 to 138 zeros, so 54 gives 65.
        put(bits, 65 - 11, 7);
        bits.append("0101").append("11");
        put(bits, 138 - 11, 7);
        bits.append("11");
        put(bits, 45 - 11, 7);
        bits.append("10");
        // Code 16 takes 2 extra bits for 3 to 6 repeats, so 3 gives 6 copies of the zero before
        // it.
        put(bits, 6 - 3, 2);
        // Code 1 three times gives length 1 to end of block and to both distance codes, completing
        // the 257 + 2 lengths.
        bits.append("000000");
        // 'A' 10, 'B' 11, end of block 0
        bits.append("10110");
        // This leaves five spare zero bytes past the last bit.
        byte[] block = new byte[bits.length() / 8 + 5];
        // Bit i goes to bit i % 8 of byte i / 8, the order deflate reads bits in.
        for (int i = 0; i < bits.length(); i++) block[i / 8] |= (bits.charAt(i) - '0') << (i % 8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Inflater.inflate(new BufferedInput(new ByteArrayInputStream(block)), out, false);
        assertEquals("AB", out.toString());
    }

    /** The count low bits of value, lowest first */
    private static void put(StringBuilder bits, int value, int count) {
        for (int i = 0; i < count; i++) bits.append(value >> i & 1);
    }

    @Test
    public void namesInCp866BothWays() {
        String name = "Папка/Отчёт №1.txt";
        byte[] dos = name.getBytes(Charset.forName("IBM866"));
        // This name has Cyrillic letters and a № sign, all encoded in IBM866.
        assertEquals(name, FileNameCodec.decode(dos));
        assertArrayEquals(dos, FileNameCodec.encode(name));
    }
}
