/*
 * A root-element document holding a login, a password and a Person. The login and password can
 * only be set here, while the person can also be read back.
 */
package kz.peldarix.crypto.xml.xsd;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocCreatePersonIn extends PkiDocument {

	protected String login;
	protected String password;
	protected Person person;

	public void setLogin(String value) {
		this.login = value;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person value) {
		this.person = value;
	}
}
