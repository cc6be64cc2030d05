/*
 * Client-side wrapper for a remote PKI web service: it registers a cryptographic provider, signs
 * every outgoing document with a lazily loaded PKCS#12 key store, and verifies every signed reply.
 * Each public operation builds a request document, such as a certificate request, revocation,
 * person lookup or tariff list. It then passes that document to callServer and reads its fields
 * from the verified response. The static debug flag, encoding and key store provider are shared by
 * all calls. Setting debug makes every server call also write its request and response as XML
 * under the out directory.
 */
package kz.peldarix.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import kz.gamma.asn1.cms.RevokeRequest;
import kz.gamma.jce.provider.GammaTechProvider;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.crypto.lib.ClientKeyStoreProvider;
import kz.peldarix.crypto.lib.CryptoProcessor;
import kz.peldarix.crypto.lib.MessageHelper;
import kz.peldarix.crypto.lib.WSClient;
import kz.peldarix.crypto.lib.WebClientProps;
import kz.peldarix.crypto.lib.XmlProcessor;
import kz.peldarix.crypto.lib.exception.CallServerException;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.crypto.lib.exception.KeyStoreCreationException;
import kz.peldarix.crypto.lib.exception.SignException;
import kz.peldarix.crypto.lib.exception.VerifyException;
import kz.peldarix.crypto.xml.jaxws.PkiService;
import kz.peldarix.crypto.xml.jaxws.PkiServiceResponse;
import kz.peldarix.crypto.xml.jaxws.StatusTYPE;
import kz.peldarix.crypto.xml.jaxws.WebraWS;
import kz.peldarix.crypto.xml.xsd.DocCreatePersonIn;
import kz.peldarix.crypto.xml.xsd.DocCreatePersonOut;
import kz.peldarix.crypto.xml.xsd.DocFindPersonIn;
import kz.peldarix.crypto.xml.xsd.DocFindPersonOut;
import kz.peldarix.crypto.xml.xsd.DocGetCertListIn;
import kz.peldarix.crypto.xml.xsd.DocGetCertListOut;
import kz.peldarix.crypto.xml.xsd.DocLoadPersonIn;
import kz.peldarix.crypto.xml.xsd.DocLoadPersonOut;
import kz.peldarix.crypto.xml.xsd.DocRequestCertIn;
import kz.peldarix.crypto.xml.xsd.DocRequestCertOut;
import kz.peldarix.crypto.xml.xsd.DocRevokeCertIn;
import kz.peldarix.crypto.xml.xsd.DocRevokeCertOut;
import kz.peldarix.crypto.xml.xsd.DocTariffListIn;
import kz.peldarix.crypto.xml.xsd.DocTariffListOut;
import kz.peldarix.crypto.xml.xsd.DocUpdatePersonIn;
import kz.peldarix.crypto.xml.xsd.DocUpdatePersonOut;
import kz.peldarix.crypto.xml.xsd.Person;
import kz.peldarix.crypto.xml.xsd.PkiDocument;
import kz.peldarix.crypto.xml.xsd.Request;
import kz.peldarix.crypto.xml.xsd.RequestDetail;
import kz.peldarix.crypto.xml.xsd.Tariff;
import kz.peldarix.crypto.xml.xsd.TariffDetail;
import kz.peldarix.crypto.xml.xsd.X509;

import org.apache.log4j.Logger;

import sun.misc.BASE64Decoder;

public class KiscService {

	/**
	 * Shared by every static method; nothing here is per-instance, since all members are static.
	 */
	private final static Logger log = Logger.getLogger(KiscService.class);

	/**
	 * One decoder instance is reused by every certificate-parsing method; each parse turns the
	 * certificate body bytes into a String first, using the platform default charset.
	 */
	private static BASE64Decoder base64Decoder = new BASE64Decoder();

	/**
	 * When true, callServer marshals the document, request and response to files through
	 * saveObject.
	 */
	public static boolean debug = false;
	/**
	 * Used for three things: the charset passed to MessageHelper when signing, the encoding field
	 * of the outgoing request, and the charset used when verifying the reply. Changing it affects
	 * all later calls.
	 */
	public static String encoding = "UTF8";
	/**
	 * Holds the signing key store; getKSProvider fills it on first use when it is still null, so
	 * calling initKeyStoreProvider first overrides the properties-file defaults.
	 */
	public static ClientKeyStoreProvider kSProvider;

