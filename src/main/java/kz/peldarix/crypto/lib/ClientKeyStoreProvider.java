/*
 * Opens the PKCS#12 key store file once, at construction, and keeps it with its password for
 * MessageHelper.sign to read back. Any failure while opening becomes a KeyStoreCreationException.
 */
package kz.peldarix.crypto.lib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import kz.peldarix.crypto.lib.exception.KeyStoreCreationException;

/**
 * The operator's PKCS#12 key store, whose key signs every request to the server.
 */
public class ClientKeyStoreProvider {

	private final KeyStore store;
	private final String password;

	public ClientKeyStoreProvider(String storagePath, String pass) throws KeyStoreCreationException {
		password = pass;
		try {
			// The GAMMA provider must already be registered, as CryptoProcessor's static
			// initializer does, or this lookup fails and is wrapped.
			store = KeyStore.getInstance("PKCS12", "GAMMA");
			InputStream in = new FileInputStream(storagePath);
			try {
				store.load(in, pass.toCharArray());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new KeyStoreCreationException(e);
		}
	}

	public KeyStore getStore() {
		return store;
	}

	public String getPassword() {
		return password;
	}
}
