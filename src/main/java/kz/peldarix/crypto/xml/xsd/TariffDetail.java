/*
 * Holds one tariff detail: its id, two certificate strings and the key size. The key size is a
 * boxed Integer, so it stays null until it is set.
 */
package kz.peldarix.crypto.xml.xsd;

import java.math.BigInteger;

public class TariffDetail {

	protected BigInteger id;
	protected String certificate;
	protected String certificateInit;
	protected Integer keySize;

	public BigInteger getId() {
		return id;
	}

	public void setId(BigInteger value) {
		this.id = value;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String value) {
		this.certificate = value;
	}

	public String getCertificateInit() {
		return certificateInit;
	}

	public void setCertificateInit(String value) {
		this.certificateInit = value;
	}

	public Integer getKeySize() {
		return keySize;
	}

	public void setKeySize(Integer value) {
		this.keySize = value;
	}
}
