/*
 * A root-element document whose getCertList creates the X509 list on its first call and returns
 * the live list, so callers add to it directly; there is no setter.
 */
package kz.peldarix.crypto.xml.xsd;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocGetCertListOut extends PkiDocument {

	protected List<X509> certList;

	public List<X509> getCertList() {
		if (certList == null) {
			certList = new ArrayList<>();
		}
		return certList;
	}
}
