/*
 * Compresses an empty input and about 100 KB of text with Compressor in modes 1 and 2 at levels 0,
 * 1 and 9, then inflates each result with the JDK's raw Inflater. Each case must return the CRC-32
 * of the input and decode back to exactly the input with no bytes left over, and, at a level above
 * 0 with a non-empty input, come out under half the input's size.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.junit.Test;

/** Compressor output inflates back to the input, with the right CRC-32 */
public class CompressorTest {

    /** About 100 KiB of varied text, longer than the 32 KiB window */
    private static byte[] text() {
        String[] words = { "archive", "phone", "the", "window", "of", "deflate", "and", "memory", "card", "a" };
        // Seeded with 1, so every run builds the same text; sentence ends and numbers break up the
        // stream of words.
        Random random = new Random(1);
        StringBuilder text = new StringBuilder();
        while (text.length() < 100000) {
            text.append(words[random.nextInt(words.length)]);
            text.append(random.nextInt(12) == 0 ? ".\n" : random.nextInt(30) == 0 ? " " + random.nextInt(1000) + " " : " ");
        }
        return text.toString().getBytes();
    }

    private static byte[] inflate(byte[] data, int size) throws Exception {
        // true reads bare deflate blocks, with no zlib header or trailing checksum.
        Inflater inflater = new Inflater(true);
        inflater.setInput(data);
        // One byte more than expected: if the data decodes to more than size bytes, length reaches
        // size + 1 and the size check fails.
        byte[] result = new byte[size + 1];
        int length = 0;
        while (!inflater.finished() && length < result.length) {
            int n = inflater.inflate(result, length, result.length - length);
            // No output while more input is needed means the data ran out before the final block;
            // the loop stops and the finished check reports it.
            if (n == 0 && inflater.needsInput())
                break;
            length += n;
        }
        assertTrue("end of the deflate stream", inflater.finished());
        // Bytes after the end of the deflate data are refused.
        assertEquals("trailing bytes", 0, inflater.getRemaining());
        assertEquals(size, length);
        byte[] exact = new byte[length];
        System.arraycopy(result, 0, exact, 0, length);
        return exact;
    }

    @Test
    public void inflatesBackInEveryModeAndLevel() throws Exception {
        byte[][] inputs = { new byte[0], text() };
        for (byte[] input : inputs) {
            CRC32 crc = new CRC32();
            crc.update(input);
            for (int mode = 1; mode <= 2; mode++) {
                for (int level : new int[] { 0, 1, 9 }) {
                    String what = input.length + " bytes, mode " + mode + ", level " + level;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    long checksum = Compressor.compress(new ByteArrayInputStream(input), out, mode, level, null);
                    // The returned checksum must match the JDK's CRC-32 of the same bytes.
                    assertEquals(what, crc.getValue(), checksum);
                    assertArrayEquals(what, input, inflate(out.toByteArray(), input.length));
                    // Level 0 and the empty input are not required to shrink.
                    if (level > 0 && input.length > 0)
                        assertTrue(what + " compresses", out.size() < input.length / 2);
                }
            }
        }
    }
}
