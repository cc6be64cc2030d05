/*
 * Holds the wrapper element that JAX-WS builds around the Request passed to WebraWS.pkiService,
 * since its RequestWrapper names this class. Field access is declared, so JAXB reads and writes
 * the fields directly, including those that only have a setter.
 */
package kz.peldarix.crypto.xml.jaxws;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The pkiService request element.
 */
@XmlRootElement(name = "pkiService", namespace = WebraWS.NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PkiService {

	protected Request request;

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Request {

		protected String requestDate;
		protected BigInteger seance;
		protected String system;
		protected String service;
		protected String encoding;
		/**
		 * JAXB writes a byte array as base64 text; this field holds signed bytes such as
		 * MessageHelper.sign returns.
		 */
		protected byte[] pkcs7;

		public void setRequestDate(String value) {
			this.requestDate = value;
		}

		public void setSeance(BigInteger value) {
			this.seance = value;
		}

		public void setSystem(String value) {
			this.system = value;
		}

		public String getService() {
			return service;
		}

		public void setService(String value) {
			this.service = value;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String value) {
			this.encoding = value;
		}

		public byte[] getPkcs7() {
			return pkcs7;
		}

		public void setPkcs7(byte[] value) {
			this.pkcs7 = value;
		}
	}
}
