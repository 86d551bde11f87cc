/**
 * Exception whose constructor hands its message to BaseRuntimeException.
 */
public final class StreamStateException extends BaseRuntimeException {
    public StreamStateException(String message) {
        super(message);
    }
}
