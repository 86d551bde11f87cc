/*
 * Forwards output to the wrapped stream; array writes pass each byte through write(int), so an
 * override of write(int) sees every byte. Checked exceptions from the wrapped stream escape
 * undeclared through rethrowUnchecked.
 */
import java.io.IOException;
import java.io.OutputStream;

public class WrappingOutputStream extends OutputStream {
    public OutputStream out;

    public WrappingOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) {
        try {
            out.write(b);
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) {
        // ORing the values gives a negative result when any is negative: off or len below zero,
        // off + len past the array end, or off + len overflowing int.
        if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
            throw new IndexOutOfBoundsException();

        for (int i = 0; i < len; i++)
            write(b[off + i]);
    }

    public void flush() {
        try {
            out.flush();
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    public void close() {
        try {
            try {
                // flush() is virtual, so a subclass's pending bytes reach out before it is closed;
                // an IOException from it is dropped while other exceptions still propagate.
                flush();
            } catch (Exception exception) {
                // I/O failures of the final flush are ignored
                if (!(exception instanceof IOException))
                    throw exception;
            }

            out.close();
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    // Lets a checked exception pass through methods that do not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
