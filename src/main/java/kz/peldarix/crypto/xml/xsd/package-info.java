/**
 * The documents and types of pki_document.xsd and pki_type.xsd, bound by their fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package kz.peldarix.crypto.xml.xsd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
