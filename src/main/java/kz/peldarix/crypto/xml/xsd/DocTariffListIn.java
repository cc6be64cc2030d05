/*
 * A root-element document that declares no fields of its own.
 */
package kz.peldarix.crypto.xml.xsd;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DocTariffListIn extends PkiDocument {
}
