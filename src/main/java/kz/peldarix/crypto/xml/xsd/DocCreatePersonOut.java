/*
 * A root-element document holding a BigInteger personId and a DN string, each with a plain getter
 * and setter. Either one stays null until it is set.
 */
package kz.peldarix.crypto.xml.xsd;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocCreatePersonOut extends PkiDocument {

	protected BigInteger personId;
	protected String DN;

	public BigInteger getPersonId() {
		return personId;
	}

	public void setPersonId(BigInteger value) {
		this.personId = value;
	}

	public String getDN() {
		return DN;
	}

	public void setDN(String value) {
		this.DN = value;
	}
}
