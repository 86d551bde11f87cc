/**
 * Checked processing error built from BaseException, with or without a message.
 */
public class ProcessingException extends BaseException {
    public ProcessingException() {
    }

    public ProcessingException(String message) {
        super(message);
    }
}
