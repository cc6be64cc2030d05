/*
 * Stand-in for the vendor SDK's base of CMS generators: the digest OIDs that the project names.
 */
package kz.gamma.cms;

public class CMSSignedGenerator {

	/** GOST R 34.11-94 with the CryptoPro parameters. */
	public static final String DIGEST_GOST3411G = "1.2.643.2.2.9";
}
