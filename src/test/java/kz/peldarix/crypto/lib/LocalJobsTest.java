/*
 * Exercises the client's local jobs and the SignHelper and CertificateHelper calls that need no
 * server: creating profiles, generating GOST and RSA key requests, saving certificates, signing,
 * exporting and verifying. Each test starts from profileWithKey, which makes a fresh profile in
 * the shared temporary folder with one key whose request goes to name.p10. saveCertificate reads
 * that file and issues a certificate from TestSupport's CA for the key it holds, then saves it
 * into the profile. So name.p10 must hold the request of the key meant to get the next
 * certificate. Requests are parsed with BouncyCastle, and their signatures are checked before
 * their subject or template is read.
 */
package kz.peldarix.crypto.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kz.gamma.tumarcsp.TumarCspFunctions;
import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.gamma.util.encoders.Base64;
import kz.peldarix.crypto.TestSupport;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that need no server, each on a fresh profile.
 */
public class LocalJobsTest {

	/**
	 * Shared folder for the profiles, requests, documents and exports of all tests in this class.
	 */
	private static File dir;

	@BeforeClass
	public static void createFolder() throws IOException {
		dir = Files.createTempDirectory("profiles").toFile();
	}

	/** A new profile with one GOST key whose request is written to name.p10. */
	private static String profileWithKey(String operation) throws Exception {
		// nanoTime keeps profile names distinct across calls in the shared folder.
		String name = "p" + System.nanoTime();
		String out = TestSupport.run("", "create-profile", "-str", name, "-pss", "secret", "-pth", dir.getPath())[0];
		assertTrue(out, out.contains("Created with message: "));
		// create-profile stores the profile as name.bin in the folder given with -pth.
		assertTrue(new File(dir, name + ".bin").exists());
		TestSupport.run("", operation, "-dn", "CN=Alice Test, C=KZ", "-str", name, "-pss", "secret",
				"-out", new File(dir, name + ".p10").getPath());
		return name;
	}

