/**
 * Holds two ints; the constructor assigns each argument to its matching field.
 */
public final class Pair {
    int second; int first;
    public Pair(int first, int second) {
        this.second = second;
        this.first = first;
    }
}
