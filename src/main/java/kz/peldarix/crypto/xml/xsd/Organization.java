/*
 * Declares no members, so an instance holds no data of its own.
 */
package kz.peldarix.crypto.xml.xsd;

public class Organization {
}
