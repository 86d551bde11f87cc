/**
 * Exception type that can be raised with or without a detail message.
 */
public final class ArchiveException extends BaseRuntimeException {

	public ArchiveException() {}
	
	public ArchiveException(String message) {
		super(message);
	}
	
}