	static {
		// Runs once at class load, so the "GAMMA" provider named in findCertificate is registered
		// before any certificate parsing here.
		Security.addProvider(new GammaTechProvider());
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		KiscService.debug = debug;
	}

	public static String getEncoding() {
		return encoding;
	}

	public static void setEncoding(String encoding) {
		KiscService.encoding = encoding;
	}

	/**
	 * Replaces any existing provider, so later signatures use the new store and password.
	 */
	public static void initKeyStoreProvider(String storagePath, String pass)
			throws KeyStoreCreationException {
		kSProvider = new ClientKeyStoreProvider(storagePath, pass);
	}

	/**
	 * Signs the raw public key with the client key store, wraps it as the single detail of a
	 * Request for the given tariff and tariff detail, and sends it as "requestCert". Returns the
	 * certificate body of the first returned detail, or null when the reply has no details.
	 */
	public static byte[] requestCertificate(BigInteger personId,
			String personDn, int tariffId, int detailId, byte[] openKey)
			throws CryptoException, IOException {

		log.debug("Request the certificate");

		byte[] signedKey = CryptoProcessor.sign(openKey, getKSProvider().getStore(),
				getKSProvider().getPassword().toCharArray());

		RequestDetail detail = new RequestDetail();
		detail.setBodySigned(signedKey);
		detail.setTariffDetailId(BigInteger.valueOf(detailId));

		Request request = new Request();
		request.setClientId(personId);
		request.setDN(personDn);
		request.setTariffId(BigInteger.valueOf(tariffId));
		request.getFxRequestDetails().add(detail);

		DocRequestCertIn reqCertIn = new DocRequestCertIn();
		reqCertIn.setRequest(request);

		DocRequestCertOut reqCertOut = (DocRequestCertOut) callServer(
				"requestCert", reqCertIn);

		// The server signals failure by putting a literal marker text in the status rather than a
		// null; that case becomes a CryptoException.
		if (reqCertOut.getRequest().getStatus().equals("getStatus=null")) {
			throw new CryptoException("Return status is null!");
		}

		log.debug("The Certificate creation process complete");

		List<RequestDetail> details = reqCertOut.getRequest().getFxRequestDetails();

		byte[] result = null;
		if (details != null && details.size() > 0) {
			RequestDetail respDetail = details.get(0);
			result = respDetail.getCertBody();
		}
		return result;
	}

    /**
     * Looks up the person's certificates on the server and revokes the one whose standard serial
     * equals certSN, with reason code 1. When no certificate matches, it only logs and returns
     * without an error.
     */
    public static void revokeCertificate(BigInteger personId, String certSN) throws CryptoException, IOException {
        log.debug("Searching the Certificate where certSN: " + certSN);

        DocGetCertListIn certIn = new DocGetCertListIn();
        certIn.setPesonId(personId);
        DocGetCertListOut certOut = (DocGetCertListOut) callServer("getCertList", certIn);

        X509Certificate found = findCertificate(certOut, certSN);

        if (found != null) {
            log.debug("Certificate with SN: " + certSN + " found, revoking...");
            int revokeReason = 1;
            revokeCertificate(found, certSN, revokeReason);
        } else {
            log.debug("The certificate where SN: " + certSN + " not found");
        }
    }

	/**
	 * Scans the list in order and returns the first certificate whose serial, as produced by
	 * CertificateHelper.getStandardSerial, equals certSN; certSN must be non-null. Returns null
	 * when nothing matches. A body that fails to parse aborts the whole search with a
	 * CryptoException instead of being skipped.
	 */
	public static X509Certificate findCertificate(DocGetCertListOut certOut, String certSN) throws CryptoException, IOException {
	    for (X509 cert : certOut.getCertList()) {
	        try {
                // Fails with NoSuchProviderException when the provider from the static block is
                // not registered.
                CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
                byte[] cert64 = base64Decoder.decodeBuffer(new String(cert.getBody()));
                ByteArrayInputStream bis = new ByteArrayInputStream(cert64);
                X509Certificate x509cert = (X509Certificate)cf.generateCertificate(bis);

                String serial = CertificateHelper.getStandardSerial(x509cert);
                if (certSN.equals(serial)) {
                    return x509cert;
                }
            } catch (CertificateException e) {
                throw new CryptoException(e);
            } catch (NoSuchProviderException e) {
                throw new CryptoException(e);
            }
        }
        return null;
    }

