package kz.peldarix.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.crypto.lib.CryptoClient;
import kz.peldarix.crypto.lib.CryptoProcessor;

import webra.WebraServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Runs CryptoClient as its start script does and issues throwaway certificates.
 */
public class TestSupport {

	/** A throwaway GOST certificate authority. */
	public static final KeyPair CA;

	static {
		try {
			CA = CryptoProcessor.generateGostKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A certificate from the throwaway CA for key, valid for days from now. */
	public static X509Certificate certificate(BigInteger serial, PublicKey key, int days) throws Exception {
		long now = System.currentTimeMillis();
		byte[] der = new JcaX509v3CertificateBuilder(new X500Name("CN=Throwaway CA"), serial, new Date(now),
				new Date(now + days * 86400000L), new X500Name("CN=Alice Test, C=KZ"), key)
				.build(new JcaContentSignerBuilder(CryptoProcessor.GOST_SIGNATURE).setProvider("GAMMA").build(CA.getPrivate()))
				.getEncoded();
		return CertificateHelper.createCertificate(der);
	}

	private static boolean serverStarted;

	/** Starts the WebRA stand-in once for all tests, and trusts its TLS certificate. */
	public static synchronized void startServer() throws Exception {
		if (!serverStarted) {
			WebraServer.start();
			System.setProperty("javax.net.ssl.trustStore", WebraServer.TRUST_STORE);
			System.setProperty("javax.net.ssl.trustStorePassword", WebraServer.TRUST_STORE_PASSWORD);
			serverStarted = true;
		}
	}

	/** A program's run, as capture takes it. */
	public interface Program {
		void run() throws Exception;
	}

	/** Runs CryptoClient.main with input on System.in; answers what it wrote to stdout and stderr. */
	public static String[] run(String input, String... args) throws Exception {
		return capture(input, () -> CryptoClient.main(args));
	}

	/** Runs program with input on System.in; answers what it wrote to stdout and stderr. */
	public static String[] capture(String input, Program program) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		InputStream in = System.in;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true, "UTF-8"));
		System.setErr(new PrintStream(errBytes, true, "UTF-8"));
		System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
		try {
			program.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.setIn(in);
		}
		return new String[] { outBytes.toString("UTF-8"), errBytes.toString("UTF-8") };
	}
}
