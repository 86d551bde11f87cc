/**
 * Unchecked exception type that adds no members to RuntimeException.
 */
public final class UnexpectedStateException extends RuntimeException {
}
