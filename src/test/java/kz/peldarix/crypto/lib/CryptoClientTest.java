/*
 * Checks the client's command-line handling and how CertificateHelper formats serial numbers;
 * TestSupport.run answers stdout as element 0 and stderr as element 1.
 */
package kz.peldarix.crypto.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Map;

import kz.peldarix.crypto.TestSupport;

import org.junit.Test;

public class CryptoClientTest {

	@Test
	public void listsVersionAndOperationsOrShowsUsage() throws Exception {
		// With no arguments the client prints its version, whose bitness follows os.arch, and the
		// list of operations.
		String out = TestSupport.run("")[0];
		assertTrue(out, out.contains("Версия TumarCsp: " + (System.getProperty("os.arch").contains("64") ? 64 : 32)));
		assertTrue(out, out.contains("Сборка TumarCsp: stand-in over BouncyCastle"));
		assertTrue(out, out.contains("'sign', 'verify', 'tariffs',") && out.contains("'user-dn', 'user-info'"));

		// Too few arguments print a usage line on stdout and an error on stderr.
		String[] usage = TestSupport.run("", "sign");
		assertTrue(usage[1].contains("Too few parameters!"));
		assertTrue(usage[0], usage[0].startsWith(
				"Usage: sh crypto.sh sign -str $STORAGE -pss $PASSWORD -src $SOURCE_FILE -out $OUTPUT_FILE"));
		assertTrue(TestSupport.run("", "nosuch")[1].contains("Unknown operation: nosuch"));
	}

	@Test
	public void argsToMapReadsDashKeysAndBareWords() {
		// A word after a dash key is that key's value. A dash key followed by another key, or by
		// nothing, maps to null. A bare word is stored as default, and a later bare word replaces
		// it.
		Map<String, String> map = CryptoClient.argsToMap("sign", "-str", "p", "-x", "-out", "o.bin", "-last");
		assertEquals("sign", map.get("default"));
		assertEquals("p", map.get("str"));
		assertEquals("o.bin", map.get("out"));
		assertTrue(map.containsKey("x") && map.get("x") == null);
		assertTrue(map.containsKey("last") && map.get("last") == null);
		assertEquals("b", CryptoClient.argsToMap("a", "b").get("default"));
	}

	@Test
	public void standardSerialPadsPositiveAndMovesNonPositive() throws Exception {
		// 20 is hex 14 and comes back as 014. A 2^255 serial already has 64 hex digits and comes
		// back unchanged. -1 gives 64 F digits and zero gives 1 followed by 64 zeros.
		assertEquals("014", serial(BigInteger.valueOf(20)));
		String full = BigInteger.ONE.shiftLeft(255).toString(16).toUpperCase();
		assertEquals(full, serial(BigInteger.ONE.shiftLeft(255)));
		assertEquals("F".repeat(64), serial(BigInteger.ONE.negate()));
		assertEquals("1" + "0".repeat(64), serial(BigInteger.ZERO));
		assertNull(CertificateHelper.getStandardSerial(null));
	}

	/**
	 * Issues a one-day certificate with the given serial so that getStandardSerial can read it
	 * back.
	 */
	private static String serial(BigInteger serial) throws Exception {
		return CertificateHelper.getStandardSerial(
				TestSupport.certificate(serial, TestSupport.CA.getPublic(), 1));
	}
}
