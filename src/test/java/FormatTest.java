import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

/** The inflater and the names of zip entries, which opening and extracting rest on */
public class FormatTest {
    /** Stored, fixed-code and dynamic-code blocks; the byte after the deflate data stays unread */
    @Test
    public void inflatesEachBlockType() throws Exception {
        int[][] cases = {{0, 3000, 0}, {9, 40, 1}, {9, 20000, 2}}; // level, size, block type
        for (int[] c : cases) {
            for (int size = c[1]; size < c[1] + 40; size++) {
                byte[] data = Phone.text(size);
                Deflater deflater = new Deflater(c[0], true);
                deflater.setInput(data);
                deflater.finish();
                byte[] packed = new byte[size + 100];
                int length = deflater.deflate(packed);
                assertEquals(c[2], (packed[0] >> 1) & 3);
                packed[length] = 0x5A;

                BufferedInput in = new BufferedInput(new ByteArrayInputStream(packed, 0, length + 1));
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
        byte[] block = {(byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24), 0, 0, 0, 0};
        Inflater.inflate(new BufferedInput(new ByteArrayInputStream(block)), new ByteArrayOutputStream(), false);
    }

    @Test
    public void namesInCp866BothWays() {
        String name = "Папка/Отчёт №1.txt";
        byte[] dos = name.getBytes(Charset.forName("IBM866"));
        assertEquals(name, FileNameCodec.decode(dos));
        assertArrayEquals(dos, FileNameCodec.encode(name));
    }
}
