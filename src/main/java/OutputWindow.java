import java.io.OutputStream;

/**
 * The last 32 KiB written, for the back references of the inflater;
 * every byte is written through to the wrapped stream
 */
final class OutputWindow {
    private static final int SIZE = 32768;

    private final OutputStream out;
    private final byte[] window = new byte[SIZE];
    private int position = 0;

    /** Bytes written */
    final Counter counter = new Counter();

    static final class Counter {
        private long bytes;

        long count() {
            return bytes;
        }
    }

    OutputWindow(OutputStream out) {
        this.out = out;
    }

    void write(int b) {
        try {
            window[position] = (byte) b;
            position = (position + 1) & (SIZE - 1);
            counter.bytes++;
            out.write(b);
        } catch (Throwable t) {
            throw OutputWindow.<RuntimeException>sneakyThrow(t);
        }
    }

    void write(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            write(bytes[i]);
        }
    }

    /** Repeat length bytes starting distance bytes back */
    void copy(int length, int distance) {
        for (int i = 0; i < length; i++) {
            write(window[(position - distance) & (SIZE - 1)]);
        }
    }

    void close() {
        try {
            out.flush();
        } catch (Throwable t) {
            throw OutputWindow.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Rethrow any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
