/*
 * Holds a person's details as plain strings plus two XMLGregorianCalendar dates, and checks none
 * of the values. The names, birthDate, number, st, l and email have both getters and setters,
 * while idNumber, idIssuer, idIssueDate, numberType, phone, mobile and address can only be set.
 */
package kz.peldarix.crypto.xml.xsd;

import javax.xml.datatype.XMLGregorianCalendar;

public class Person {

	protected String firstName;
	protected String lastName;
	protected String middleName;
	/**
	 * XMLGregorianCalendar keeps the XML schema date form, so a date can leave its time and time
	 * zone undefined instead of filling in defaults.
	 */
	protected XMLGregorianCalendar birthDate;
	protected String idNumber;
	protected String idIssuer;
	protected XMLGregorianCalendar idIssueDate;
	protected String numberType;
	protected String number;
	protected String st;
	protected String l;
	protected String phone;
	protected String mobile;
	protected String email;
	protected String address;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String value) {
		this.firstName = value;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String value) {
		this.lastName = value;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String value) {
		this.middleName = value;
	}

	public XMLGregorianCalendar getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(XMLGregorianCalendar value) {
		this.birthDate = value;
	}

	/**
	 * The identity document fields from here through numberType have setters only, so values
	 * written to them can't be read back through an accessor of this class.
	 */
	public void setIdNumber(String value) {
		this.idNumber = value;
	}

	public void setIdIssuer(String value) {
		this.idIssuer = value;
	}

	public void setIdIssueDate(XMLGregorianCalendar value) {
		this.idIssueDate = value;
	}

	public void setNumberType(String value) {
		this.numberType = value;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String value) {
		this.number = value;
	}

	public String getSt() {
		return st;
	}

	public void setSt(String value) {
		this.st = value;
	}

	public String getL() {
		return l;
	}

	public void setL(String value) {
		this.l = value;
	}

	public void setPhone(String value) {
		this.phone = value;
	}

	public void setMobile(String value) {
		this.mobile = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public void setAddress(String value) {
		this.address = value;
	}
}
