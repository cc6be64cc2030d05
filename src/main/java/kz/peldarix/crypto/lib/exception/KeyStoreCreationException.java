package kz.peldarix.crypto.lib.exception;

/**
 * The operator's key store could not be opened.
 */
public class KeyStoreCreationException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public KeyStoreCreationException(Throwable cause) {
		super(cause);
	}
}
