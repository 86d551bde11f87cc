/**
 * Replaces each element in place with its inclusive prefix sum plus sum, e.g. [1,2,3],10 gives
 * [11,13,16].
 */
public final class PrefixSum {
    public static void accumulate(int[] array, int sum) {
        for (int i = array.length - 1; i >= 0; i--) {
            for (int j = 0; j < i; j++) {
                array[i] += array[j];
            }
            array[i] += sum;
        }
    }

    private PrefixSum() {
    }
}
