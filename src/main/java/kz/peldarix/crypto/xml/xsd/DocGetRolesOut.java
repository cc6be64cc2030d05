/*
 * A PkiDocument subtype with no fields, so only its class sets it apart.
 */
package kz.peldarix.crypto.xml.xsd;

public class DocGetRolesOut extends PkiDocument {
}
