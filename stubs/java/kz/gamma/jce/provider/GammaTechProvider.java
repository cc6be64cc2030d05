/*
 * Stand-in for the vendor's JCA provider "GAMMA" (Tumar CSP), which no registry serves. It offers the
 * profile key store "GKS" and an "X.509" certificate factory of its own; every other service it is
 * asked for is BouncyCastle's, handed on under the name "GAMMA".
 */
package kz.gamma.jce.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GammaTechProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/** Does the cryptography behind every service of this provider. */
	public static final Provider BC = new BouncyCastleProvider();

	public GammaTechProvider() {
		super("GAMMA", "1.0", "Stand-in for the GAMMA provider over BouncyCastle");
		put("KeyStore.GKS", GKSKeyStore.class.getName());
		put("CertificateFactory.X.509", X509CertificateFactory.class.getName());
	}

	/** The provider's own properties, then BouncyCastle's, such as the names of algorithm OIDs. */
	@Override
	public String getProperty(String key) {
		String value = super.getProperty(key);
		return value != null ? value : BC.getProperty(key);
	}

	@Override
	public Service getService(String type, String algorithm) {
		Service own = super.getService(type, algorithm);
		if (own != null) {
			return own;
		}
		final Service bc = BC.getService(type, algorithm);
		if (bc == null) {
			return null;
		}
		return new Service(this, type, algorithm, bc.getClassName(), null, null) {
			@Override
			public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
				return bc.newInstance(parameter);
			}
		};
	}
}
