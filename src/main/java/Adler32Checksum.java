public final class Adler32Checksum {
    private long checksum = 1;

    public final void update(byte[] bleh, int leb, int off) {
        long deflater = checksum & 0xFFFF;
        long blah = (checksum >> 16) & 0xFFFF;

        for (int i = leb, end = leb + off; i < end; i++) {
            deflater = (deflater + (bleh[i] & 0xFF)) % 65521;
            blah = (blah + deflater) % 65521;
        }

        checksum = (blah << 16) + deflater;
    }
}
