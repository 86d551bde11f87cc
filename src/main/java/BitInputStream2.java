import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class BitInputStream2 extends BitInputStream {
    public BitInputStream2(InputStream input) {
        super(input);
    }

    public final void consumeBits(int count) {
        bitCount -= count;
        bitBuffer >>= count;
    }

    public final int fillBits(int count) throws IOException {
        while (bitCount < count) {
            int b = input.read();
            if (b < 0) throw new EOFException();
            bitBuffer |= b << bitCount;
            bytesRead++;
            bitCount += 8;
        }

        return bitBuffer & ((1 << count) - 1);
    }
}
