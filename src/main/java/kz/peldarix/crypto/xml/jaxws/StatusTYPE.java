/*
 * The two values a pkiService answer's status can take: OK or ERROR.
 */
package kz.peldarix.crypto.xml.jaxws;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StatusTYPE")
@XmlEnum
public enum StatusTYPE {
	OK,
	ERROR
}
