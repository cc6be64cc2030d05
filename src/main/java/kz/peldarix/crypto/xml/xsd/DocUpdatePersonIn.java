/*
 * A root-element document pairing a BigInteger personId with a Person, both readable and writable.
 * Neither is checked here, so either may be null.
 */
package kz.peldarix.crypto.xml.xsd;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocUpdatePersonIn extends PkiDocument {

	protected BigInteger personId;
	protected Person person;

	public BigInteger getPersonId() {
		return personId;
	}

	public void setPersonId(BigInteger value) {
		this.personId = value;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person value) {
		this.person = value;
	}
}