    /**
     * Serial number is derived from the certificate itself by passing null to the three-argument
     * form.
     */
    public static void revokeCertificate(X509Certificate cert, int revokeReason) throws CryptoException, IOException {
        revokeCertificate(cert, null, revokeReason);
    }

    /**
     * Builds the to-be-signed revoke request from the certificate and reason, signs it with the
     * client key store, and sends it with the serial as "revokeCert". A refused revocation is only
     * logged, so callers cannot tell success from failure through this method.
     */
    public static void revokeCertificate(X509Certificate cert, String certSn, int revokeReason) throws IOException, CryptoException {
	    if (certSn == null) {
	        certSn = CertificateHelper.getStandardSerial(cert);
        }
        RevokeRequest revokeRequest = new RevokeRequest(cert, revokeReason);
        byte[] revokeData = revokeRequest.getTBSRequest();

        log.debug("Create CMS");

        byte[] signedData = CryptoProcessor.sign(revokeData, getKSProvider().getStore(),
                getKSProvider().getPassword().toCharArray());

        log.debug("CMS created");

        DocRevokeCertIn revokeIn = new DocRevokeCertIn();
        // Serial text is converted with the platform default charset, not the configured encoding
        // field.
        revokeIn.setSerialNumber(certSn.getBytes());
        revokeIn.setSignedCMS(signedData);

        DocRevokeCertOut revokeOut = (DocRevokeCertOut) callServer("revokeCert", revokeIn);
        if(revokeOut.getRequest().getStatus().equals("getStatus=null")) {
            log.debug("The certificate SN: " + certSn + " can't be revoked");
        } else {
            log.debug("The certificate revoked SN: " + certSn);
        }
    }

    /**
     * Returns every certificate of the person, parsed with the factory from CertificateHelper, and
     * an empty list when the server returns none. One unparsable body fails the whole call.
     */
    public static List<X509Certificate> getCertificateList(BigInteger personId) throws CryptoException, IOException {
	    List<X509Certificate> result = new ArrayList<X509Certificate>();

        DocGetCertListIn certIn = new DocGetCertListIn();
        certIn.setPesonId(personId);
        DocGetCertListOut certOut = (DocGetCertListOut) callServer("getCertList", certIn);

        for (int i=0; i<certOut.getCertList().size(); i++) {
            try {
                X509 cert = certOut.getCertList().get(i);
                byte[] certBytes = base64Decoder.decodeBuffer(new String(cert.getBody()));

                X509Certificate x509cert = (X509Certificate) CertificateHelper.getCertFactory().generateCertificate(
                        new ByteArrayInputStream(certBytes));
                result.add(x509cert);
            } catch (CertificateException e) {
                throw new CryptoException(e);
            }
        }
        log.debug("System has been loaded " + result.size() + " certificates where user_id: " + personId);
        return result;
    }

	/**
	 * Two-step health check: the echo must return exactly the sent text, then getVersion must
	 * return a list that is non-null and free of the failure marker. Only when both pass are the
	 * version lines logged and true returned.
	 */
	public static boolean checkServer() {
		String str = "Test Message";
		String echoStr = WSClient.getInstance().getWebraWS().echo(str);

		if (!echoStr.equals(str)) {
			log.info("Server not found");
			return false;
		}

		log.info("Server is up");

		List<String> ver = WSClient.getInstance().getWebraWS().getVersion();

		if (ver == null || ver.contains("getVersion=null")) {
			log.info("Problem in function getVersion");
			return false;

		}
		log.info("Server Version info: ");
		for (String s : ver) {
			log.info(s);
		}
		return true;
	}

