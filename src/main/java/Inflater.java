/*
 * Decodes a raw DEFLATE stream block by block from one stream into another. Bits come from a
 * BitInputStream; literals and back-references, as length and distance, go to an OutputWindow.
 * Stored blocks are copied after a length check, fixed-Huffman blocks are decoded with hard-coded
 * code ranges, and dynamic blocks first rebuild their tables through HuffmanTable and then decode
 * with decodeSymbol. Length and distance symbols become values in decodeLength and decodeDistance
 * using extra bits.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Inflater {
    /**
     * Order in which a dynamic block stores the 3-bit lengths of the 19 code-length symbols.
     */
    static final int[] codeLengthOrder =
            {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private Inflater() {
    }

    public static long inflate(InputStream in, OutputStream out, boolean base)
            throws DataFormatException, IOException, UnknownCodeException {
        BitInputStream input = new BitInputStream(in);
        OutputWindow output = new OutputWindow(out);

        boolean lastBlock;

        do {
            int type;
            // Each block header is one last-block bit followed by two type bits.
            lastBlock = input.readBits(1) == 1;
            type = input.readBits(2);
            switch (type) {
                case 0: {
                    int length = readUnsignedInt16(input);
                    // The stored length is followed by its ones' complement; each complement byte
                    // is inverted back, e.g. length 5 comes with bytes FA FF, which invert to 05
                    // 00.
                    int complementLow = ~input.read() & 0xFF;
                    int complementHigh = ~input.read() & 0xFF;
                    if (length != (complementHigh << 8 | complementLow))
                        throw new DataFormatException("Length complement doesn't suit length in an uncompressed block");
                    output.write(input.readBytes(length));
                    break;
                }
                case 1: {
                    for (; ; ) {
                        int symbol;

                        // Huffman codes are packed starting at their top bit, so the 7 bits are
                        // reversed before comparing. Codes 0 to 0x17 are the 7-bit codes for
                        // symbols 256-279.
                        int code = HuffmanTable.reverseBits(input.readBits(7), 7);

                        if (code <= 0x17) {
                            symbol = code + 256;
                        } else {
                            int bit = input.readBits(1);
                            code = code << 1 | bit;
                            // 8-bit codes 0x30-0xBF are literals 0-143 and 0xC0-0xC7 are symbols
                            // 280-287, e.g. 0xC0 + 88 = 280.
                            if (code >= 0x30 && code <= 0xBF) {
                                symbol = code - 0x30;
                            } else if (code >= 0xC0 && code <= 0xC7) {
                                symbol = code + 88;
                            } else {
                                bit = input.readBits(1);
                                code = code << 1 | bit;
                                // 9-bit codes from 0x190 are literals 144-255, e.g. 0x190 - 256 =
                                // 144.
                                if (code >= 0x190) {
                                    symbol = code - 256;
                                } else {
                                    throw new DataFormatException("Invalid fixed Huffman code");
                                }
                            }
                        }

                        if (symbol < 256) {
                            output.write(symbol);
                        } else {
                            if (symbol == 256) break;

                            int length = decodeLength(symbol, input);
                            // Fixed distance codes are plain 5-bit values, reversed the same way.
                            int distance = decodeDistance(HuffmanTable.reverseBits(input.readBits(5), 5), input);
                            output.copy(length, distance);
                        }
                    }
                    break;
                }
                case 2: {
                    int symbol;
                    // Header counts: 257-288 literal/length lengths, 1-32 distance lengths and
                    // 4-19 code-length lengths.
                    int literalCount = input.readBits(5) + 257;
                    int distanceCount = input.readBits(5) + 1;
                    int codeLengthCount = input.readBits(4) + 4;

                    // Code-length symbols not listed in the header keep length 0.
                    byte[] codeLengthBytes = new byte[19];

                    for (int i = 0; i < codeLengthCount; i++) {
                        codeLengthBytes[codeLengthOrder[i]] = (byte) input.readBits(3);
                    }

                    HuffmanTable codeLengthTable = HuffmanTable.buildTable(codeLengthBytes, 7);


                    // Both alphabets' lengths arrive as one run-length-coded sequence, split after
                    // literalCount entries.
                    byte[] symbolLengths = new byte[literalCount + distanceCount];

                    for (int i = 0, lastSymbol = -1; i < symbolLengths.length; ) {
                        symbol = decodeSymbol(input, codeLengthTable);
                        // 16 repeats the previous length 3-6 times; 17 and 18 write 3-10 and
                        // 11-138 zeros and make zero the length a later 16 repeats.
                        if (symbol == 16) {
                            if (lastSymbol == -1) {
                                throw new DataFormatException("No previous code length to be copied");
                            }
                            int len = 3 + input.readBits(2);
                            while (len-- > 0) symbolLengths[i++] = (byte) lastSymbol;
                        } else if (symbol == 17) {
                            int len = 3 + input.readBits(3);
                            lastSymbol = 0;
                            while (len-- > 0) symbolLengths[i++] = 0;
                        } else if (symbol == 18) {
                            int len = 11 + input.readBits(7);
                            lastSymbol = 0;
                            while (len-- > 0) symbolLengths[i++] = 0;
                        } else {
                            lastSymbol = symbol;
                            symbolLengths[i++] = (byte) symbol;
                        }
                    }

                    byte[] literalLengths = new byte[literalCount];
                    byte[] distanceLengths = new byte[distanceCount];

                    System.arraycopy(symbolLengths, 0, literalLengths, 0, literalLengths.length);
                    System.arraycopy(symbolLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);

                    HuffmanTable literalTable = HuffmanTable.buildTable(literalLengths, 9);
                    HuffmanTable distanceTable = HuffmanTable.buildTable(distanceLengths, 6);

                    for (; ; ) {
                        symbol = decodeSymbol(input, literalTable);

                        if (symbol < 256) {
                            output.write(symbol);
                        } else {
                            if (symbol == 256) break;

                            int len = decodeLength(symbol, input);
                            // Each length is followed by a distance symbol from the distance table
                            // and its extra bits.
                            int distanceCode = decodeSymbol(input, distanceTable);
                            int distance = decodeDistance(distanceCode, input);

                            output.copy(len, distance);
                        }
                    }
                    break;
                }
                default:
                    throw new DataFormatException("Unrecognized block type");
            }

            // Between blocks, collection is forced when less than 131072 bytes of heap are free.
            if (Runtime.getRuntime().freeMemory() < 131072L)
                System.gc();
        } while (!lastBlock);

        input.close();
        output.close();

        return output.counter.count();
    }

    private static int decodeSymbol(BitInputStream input, HuffmanTable table)
            throws IOException, UnknownCodeException {
        Pair pair = null;

        // The primary bits index the table without being consumed yet; consumeBits follows once
        // the entry is known.
        int primary = input.fillBits(table.primaryBits);
        Object primaryData = table.entries[primary];

        // A Pair decodes directly; otherwise the entry is a subtable, indexed by the next
        // secondaryBits bits after the primary ones are consumed.
        if (primaryData instanceof Pair) {
            pair = (Pair) primaryData;
        } else {
            input.consumeBits(table.primaryBits);

            int secondary = input.fillBits(table.secondaryBits);
            pair = ((Pair[]) primaryData)[secondary];
        }

        if (pair == null) {
            throw new UnknownCodeException("Unknown code");
        }
        // For a subtable hit, pair.second counts only the bits past the primary ones, since those
        // were consumed already; pair.first is the symbol.
        input.consumeBits(pair.second);

        return pair.first;
    }

    private static int decodeLength(int symbol, BitInputStream input) throws
            DataFormatException,
            IOException {
        // Symbols 257-264 give lengths 3-10 with no extra bits, and 285 gives 258.
        if (symbol < 257) {
            throw new DataFormatException(
                    "Length literal cannot be less than 257 (was " +
                    symbol + ")"
            );
        } else if (symbol < 265) {
            return symbol - 254;
        } else if (symbol == 285) {
            return 258;
        } else if (symbol > 285) {
            throw new DataFormatException(
                    "Length literal cannot be more than 285 (was " +
                    symbol + ")"
            );
        }
        // Symbols 265-284 form groups of four with group+1 extra bits; the base is 11, plus 4
        // times 2^i per earlier group, plus the position in the group times 2^extra. Example: 270
        // gives extra 2, base 11 + 8 + 4 = 23, lengths 23-26.
        symbol -= 265;
        int var = symbol % 4;
        int extra = symbol / 4 + 1;

        int len = 11;

        for (int i = 1; i < extra; i++) {
            len += 4 * (1 << i);
        }

        len += input.readBits(extra);
        len += var * (1 << extra);

        return len;
    }

    private static int decodeDistance(int symbol, BitInputStream input) throws
            DataFormatException,
            IOException {
        // Distance symbols 0-3 are distances 1-4 without extra bits.
        if (symbol < 4) {
            return symbol + 1;
        } else if (symbol > 29) {
            throw new DataFormatException(
                    "Distance literal cannot be more than 29 (was " +
                    symbol + ")"
            );
        }
        // From symbol 4 on, symbols pair up with (symbol - 2) / 2 extra bits; the base is 5, plus
        // 2 times 2^i per earlier pair, plus 2^extra for the odd one. Example: 6 gives 9-12, 7
        // gives 13-16.
        int var = symbol - 2;
        int extra = var / 2;
        var = var % 2;

        int distance = 5;
        for (int i = 1; i < extra; i++) {
            distance += 2 * (1 << i);
        }
        distance += input.readBits(extra);
        distance += var * (1 << extra);

        return distance;
    }

    //UTILS

    public static final long readUnsignedInt32(InputStream input) throws IOException {
        // Little-endian: the first byte read is the lowest.
        long b0 = input.read() & 0xFF;
        long b1 = input.read() & 0xFF;
        long b2 = input.read() & 0xFF;
        long b3 = input.read() & 0xFF;

        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    public static final int readUnsignedInt16(InputStream input) throws IOException {
        // Little-endian, e.g. bytes 0x34 then 0x12 give 0x1234.
        int b0 = input.read();
        int b1 = input.read() << 8;

        return (b1 | (b0 & 0xFF));
    }
}
