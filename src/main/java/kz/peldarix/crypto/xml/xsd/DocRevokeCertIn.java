/*
 * A root-element document holding two byte arrays: serialNumber, which can only be set here, and
 * signedCMS, which can also be read back.
 */
package kz.peldarix.crypto.xml.xsd;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocRevokeCertIn extends PkiDocument {

	protected byte[] serialNumber;
	protected byte[] signedCMS;

	public void setSerialNumber(byte[] value) {
		this.serialNumber = value;
	}

	public byte[] getSignedCMS() {
		return signedCMS;
	}

	public void setSignedCMS(byte[] value) {
		this.signedCMS = value;
	}
}
