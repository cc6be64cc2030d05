package kz.peldarix.crypto.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import kz.peldarix.crypto.TestSupport;

import org.junit.Test;

public class UpdateSystemTest {

	@Test
	public void comparesSchemaFilesWithTheServers() throws Exception {
		TestSupport.startServer();
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		System.setErr(new PrintStream(errors, true, "UTF-8"));
		try {
			UpdateSystem.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String lines = log.toString("UTF-8");
		assertTrue(lines, lines.contains("UpdateSystem - Server work") && lines.contains("UpdateSystem - WebRA stand-in 1.0"));
		for (String file : new String[] { "pki_document.xsd", "pki_type.xsd", "Service.wsdl" }) {
			assertTrue(lines, lines.contains("File " + file + " is the same in the Gamma server")
					|| lines.contains(file + " from server not equals\n") && lines.contains("Loading new version " + file));
		}
		assertFalse(lines, lines.contains("Update not complite"));
		assertFalse(errors.toString("UTF-8"), errors.toString("UTF-8").contains("Exception"));
	}
}
