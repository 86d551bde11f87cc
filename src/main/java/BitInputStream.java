import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads data bitwise through a bit buffer
 * and bytewise through the underlying stream.
 */
public final class BitInputStream extends CountingInputStream {
    /**
     * Bits are stored LSB first: bit 0 of bitBuffer is the next bit to read, and bitCount says how
     * many low bits are valid.
     */
    protected int bitBuffer = 0;
    protected int bitCount = 0;
    protected int bytesRead = 0;

	public BitInputStream(InputStream in) {
		super(in);
	}
	
    /**
     * Reads bits to the bit buffer.
     * @param count Number of bits requested
     * @return The requested bits
     * @throws IOException Failed to read from the stream
     */
    public final int fillBits(int count) throws IOException {
        // Each byte goes in above the bits already held. Example: with 3 bits held, byte 0xAB
        // fills bits 3 to 10 and bitCount becomes 11. The buffer has 32 bits, so count must leave
        // room for a whole byte below bit 32.
        while (bitCount < count) {
            int b = input.read();
            if (b < 0) throw new EOFException();
            bitBuffer |= b << bitCount;
            bytesRead++;
            bitCount += 8;
        }

        // Nothing is consumed here, so calling this again returns the same bits. Example: count 5
        // gives mask (1 << 5) - 1 = 0x1F.
        return bitBuffer & ((1 << count) - 1);
    }

    public final void consumeBits(int count) {
        // Callers must not consume more than bitCount bits. The next bits move down to bit 0.
        bitCount -= count;
        bitBuffer >>= count;
    }

    /**
     * Read bits and consume them.
     * @param count Number of bits to read
     * @return The bits read
     * @throws IOException Failed to read bits
     */
    public final int readBits(int count) throws IOException {
        int retval = fillBits(count);
        consumeBits(count);
        return retval;
    }
    
    /**
     * Reads next bytes.
     * @param length How much to read after going byte aligned
     * @return The read byte array
     * @throws IOException An I/O error occured
     */
    public final byte[] readBytes(int length) throws IOException {
    	byte[] buffer = new byte[length];
    	
    	// Offset for copying array
    	int p = 0;

		// Before reading the aligned stream, empty the buffer
    	alignToByte();
    	// After alignment bitCount is a multiple of 8. Whole bytes still buffered were already
    	// taken from the stream, so they must come out first or they would be skipped.
    	while (bitCount > 0 && length != 0) {
    		buffer[p++] = (byte) read();
    		length--;
    	}
		
    	// One read may give fewer bytes than asked for
    	while (length > 0) {
    		// This read goes around the bit buffer, so bytesRead is updated here by hand.
    		int read = input.read(buffer, p, length);
    		if (read < 0) throw new EOFException();
    		p += read;
    		length -= read;

    		// Add the bytes read to total read
    		bytesRead += read;
    	}
		return buffer;
    }
    
    /**
     * Goes to the next byte.
     */
    private void alignToByte() {
        // Drops the rest of a partly read byte, so bitCount becomes a multiple of 8.
        consumeBits(bitCount%8);
    }
    
    /**
     * Reads one byte, from the bit buffer if it holds a whole byte.
     */
    public int read() throws IOException {
        // A whole byte still in the buffer is returned from there, after the bits of a partly read
        // byte are dropped.
        if (bitCount>=8) {
        			
        	alignToByte();
            // Asks for one byte
            return readBits(8);
        }
        
        // Fewer than 8 buffered bits can only be padding of the current byte. Dropping them makes
        // the next bits start with the next stream byte.
        bitBuffer = 0;
        bitCount = 0;
        
        return super.read();
    }
    
    /**
	 * Returns an unconsumed buffered byte to the underlying stream.
	 */
	public void close() {
		try {
			// a whole byte above the padding bits of the last byte was read too far
			if (bitCount >= 8) {
				// A whole buffered byte at close was read from the stream but never used.
				// BufferedInput can take it back for the next reader; other streams cannot, and
				// that is reported as an error.
				if (input instanceof BufferedInput) {
					((BufferedInput) input).punchBack(bitBuffer >>> (bitCount - 8));
					System.out.println("Punched back: " + bitBuffer);
				} else {
					throw new StreamStateException("Extra byte of the stream was read");
				}
			}
		} catch (Throwable t) {
			// Rethrows the throwable unchanged, checked ones included, although close() declares
			// none.
			throw BitInputStream.<RuntimeException>sneakyThrow(t);
		}
	}

	/** Rethrow any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
