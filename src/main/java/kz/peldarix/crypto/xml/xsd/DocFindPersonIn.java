/*
 * A root-element document holding a single DN string, with a plain getter and setter.
 */
package kz.peldarix.crypto.xml.xsd;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocFindPersonIn extends PkiDocument {

	protected String DN;

	public String getDN() {
		return DN;
	}

	public void setDN(String value) {
		this.DN = value;
	}
}
