/*
 * Holds the wrapper element that JAX-WS unwraps to get the Return answered by WebraWS.pkiService,
 * since its ResponseWrapper names this class. A Return carries a StatusTYPE, the answer's signed
 * bytes and an Error with a message and details, all bound field by field.
 */
package kz.peldarix.crypto.xml.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The pkiService response element.
 */
@XmlRootElement(name = "pkiServiceResponse", namespace = WebraWS.NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PkiServiceResponse {

	/**
	 * The element has to be named return, which is a Java keyword, so the field takes an
	 * underscore and the annotation puts the name back.
	 */
	@XmlElement(name = "return")
	protected Return _return;

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Return {

		protected StatusTYPE status;
		protected byte[] pkcs7;
		protected Error error;

		public StatusTYPE getStatus() {
			return status;
		}

		public void setStatus(StatusTYPE value) {
			this.status = value;
		}

		public byte[] getPkcs7() {
			return pkcs7;
		}

		public void setPkcs7(byte[] value) {
			this.pkcs7 = value;
		}

		public Error getError() {
			return error;
		}

		public void setError(Error value) {
			this.error = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class Error {

			protected String message;
			protected String details;

			public String getMessage() {
				return message;
			}

			public void setMessage(String value) {
				this.message = value;
			}

			public String getDetails() {
				return details;
			}

			public void setDetails(String value) {
				this.details = value;
			}
		}
	}
}
