import java.io.OutputStream;

/**
 * Bitwise OutputStream implementation.
 */
public final class BitOutputStream extends BitOutputStream2 {

	/**
	 * Creates an output stream.
	 * @param out Output stream
	 */
	public BitOutputStream(OutputStream out) {
		super(out);
	}

	public final void writeBit(int bit) {
		bitCount += bit;
	}
	
	public final void writeBits(int value, int count) {
		// Append the last nonwritten bit count
		bitBuffer = bitBuffer | value << bitCount;

		// Add the bit count
		bitCount += count;
		
		// Flush buffer if max bit count reached
		while (bitCount > 8) {
			// Write to the stream
			flushBuffer();
		}
	}
	
	protected final void flushBuffer() {
		try {
			// Limit bit buffer to 1-byte size
			out.write(bitBuffer & 0xff);

			// Count the written byte
			bytesWritten++;

			// Shift bits
			bitBuffer = bitBuffer >>> 8;

			// Subtract the written bits
			bitCount -= 8;
		} catch (Throwable t) {
			throw BitOutputStream.<RuntimeException>sneakyThrow(t);
		}
	}

	/** Rethrow any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
