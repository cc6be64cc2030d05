/*
 * Stand-in for the GAMMA provider's "X.509" certificate factory: BouncyCastle's, which also takes
 * the certificate as Base64 text instead of DER.
 */
package kz.gamma.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.util.encoders.Base64;

public class X509CertificateFactory extends CertificateFactory {

	/** The first byte of DER: a SEQUENCE. */
	private static final int SEQUENCE = 0x30;

	@Override
	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		try {
			byte[] data = in.readAllBytes();
			if (data.length > 0 && data[0] != SEQUENCE) {
				data = Base64.decode(data);
			}
			return super.engineGenerateCertificate(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException e) {
			throw new CertificateException(e);
		}
	}
}
