/*
 * A root-element document wrapping one Request, which can be read and written and is null until
 * set.
 */
package kz.peldarix.crypto.xml.xsd;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocRequestCertOut extends PkiDocument {

	protected Request request;

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request value) {
		this.request = value;
	}
}
