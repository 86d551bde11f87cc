/**
 * Exception with no message of its own, extending BaseRuntimeException.
 */
public final class NoArchiveException extends BaseRuntimeException {
}
