import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw DEFLATE (RFC 1951) compressor: LZ77 with hash chains over a 32 KiB window,
 * fixed (mode 1) or dynamic (mode 2) Huffman codes, stored blocks at level 0.
 */
public final class Compressor {
    private static final int WSIZE = 32768; // window size, also the largest distance
    private static final int WMASK = WSIZE - 1;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    /**
     * 262 bytes: a longest match plus MIN_MATCH + 1 more, kept ahead of strstart until the input
     * ends.
     */
    private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
    private static final int TOO_FAR = 4096; // matches of length 3 further away are not worth it
    private static final int HASH_BITS = 14;
    private static final int BLOCK_SYMBOLS = 16384; // symbols per block

    /** Per level 1..9: good length, lazy length, nice length, chain length */
    private static final int[] LEVELS = {
        4, 3, 8, 4,   4, 3, 16, 8,   4, 3, 32, 32,
        8, 8, 32, 32,   8, 16, 64, 64,   8, 16, 128, 128,
        8, 32, 128, 256,   32, 128, 258, 1024,   32, 258, 258, 4096
    };

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            CRC_TABLE[n] = c;
        }
    }

    private final InputStream in;
    private final BitOutputStream bits;
    private final PowerGrasp listener;
    private final boolean dynamic;
    private int crc = 0xFFFFFFFF;
    private boolean eof;

    private final int goodLength, maxLazy, niceLength, maxChain;

    // Sliding window: history of up to WSIZE bytes before strstart, then the lookahead
    private final byte[] window = new byte[2 * WSIZE + MIN_LOOKAHEAD];
    private int strstart, lookahead, matchStart, prevLength;

    // Most recent position for each hash, and the distance back to the previous one (0 = none)
    private final int[] head = new int[1 << HASH_BITS];
    /**
     * prev keeps distances, not positions, so sliding the window leaves it valid.
     */
    private final char[] prev = new char[WSIZE];

    // Pending symbols of the current block: a literal (distance 0) or a length and a distance
    private final char[] lengths = new char[BLOCK_SYMBOLS];
    private final char[] distances = new char[BLOCK_SYMBOLS];
    private int symbols;

    // Huffman codes of literal/length and distance symbols
    private BitCodePair[] litCodes, distCodes;

    private Compressor(InputStream in, OutputStream out, int mode, int level, PowerGrasp listener) {
        this.in = in;
        this.bits = new BitOutputStream(out);
        this.listener = listener;
        this.dynamic = mode != 1;
        // Levels above 9 act as 9. i is the first of the level's four values; level 6 gives i =
        // 20: good 8, lazy 16, nice 128, chain 128.
        int i = (level > 9 ? 9 : level) * 4 - 4;
        goodLength = LEVELS[i];
        maxLazy = LEVELS[i + 1];
        niceLength = LEVELS[i + 2];
        maxChain = LEVELS[i + 3];
        // -1 marks an empty bucket, because 0 is a valid window position.
        for (int h = 0; h < head.length; h++)
            head[h] = -1;
        if (!dynamic) {
            // Fixed codes of RFC 1951 section 3.2.6
            byte[] lit = new byte[288];
            for (int n = 0; n < 288; n++)
                lit[n] = (byte) (n < 144 ? 8 : n < 256 ? 9 : n < 280 ? 7 : 8);
            byte[] dist = new byte[30];
            for (int n = 0; n < 30; n++)
                dist[n] = 5;
            litCodes = codes(lit);
            distCodes = codes(dist);
        }
    }

    /**
     * Compresses all of 'in' into 'out' as raw DEFLATE data.
     * @param mode 1 for fixed, 2 for dynamic Huffman codes
     * @param level 0 to store, 1-3 fast, 4-9 best compression
     * @return the CRC-32 of the input
     */
    public static long compress(InputStream in, OutputStream out, int mode, int level, PowerGrasp listener) {
        try {
            if (level <= 0)
                return store(in, new BitOutputStream(out), listener);
            Compressor c = new Compressor(in, out, mode, level, listener);
            c.deflate();
            c.bits.close();
            // The CRC starts as all ones and is inverted at the end, as CRC-32 requires. The mask
            // yields it unsigned.
            return ~c.crc & 0xFFFFFFFFL;
        } catch (Throwable t) {
            throw Compressor.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Writes the input as stored blocks */
    private static long store(InputStream in, BitOutputStream bits, PowerGrasp listener) throws Exception {
        // 65535 is the most one stored block can hold, as LEN is 16 bits.
        byte[] buffer = new byte[65535];
        int crc = 0xFFFFFFFF;
        boolean last = false;
        // Empty input still gives one final block with LEN 0. Input that fills the buffer exactly
        // is followed by an empty final block.
        while (!last) {
            int n = 0;
            while (n < buffer.length) {
                int read = in.read(buffer, n, buffer.length - n);
                if (read < 0) {
                    last = true;
                    break;
                }
                crc = updateCrc(crc, buffer, n, read);
                n += read;
                if (listener != null)
                    listener.advanceProgress(read);
            }
            bits.writeBits(last ? 1 : 0, 3); // BFINAL, BTYPE 0
            // write() aligns to a byte boundary first
            bits.write(n & 0xFF);
            bits.write(n >>> 8);
            // NLEN is the one's complement of LEN, low byte first.
            bits.write(~n & 0xFF);
            bits.write((~n >>> 8) & 0xFF);
            bits.write(buffer, 0, n);
        }
        bits.close();
        return ~crc & 0xFFFFFFFFL;
    }

    private static int updateCrc(int crc, byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++)
            crc = CRC_TABLE[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        return crc;
    }

    /** LZ77 with lazy matching, as in zlib; a lazy length of 3 makes it greedy */
    private void deflate() throws Exception {
        int matchLength = MIN_MATCH - 1;
        boolean matchAvailable = false;
        for (;;) {
            // Refilling below MIN_LOOKAHEAD keeps a full match and its hash bytes in the window. A
            // lookahead of 0 after fill means all input is consumed.
            if (lookahead < MIN_LOOKAHEAD) {
                fill();
                if (lookahead == 0)
                    break;
            }
            // A hash needs three bytes, so the last two bytes of input are only ever literals.
            int hashHead = lookahead >= MIN_MATCH ? insert(strstart) : -1;
            prevLength = matchLength;
            int prevMatch = matchStart;
            matchLength = MIN_MATCH - 1;
            // Skips the search when the held-back match already reaches maxLazy or the candidate
            // lies beyond the window.
            if (hashHead >= 0 && prevLength < maxLazy && strstart - hashHead <= WSIZE) {
                matchLength = longestMatch(hashHead);
                // Treated as no match, so literals are sent instead.
                if (matchLength == MIN_MATCH && strstart - matchStart > TOO_FAR)
                    matchLength = MIN_MATCH - 1;
            }
            if (prevLength >= MIN_MATCH && matchLength <= prevLength) {
                // The match at the previous position is at least as good: emit it
                int maxInsert = strstart + lookahead - MIN_MATCH;
                // That match began at strstart - 1, so its distance is measured from there.
                tally(prevLength, strstart - 1 - prevMatch);
                // In total strstart advances prevLength - 1: prevLength - 2 steps in the loop and
                // one after. Positions closer than MIN_MATCH to the input end are not hashed.
                lookahead -= prevLength - 1;
                for (int n = prevLength - 2; n > 0; n--)
                    if (++strstart <= maxInsert)
                        insert(strstart);
                strstart++;
                matchAvailable = false;
                matchLength = MIN_MATCH - 1;
            } else {
                // The byte at strstart - 1 was held back in case a match starting here was longer.
                // Now it goes out as a literal.
                if (matchAvailable)
                    tally(window[strstart - 1] & 0xFF, 0);
                matchAvailable = true;
                strstart++;
                lookahead--;
            }
        }
        // A literal still held back when the input ends.
        if (matchAvailable)
            tally(window[strstart - 1] & 0xFF, 0);
        flushBlock(true);
    }

    /** Reads input until the lookahead is large enough or the input ends */
    private void fill() throws Exception {
        while (lookahead < MIN_LOOKAHEAD && !eof) {
            int end = strstart + lookahead;
            if (end == window.length) {
                // Slide the window down by WSIZE; strstart > 2 * WSIZE here, so no needed byte is lost
                System.arraycopy(window, WSIZE, window, 0, end - WSIZE);
                strstart -= WSIZE;
                matchStart -= WSIZE;
                end -= WSIZE;
                // Positions below WSIZE fall out of the window, and their buckets become empty.
                for (int h = 0; h < head.length; h++)
                    head[h] = head[h] >= WSIZE ? head[h] - WSIZE : -1;
            }
            int n = in.read(window, end, window.length - end);
            if (n < 0) {
                eof = true;
            } else {
                crc = updateCrc(crc, window, end, n);
                lookahead += n;
                if (listener != null)
                    listener.advanceProgress(n);
            }
        }
    }

    /** Adds the 3 bytes at 'pos' to the hash chains, returns the previous position with the same hash or -1 */
    private int insert(int pos) {
        int key = (window[pos] & 0xFF) << 16 | (window[pos + 1] & 0xFF) << 8 | window[pos + 2] & 0xFF;
        // Multiplicative hash: the top HASH_BITS bits of the product pick one of 16384 buckets.
        int h = key * 0x9E3779B1 >>> (32 - HASH_BITS);
        int last = head[h];
        head[h] = pos;
        // A distance of up to 32768 fits in a char. 0 ends the chain, also when the earlier
        // position is out of reach.
        prev[pos & WMASK] = (char) (last >= 0 && pos - last <= WSIZE ? pos - last : 0);
        return last;
    }

    /** Returns the longest match at strstart found on the chain from 'cur' (sets matchStart) or prevLength */
    private int longestMatch(int cur) {
        byte[] w = window;
        int s = strstart;
        // When the previous match is already good, only a quarter of the chain is searched.
        int chain = prevLength >= goodLength ? maxChain >> 2 : maxChain;
        int best = prevLength;
        int maxLen = lookahead < MAX_MATCH ? lookahead : MAX_MATCH;
        int nice = niceLength < maxLen ? niceLength : maxLen;
        // No candidate could beat the match already held.
        if (best >= maxLen)
            return best;
        do {
            // Comparing the byte at offset best first rejects most candidates that cannot be
            // longer.
            if (w[cur + best] == w[s + best] && w[cur] == w[s]) {
                int len = 1;
                while (len < maxLen && w[cur + len] == w[s + len])
                    len++;
                if (len > best) {
                    matchStart = cur;
                    best = len;
                    if (len >= nice)
                        break;
                }
            }
            int delta = prev[cur & WMASK];
            if (delta == 0)
                break;
            cur -= delta;
        } while (cur >= 0 && s - cur <= WSIZE && --chain > 0);
        return best;
    }

    /** Records a literal (distance 0) or a match, writing a block when the buffer is full */
    private void tally(int length, int distance) {
        lengths[symbols] = (char) length;
        distances[symbols] = (char) distance;
        if (++symbols == BLOCK_SYMBOLS)
            flushBlock(false);
    }

    /** Writes the pending symbols as one block */
    private void flushBlock(boolean last) {
        int fin = last ? 1 : 0;
        if (dynamic) {
            // Symbols 0-285 for literals and lengths, 0-29 for distances.
            int[] litFreq = new int[286];
            int[] distFreq = new int[30];
            for (int i = 0; i < symbols; i++) {
                if (distances[i] == 0) {
                    litFreq[lengths[i]]++;
                } else {
                    DeflateCode code = new DeflateCode(lengths[i], distances[i]);
                    litFreq[code.lengthCode]++;
                    distFreq[code.distanceCode]++;
                }
            }
            // The end-of-block symbol is always written, so it must get a code.
            litFreq[256] = 1;
            byte[] litLengths = codeLengths(litFreq, 15);
            byte[] distLengths = codeLengths(distFreq, 15);
            bits.writeBits(fin | 2 << 1, 3); // BFINAL, BTYPE 2
            writeTrees(litLengths, distLengths);
            litCodes = codes(litLengths);
            distCodes = codes(distLengths);
        } else {
            bits.writeBits(fin | 1 << 1, 3); // BFINAL, BTYPE 1
        }
        for (int i = 0; i < symbols; i++) {
            if (distances[i] == 0) {
                bits.writeCode(litCodes[lengths[i]]);
            } else {
                DeflateCode code = new DeflateCode(lengths[i], distances[i]);
                bits.writeCode(litCodes[code.lengthCode]);
                bits.writeBits(code.lengthExtra, code.lengthExtraBits);
                bits.writeCode(distCodes[code.distanceCode]);
                bits.writeBits(code.distanceExtra, code.distanceExtraBits);
            }
        }
        bits.writeCode(litCodes[256]);
        symbols = 0;
    }

    /** Writes the code lengths of a dynamic block, run-length coded with the code length code */
    private void writeTrees(byte[] litLengths, byte[] distLengths) {
        int hlit = 286;
        // HLIT and HDIST are sent as hlit - 257 and hdist - 1, so at least 257 and 1 lengths go
        // out.
        while (hlit > 257 && litLengths[hlit - 1] == 0)
            hlit--;
        int hdist = 30;
        while (hdist > 1 && distLengths[hdist - 1] == 0)
            hdist--;
        int total = hlit + hdist;
        byte[] all = new byte[total];
        System.arraycopy(litLengths, 0, all, 0, hlit);
        System.arraycopy(distLengths, 0, all, hlit, hdist);

        // Run-length coding: 16 repeats the previous length 3-6 times, 17 and 18 give 3-10 and 11-138 zeros
        int[] sym = new int[total];
        int[] extra = new int[total];
        int[] freq = new int[19];
        int count = 0;
        for (int i = 0; i < total; count++) {
            int value = all[i];
            int run = 1;
            while (i + run < total && all[i + run] == value)
                run++;
            if (value == 0 && run >= 3) {
                // Code 18 covers at most 138 zeros; a run of 20 zeros becomes 18 with extra 9.
                run = run < 138 ? run : 138;
                sym[count] = run < 11 ? 17 : 18;
                extra[count] = run < 11 ? run - 3 : run - 11;
                i += run;
            } else if (i > 0 && all[i - 1] == value && run >= 3) {
                run = run < 6 ? run : 6;
                sym[count] = 16;
                extra[count] = run - 3;
                i += run;
            } else {
                sym[count] = value;
                i++;
            }
            freq[sym[count]]++;
        }

        byte[] clLengths = codeLengths(freq, 7);
        int hclen = 19;
        // Lengths are sent in codeLengthOrder, so trailing zeros in that order are dropped; at
        // least 4 are always sent.
        while (hclen > 4 && clLengths[Inflater.codeLengthOrder[hclen - 1]] == 0)
            hclen--;
        bits.writeBits(hlit - 257, 5);
        bits.writeBits(hdist - 1, 5);
        bits.writeBits(hclen - 4, 4);
        for (int i = 0; i < hclen; i++)
            bits.writeBits(clLengths[Inflater.codeLengthOrder[i]], 3);
        BitCodePair[] clCodes = codes(clLengths);
        for (int i = 0; i < count; i++) {
            int s = sym[i];
            bits.writeCode(clCodes[s]);
            if (s >= 16)
                bits.writeBits(extra[i], s == 16 ? 2 : s == 17 ? 3 : 7);
        }
    }

    /**
     * Builds Huffman code lengths for the given frequencies, none longer than 'limit';
     * if the tree is too deep, the frequencies are flattened and the tree is built again.
     */
    private static byte[] codeLengths(int[] freq, int limit) {
        int n = freq.length;
        // At least two codes, so that every used symbol gets a code of at least one bit
        int used = 0;
        for (int i = 0; i < n; i++) {
            if (freq[i] != 0)
                used++;
        }
        // Gives frequency 1 to the first unused symbols until two are used. This changes the
        // caller's array.
        for (int i = 0; used < 2; i++) {
            if (freq[i] == 0) {
                freq[i] = 1;
                used++;
            }
        }
        int[] weight = new int[2 * n];
        int[] parent = new int[2 * n];
        byte[] result = new byte[n];
        for (;;) {
            System.arraycopy(freq, 0, weight, 0, n);
            int nodes = n;
            for (;;) {
                // Merge the two lightest nodes without a parent
                int a = -1, b = -1;
                for (int i = 0; i < nodes; i++) {
                    // Zero weight marks an unused symbol. Parent 0 means none, as a parent index
                    // is always at least n.
                    if (weight[i] == 0 || parent[i] != 0)
                        continue;
                    if (a < 0 || weight[i] < weight[a]) {
                        b = a;
                        a = i;
                    } else if (b < 0 || weight[i] < weight[b]) {
                        b = i;
                    }
                }
                // Only the root is left without a parent.
                if (b < 0)
                    break;
                weight[nodes] = weight[a] + weight[b];
                // Clears a parent left from the previous round.
                parent[nodes] = 0;
                parent[a] = parent[b] = nodes++;
            }
            int max = 0;
            for (int i = 0; i < n; i++) {
                int depth = 0;
                // Depth counts edges up to the root; unused symbols get length 0.
                for (int j = i; freq[i] != 0 && parent[j] != 0; j = parent[j])
                    depth++;
                result[i] = (byte) depth;
                max = depth > max ? depth : max;
            }
            if (max <= limit)
                return result;
            for (int i = 0; i < n; i++) {
                parent[i] = 0;
                if (freq[i] != 0)
                    freq[i] = freq[i] >> 1 | 1;
            }
        }
    }

    /** Assigns canonical Huffman codes (RFC 1951 section 3.2.2), bit-reversed for writing */
    private static BitCodePair[] codes(byte[] bitLengths) {
        int[] count = new int[16];
        for (int i = 0; i < bitLengths.length; i++)
            count[bitLengths[i]]++;
        // Length 0 means unused and takes no code.
        count[0] = 0;
        int[] next = new int[16];
        for (int bits = 1, code = 0; bits < 16; bits++) {
            // The first code of each length. For lengths {2, 1, 3, 3}, next[1] = 0, next[2] = 2
            // and next[3] = 6, giving codes 10, 0, 110 and 111.
            code = (code + count[bits - 1]) << 1;
            next[bits] = code;
        }
        BitCodePair[] result = new BitCodePair[bitLengths.length];
        for (int i = 0; i < bitLengths.length; i++) {
            int len = bitLengths[i];
            if (len != 0) {
                // Codes of equal length go out in symbol order.
                result[i] = new BitCodePair(HuffmanTable.reverseBits(next[len]++, len), len);
            }
        }
        return result;
    }

    /** Rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
