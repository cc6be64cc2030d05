/*
 * Stand-in for the vendor SDK's CMS generator: one signer, whose certificate goes into the CMS,
 * signing with the given digest and its key's algorithm through the named provider.
 */
package kz.gamma.cms;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

public class CMSSignedDataGenerator extends CMSSignedGenerator {

	private PrivateKey key;
	private X509Certificate cert;
	private String digestOid;

	public void addSigner(PrivateKey key, X509Certificate cert, String digestOid) {
		this.key = key;
		this.cert = cert;
		this.digestOid = digestOid;
	}

	public CMSSignedData generate(CMSProcessableByteArray content, boolean encapsulate, String provider)
			throws Exception {
		String digest = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(digestOid));
		org.bouncycastle.cms.CMSSignedDataGenerator gen = new org.bouncycastle.cms.CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(provider)
				.build(digest + "WITH" + key.getAlgorithm(), key, cert));
		gen.addCertificate(new JcaX509CertificateHolder(cert));
		return new CMSSignedData(gen.generate(content, encapsulate));
	}
}
