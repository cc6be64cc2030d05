/*
 * Drives the command-line client and KiscService against a local registration server started
 * through TestSupport. The tests cover user creation, certificate requests, signing, revocation
 * and error replies. Each test creates its own person, and all profiles and key requests go into
 * one temporary folder made in startServer. requestCertificate chains three commands in a fixed
 * order: create-profile, then a key operation that writes a .p10 request, then request-cert, which
 * reads that request. Results are checked by substring matches on stdout, which is element 0 of
 * TestSupport.run's answer.
 */
package kz.peldarix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.crypto.lib.WSClient;
import kz.peldarix.crypto.lib.exception.CallServerException;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.crypto.xml.jaxws.PkiService;
import kz.peldarix.crypto.xml.jaxws.PkiServiceResponse;
import kz.peldarix.crypto.xml.jaxws.StatusTYPE;
import kz.peldarix.crypto.xml.xsd.Person;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that talk to the registration service, against its stand-in.
 */
public class ServerJobsTest {

	/**
	 * Folder that holds every profile and key request made by this class; it is set once, before
	 * any test runs.
	 */
	private static File dir;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server must be up before any test calls it; TestSupport starts it only once per JVM
		// and sets the TLS trust store properties.
		TestSupport.startServer();
		dir = Files.createTempDirectory("server-jobs").toFile();
	}

	/** Creates a person from typed answers, or the defaults when input is empty lines. */
	private static String createUser(String input) throws Exception {
		String out = TestSupport.run(input, "create-user")[0];
		// The id is read from stdout. If no such line was printed, the assertion fails and shows
		// the whole output as its message.
		Matcher m = Pattern.compile("Created user with id: (\\d+)").matcher(out);
		assertTrue(out, m.find());
		return m.group(1);
	}

	private static String typedUser(String lastName) throws Exception {
		// Seventeen answers, one per prompt in order; the last name is the fourth answer, the
		// birth date the sixth and the issue date the ninth.
		return createUser("CE1\npw\nAlice\n" + lastName + "\nM\n1990-01-02\n123\nMVD\n2010-02-03\nIIN\n900102300123\n"
				+ "Almaty region\nAlmaty\n555\n777\na@b.kz\nStreet 1\n");
	}

	/** Makes a key in a new profile for the person and requests its certificate; answers the profile. */
	private static String requestCertificate(String id, String operation, String tariff) throws Exception {
		// nanoTime makes each profile name distinct, so two requests for the same person do not
		// collide in the shared folder.
		String name = "s" + System.nanoTime();
		String key = new File(dir, name + ".p10").getPath();
		TestSupport.run("", "create-profile", "-str", name, "-pss", "secret", "-pth", dir.getPath());
		// The operation is gen-14-key or gen-year-key; it writes the key request to key, which
		// request-cert reads next.
		TestSupport.run("", operation, "-id", id, "-str", name, "-pss", "secret", "-out", key);
		// The same tariff number is passed as both -tid and -did.
		String out = TestSupport.run("", "request-cert", "-id", id, "-key", key, "-tid", tariff, "-did", tariff,
				"-str", name, "-pss", "secret")[0];
		// Both phrases must appear: one shows the certificate was issued, the other that it was
		// stored in the profile.
		assertTrue(out, out.contains("Got certificate ") && out.contains("Saved."));
		return name;
	}

	@Test
	public void checksServerAndListsTariffs() throws Exception {
		String out = TestSupport.run("", "check-server")[0];
		assertTrue(out, out.contains("WebRA stand-in 1.0") && out.contains("Server is ok."));
		// Each tariff prints as its name, a tab and its price with two decimals.
		out = TestSupport.run("", "tariffs")[0];
		assertTrue(out, out.contains("GOST, 14 days\t0.00") && out.contains("GOST, 1 year\t1500.00"));
	}

	@Test
	public void createsUsersAndShowsThem() throws Exception {
		String id = typedUser("Test");
		String defaults = createUser("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
		// Ids are handed out in sequence, so the user created with defaults gets the next id; this
		// holds only while nothing else creates a user in between.
		assertEquals(Integer.parseInt(id) + 1, Integer.parseInt(defaults));

		// CN joins the fourth, third and fifth answers, SN joins the tenth and eleventh, ST and L
		// come from the region and city, and E from the email.
		String dn = "C=KZ, ST=Almaty region, L=Almaty, O=Example Org, CN=Test Alice M, SN=IIN900102300123, E=a@b.kz";
		assertTrue(TestSupport.run("", "user-dn", "-id", id)[0].contains("Got dn:\n" + dn));
		String info = TestSupport.run("", "user-info", "-id", defaults)[0];
		// Empty answers fall back to defaults, which show up here as the default name and birth
		// date.
		assertTrue(info, info.contains("Name:\tПатрис Эмери Лумумба") && info.contains("Birth date:\t1960-10-15"));
		// Dates with dots or slashes in the sixth and ninth answers are not rejected; the birth
		// date falls back to the default, as the next check shows.
		String mistyped = createUser("\n\n\n\n\n1990.01.02\n\n\n2010/02/03\n\n\n\n\n\n\n\n\n");
		assertTrue(TestSupport.run("", "user-info", "-id", mistyped)[0].contains("Birth date:\t1960-10-15"));
		try {
			// An unknown id reaches the caller as a CryptoException whose cause carries the
			// server's message.
			TestSupport.run("", "user-info", "-id", "999999");
			fail();
		} catch (CryptoException expected) {
			assertTrue(expected.getCause().getMessage().startsWith("Unknown person: 999999"));
		}
	}

	@Test
	public void requestsCertificatesAndUsesThem() throws Exception {
		String id = typedUser("Test");
		String name = requestCertificate(id, "gen-14-key", "1");
		String list = TestSupport.run("", "list-certs", "-str", name, "-pss", "secret")[0];
		// Group 1 keeps the serial exactly as list-certs printed it, so the same certificate can
		// be found in the server's list below.
		Matcher serial = Pattern.compile("serial: (0[0-9A-F]+)").matcher(list);
		assertTrue(list, serial.find());
		String kisc = TestSupport.run("", "list-certs-kisc", "-id", id)[0];
		// A person who holds only a 14-day certificate is reported as not permanent.
		assertTrue(kisc, kisc.contains("sn2: " + serial.group(1) + "\n") && kisc.contains("Permanent: no"));
		// A one-year certificate on tariff 2 makes the person permanent, while the first
		// certificate still shows as a valid 14-day one.
		requestCertificate(id, "gen-year-key", "2");
		assertTrue(TestSupport.run("", "list-certs-kisc", "-id", id)[0].contains("Permanent: yes"));
		assertTrue(TestSupport.run("", "user-info", "-id", id)[0].contains(serial.group(1) + "\t14-day\t <valid>"));

		File doc = new File(dir, name + ".txt");
		Files.write(doc.toPath(), "a document".getBytes());
		String sig = doc.getPath() + ".sig";
		String pem = doc.getPath() + ".pem";
		// Signs with the profile's key, exports its certificate to PEM, then verifies the
		// signature over the original file with that certificate.
		TestSupport.run("", "sign", "-str", name, "-pss", "secret", "-src", doc.getPath(), "-out", sig);
		TestSupport.run("", "export-cert", "-str", name, "-pss", "secret", "-out", pem);
		assertTrue(TestSupport.run("", "verify", "-sgn", sig, "-org", doc.getPath(), "-crt", pem)[0].contains("Verified."));
	}

	@Test
	public void kiscServiceCalls() throws Exception {
		// Cleared so that the assertion below shows the create-user run set the provider again.
		KiscService.kSProvider = null;
		String id = typedUser("Test" + System.nanoTime());
		BigInteger personId = new BigInteger(id);
		assertNotNull(KiscService.kSProvider);
		// getPersonID reads the id back out of the DN from getDn, so the round trip must give the
		// same id.
		assertEquals(personId, KiscService.getPersonID(KiscService.getDn(personId)));

		Person person = KiscService.searchPerson(personId);
		person.setFirstName("Alicia");
		// updatePerson answers the stored person, and a fresh search confirms the change was kept.
		assertEquals("Alicia", KiscService.updatePerson(personId, person).getFirstName());
		assertEquals("Alicia", KiscService.searchPerson(personId).getFirstName());

		requestCertificate(id, "gen-14-key", "1");
		requestCertificate(id, "gen-14-key", "1");
		List<X509Certificate> certs = KiscService.getUserCertificates(personId);
		// Two requests for one person give two certificates on the server.
		assertEquals(2, certs.size());
		// One certificate is revoked by its serial and the other by the certificate itself with
		// reason 4; after that the person's certificate list must be empty.
		KiscService.revokeCertificate(personId, CertificateHelper.getStandardSerial(certs.get(0)));
		KiscService.revokeCertificate(certs.get(1), 4);
		assertTrue(KiscService.getCertificateList(personId).isEmpty());

		File out = new File("out");
		// Files already in out are counted first, because earlier runs may have left some there;
		// the debug call must add exactly three.
		int before = out.exists() ? out.list().length : 0;
		KiscService.setDebug(true);
		try {
			KiscService.getTariffList();
		} finally {
			// Debug is switched off in finally, so a failing call does not leave it on for later
			// tests.
			KiscService.setDebug(false);
		}
		List<String> written = new ArrayList<>();
		for (String f : out.list()) {
			// The greedy pattern strips everything up to the last underscore, for example
			// 123_Request.xml becomes Request.xml.
			written.add(f.replaceAll("^.*_", ""));
		}
		assertEquals(before + 3, written.size());
		assertTrue(written.toString(), written.contains("DocTariffListIn.xml") && written.contains("Request.xml")
				&& written.contains("Return.xml"));
	}

	@Test
	public void serverErrorsAndRefusals() throws Exception {
		try {
			// Called directly through KiscService, an unknown person raises CallServerException:
			// the server message followed by a newline.
			KiscService.getDn(BigInteger.valueOf(999999));
			fail();
		} catch (CallServerException expected) {
			assertTrue(expected.getMessage().startsWith("Unknown person: 999999\n"));
		}
		BigInteger id = new BigInteger(typedUser("Test"));
		String name = "r" + System.nanoTime();
		TestSupport.run("", "create-profile", "-str", name, "-pss", "secret", "-pth", dir.getPath());
		byte[] key = SignHelper.generateGostTwoWeekKeyPair("CN=Refused", name, "secret".toCharArray());
		try {
			// Tariff and detail 7 get a reply without a status, which is reported as this exact
			// CryptoException message.
			KiscService.requestCertificate(id, "CN=Refused", 7, 7, key);
			fail();
		} catch (CryptoException expected) {
			assertEquals("Return status is null!", expected.getMessage());
		}

		// A request whose PKCS#7 is three junk bytes, sent straight through the web service
		// client, gets an ERROR status with details rather than an exception.
		PkiService.Request request = KiscService.createPkiRequest("getTariffList", "UTF8");
		request.setPkcs7(new byte[] { 1, 2, 3 });
		PkiServiceResponse.Return answer = WSClient.getInstance().getWebraWS().pkiService(request);
		assertEquals(StatusTYPE.ERROR, answer.getStatus());
		assertFalse(answer.getError().getDetails().isEmpty());
	}
}
