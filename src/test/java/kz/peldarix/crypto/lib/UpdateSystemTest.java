/*
 * Runs UpdateSystem against the local server and checks its log, in which each schema file and the
 * service description is compared with the server's copy and reloaded when they differ.
 */
package kz.peldarix.crypto.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kz.peldarix.crypto.TestSupport;

import org.junit.Test;

public class UpdateSystemTest {

	/** Runs UpdateSystem; answers its log and what it wrote to stderr. */
	private static String[] run() throws Exception {
		// The server must be up before UpdateSystem contacts it.
		TestSupport.startServer();
		return TestSupport.capture("", () -> UpdateSystem.main(new String[0]));
	}

	@Test
	public void comparesSchemaFilesWithTheServers() throws Exception {
		String[] printed = run();
		String lines = printed[0];
		assertTrue(lines, lines.contains("UpdateSystem - Server work") && lines.contains("UpdateSystem - WebRA stand-in 1.0"));
		for (String file : new String[] { "pki_document.xsd", "pki_type.xsd", "Service.wsdl" }) {
			// Either outcome passes for each file: reported the same, or reported different and
			// then reloaded.
			assertTrue(lines, lines.contains("File " + file + " is the same in the Gamma server")
					|| lines.contains(file + " from server not equals\n") && lines.contains("Loading new version " + file));
		}
		assertFalse(lines, lines.contains("Update not complite"));
		assertFalse(printed[1], printed[1].contains("Exception"));
	}

	@Test
	public void refusesTheServiceDescriptionOfAServerThatTheTrustStoreDoesNotHold() throws Exception {
		TestSupport.startServer();
		// the web service calls keep the TLS context made here, with the stand-in's trust store
		WSClient.getInstance().getWebraWS().echo("x");
		String store = System.getProperty("javax.net.ssl.trustStore");
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		// The test expects pki_type.xsd still to be compared, and the service description fetch to
		// fail with a TLS handshake error, which leaves the update incomplete.
		System.setProperty("javax.net.ssl.trustStore", "no-such-store");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		String[] printed;
		try {
			printed = run();
		} finally {
			// Both properties are restored in finally, so later tests keep trusting the server.
			System.setProperty("javax.net.ssl.trustStore", store);
			System.setProperty("javax.net.ssl.trustStorePassword", password);
		}
		assertTrue(printed[0], printed[0].contains("File pki_type.xsd is the same") && !printed[0].contains("Service.wsdl"));
		assertTrue(printed[1], printed[1].contains("SSLHandshakeException"));
		assertTrue(printed[0], printed[0].contains("Update not complite"));
	}
}
