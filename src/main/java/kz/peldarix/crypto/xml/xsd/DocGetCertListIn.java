/*
 * A root-element document holding one BigInteger, pesonId, with a plain getter and setter; it is
 * null until set.
 */
package kz.peldarix.crypto.xml.xsd;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocGetCertListIn extends PkiDocument {

	protected BigInteger pesonId;

	public BigInteger getPesonId() {
		return pesonId;
	}

	public void setPesonId(BigInteger value) {
		this.pesonId = value;
	}
}
