/*
 * Part of the stand-in for the Tumar CSP: its key profiles, kept on disk so that they outlast the
 * process. The registry, profiles.properties in the folder that the system property tumarcsp.home
 * names (~/.tumarcsp by default), maps each profile's name to its file. A profile's file is its
 * entries encrypted with AES-GCM under SHA-256(salt, password): 16 bytes of salt, 12 of IV, then
 * the ciphertext of one line per entry, "alias TAB key TAB certificate", the key as PKCS#8 and the
 * certificate as DER, each in Base64 or "-" when absent.
 */
package kz.gamma.tumarcsp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kz.gamma.jce.provider.GammaTechProvider;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class ProfileStorage {

	private static final int SALT = 16;
	private static final int IV = 12;

	/** One entry of a profile: a key, a certificate, or both. */
	public static class Entry {
		public final PrivateKey key;
		public final X509Certificate cert;

		public Entry(PrivateKey key, X509Certificate cert) {
			this.key = key;
			this.cert = cert;
		}
	}

	private static File registryFile() {
		String home = System.getProperty("tumarcsp.home", System.getProperty("user.home") + "/.tumarcsp");
		return new File(home, "profiles.properties");
	}

	private static Properties registry() throws IOException {
		Properties registry = new Properties();
		File file = registryFile();
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				registry.load(in);
			} finally {
				in.close();
			}
		}
		return registry;
	}

	/** The registered profile names, sorted. */
	static List<String> names() throws IOException {
		List<String> names = new ArrayList<>(registry().stringPropertyNames());
		names.sort(null);
		return names;
	}

	static File file(String name) throws IOException {
		String path = registry().getProperty(name);
		if (path == null) {
			throw new IOException("Unknown profile: " + name);
		}
		return new File(path);
	}

	/** Writes an empty profile into file and registers it under name. */
	static void create(String name, File file, char[] password) throws IOException {
		Properties registry = registry();
		registry.setProperty(name, file.getAbsolutePath());
		File registryFile = registryFile();
		registryFile.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(registryFile);
		try {
			registry.store(out, "Tumar CSP stand-in: profile name = profile file");
		} finally {
			out.close();
		}
		write(name, password, new LinkedHashMap<String, Entry>());
	}

	public static LinkedHashMap<String, Entry> read(String name, char[] password) throws IOException {
		byte[] data = Files.readAllBytes(file(name).toPath());
		String text;
		try {
			text = new String(crypt(Cipher.DECRYPT_MODE, password, data), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IOException("Wrong password for profile " + name, e);
		}
		LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", GammaTechProvider.BC);
			for (String line : text.split("\n")) {
				if (line.isEmpty()) {
					continue;
				}
				String[] parts = line.split("\t");
				PrivateKey key = "-".equals(parts[1]) ? null : privateKey(Base64.getDecoder().decode(parts[1]));
				X509Certificate cert = "-".equals(parts[2]) ? null : (X509Certificate) factory
						.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(parts[2])));
				entries.put(parts[0], new Entry(key, cert));
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("Profile " + name + " can't be read", e);
		}
		return entries;
	}

	public static void write(String name, char[] password, Map<String, Entry> entries) throws IOException {
		StringBuilder text = new StringBuilder();
		try {
			for (Map.Entry<String, Entry> e : entries.entrySet()) {
				Entry entry = e.getValue();
				text.append(e.getKey()).append('\t')
						.append(entry.key == null ? "-" : Base64.getEncoder().encodeToString(entry.key.getEncoded())).append('\t')
						.append(entry.cert == null ? "-" : Base64.getEncoder().encodeToString(entry.cert.getEncoded())).append('\n');
			}
			Files.write(file(name).toPath(), crypt(Cipher.ENCRYPT_MODE, password,
					text.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IOException("Profile " + name + " can't be written", e);
		}
	}

	/** Encrypts into salt, IV and ciphertext, or decrypts from them. */
	private static byte[] crypt(int mode, char[] password, byte[] data) throws GeneralSecurityException {
		byte[] saltAndIv = new byte[SALT + IV];
		if (mode == Cipher.ENCRYPT_MODE) {
			new SecureRandom().nextBytes(saltAndIv);
		} else {
			System.arraycopy(data, 0, saltAndIv, 0, saltAndIv.length);
			data = Arrays.copyOfRange(data, saltAndIv.length, data.length);
		}
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(saltAndIv, 0, SALT);
		sha.update(new String(password).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(sha.digest(), "AES"),
				new GCMParameterSpec(128, saltAndIv, SALT, IV));
		byte[] result = cipher.doFinal(data);
		if (mode == Cipher.DECRYPT_MODE) {
			return result;
		}
		byte[] out = Arrays.copyOf(saltAndIv, saltAndIv.length + result.length);
		System.arraycopy(result, 0, out, saltAndIv.length, result.length);
		return out;
	}

	/** The private key of a PKCS#8 encoding, of any algorithm that BouncyCastle knows. */
	public static PrivateKey privateKey(byte[] pkcs8) throws IOException {
		return new JcaPEMKeyConverter().setProvider(GammaTechProvider.BC).getPrivateKey(PrivateKeyInfo.getInstance(pkcs8));
	}

	/** True when the public key belongs to the private key. */
	public static boolean isPair(PrivateKey key, PublicKey pub) {
		if (key instanceof RSAPrivateKey && pub instanceof RSAPublicKey) {
			return ((RSAPrivateKey) key).getModulus().equals(((RSAPublicKey) pub).getModulus());
		}
		if (key instanceof ECPrivateKey && pub instanceof ECPublicKey) {
			ECPrivateKey ec = (ECPrivateKey) key;
			return ec.getParameters().getG().multiply(ec.getD()).equals(((ECPublicKey) pub).getQ());
		}
		return false;
	}
}
