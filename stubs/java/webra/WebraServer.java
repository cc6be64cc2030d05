/*
 * Stand-in for the certificate authority's registration web service (WebraWS), which can't be had
 * here. It serves WebraWS with JAX-WS over HTTPS at the address of WSDL.location in
 * webclient.properties, with a self-signed TLS certificate for that host that it writes into
 * TRUST_STORE on every start. It holds a GOST certificate authority in key/webra-ca.p12, made on
 * its first start, which also issues the operator's key/gost.p12 when that file is missing; the CA
 * signs every answer and every certificate. Persons, tariffs and issued certificates live in
 * memory while it runs. Start: MAIN=webra.WebraServer sh crypto.sh
 */
package webra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kz.gamma.jce.provider.GammaTechProvider;
import kz.gamma.util.encoders.Base64;
import kz.peldarix.crypto.KiscService;
import kz.peldarix.crypto.lib.ClientKeyStoreProvider;
import kz.peldarix.crypto.lib.CryptoProcessor;
import kz.peldarix.crypto.lib.MessageHelper;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.crypto.lib.WebClientProps;
import kz.peldarix.crypto.lib.XmlProcessor;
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

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

@WebService(endpointInterface = "kz.peldarix.crypto.xml.jaxws.WebraWS", targetNamespace = WebraWS.NAMESPACE,
		serviceName = "WebraWSService", portName = "WebraWSPort", wsdlLocation = "Service.wsdl")
public class WebraServer implements WebraWS {

	public static final String TRUST_STORE = "key/webra-trust.p12";
	public static final String TRUST_STORE_PASSWORD = "webra-trust";
	private static final String CA_STORE = "key/webra-ca.p12";
	private static final String CA_STORE_PASSWORD = "webra-ca";
	private static final String CA_DN = "CN=WebRA stand-in CA, O=Example Org, C=KZ";
	/** The status of a request that can't be carried out, as the client reads it. */
	private static final String REFUSED = "getStatus=null";

	private final ClientKeyStoreProvider ca;
	private final Map<BigInteger, Person> persons = new HashMap<>();
	private final Map<BigInteger, String> dns = new HashMap<>();
	private final Map<BigInteger, List<X509Certificate>> certificates = new HashMap<>();
	private final List<Tariff> tariffs = Arrays.asList(
			tariff(1, "GOST, 14 days", "0.00", SignHelper.CERT_TYPE_GOST_2W),
			tariff(2, "GOST, 1 year", "1500.00", SignHelper.CERT_TYPE_GOST_1Y));

	static {
		Security.addProvider(new GammaTechProvider());
	}

