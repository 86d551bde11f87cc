/**
 * Decoding table of a canonical Huffman code (RFC 1951, 3.2.2).
 * entries is indexed by the next primaryBits input bits: a Pair (symbol, code length)
 * for a code no longer than primaryBits, else a Pair[] indexed by the next secondaryBits
 * bits, whose Pair holds the symbol and the bits still to consume.
 */
final class HuffmanTable {
    int primaryBits;
    int secondaryBits;
    Object[] entries;

    private HuffmanTable() {
    }

    /** Reverse the order of the given number of low bits */
    static int reverseBits(int bits, int length) {
        int reversed = 0;
        for (int i = 0; i < length; i++) {
            reversed = (reversed << 1) | (bits & 1);
            bits >>= 1;
        }
        return reversed;
    }

    static HuffmanTable buildTable(byte[] codeLengths, int primaryBits) {
        // count the codes of each length
        int[] lengthCount = new int[16];
        int maxLength = 0;
        for (int i = 0; i < codeLengths.length; i++) {
            lengthCount[codeLengths[i]]++;
            maxLength = Math.max(maxLength, codeLengths[i]);
        }
        lengthCount[0] = 0;

        // the first code of each length
        int[] nextCode = new int[16];
        for (int length = 1, code = 0; length < 16; length++) {
            code = (code + lengthCount[length - 1]) << 1;
            nextCode[length] = code;
        }

        HuffmanTable table = new HuffmanTable();
        table.primaryBits = primaryBits;
        table.secondaryBits = Math.max(0, maxLength - primaryBits);
        table.entries = new Object[1 << primaryBits];

        for (int symbol = 0; symbol < codeLengths.length; symbol++) {
            int length = codeLengths[symbol];
            if (length == 0) continue;

            // input bits come least significant first
            int code = reverseBits(nextCode[length]++, length);

            if (length <= primaryBits) {
                Pair pair = new Pair(symbol, length);
                for (int i = code; i < table.entries.length; i += 1 << length) {
                    table.entries[i] = pair;
                }
            } else {
                int primary = code & ((1 << primaryBits) - 1);
                if (table.entries[primary] == null) {
                    table.entries[primary] = new Pair[1 << table.secondaryBits];
                }
                Pair[] secondary = (Pair[]) table.entries[primary];
                int rest = length - primaryBits;
                Pair pair = new Pair(symbol, rest);
                for (int i = code >>> primaryBits; i < secondary.length; i += 1 << rest) {
                    secondary[i] = pair;
                }
            }
        }

        // a slot that no code reaches gives no Pair, as an unused secondary slot does
        Pair[] unused = new Pair[1 << table.secondaryBits];
        for (int i = 0; i < table.entries.length; i++) {
            if (table.entries[i] == null) table.entries[i] = unused;
        }
        return table;
    }
}
