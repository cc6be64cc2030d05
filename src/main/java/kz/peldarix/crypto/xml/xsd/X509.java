/*
 * Holds a certificate's encoded body and serial number as byte arrays, stored and returned without
 * copying.
 */
package kz.peldarix.crypto.xml.xsd;

public class X509 {

	protected byte[] body;
	protected byte[] serialNumber;

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] value) {
		this.body = value;
	}

	public byte[] getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(byte[] value) {
		this.serialNumber = value;
	}
}