	public WebraServer() throws Exception {
		if (!new File(CA_STORE).exists()) {
			KeyPair pair = CryptoProcessor.generateGostKeyPair();
			writeKeyStore(CA_STORE, CA_STORE_PASSWORD, pair.getPrivate(),
					CryptoProcessor.issueCertificate(CA_DN, pair.getPrivate(), CA_DN, pair.getPublic(), 3650, CryptoProcessor.GOST_SIGNATURE));
		}
		ca = new ClientKeyStoreProvider(CA_STORE, CA_STORE_PASSWORD);
		String operatorStore = WebClientProps.getProperty("pkcs12File");
		if (!new File(operatorStore).exists()) {
			KeyPair pair = CryptoProcessor.generateGostKeyPair();
			writeKeyStore(operatorStore, WebClientProps.getProperty("pkcs12Password"), pair.getPrivate(), issue("CN=Operator, O=Example Org, C=KZ", pair.getPublic(), 365));
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("WebRA stand-in serves " + WebClientProps.getProperty("WSDL.location"));
	}

	/**
	 * Publishes a new server at WSDL.location and writes its TLS certificate into TRUST_STORE.
	 */
	public static HttpsServer start() throws Exception {
		URL url = new URL(WebClientProps.getProperty("WSDL.location"));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair tls = generator.generateKeyPair();
		X509Certificate cert = CryptoProcessor.issueCertificate("CN=" + url.getHost(), tls.getPrivate(),
				"CN=" + url.getHost(), tls.getPublic(), 365, CryptoProcessor.RSA_SIGNATURE);

		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("tls", tls.getPrivate(), TRUST_STORE_PASSWORD.toCharArray(), new Certificate[] { cert });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, TRUST_STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("webra", cert);
		new File(TRUST_STORE).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(TRUST_STORE);
		try {
			trust.store(out, TRUST_STORE_PASSWORD.toCharArray());
		} finally {
			out.close();
		}

		HttpsServer server = HttpsServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		Endpoint.create(new WebraServer()).publish(server.createContext(url.getPath()));
		server.start();
		return server;
	}

	private static void writeKeyStore(String path, String password, PrivateKey key, X509Certificate cert) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "GAMMA");
		store.load(null, null);
		store.setKeyEntry("key", key, password.toCharArray(), new Certificate[] { cert });
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		try {
			store.store(out, password.toCharArray());
		} finally {
			out.close();
		}
	}

	private X509Certificate issue(String dn, PublicKey key, int days) throws Exception {
		return CryptoProcessor.issueCertificate(CA_DN, (PrivateKey) ca.getStore().getKey("key", ca.getPassword().toCharArray()),
				dn, key, days, CryptoProcessor.GOST_SIGNATURE);
	}

	private static Tariff tariff(int id, String name, String price, String template) {
		TariffDetail detail = new TariffDetail();
		detail.setId(BigInteger.valueOf(id));
		detail.setCertificate(template);
		detail.setCertificateInit("C=" + SignHelper.COUNTRY + ", O=Template, CN=" + template);
		detail.setKeySize(512);
		Tariff tariff = new Tariff();
		tariff.setId(BigInteger.valueOf(id));
		tariff.setName(name);
		tariff.setPrice(new BigDecimal(price));
		tariff.getFxTariffDetails().add(detail);
		return tariff;
	}

	@Override
	public String echo(String message) {
		return message;
	}

	@Override
	public List<String> getVersion() {
		return Arrays.asList("WebRA stand-in 1.0", "Java " + System.getProperty("java.version"));
	}

	@Override
	public String getDocumentXSD() {
		return schema("pki_document.xsd");
	}

	@Override
	public String getTypeXSD() {
		return schema("pki_type.xsd");
	}

	private static String schema(String name) {
		try {
			return XmlProcessor.getInstance().getXSD(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks the request's signature, serves its document and answers the result signed, or an
	 * error status with the message and details of what failed.
	 */
	@Override
	public synchronized PkiServiceResponse.Return pkiService(PkiService.Request request) {
		PkiServiceResponse.Return answer = new PkiServiceResponse.Return();
		try {
			PkiDocument in = (PkiDocument) MessageHelper.verify(request.getPkcs7(), request.getEncoding());
			answer.setPkcs7(MessageHelper.sign(serve(request.getService(), in), ca, request.getEncoding()));
			answer.setStatus(StatusTYPE.OK);
		} catch (Exception e) {
			PkiServiceResponse.Return.Error error = new PkiServiceResponse.Return.Error();
			error.setMessage(e.getMessage());
			error.setDetails("service " + request.getService() + ": " + e);
			answer.setError(error);
			answer.setStatus(StatusTYPE.ERROR);
		}
		return answer;
	}

	private PkiDocument serve(String service, PkiDocument doc) throws Exception {
		if ("createPerson".equals(service)) {
			Person p = ((DocCreatePersonIn) doc).getPerson();
			BigInteger id = BigInteger.valueOf(persons.size() + 1);
			persons.put(id, p);
			dns.put(id, KiscService.makePersonDN(p.getSt(), p.getL(), p.getFirstName(), p.getLastName(),
					p.getMiddleName(), p.getNumber(), p.getEmail()));
			certificates.put(id, new ArrayList<X509Certificate>());
			DocCreatePersonOut out = new DocCreatePersonOut();
			out.setPersonId(id);
			out.setDN(dns.get(id));
			return out;
		} else if ("loadPerson".equals(service)) {
			BigInteger id = ((DocLoadPersonIn) doc).getPersonId();
			DocLoadPersonOut out = new DocLoadPersonOut();
			out.setPerson(persons.get(person(id)));
			out.getDns().add(dns.get(id));
			return out;
		} else if ("findPerson".equals(service)) {
			String dn = ((DocFindPersonIn) doc).getDN();
			for (Map.Entry<BigInteger, String> e : dns.entrySet()) {
				if (e.getValue().equals(dn)) {
					DocFindPersonOut out = new DocFindPersonOut();
					out.setPersonId(e.getKey());
					return out;
				}
			}
			throw new IllegalArgumentException("Unknown person DN: " + dn);
		} else if ("updatePerson".equals(service)) {
			DocUpdatePersonIn in = (DocUpdatePersonIn) doc;
			person(in.getPersonId());
			persons.put(in.getPersonId(), in.getPerson());
			DocUpdatePersonOut out = new DocUpdatePersonOut();
			out.setPerson(in.getPerson());
			return out;
		} else if ("getTariffList".equals(service)) {
			DocTariffListOut out = new DocTariffListOut();
			out.getTariffList().addAll(tariffs);
			return out;
		} else if ("requestCert".equals(service)) {
			Request request = ((DocRequestCertIn) doc).getRequest();
			person(request.getClientId());
			requestCertificate(request);
			DocRequestCertOut out = new DocRequestCertOut();
			out.setRequest(request);
			return out;
		} else if ("getCertList".equals(service)) {
			DocGetCertListOut out = new DocGetCertListOut();
			for (X509Certificate cert : certificates.get(person(((DocGetCertListIn) doc).getPesonId()))) {
				X509 x509 = new X509();
				x509.setBody(Base64.encode(cert.getEncoded()));
				x509.setSerialNumber(cert.getSerialNumber().toString(16).getBytes());
				out.getCertList().add(x509);
			}
			return out;
		} else if ("revokeCert".equals(service)) {
			ASN1Sequence tbs = ASN1Sequence.getInstance(CryptoProcessor.verify(((DocRevokeCertIn) doc).getSignedCMS()));
			BigInteger serial = ASN1Integer.getInstance(tbs.getObjectAt(1)).getValue();
			Request request = new Request();
			request.setStatus(REFUSED);
			for (List<X509Certificate> certs : certificates.values()) {
				for (Iterator<X509Certificate> it = certs.iterator(); it.hasNext();) {
					if (it.next().getSerialNumber().equals(serial)) {
						it.remove();
						request.setStatus("REVOKED, reason " + ASN1Enumerated.getInstance(tbs.getObjectAt(2)).getValue());
					}
				}
			}
			DocRevokeCertOut out = new DocRevokeCertOut();
			out.setRequest(request);
			return out;
		}
		throw new IllegalArgumentException("Unknown service: " + service);
	}

	private BigInteger person(BigInteger id) {
		if (!persons.containsKey(id)) {
			throw new IllegalArgumentException("Unknown person: " + id);
		}
		return id;
	}

	/**
	 * Issues a certificate for each detail's signed request, for the period that its template
	 * names, or sets the request's status to REFUSED.
	 */
	private void requestCertificate(Request request) {
		try {
			Tariff tariff = null;
			for (Tariff t : tariffs) {
				if (t.getId().equals(request.getTariffId())) {
					tariff = t;
				}
			}
			if (tariff == null) {
				throw new IllegalArgumentException("Unknown tariff " + request.getTariffId());
			}
			for (RequestDetail detail : request.getFxRequestDetails()) {
				if (!tariff.getFxTariffDetails().get(0).getId().equals(detail.getTariffDetailId())) {
					throw new IllegalArgumentException("No detail " + detail.getTariffDetailId() + " in tariff " + tariff.getId());
				}
				JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
						CryptoProcessor.verify(detail.getBodySigned())).setProvider("GAMMA");
				if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("GAMMA")
						.build(csr.getSubjectPublicKeyInfo()))) {
					throw new IllegalArgumentException("The certificate request's signature does not verify");
				}
				String template = ((ASN1String) csr.getAttributes(CryptoProcessor.TEMPLATE_OID)[0]
						.getAttrValues().getObjectAt(0)).getString();
				int days = template.endsWith("14D") ? 14 : template.endsWith("1Y") ? 365 : 0;
				if (days == 0) {
					throw new IllegalArgumentException("Unknown template " + template);
				}
				X509Certificate cert = issue(csr.getSubject().toString(), csr.getPublicKey(), days);
				detail.setCertBody(Base64.encode(cert.getEncoded()));
				certificates.get(request.getClientId()).add(cert);
			}
			request.setStatus("ISSUED");
		} catch (Exception e) {
			System.out.println("requestCert refused: " + e);
			request.setStatus(REFUSED);
		}
	}
}
