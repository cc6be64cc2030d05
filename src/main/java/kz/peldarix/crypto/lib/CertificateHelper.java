package kz.peldarix.crypto.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gamma.jce.provider.GammaTechProvider;
import kz.gamma.tumarcsp.DataConverter;
import kz.gamma.tumarcsp.KeyParams;
import kz.gamma.tumarcsp.LibraryWrapper;
import kz.gamma.tumarcsp.LoadProfileResult;
import kz.gamma.tumarcsp.ProfileLoader;
import kz.gamma.tumarcsp.ProfileParams;
import kz.gamma.tumarcsp.TumarCspFunctions;
import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.peldarix.crypto.lib.exception.CryptoException;

import org.apache.log4j.Logger;

public class CertificateHelper {
	
	private static final Logger log = Logger.getLogger(CertificateHelper.class);
	/**
	 * getStandardSerial adds this to a serial that is zero or negative, so a serial of -1 becomes
	 * MAX_BI minus 1 before it is formatted.
	 */
	public static final BigInteger MAX_BI = new BigInteger("115792089237316195423570985008687907853269984665640564039457584007913129639936");
	
	/**
	 * Set on the first successful getCertFactory call and reused after that; createCertificate
	 * does not use it.
	 */
	private static CertificateFactory x509Factory;
	
	static {
		Security.addProvider(new GammaTechProvider());
	}
	
	public static CertificateFactory getCertFactory() throws CryptoException {
		// A failed creation throws before the assignment, so the field stays null and the next
		// call tries again.
		if (x509Factory == null)
			try {
				x509Factory = CertificateFactory.getInstance("X.509", "GAMMA");
			} catch (CertificateException e) {
				throw new CryptoException(e);
			} catch (NoSuchProviderException e) {
				throw new CryptoException(e);
			}
		return x509Factory;
	}
	
