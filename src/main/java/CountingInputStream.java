/*
 * Wraps another stream and passes each call through to it, keeping a running count of the bytes
 * that reads and skips consume. mark saves that count and reset restores it, alongside the wrapped
 * stream's own mark. The array read, skip and close pass checked exceptions on unchecked through
 * rethrow.
 */
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

	public volatile InputStream input;
	
	private int position;
	private int markPosition = 0;
	
	public CountingInputStream(InputStream input) {
		this.input = input;
	}

	public int read() throws IOException {
		++position;
		return input.read();
	}

	public int read(byte[] buffer) {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) {
		try {
			int read = input.read(buffer, offset, length);
			// A return of -1 at end of stream adds nothing; only positive counts are added.
			if (read > 0) position += read;
			return read;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public long skip(long length) {
		try {
			long skipped = input.skip(length);
			position += skipped;
			return skipped;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public int available() throws IOException {
		return input.available();
	}

	public void close() {
		try {
			input.close();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void mark(int readlimit) {
		System.out.println("Mark called");
		markPosition = position;
		input.mark(readlimit);
	}

	public synchronized void reset() throws IOException {
		// markPosition starts at 0, so a reset with no earlier mark sets the count back to 0.
		position = markPosition;
		this.input.reset();
	}

	public boolean markSupported() {
		return input.markSupported();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
