public final class TarException extends BaseException {

	public TarException() {}
	
	public TarException(String serverFile) {
		super(serverFile);
	}
}
