/*
 * A root-element document wrapping one Person, which can be read and written and is null until
 * set.
 */
package kz.peldarix.crypto.xml.xsd;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocUpdatePersonOut extends PkiDocument {

	protected Person person;

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person value) {
		this.person = value;
	}
}
