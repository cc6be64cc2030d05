/*
 * Stand-in for the vendor SDK's check of a CMS signature over the given data.
 */
package kz.gamma.cms;

import java.security.cert.X509Certificate;

import kz.gamma.jce.provider.GammaTechProvider;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class Pkcs7Data {

	private final byte[] signed;
	private final byte[] data;

	public Pkcs7Data(byte[] signed, byte[] data) {
		this.signed = signed;
		this.data = data;
	}

	/**
	 * True when the CMS has signers and each one's signature over the data holds with the
	 * certificate's key; false otherwise, never an exception.
	 */
	public boolean verify(X509Certificate cert) {
		try {
			org.bouncycastle.cms.CMSSignedData cms = new org.bouncycastle.cms.CMSSignedData(
					new CMSProcessableByteArray(data), signed);
			SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder()
					.setProvider(GammaTechProvider.BC).build(cert);
			for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
				if (!signer.verify(verifier)) {
					return false;
				}
			}
			return !cms.getSignerInfos().getSigners().isEmpty();
		} catch (Exception e) {
			return false;
		}
	}
}