	private static PKCS10CertificationRequest request(byte[] der) throws Exception {
		// Parses the DER request and requires a valid self-signature, checked through the GAMMA
		// provider, before returning it.
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(der);
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("GAMMA")
				.build(request.getSubjectPublicKeyInfo())));
		return request;
	}

	private static String template(PKCS10CertificationRequest request) {
		// Reads the first value of the first template attribute as a string; a request without
		// that attribute fails here with an exception.
		return ((ASN1String) request.getAttributes(CryptoProcessor.TEMPLATE_OID)[0].getAttrValues()
				.getObjectAt(0)).getString();
	}

	/** Saves a throwaway certificate for the profile's last key. */
	private static X509Certificate saveCertificate(String name, int days) throws Exception {
		byte[] der = Files.readAllBytes(new File(dir, name + ".p10").toPath());
		// A random 64-bit number plus one gives a serial from 1 to 2^64, so it is never zero or
		// negative.
		X509Certificate cert = TestSupport.certificate(new BigInteger(64, new Random()).add(BigInteger.ONE),
				new JcaPKCS10CertificationRequest(der).setProvider("GAMMA").getPublicKey(), days);
		CertificateHelper.saveCertificate(cert.getEncoded(), name, "secret".toCharArray(), null);
		return cert;
	}

	@Test
	public void createsProfileAndGostRequests() throws Exception {
		String name = profileWithKey("gen-14-key");
		assertTrue(CertificateHelper.getProfiles().containsKey("profile://" + name));
		PKCS10CertificationRequest twoWeek = request(Files.readAllBytes(new File(dir, name + ".p10").toPath()));
		// BouncyCastle prints the subject without spaces after the commas.
		assertEquals("CN=Alice Test,C=KZ", twoWeek.getSubject().toString());
		// A 14-day key carries the 14D GOST template in its request.
		assertEquals("C=KZ, O=Template, CN=GOST_USER_SIGN_14D", template(twoWeek));

		String yearFile = new File(dir, name + "-year.p10").getPath();
		TestSupport.run("", "gen-year-key", "-dn", "CN=Alice Test, C=KZ", "-str", name, "-pss", "secret", "-out", yearFile);
		assertEquals("C=KZ, O=Template, CN=GOST_USER_SIGN_1Y", template(request(Files.readAllBytes(new File(yearFile).toPath()))));

		String list = TestSupport.run("", "list-certs", "-str", name, "-pss", "secret")[0];
		// Splitting on a marker and subtracting one counts how often it occurs: two keys, neither
		// of them with a certificate yet.
		assertEquals(2, list.split("StoreObject:").length - 1);
		assertEquals(2, list.split("serial: null").length - 1);

		// only the second key has a certificate, so export takes it without asking
		Files.copy(new File(yearFile).toPath(), new File(dir, name + ".p10").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The year key's request now sits in name.p10, so the certificate goes to the second key.
		X509Certificate cert = saveCertificate(name, 365);
		String pem = new File(dir, name + ".pem").getPath();
		TestSupport.run("1\n", "export-cert", "-str", name, "-pss", "secret", "-out", pem);
		// The PEM must contain the certificate's DER in Base64.
		assertTrue(new String(Files.readAllBytes(new File(pem).toPath())).contains(new String(Base64.encode(cert.getEncoded()))));
	}

	/**
	 * The timeout turns a run that never ends into a failure, which is the "ends" in the test's
	 * name.
	 */
	@Test(timeout = 20000)
	public void listsProfilesReleasingItsContextAndEndsWhenTheRegistryFails() throws Exception {
		profileWithKey("gen-14-key");
		// The private static contexts map is read by reflection; an unchanged size after
		// getProfiles shows that it released the context it opened.
		Field contexts = TumarCspFunctions.class.getDeclaredField("contexts");
		contexts.setAccessible(true);
		int open = ((Map<?, ?>) contexts.get(null)).size();
		assertFalse(CertificateHelper.getProfiles().isEmpty());
		assertEquals(open, ((Map<?, ?>) contexts.get(null)).size());

		// profiles.properties is made a directory under a new home so that reading it fails;
		// getProfiles must then answer an empty map rather than throw, and finally restores the
		// real home.
		String home = System.getProperty("tumarcsp.home");
		File broken = Files.createTempDirectory("broken").toFile();
		new File(broken, "profiles.properties").mkdir();
		System.setProperty("tumarcsp.home", broken.getPath());
		try {
			assertTrue(CertificateHelper.getProfiles().isEmpty());
		} finally {
			System.setProperty("tumarcsp.home", home);
		}
	}

	@Test
	public void listsSignsExportsAndVerifiesWithSavedCertificate() throws Exception {
		String name = profileWithKey("gen-14-key");
		X509Certificate cert = saveCertificate(name, 14);
		String serial = CertificateHelper.getStandardSerial(cert);
		// Once a certificate is saved, list-certs shows its serial in standard form.
		assertTrue(TestSupport.run("", "list-certs", "-str", name, "-pss", "secret")[0].contains("serial: " + serial));

		File doc = new File(dir, name + ".txt");
		Files.write(doc.toPath(), "a document".getBytes());
		String sig = new File(dir, name + ".sig").getPath();
		String pem = new File(dir, name + ".pem").getPath();
		TestSupport.run("", "sign", "-str", name, "-pss", "secret", "-src", doc.getPath(), "-out", sig);
		TestSupport.run("", "export-cert", "-str", name, "-pss", "secret", "-out", pem);
		// The exported file is exactly the begin marker, the Base64 DER and the end marker, with
		// nothing else.
		assertEquals(CryptoClient.BEGIN_CERTIFICATE + new String(Base64.encode(cert.getEncoded()))
				+ CryptoClient.END_CERTIFICATE, new String(Files.readAllBytes(new File(pem).toPath())));
		assertTrue(TestSupport.run("", "verify", "-sgn", sig, "-org", doc.getPath(), "-crt", pem)[0].contains("Verified."));

		Files.write(doc.toPath(), "a changed document".getBytes());
		// After the document changes, the same signature no longer verifies, and this is reported
		// on stderr.
		assertTrue(TestSupport.run("", "verify", "-sgn", sig, "-org", doc.getPath(), "-crt", pem)[1].contains("Not verified!"));

		// a second certificate: export asks which one
		TestSupport.run("", "gen-year-key", "-dn", "CN=Alice Test, C=KZ", "-str", name, "-pss", "secret",
				"-out", new File(dir, name + ".p10").getPath());
		X509Certificate second = saveCertificate(name, 365);
		// x is refused with a prompt for a digit from 1 to 2, and then 2 picks the second
		// certificate. Each listed line shows index, algorithm, serial and validity in days.
		String out = TestSupport.run("x\n2\n", "export-cert", "-str", name, "-pss", "secret", "-out", pem)[0];
		assertTrue(out, out.contains("[2] GOST3411WITHECGOST3410\t" + CertificateHelper.getStandardSerial(second) + "\t365-day"));
		assertTrue(out, out.contains("Please provide digits from 1 to 2!"));
		assertTrue(new String(Files.readAllBytes(new File(pem).toPath())).contains(
				new String(Base64.encode(second.getEncoded()))));
	}

	@Test
	public void signHelperAndCertificateHelperCalls() throws Exception {
		String name = profileWithKey("gen-14-key");
		X509Certificate cert = saveCertificate(name, 14);
		String serial = CertificateHelper.getStandardSerial(cert);

		char[] pass = "secret".toCharArray();
		SignHelper helper = new SignHelper(name, "secret", serial);
		// Every sign overload must pass the matching verify, and a different value, 43 against 42,
		// must fail.
		assertTrue(helper.verify(helper.sign("text"), "text"));
		assertTrue(SignHelper.verify(helper.sign(42L), 42L, cert));
		assertFalse(SignHelper.verify(helper.sign(42L), 43L, cert));
		byte[] data = { 1, 2, 3 };
		assertTrue(SignHelper.verify(helper.sign(data, serial), data, cert));
		assertTrue(SignHelper.verify(helper.sign(data), data, cert));

		assertArrayEquals(cert.getEncoded(), CertificateHelper.loadCertificate(name, pass, serial).getEncoded());
		// Prefixing the serial with 0 makes it match no certificate, so the answer is null rather
		// than an exception.
		assertNull(CertificateHelper.loadCertificate(name, pass, "0" + serial));

		// loadProfile prints the profile address with the serial appended; capture collects that
		// output from stdout.
		assertEquals("profile://" + name + "/" + serial,
				TestSupport.capture("", () -> CertificateHelper.loadProfile(name, "secret", serial))[0].trim());

		CertificateHelper.removeKey(name, "secret", serial);
		// After removeKey, list-certs no longer shows that serial.
		assertFalse(TestSupport.run("", "list-certs", "-str", name, "-pss", "secret")[0].contains(serial));

		// Each generator returns a signed request. The subject is checked for the one-year RSA
		// request and the template name for the others.
		assertEquals("CN=Bob,C=KZ", request(SignHelper.generateRSAOneYearKeyPair("CN=Bob, C=KZ", name, pass)).getSubject().toString());
		assertEquals("C=KZ, O=Template, CN=RSA_USER_SIGN_EX_14D", template(request(SignHelper.generateRSATwoWeekKeyPair("CN=Bob, C=KZ", name, pass))));
		assertEquals("C=KZ, O=Template, CN=GOST_USER_SIGN_1Y", template(request(SignHelper.generateGOSTOneYearToken("CN=Bob, C=KZ", name, pass))));
		String keyStore = new File(dir, name + ".p12").getPath();
		// This variant writes the key to a PKCS12 file rather than to the profile; the file must
		// open with the same password and hold exactly one entry.
		assertEquals("C=KZ, O=Template, CN=RSA_USER_SIGN_EX_1Y", template(request(SignHelper.generateAndSaveRSAOneYearKeyPair("CN=Bob, C=KZ", keyStore, pass))));
		KeyStore p12 = KeyStore.getInstance("PKCS12", "GAMMA");
		p12.load(new ByteArrayInputStream(Files.readAllBytes(new File(keyStore).toPath())), pass);
		assertEquals(1, p12.size());
	}

	@Test
	public void refusesWrongPasswordUnknownProfileAndEmptySerial() throws Exception {
		String name = profileWithKey("gen-14-key");
		// A wrong password prints no objects and puts a message on stderr rather than throwing.
		String[] listed = TestSupport.run("", "list-certs", "-str", name, "-pss", "wrong");
		assertFalse(listed[0].contains("StoreObject"));
		assertTrue(listed[1].contains("Wrong password for profile " + name));
		try {
			// SignHelper's constructor refuses a wrong password with an IOException.
			new SignHelper(name, "wrong");
			fail();
		} catch (IOException expected) {
		}
		try {
			// An unknown profile also raises an IOException, whose message starts with "Unknown
			// profile".
			CertificateHelper.getStoreObjects("nosuch" + System.nanoTime(), "x".toCharArray());
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getMessage().startsWith("Unknown profile"));
		}
		try {
			// An empty serial is refused with IllegalArgumentException, and the count below shows
			// the profile still holds its one key.
			CertificateHelper.removeKey(name, "secret", "");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		List<StoreObjectParam> objects = CertificateHelper.getStoreObjects(name, "secret".toCharArray());
		assertEquals(1, objects.size());
	}
}
