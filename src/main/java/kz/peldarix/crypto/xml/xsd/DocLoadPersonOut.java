/*
 * A root-element document holding a list of DN strings and a Person. getDns creates the list on
 * its first call and returns the live list, so entries are added through it, since there is no
 * setter.
 */
package kz.peldarix.crypto.xml.xsd;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocLoadPersonOut extends PkiDocument {

	protected List<String> dns;
	protected Person person;

	public List<String> getDns() {
		if (dns == null) {
			dns = new ArrayList<>();
		}
		return dns;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person value) {
		this.person = value;
	}
}
