package kz.peldarix.crypto.lib.exception;

/**
 * The server answered a call with a failure status or without a document.
 */
public class CallServerException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public CallServerException(String message) {
		super(message);
	}
}
