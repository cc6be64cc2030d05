package kz.peldarix.crypto.lib.exception;

/**
 * Base of every exception that the library's public calls throw.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
