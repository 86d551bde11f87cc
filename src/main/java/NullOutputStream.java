import java.io.OutputStream;

/**
 * Discards all that is written
 */
public final class NullOutputStream extends OutputStream {
    /**
     * Array writes inherited from OutputStream also end here, one byte at a time.
     */
    public void write(int b) {
    }
}
