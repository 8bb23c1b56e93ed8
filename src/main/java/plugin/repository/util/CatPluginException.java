package plugin.repository.util;

/**
 * Unchecked exception of the plug-in. Error code 1 means that a running sync holds the
 * repository.
 */
public class CatPluginException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CatPluginException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
