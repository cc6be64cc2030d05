package kz.peldarix.crypto.lib;

import kz.peldarix.crypto.lib.exception.SignException;
import kz.peldarix.crypto.lib.exception.VerifyException;
import kz.peldarix.crypto.xml.xsd.PkiDocument;

/**
 * Turns a document into the signed pkcs7 of a request, and an answer's pkcs7 back into its
 * document.
 */
public class MessageHelper {

	/**
	 * The document's XML in the given encoding, signed with the operator's key as CMS with the XML
	 * inside.
	 */
	public static byte[] sign(PkiDocument doc, ClientKeyStoreProvider provider, String encoding)
			throws SignException {
		try {
			byte[] xml = XmlProcessor.getInstance().marshal(doc).getBytes(encoding);
			return CryptoProcessor.sign(xml, provider.getStore(), provider.getPassword().toCharArray());
		} catch (SignException e) {
			throw e;
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * Checks the signature of the CMS and reads the document inside it.
	 */
	public static Object verify(byte[] pkcs7, String encoding) throws VerifyException {
		byte[] xml = CryptoProcessor.verify(pkcs7);
		try {
			return XmlProcessor.getInstance().unmarshal(new String(xml, encoding));
		} catch (Exception e) {
			throw new VerifyException(e);
		}
	}
}
