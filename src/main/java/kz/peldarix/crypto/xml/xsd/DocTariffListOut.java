/*
 * A root-element document whose getTariffList creates the Tariff list on its first call and
 * returns the live list, so callers add to it; there is no setter.
 */
package kz.peldarix.crypto.xml.xsd;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocTariffListOut extends PkiDocument {

	protected List<Tariff> tariffList;

	public List<Tariff> getTariffList() {
		if (tariffList == null) {
			tariffList = new ArrayList<>();
		}
		return tariffList;
	}
}