	/**
	 * Central round trip used by every operation: wraps the document in a PKI request, signs it
	 * into PKCS#7, sends it, and returns the document recovered by verifying the reply's
	 * signature. Callers cast the result to the output type matching the service name they passed.
	 */
	public static PkiDocument callServer(String service, PkiDocument doc)
			throws KeyStoreCreationException, SignException,
			CallServerException, VerifyException {

		PkiService.Request request = createPkiRequest(service, encoding);

		request.setPkcs7(MessageHelper.sign(doc, getKSProvider(), encoding));
		WebraWS webraWS = WSClient.getInstance().getWebraWS();
		PkiServiceResponse.Return response = webraWS.pkiService(request);

		if (debug) {
			saveObject(doc);
			saveObject(request);
			saveObject(response);
		}

		// The error message and details are joined with a newline when the reply carries an error,
		// otherwise the text is empty; either way it becomes the exception text below.
		String message = (response.getError() != null) ? (response.getError()
				.getMessage() + "\n" + response.getError().getDetails()) : "";
		if (response.getStatus() != StatusTYPE.OK) {
			throw new CallServerException(message);
		}
		// A reply marked OK but without a signed payload is also treated as a failure, because
		// there is nothing to verify.
		if (response.getPkcs7() == null) {
			throw new CallServerException(message);
		}
		return (PkiDocument) MessageHelper.verify(response.getPkcs7(), encoding);
	}

	/**
	 * Seance is the current time in milliseconds, so two requests built in the same millisecond
	 * share it. The request date comes from getXmlTimestamp and is null if the datatype factory
	 * cannot be created.
	 */
	public static PkiService.Request createPkiRequest(String serviceType, String encoding) {
		PkiService.Request request = new PkiService.Request();
		request.setRequestDate(getXmlTimestamp());
		request.setSeance(BigInteger.valueOf(new Date().getTime()));
		request.setSystem("WebraWS test case");
		request.setService(serviceType);
		request.setEncoding(encoding);
		return request;
	}

	/**
	 * Formats the current time in the default time zone as an XML dateTime string, including the
	 * zone offset. It prints the error and returns null instead of throwing.
	 */
	public static String getXmlTimestamp() {
		GregorianCalendar cal = new GregorianCalendar();
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal).toXMLFormat();
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * On first use, reads the key store path and password from the "pkcs12File" and
	 * "pkcs12Password" properties.
	 */
	private static ClientKeyStoreProvider getKSProvider()
			throws KeyStoreCreationException {
		if (kSProvider == null) {
			initKeyStoreProvider(WebClientProps.getProperty("pkcs12File"),
					WebClientProps.getProperty("pkcs12Password"));
		}
		return kSProvider;
	}

    /**
     * Like getCertificateList but parses through CertificateHelper.createCertificate. A null list
     * from the server yields null, while an empty list yields an empty list.
     */
    public static List<X509Certificate> getUserCertificates(BigInteger personId) throws CryptoException, IOException {
        DocGetCertListIn certIn = new DocGetCertListIn();
        certIn.setPesonId(personId);
        DocGetCertListOut certOut = (DocGetCertListOut) callServer("getCertList", certIn);

        List<X509> certDataList = certOut.getCertList();

        if (certDataList != null) {
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            for (X509 data : certDataList) {
                certs.add(CertificateHelper.createCertificate(base64Decoder.decodeBuffer(new String(data.getBody()))));
            }
            return certs;
        }
        return null;
    }

	/**
	 * Asks the server to find a person by distinguished name and returns the id from the reply
	 * unchanged.
	 */
	public static BigInteger getPersonID(String personDn) throws CryptoException {

		DocFindPersonIn docIn = new DocFindPersonIn();
		docIn.setDN(personDn);

		DocFindPersonOut docOut = (DocFindPersonOut) callServer("findPerson",
				docIn);

		return docOut.getPersonId();

	}

	/**
	 * Values are inserted unescaped, and a null argument becomes the text "null". For example,
	 * region R, city C, names First, Last and Middle, inn 123 and email a@b give "C=KZ, ST=R, L=C,
	 * O=…, CN=Last First Middle, SN=IIN123, E=a@b".
	 */
	public static String makePersonDN(String region, String city,
			String firstName, String lastName, String middleName, String inn,
			String email) {
		return "C=KZ, ST=" + region + ", L=" + city + ", O=Example Org, CN="
				+ lastName + " " + firstName + " " + middleName + ", SN=IIN"
				+ inn + ", E=" + email;
	}

	/**
	 * Returns only the first DN of the loaded person; an empty DN list causes an
	 * IndexOutOfBoundsException.
	 */
	public static String getDn(BigInteger personId) throws CryptoException {
		DocLoadPersonIn loadIn = new DocLoadPersonIn();
		loadIn.setPersonId(personId);

		log.debug("Loading the person which has ID = " + personId);

		DocLoadPersonOut loadPerson = (DocLoadPersonOut) callServer(
				"loadPerson", loadIn);

		return loadPerson.getDns().get(0);
	}

