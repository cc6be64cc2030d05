package kz.peldarix.crypto.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import kz.peldarix.crypto.xml.xsd.ObjectFactory;

/**
 * Writes and reads the documents of pki_document.xsd, and reads the schema files shipped with the
 * client.
 */
public class XmlProcessor {

	private static XmlProcessor instance;

	private final JAXBContext context;

	private XmlProcessor() throws JAXBException {
		context = JAXBContext.newInstance(ObjectFactory.class);
	}

	public static synchronized XmlProcessor getInstance() throws JAXBException {
		if (instance == null) {
			instance = new XmlProcessor();
		}
		return instance;
	}

	public String marshal(Object document) throws JAXBException {
		StringWriter writer = new StringWriter();
		context.createMarshaller().marshal(document, writer);
		return writer.toString();
	}

	public Object unmarshal(String xml) throws JAXBException {
		return context.createUnmarshaller().unmarshal(new StringReader(xml));
	}

	/**
	 * Writes any JAXB object, document or not, as an element named after its class. The file's
	 * folder is created when missing.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void marshal(Object o, File file) throws JAXBException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Marshaller marshaller = JAXBContext.newInstance(o.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(new JAXBElement(new QName(o.getClass().getSimpleName()), o.getClass(), o), file);
	}

	/**
	 * The text of a schema file of the class path: pki_document.xsd, pki_type.xsd or Service.wsdl.
	 */
	public String getXSD(String name) throws IOException {
		InputStream in = XmlProcessor.class.getResourceAsStream("/" + name);
		if (in == null) {
			throw new IOException("No such schema file: " + name);
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
