/*
 * Holds one tariff's id, name and price, and the list of its tariff details. The list has no
 * setter, so callers add to the list that the getter returns.
 */
package kz.peldarix.crypto.xml.xsd;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Tariff {

	protected BigInteger id;
	protected String name;
	protected BigDecimal price;
	protected List<TariffDetail> fxTariffDetails;

	public BigInteger getId() {
		return id;
	}

	public void setId(BigInteger value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal value) {
		this.price = value;
	}

	/**
	 * Creates the list on the first call, so this never returns null and every later call returns
	 * that same list.
	 */
	public List<TariffDetail> getFxTariffDetails() {
		if (fxTariffDetails == null) {
			fxTariffDetails = new ArrayList<>();
		}
		return fxTariffDetails;
	}
}