	/**
	 * File names have the form out/dd.mm.yy_HH-MM-SS_<SimpleName>.xml, so one callServer call
	 * writes, for example, ..._Request.xml and ..._Return.xml next to the document's file. A
	 * second call within the same second overwrites them. Marshalling errors are printed and
	 * swallowed.
	 */
	static void saveObject(Object o) {
		String fileOut = "out/"
				+ String.format("%1$td.%1$tm.%1$ty_%1$tH-%1$tM-%1$tS",
						new Date()) + "_" + o.getClass().getSimpleName()
				+ ".xml";
		try {
			XmlProcessor.getInstance().marshal(o, new File(fileOut));
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a person by id and converts each failure type from callServer into a CryptoException.
	 */
	public static Person searchPerson(BigInteger personId)
			throws CryptoException {
		DocLoadPersonIn docIn = new DocLoadPersonIn();
		docIn.setPersonId(personId);
		log.debug("Loading the person which has ID = " + personId);
		try {
			DocLoadPersonOut docOut = (DocLoadPersonOut) callServer(
					"loadPerson", docIn);

			Person psn = docOut.getPerson();
			log.debug("The person ID = " + personId + " was loaded");

			return psn;
		} catch (KeyStoreCreationException e) {
			throw new CryptoException(e);
		} catch (SignException e) {
			throw new CryptoException(e);
		} catch (CallServerException e) {
			throw new CryptoException(e);
		} catch (VerifyException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Registers a new person with login credentials and returns the id and DN that the server
	 * assigned.
	 */
	public static UserInfo createPerson(String login, String passw, Person psn)
			throws CryptoException {
        log.debug("Adding new person...");
		DocCreatePersonIn docIn = new DocCreatePersonIn();
		docIn.setLogin(login);
		docIn.setPassword(passw);
		docIn.setPerson(psn);

        DocCreatePersonOut docOut = (DocCreatePersonOut) callServer(
                "createPerson", docIn);

        log.debug("The Person id = " + docOut.getPersonId() + ", DN: " + docOut.getDN() + " is added");

		return new UserInfo(docOut.getPersonId(), docOut.getDN());

	}

	/**
	 * Returns the person as stored by the server after the update, not the object passed in.
	 */
	public static Person updatePerson(BigInteger personId, Person psn)
			throws CryptoException {

        log.debug("Update the user data where person ID = " + personId);

		DocUpdatePersonIn docIn = new DocUpdatePersonIn();

		docIn.setPersonId(personId);
		docIn.setPerson(psn);

		DocUpdatePersonOut docOut = (DocUpdatePersonOut) callServer(
				"updatePerson", docIn);

        log.debug("The person ID = " + personId + " was updated ");

		return docOut.getPerson();
	}

	/**
	 * Logs every tariff and, for each detail, two lines: one with its certificate value and one
	 * with its initial certificate value. It then returns the tariff list from the same reply.
	 */
	public static List<Tariff> getTariffList() throws CryptoException {

		DocTariffListIn docIn = new DocTariffListIn();
		DocTariffListOut docOut = (DocTariffListOut) callServer(
				"getTariffList", docIn);
        for (Tariff tariff : docOut.getTariffList()) {
            log.debug("------------");
            log.debug("Tariff id: " + tariff.getId() + " name: "
                    + tariff.getName() + " Price: " + tariff.getPrice()
                    + " Details: ");
            for (TariffDetail detail : tariff.getFxTariffDetails()) {
                log.debug("Detail id: " + detail.getId() + " Cert: "
                        + detail.getCertificate() + " Key Size: "
                        + detail.getKeySize());
                log.debug("Detail id: " + detail.getId() + " Cert: "
                        + detail.getCertificateInit() + " Key Size: "
                        + detail.getKeySize());
            }
            log.debug("------------");
        }
		return docOut.getTariffList();
	}

	/**
	 * Immutable pair of a person's server id and distinguished name, as returned by createPerson.
	 */
	public static class UserInfo {
		private BigInteger id;
		private String dn;
		public UserInfo(BigInteger id, String dn) {
			this.id = id;
			this.dn = dn;
		}
		public BigInteger getID() {
			return id;
		}
		public String getDN() {
			return dn;
		}
	}

}
