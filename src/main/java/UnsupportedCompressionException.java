/**
 * Exception type that passes its message unchanged to BaseRuntimeException's constructor.
 */
public final class UnsupportedCompressionException extends BaseRuntimeException {
    public UnsupportedCompressionException(String message) {
        super(message);
    }
}
