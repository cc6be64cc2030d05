/*
 * Holds a request's signed body, certificate bytes and tariff detail id. The accessors store and
 * return the same arrays they are given, without copying.
 */
package kz.peldarix.crypto.xml.xsd;

import java.math.BigInteger;

public class RequestDetail {

	protected byte[] bodySigned;
	protected BigInteger tariffDetailId;
	protected byte[] certBody;

	public byte[] getBodySigned() {
		return bodySigned;
	}

	public void setBodySigned(byte[] value) {
		this.bodySigned = value;
	}

	public BigInteger getTariffDetailId() {
		return tariffDetailId;
	}

	public void setTariffDetailId(BigInteger value) {
		this.tariffDetailId = value;
	}

	public byte[] getCertBody() {
		return certBody;
	}

	public void setCertBody(byte[] value) {
		this.certBody = value;
	}
}
