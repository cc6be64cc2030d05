/*
 * A root-element document holding a single BigInteger personId, null until set, with a plain
 * getter and setter.
 */
package kz.peldarix.crypto.xml.xsd;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocLoadPersonIn extends PkiDocument {

	protected BigInteger personId;

	public BigInteger getPersonId() {
		return personId;
	}

	public void setPersonId(BigInteger value) {
		this.personId = value;
	}
}
