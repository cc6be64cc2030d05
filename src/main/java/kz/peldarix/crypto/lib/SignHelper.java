package kz.peldarix.crypto.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import kz.gamma.cms.CMSProcessableByteArray;
import kz.gamma.cms.CMSSignedData;
import kz.gamma.cms.CMSSignedDataGenerator;
import kz.gamma.cms.CMSSignedGenerator;
import kz.gamma.cms.Pkcs7Data;
import kz.gamma.jce.provider.GammaTechProvider;
import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.peldarix.crypto.lib.exception.CryptoException;

import org.apache.log4j.Logger;

/**
 * Вспомогательный класс для работы с цифровой подписью
 */
public class SignHelper {
	
	/**
	 * The country code placed in the C= part of each template DN that getTemplate builds.
	 */
	public static final String COUNTRY = "KZ";
	
	/*Template*/
	public static final String CERT_TYPE_RSA_1Y = "RSA_USER_SIGN_EX_1Y";
	/**
	 * Each CERT_TYPE value becomes the CN of a template DN; the 1Y names go with the one-year
	 * generators and the 2W names with the two-week ones.
	 */
	public static final String CERT_TYPE_GOST_1Y = "GOST_USER_SIGN_1Y";
	public static final String CERT_TYPE_GOST_2W = "GOST_USER_SIGN_14D";
	public static final String CERT_TYPE_RSA_2W = "RSA_USER_SIGN_EX_14D";
	
	private static final Logger log = Logger.getLogger(SignHelper.class);
	
	static {
		Security.addProvider(new GammaTechProvider());
	}
	
	/**
	 * Loaded once in the constructor and used by every instance sign and verify call.
	 */
	private KeyStore store;
	/**
	 * Used both to open the store and as the private key password when signing.
	 */
	private char[] passChars;
	/**
	 * May be null when the store has no entries, because getLastAliasFromStore then returns null.
	 */
	private String alias;	
	
	public SignHelper(String storage, String password)
			throws CryptoException, IOException {
		this(storage, password, null);
	}
	
