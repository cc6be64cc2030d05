/*
 * Stand-in for the vendor SDK's PKCS#10 request: BouncyCastle's, with the DER accessor under the
 * name that the SDK gives it.
 */
package kz.gamma.jce;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Set;

public class PKCS10CertificationRequest extends org.bouncycastle.jce.PKCS10CertificationRequest {

	public PKCS10CertificationRequest(String signatureAlgorithm, X500Principal subject, PublicKey key,
			ASN1Set attributes, PrivateKey signingKey, String provider) throws GeneralSecurityException {
		super(signatureAlgorithm, subject, key, attributes, signingKey, provider);
	}

	public byte[] getDEREncoded() {
		return getEncoded();
	}
}
