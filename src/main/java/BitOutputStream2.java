import java.io.OutputStream;

// Bit output wrapper for the OutputStream
public abstract class BitOutputStream2 extends WrappingOutputStream {

	// Buffer of bits
	protected int bitBuffer = 0;

	// Number of bits in the bit buffer
	protected int bitCount = 0;

	// Number of bytes written in the wrapped output
	protected int bytesWritten = 0;

	public BitOutputStream2(OutputStream output) {
		super(output);
	}

	// Used by alignAndFlush with the number of bits missing to a full byte
	protected abstract void writeBit(int bit);

	// Writes 'bitLength' bits taken from 'bits'
	public abstract void writeBits(int bits, int bitLength);

	// Flushes buffered bits to the out stream; called until bitCount is 0
	protected abstract void flushBuffer();

	// Writes a single byte to the out stream
	public void write(int b) {
		try {
			// All bits currently will be written and flushed into the out
			alignAndFlush();

			// The out stream will be written
			out.write(b);
			++bytesWritten;
		} catch (Throwable e) {
			throw rethrow(e);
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
			throw rethrow(e);
		}
	}

	// Aligns current bit to byte with voids, writes all available bytes to the out and
	// flushes it
	public void close() {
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

		while (bitCount > 0) {
			// Flush full bytes to the out
			flushBuffer();
		}
	}

	// Writes all bits from 'code' param to the stream
	public final void writeCode(BitCodePair code) {
		writeBits(code.value, code.length);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
