package plugin.repository.util;

/**
 * Thrown by LimitedByteArrayOutputStream when more bytes are written than it allows.
 */
public class LimitOverException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LimitOverException(String message) {
		super(message);
	}
}
