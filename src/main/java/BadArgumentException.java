/**
 * Unchecked exception type that adds no members to IllegalArgumentException.
 */
public final class BadArgumentException extends IllegalArgumentException {
}
