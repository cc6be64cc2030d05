/*
 * Declares only an empty nested Error class, so neither type holds any data.
 */
package kz.peldarix.crypto.xml.xsd;

public class PkiMessageResponse {

	public static class Error {
	}
}
