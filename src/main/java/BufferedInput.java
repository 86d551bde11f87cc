/*
 * Buffers reads from a wrapped stream and lets one byte be pushed back. The buffer is filled from
 * index 1, so after any refill slot 0 is free for punchBack; bufferPos and bufferEnd bound the
 * unread bytes. Bulk reads and skips drain buffered bytes first and pass the rest straight to the
 * superclass. Checked exceptions escape undeclared through rethrowUnchecked.
 */
import java.io.InputStream;

public final class BufferedInput extends CountingInputStream {
    public byte[] buffer;
    private int bufferEnd;
    public int bufferPos;

    public BufferedInput(InputStream input) {
        this(input, 8192);
    }

    public BufferedInput(InputStream input, int size) {
        super(input);

        if (size <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");

        // One extra byte sits in front of the data area to hold a pushed-back byte.
        buffer = new byte[size + 1];
        bufferPos = 1;
    }

    public final int read() {
        if (bufferPos >= bufferEnd) {
            // Reset to 1, not 0, so that a punchBack right after this refill writes into slot 0.
            bufferEnd = bufferPos = 1;
            int read = super.read(buffer, bufferPos, buffer.length - bufferPos);
            if (read > 0)
                bufferEnd += read;

            if (bufferPos >= bufferEnd)
                return -1;
        }
        return buffer[bufferPos++] & 0xFF;
    }

    public final int read(byte[] b, int off, int length) {
        try {
            int restored = 0;
            int len = bufferEnd - bufferPos;
            if (len > 0) {
                restored = Math.min(len, length);
                System.arraycopy(buffer, bufferPos, b, off, restored);
                bufferPos += restored;
                off += restored;
                length -= restored;
            }

            if (length > 0) {
                int read = super.read(b, off, length);
                // If buffered bytes were copied and the stream then reaches its end, they are
                // returned alone rather than reduced by the -1; with nothing buffered the -1 is
                // returned as is.
                if ((restored <= 0) || (read != -1))
                    restored += read;
            }
            return restored;
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    public final long skip(long len) {
        if (len <= 0)
            return 0;
        int canSkip = bufferEnd - bufferPos;
        long skipLen = 0;

        if (canSkip > 0) {
            skipLen = Math.min(canSkip, len);
            bufferPos += skipLen;
            len -= skipLen;
        }

        if (len > 0)
            skipLen += super.skip(len);

        return skipLen;
    }

    /** Gives back the byte read last, so that the next read returns it again */
    public final void punchBack(int b) {
        buffer[--bufferPos] = (byte) b;
    }

    public final void close() {
        super.close();
        buffer = null;
        System.gc();
    }

    // Lets a checked exception pass through methods that do not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
