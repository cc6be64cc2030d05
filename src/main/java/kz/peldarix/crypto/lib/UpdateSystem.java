/*
 * Checks that a remote web service answers, then compares three local schema and
 * service-description texts against the server's copies and logs each outcome. All the work
 * happens in the constructor. It configures log4j and calls echo to confirm the server replies,
 * then reads the version list. For pki_document.xsd, pki_type.xsd and Service.wsdl in turn, it
 * compares the local text from XmlProcessor with the server text using an XMLUnit Diff and calls
 * SaveFile on a mismatch. The WSDL text comes from LoadServerXml over an SSL connection, and any
 * exception stops the remaining comparisons.
 */
package kz.peldarix.crypto.lib;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.custommonkey.xmlunit.Diff;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public class UpdateSystem
{
	/**
	 * Лог4j
	 */
	private static final Logger log = Logger.getLogger(UpdateSystem.class);
	/**
	 * DOMConfigurator must run before the first log call so the settings in log4j.xml apply. Only
	 * the path that finishes all three comparisons returns early. An echo mismatch, a rejected
	 * version list or any exception falls through to the closing debug message.
	 */
	public UpdateSystem()
	{
		DOMConfigurator.configure("log4j.xml");
		log.info("Check Server activity");

		try {
			String str = "Test Message";
            // A reply equal to the sent text counts as the server working. A null reply throws at
            // equals and is handled by the catch at the end.
            String s_echo = WSClient.getInstance().getWebraWS().echo(str);
            if (!s_echo.equals(str)) {
            	log.info("Server not found");
            } else {
            	log.info("Server work");
            	List<String> ver = WSClient.getInstance().getWebraWS().getVersion();
            	// A null list, or one holding the entry getVersion=null, is treated as a failed
            	// version call and skips every comparison.
            	if (ver != null && !ver.contains("getVersion=null")) {
            		log.info("Version info: ");
                	for (String s : ver) {
                		log.info( s);
                	}
                	
                	//сравниваем файл pki_document.xsd с сервером
					String doc_xsd      = XmlProcessor.getInstance().getXSD("pki_document.xsd");  // локальный
					String doc_xsd_server = WSClient.getInstance().getWebraWS().getDocumentXSD(); // на сервере 

					// similar() accepts differences that XMLUnit classes as recoverable, so only
					// other differences lead to SaveFile.
					Diff diffXSD = new Diff(doc_xsd,doc_xsd_server);
					if (!diffXSD.similar()) {
						SaveFile("pki_document.xsd", doc_xsd_server);
					} else {
						log.info("File pki_document.xsd is the same in the Gamma server");
					}
					
					String type_xsd = XmlProcessor.getInstance().getXSD("pki_type.xsd");  // локальный
					String type_xsd_server = WSClient.getInstance().getWebraWS().getTypeXSD(); // на сервере 
					
					Diff diffType = new Diff(type_xsd,type_xsd_server);
					if (!diffType.similar()) {
						SaveFile("pki_type.xsd", type_xsd_server);
					} else {
						log.info("File pki_type.xsd is the same in the Gamma server");
					}
					
					//сравниваем файл wsdl с сервером
					String doc_wsdl      = XmlProcessor.getInstance().getXSD("Service.wsdl");  // локальный
					String doc_wsdl_server = LoadServerXml(); // на сервере 

					Diff diffWSDL = new Diff(doc_wsdl,doc_wsdl_server);
					if (!diffWSDL.similar()) {
						SaveFile("Service.wsdl", doc_wsdl_server);
					} else {
						log.info("File Service.wsdl is the same in the Gamma server");
					}
					return;

                }else{
                	log.info("Problem in function getVersion");
                }

            }

		} catch (Exception e) {e.printStackTrace();}
		log.debug("Update not complite");
	}


	private String LoadServerXml() throws  Exception {
		// Set before the URL is built so that the handler lookup for the protocol uses this
		// package.
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

		SSLSocketFactory factory = null;
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			// the default trust managers: the server's certificate is checked against the trust store
			sc.init(null, null, new SecureRandom());
			factory = sc.getSocketFactory();
		} catch (GeneralSecurityException gse) {
			// If the context cannot be created, the trace is printed and factory stays null when
			// it is set on the connection below.
			gse.printStackTrace();
		}

		URL url = new URL(WebClientProps.getProperty("WSDL.location"));
		URLConnection conn = url.openConnection();

		((HttpsURLConnectionImpl)conn).setSSLSocketFactory(factory);


		SAXBuilder parser = new SAXBuilder();
		// не разрешаем внешние сущности и DTD в ответе сервера
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc;
		// try-with-resources closes the response stream once parsing ends, even when build throws.
		try (InputStream in = conn.getInputStream()) {
			doc = parser.build(in);
		}

		XMLOutputter outp =  new XMLOutputter();
		// Re-serializing with the pretty format means the returned text can differ in layout from
		// the raw response, while the Diff compares structure.
		outp.setFormat(Format.getPrettyFormat());
		StringWriter buff = new StringWriter();
		outp.output(doc,buff);

		return buff.toString();
	}
	
	/**
	 * Reached only when a Diff finds the texts not similar. data holds the server version and
	 * file_name the local name.
	 */
	private void SaveFile(String file_name, String data) throws Exception {
		log.info(file_name+" from server not equals");
		log.info("Loading new version "+file_name);

	}

	public static void main(String[] args)
	{
		// All checking runs inside the constructor, so creating the object is the whole program.
		new UpdateSystem();
	}
}
