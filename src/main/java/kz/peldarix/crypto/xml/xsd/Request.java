/*
 * Holds a clientId, a DN, a tariffId, a status string and a list of RequestDetail entries. The DN
 * can only be set, while each of the other single-value fields has a getter and a setter.
 */
package kz.peldarix.crypto.xml.xsd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Request {

	protected BigInteger clientId;
	protected String DN;
	protected BigInteger tariffId;
	protected List<RequestDetail> fxRequestDetails;
	protected String status;

	public BigInteger getClientId() {
		return clientId;
	}

	public void setClientId(BigInteger value) {
		this.clientId = value;
	}

	public void setDN(String value) {
		this.DN = value;
	}

	public BigInteger getTariffId() {
		return tariffId;
	}

	public void setTariffId(BigInteger value) {
		this.tariffId = value;
	}

	/**
	 * Creates the list on its first call and returns the live list, so details are added through
	 * it; there is no setter.
	 */
	public List<RequestDetail> getFxRequestDetails() {
		if (fxRequestDetails == null) {
			fxRequestDetails = new ArrayList<>();
		}
		return fxRequestDetails;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		this.status = value;
	}
}
