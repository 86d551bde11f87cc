/**
 * Thrown for malformed tar headers and for entry names that are refused.
 */
public final class TarException extends BaseException {

	public TarException() {}
	
	public TarException(String message) {
		super(message);
	}
}
