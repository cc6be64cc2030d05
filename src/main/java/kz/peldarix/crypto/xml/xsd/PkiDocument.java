package kz.peldarix.crypto.xml.xsd;

/**
 * Base of every document that pkiService carries.
 */
public class PkiDocument {
}