	/**
	 * Builds a fresh GAMMA factory on each call and parses the bytes into one certificate; a parse
	 * or provider failure is rethrown as CryptoException.
	 */
	public static X509Certificate createCertificate(byte[] base64) throws CryptoException {
		ByteArrayInputStream bis = new ByteArrayInputStream(base64);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
			return (X509Certificate) cf.generateCertificate(bis);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		}
	}
	
	public static void saveCertificate(byte[] base64, String profile, char[] passw, String alias) throws CryptoException, IOException {
		saveCertificate(createCertificate(base64), profile, passw, alias);
	}
	
	public static void saveCertificate(X509Certificate x509, String profile, char[] passw, String alias) throws CryptoException, IOException {
		// If the certificate, the profile or the password is null, the call returns without
		// storing or logging anything; a null alias is allowed.
		if (x509 != null && profile != null && passw != null) {
			String prof = "profile://" + profile;
			log.debug("Save certificate in storage " + prof);
			try {
				KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
				// The load stream holds only the profile URL text, encoded with the platform
				// charset, and the GKS store reads that in place of serialized store data.
				store.load(new ByteArrayInputStream(prof.getBytes()), passw);
				if (alias == null) {
					// The default alias is the standardized serial, the same form loadCertificate
					// compares against.
					alias = getStandardSerial(x509);
				}
				store.setCertificateEntry(alias, x509);
			} catch (NoSuchProviderException e) {
				throw new CryptoException(e);
			} catch (KeyStoreException e) {
				throw new CryptoException(e);
			} catch (CertificateException e) {
				throw new CryptoException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new CryptoException(e);
			}
			log.debug("Save certificate in storage " + prof + ", alg: " + x509.getSigAlgName() + ", sn: " + alias);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static List<StoreObjectParam> getStoreObjects(String profile, char[] pass) throws CryptoException, IOException {
		// The cast relies on this store returning StoreObjectParam objects from aliases() rather
		// than String names; an empty store gives an empty list.
		log.debug("Loading certificates form: " + profile);
		try {
			List<StoreObjectParam> result = new ArrayList<StoreObjectParam>();
			KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
			String prof = "profile://" + profile;
			store.load(new ByteArrayInputStream(prof.getBytes()), pass);
			Enumeration en = store.aliases();
			while (en.hasMoreElements()) {
				result.add((StoreObjectParam) en.nextElement());
			}
			return result;
		} catch (NoSuchProviderException e) {
			throw new CryptoException(e);
		} catch (KeyStoreException e) {
			throw new CryptoException(e);
		} catch (CertificateException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (IllegalArgumentException e) {
			throw new CryptoException(e);
		}
	}
	
	/**
	 * Returns the first certificate whose standardized serial equals serial, or null if none does;
	 * serial must be non-null and in the uppercase form, for example "0FF" rather than "ff".
	 */
	public static X509Certificate loadCertificate(String profile, char[] pass, String serial) throws CryptoException, IOException {
		System.out.println("CertificateHelper.loadCertificate");
		List<StoreObjectParam> objects = getStoreObjects(profile, pass);
		for (StoreObjectParam obj : objects) {
			X509Certificate cert = obj.getX509certificate();
			String certSerial = getStandardSerial(cert);
			if (cert != null && serial.equals(certSerial)) {
				return cert;
			}
		}
		return null;
	}

	public static void loadProfile(String profile, String pass, String serial) {
		LoadProfileResult res = new ProfileLoader().loadProfile(profile, pass, serial, 0);
		System.out.println(res.getUrl());
	}
	
	public static void removeKey(String storePath, String password, String serial) {
		log.debug("Remove the Key with sn: " + serial);
		// A null password becomes the empty string, and any surrounding spaces are trimmed.
		password = password == null ? "" : password.trim();
		if (serial == null || serial.equals("")) {
			throw new IllegalArgumentException("Serial number cannot be null and must contains more than 0 characters");
		}
		String prof = "profile://" + storePath;
		ProfileLoader loader = new ProfileLoader();
		String url = loader.loadProfile(prof, password, serial, 0).getUrl();
		TumarCspFunctions.cpAcquireContext(url, 16, LibraryWrapper.PV_TABLE);
		log.debug("The Key where sn: " + serial + " removed");
	}
	
	/**
	 * Преобразует серийный номер в единый формат:
	 *  - шестнадцатеричная запись в верхнем регистре
	 *  - неположительный номер дополняется до 2^256
	 *  - при длине меньше 64 символов спереди добавляется один ноль
	 */
	public static String getStandardSerial(X509Certificate cert) {
		if (cert == null)
			return null;
		
		BigInteger serialBi = cert.getSerialNumber();

		// The maximum of x and zero equals zero exactly when x is zero or negative, so positive
		// serials skip the addition.
		if (serialBi.max(BigInteger.ZERO).equals(BigInteger.ZERO)) {
			serialBi = MAX_BI.add(serialBi);
		}
				
		String serial = serialBi.toString(16);
		// Only one zero is prepended, with no padding to 64 digits: serial 255 gives "ff", length
		// 2, then "0ff", returned as "0FF".
		if (serial.length() < 64)
			serial = "0" + serial;
		return serial.toUpperCase();
	}
	
	
	public static int getTumarCSPBit() {
		return TumarCspFunctions.cpGetTumarCspBit();
	}
	
	public static String getTumarCSPBuild() {
		byte[] bytes = TumarCspFunctions.cpGetTumarCspBuild();
		// The build bytes are decoded with the platform charset, and "Not set" is returned when
		// the native call gives null.
		return (bytes != null ? new String(bytes) : "Not set");
	}
	
	/**
	 * Returns what cpCreateProfile returns; storage must be non-null because it is trimmed, and a
	 * null password becomes "".
	 */
	public static String createProfile(
			String storage,
			String password,
			String pathToStore) {
		
		password = password == null ? "" : password.trim();
		
		String profile = ProfileParams.getProfileName(storage.trim(), false);
		
		// Временный контекст провайдера
		Number hProv = TumarCspFunctions.cpAcquireContext("", -268435456, LibraryWrapper.PV_TABLE);
		
		// Сохранение профайла
		String result = TumarCspFunctions.cpCreateProfile(profile, "file", 
				profile, password, pathToStore, "bin", 41029, 
				 43578, hProv);

		TumarCspFunctions.cpReleaseContext(hProv, 0);
		return result;
	}
	
	
	/**
	 * Maps the normalized name of each profile that opens to a KeyParams built while that
	 * profile's context was open.
	 */
	public static Map<String, KeyParams> getProfiles() 
		throws NoSuchProviderException, ParseException, CertificateException{
			
		Map<String, KeyParams> profileList = new HashMap<String, KeyParams>();
		
		Number hEnumCtx = TumarCspFunctions.cpAcquireContext("", -268435456, LibraryWrapper.PV_TABLE);
		// Первый запрос перечисления идёт с флагом 1, последующие с 0
		int dwFlags = 1;
		// The non-null start value makes the loop run at least once. The loop ends when the
		// enumeration call returns null or fails.
		byte[] result = new byte[1];
		
		while(result != null){
			try {
				result = null;
				result = TumarCspFunctions.cpGetProvParamByte(hEnumCtx, 57, dwFlags, 0);
				if (result != null){
					// The native buffer may end in zero bytes, so only the part before them is
					// decoded.
					String profile = new String(result, 0, DataConverter.getSizeWithoutNulls(result, 0));
					profile = ProfileParams.getProfileName(profile, true);
					
					Number hProv = TumarCspFunctions.cpAcquireContext(profile, 64, LibraryWrapper.PV_TABLE);
					// KeyParams is constructed from hProv, so it has to be built before that
					// context is released below.
					KeyParams pKey = new KeyParams(hProv);
					// A repeated name replaces the earlier entry, leaving one KeyParams per name.
					profileList.put(profile, pKey);
					TumarCspFunctions.cpReleaseContext(hProv, 0);
					dwFlags = 0;
				}
			} catch (Exception ex) {
				// A profile that fails to open is skipped and enumeration continues with flag 0;
				// a failed enumeration call leaves result null and ends the loop.
				dwFlags = 0;
			}
		}
		TumarCspFunctions.cpReleaseContext(hEnumCtx, 0);
		return profileList;
	}
	
	/**
	 * Prints "e", the hexadecimal form of 14, and uses no other member.
	 */
	public static void main(String[] args) throws NoSuchProviderException, ParseException, CertificateException {
		System.out.println(new BigInteger("14").toString(16));
	}
	
}
