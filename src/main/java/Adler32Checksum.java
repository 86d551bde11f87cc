/**
 * Accumulates an Adler-32 checksum over byte ranges, keeping both running sums modulo 65521 packed
 * into one long.
 */
public final class Adler32Checksum {
    private long checksum = 1;

    public final void update(byte[] data, int offset, int length) {
        long low = checksum & 0xFFFF;
        long high = (checksum >> 16) & 0xFFFF;

        for (int i = offset, end = offset + length; i < end; i++) {
            low = (low + (data[i] & 0xFF)) % 65521;
            high = (high + low) % 65521;
        }

        // The high sum goes in bits 16 and up.
        checksum = (high << 16) + low;
    }
}
