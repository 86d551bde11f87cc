/**
 * Final processing exception subtype, with or without a message.
 */
public final class NamedProcessingException extends ProcessingException {
    public NamedProcessingException() {
    }

    public NamedProcessingException(String message) {
        super(message);
    }
}
