/*
 * Stand-in for the vendor SDK's certificate revocation request. Its TBS part, the part that is
 * signed, is the DER of SEQUENCE { issuer Name, serialNumber INTEGER, reason ENUMERATED }.
 */
package kz.gamma.asn1.cms;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;

public class RevokeRequest {

	private final X509Certificate cert;
	private final int reason;

	public RevokeRequest(X509Certificate cert, int reason) {
		this.cert = cert;
		this.reason = reason;
	}

	public byte[] getTBSRequest() throws IOException {
		return new DERSequence(new ASN1Encodable[] {
				X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()),
				new ASN1Integer(cert.getSerialNumber()), new ASN1Enumerated(reason) }).getEncoded();
	}
}
