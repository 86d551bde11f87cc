/**
 * Unchecked data-format error built from BaseRuntimeException, with or without a message.
 */
public final class DataFormatException extends BaseRuntimeException {
    public DataFormatException() {
    }

    public DataFormatException(String message) {
        super(message);
    }
}
