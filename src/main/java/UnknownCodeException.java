/**
 * Exception type that passes its message unchanged to BaseException's constructor.
 */
public final class UnknownCodeException extends BaseException {
    public UnknownCodeException(String message) {
        super(message);
    }
}
