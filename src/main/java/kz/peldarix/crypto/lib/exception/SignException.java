package kz.peldarix.crypto.lib.exception;

/**
 * A document or request could not be signed.
 */
public class SignException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public SignException(Throwable cause) {
		super(cause);
	}
}
