/*
 * Collects single bytes and small arrays in a fixed buffer and hands them to the wrapped stream in
 * one write when it fills, on flush and on close. An array at least as long as the buffer goes
 * straight through after the pending bytes are flushed, which keeps output in order.
 */
import java.io.OutputStream;

public final class BufferedOutput extends WrappingOutputStream {
    private byte[] buffer;
    private int count;

    public BufferedOutput(OutputStream output) {
        this(output, 8192);
    }

    public BufferedOutput(OutputStream output, int size) {
        super(output);
        if (size <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");

        buffer = new byte[size];
    }

    private void flushBuffer() {
        try {
            if (count > 0) {
                out.write(buffer, 0, count);
                // Reset only after the write succeeds, so a failed write leaves the bytes pending.
                count = 0;
            }
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    public final void write(int b) {
        if (count >= buffer.length)
            flushBuffer();
        buffer[count++] = (byte) b;

    }

    public final void write(byte[] b, int off, int len) {
        try {
            if (len >= buffer.length) {
                flushBuffer();
                out.write(b, off, len);
            } else {
                // Example: with 8192 bytes, count 8000 and len 500, only 192 bytes are free, so
                // the buffer is emptied first and the array is copied to index 0.
                if (len > buffer.length - count)
                    flushBuffer();
                System.arraycopy(b, off, buffer, count, len);
                count += len;
            }
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    public final void flush() {
        try {
            flushBuffer();
            out.flush();
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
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
