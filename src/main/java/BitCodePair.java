/** A code of a given bit length, as written by BitOutputStream.writeCode */
public final class BitCodePair {
    /**
     * value holds the code's bits as writeCode takes them; length counts them.
     */
    int value;
    int length;

    public BitCodePair(int value, int length) {
        this.value = value;
        this.length = length;
    }
}
