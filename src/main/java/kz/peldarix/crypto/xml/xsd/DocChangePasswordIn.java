/*
 * Adds no fields to PkiDocument; an instance carries only its type.
 */
package kz.peldarix.crypto.xml.xsd;

public class DocChangePasswordIn extends PkiDocument {
}