	/**
	 * password must be non-null; a provider or store failure becomes CryptoException, while an
	 * IOException passes through unchanged.
	 */
	public SignHelper(String storage, String password, String alias) throws CryptoException, IOException {
		String profile = "profile://" + storage;
		log.debug("Creating signHelper with profile: " + profile);
		passChars = password.toCharArray();
		try {
			store = KeyStore.getInstance("GKS", "GAMMA");
			store.load(new ByteArrayInputStream(profile.getBytes()), passChars);
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (KeyStoreException e) {
			throw new CryptoException(e);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		}
		// Without an explicit alias, the serial of the last enumerated entry is used, so the key
		// that signs depends on the store's enumeration order.
		if (alias == null) alias = getLastAliasFromStore(store);
		this.alias = alias;
	}	
	
	
	/******************* GENERATE *************************************/
	
	// все параметры обязательны
	public static byte[] generateAndSaveRSAOneYearKeyPair(String dn,
			String store_path, char[] password) throws IOException, CryptoException {
		log.debug("Generate RSA Private, Public Key For One Year");
		try {
			// Each generator builds the template DN for its key type and period and returns the
			// DER bytes of what CryptoProcessor produces; an IOException is rethrown as it is and
			// any other exception becomes CryptoException.
			return CryptoProcessor.getPkcs10RequestRSAAndSaveIntoKEYSTORE(dn, store_path,
					new String(password), getTemplate(COUNTRY, CERT_TYPE_RSA_1Y))
					.getDEREncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	// все параметры обязательны
	public static byte[] generateGOSTOneYearKeyPair(String dn, String storage,
			char[] password) throws IOException, CryptoException {
		log.debug("Generate GOST Private, Public Key For One Year");
		try {
			return CryptoProcessor
					.getPkcs10RequestGOST(dn, storage,
							new String(password), getTemplate(COUNTRY, CERT_TYPE_GOST_1Y))
					.getDEREncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	// все параметры обязательны
	public static byte[] generateGOSTOneYearToken(String dn, String store_path,
			char[] password) throws IOException, CryptoException {
		log.debug("Generate GOST Private, Public Key For One Year");
		try {
			// Uses the same one-year GOST template as generateGOSTOneYearKeyPair, so the two
			// differ only in the CryptoProcessor call they make.
			return CryptoProcessor.getPkcs10RequestGOSTeToken(dn, store_path,
					new String(password), getTemplate(COUNTRY, CERT_TYPE_GOST_1Y))
					.getDEREncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	// все параметры обязательны
	public static byte[] generateRSAOneYearKeyPair(String personDn,
			String storage, char[] password) throws IOException, CryptoException {
		log.debug("Generate RSA Private, Public Key For One Year");
		try {
			return CryptoProcessor
					.getPkcs10RequestRSA(personDn, storage,
							new String(password), getTemplate(COUNTRY, CERT_TYPE_RSA_1Y))
					.getDEREncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	// все параметры обязательны
	public static byte[] generateGostTwoWeekKeyPair(String personDN,
			String storage, char[] password) throws IOException, CryptoException {
		log.debug("Generate GOST Private, Public Key For Two Weeks");
		try {
			return CryptoProcessor
					.getPkcs10RequestGOST(personDN, storage,
							new String(password), getTemplate(COUNTRY, CERT_TYPE_GOST_2W))
					.getDEREncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	// все параметры обязательны
	public static byte[] generateRSATwoWeekKeyPair(String dn, String store_path,
			char[] password) throws IOException, CryptoException {
		log.debug("Generate RSA Private, Public Key For Two Weeks");
		try {
			return CryptoProcessor
					.getPkcs10RequestRSA(dn, store_path,
							new String(password), getTemplate(COUNTRY, CERT_TYPE_RSA_2W))
					.getDEREncoded();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}	
	
	public byte[] sign(final String data) throws CryptoException, IOException {
		return sign(data, "UTF-8");
	}

	public byte[] sign(final String data, String encoding) throws IOException, CryptoException {
		// An unknown encoding throws UnsupportedEncodingException, which is an IOException, so it
		// escapes unwrapped here, unlike in verify.
		return sign(data.getBytes(encoding));
	}
	
	/**
	 * The Long is unboxed, so null throws NullPointerException; the bytes produced are the same
	 * ones the static verify with a long argument checks.
	 */
	public byte[] sign(final Long data) throws IOException, CryptoException {
		return sign(longToByte(data), store, alias, passChars);	
	}
	
	public byte[] sign(final byte[] data) throws IOException, CryptoException {
		return sign(data, store, alias, passChars);		
	}	
	
	/**
	 * Signs with another entry of the same store for this one call, using the stored password, and
	 * leaves the instance alias unchanged.
	 */
	public byte[] sign(final byte[] data, String alias) throws IOException, CryptoException {	
		return sign(data, store, alias, passChars);
	}
	
	public static byte[] sign(byte[] data, KeyStore store, String alias, char[] password) throws IOException, CryptoException {
		return sign(data, store, alias, password, false);
	}

	/**
	 * With encapsulate set, the data goes inside the CMS, as CryptoProcessor.sign needs.
	 */
	public static byte[] sign(byte[] data, KeyStore store, String alias, char[] password, boolean encapsulate) throws IOException, CryptoException {
		try {			
			// Any exception from these store lookups or from the generator is wrapped as
			// CryptoException by the catch below.
			PrivateKey privateKey = (PrivateKey) store.getKey(alias, password);
			X509Certificate cert = (X509Certificate) store.getCertificate(alias);

			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

			gen.addSigner(privateKey, cert, CMSSignedGenerator.DIGEST_GOST3411G);

			// Without encapsulate, verify takes the original data separately from this encoding, so
			// callers must keep the signed bytes to check the signature later.
			CMSSignedData signed = gen.generate(new CMSProcessableByteArray(data), encapsulate, "GAMMA");
			return signed.getEncoded();
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	public static boolean verify(byte[] signed, long data, X509Certificate cert) {
		return verify(signed, longToByte(data), cert);
	}
	
	public boolean verify(byte[] signed, String data) throws CryptoException  {
		return verify(signed, data, "UTF-8");
	}
	
	public boolean verify(byte[] signedData, String data, String encoding) throws CryptoException {
		try {
			// Unlike sign, an unknown encoding here is wrapped as CryptoException.
			return verify(signedData, data.getBytes(encoding));
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}
	
	public boolean verify(byte[] signedData, byte[] data) throws CryptoException {
		try {
			// Checks against the last certificate in the store, not the one for the instance
			// alias, so a signature made with sign(data, alias) under another alias can fail here.
			return verify(signedData, data, getLastCertFromStore(store));
		} catch (KeyStoreException e) {
			throw new CryptoException(e);
		}
	}
	
	public static boolean verify(byte[] signedData, byte[] data, X509Certificate cert) {
		// data must be exactly the bytes that were signed, because the CMS made by the instance
		// sign methods does not carry them.
		return new Pkcs7Data(signedData, data).verify(cert);
	}

	public static X509Certificate getLastCertFromStore(KeyStore store) throws KeyStoreException {
		String alias = getLastAliasFromStore(store);
		// Returns null when the store has no entries.
		return alias != null ? (X509Certificate) store.getCertificate(alias) : null;
	}
	
	// Хранилище GAMMA отдаёт в aliases() объекты StoreObjectParam
	@SuppressWarnings("rawtypes")
	public static String getLastAliasFromStore(KeyStore store) {
		try {
			Enumeration en = store.aliases();
			String alias = null;
			// Only the last serial survives the loop, so for entries A, B and C it returns the
			// serial of C.
			while (en.hasMoreElements())
				alias = ((StoreObjectParam) en.nextElement()).getSn();
			return alias;
		} catch (KeyStoreException e) {
			// The stack trace is printed and null is returned instead of throwing.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Преобразует long в массив байт (младший байт первым)
	 */
	public static byte[] longToByte(long data) {
		byte[] bytes = new byte[8];
		// Byte i holds bits 8i to 8i+7, so 258 (0x0102) gives {2, 1, 0, 0, 0, 0, 0, 0}.
		for (int i = 7; i >= 0; i--)
			bytes[i] = (byte) (data >>> (i * 8));
		return bytes;
	}
	
	/**
	 * For example, ("KZ", CERT_TYPE_GOST_1Y) gives "C=KZ, O=Template, CN=GOST_USER_SIGN_1Y".
	 */
	private static String getTemplate(String country, String certType) {
		StringBuilder buf = new StringBuilder();
		buf.append("C=");
		buf.append(country);
		buf.append(", O=Template, ");
		buf.append("CN=");
		buf.append(certType);
		return buf.toString();
	}

}
