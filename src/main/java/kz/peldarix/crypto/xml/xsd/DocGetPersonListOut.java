/*
 * A PkiDocument subtype declaring no fields, so it holds no data.
 */
package kz.peldarix.crypto.xml.xsd;

public class DocGetPersonListOut extends PkiDocument {
}
