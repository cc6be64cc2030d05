/*
 * A type with no fields or methods, so it carries no data.
 */
package kz.peldarix.crypto.xml.xsd;

public class Legal {
}
