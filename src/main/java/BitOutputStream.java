import java.io.OutputStream;

/**
 * Bitwise OutputStream implementation.
 */
public final class BitOutputStream extends WrappingOutputStream {

	// Buffer of bits
	protected int bitBuffer = 0;

	// Number of bits in the bit buffer
	protected int bitCount = 0;

	// Number of bytes written in the wrapped output
	protected int bytesWritten = 0;

	/**
	 * Creates an output stream.
	 * @param out Output stream
	 */
	public BitOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Only advances bitCount. The bits counted in are the zeros above the pending bits, and
	 * alignAndFlush relies on this to pad.
	 */
	public final void writeBit(int bit) {
		bitCount += bit;
	}
	
	/**
	 * The value goes in LSB first above the pending bits. It must fit in count bits, or its higher
	 * bits are ORed into later positions.
	 */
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
	
	/**
	 * Writes the lowest 8 buffered bits and drops them. An I/O failure is rethrown unchecked.
	 */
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

	// Writes a single byte to the out stream
	public void write(int b) {
		// Pending bits are padded and written first, so b starts on a byte boundary after them.
		try {
			// All bits currently will be written and flushed into the out
			alignAndFlush();

			// The out stream will be written
			out.write(b);
			++bytesWritten;
		} catch (Throwable e) {
			throw BitOutputStream.<RuntimeException>sneakyThrow(e);
		}
	}

	// Aligns current byte with voids, and writes all available bytes to the out stream
	public void write(byte[] values, int offset, int length) {
		try {
			// All bits currently will be aligned and written to the out
			alignAndFlush();

			out.write(values, offset, length);
			bytesWritten += length;
		} catch (Throwable e) {
			throw BitOutputStream.<RuntimeException>sneakyThrow(e);
		}
	}

	// Aligns current bit to byte with voids, writes all available bytes to the out and
	// flushes it
	public void close() {
		// Pending bits are written out before flush, so a partial last byte is not lost.
		alignAndFlush();

		flush();
	}

	// Aligns current byte with voids and then flushes all available bytes
	private void alignAndFlush() {
		// At first - align stream
		int align = bitCount % 8;
		// pad the rest of the current byte
		if (align > 0) {
			writeBit(8 - align);
		}

		// Example: 13 pending bits give align 5, padding of 3 raises bitCount to 16, and two bytes
		// are written.
		while (bitCount > 0) {
			// Flush full bytes to the out
			flushBuffer();
		}
	}

	// Writes all bits from 'code' param to the stream
	public final void writeCode(BitCodePair code) {
		writeBits(code.value, code.length);
	}

	/** Rethrow any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
