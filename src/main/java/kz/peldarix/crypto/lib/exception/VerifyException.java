package kz.peldarix.crypto.lib.exception;

/**
 * A signed message does not verify or can't be read.
 */
public class VerifyException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public VerifyException(String message) {
		super(message);
	}

	public VerifyException(Throwable cause) {
		super(cause);
	}
}
