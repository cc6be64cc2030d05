/*
 * A PkiDocument subtype declaring no fields, so it holds no data.
 */
package kz.peldarix.crypto.xml.xsd;

public class DocRequestListOut extends PkiDocument {
}
