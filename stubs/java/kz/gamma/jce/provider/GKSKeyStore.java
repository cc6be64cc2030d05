/*
 * Stand-in for the GAMMA provider's "GKS" key store: a Tumar CSP profile of ProfileStorage, loaded
 * from the bytes of "profile://NAME" with the profile's password. Every change is written to the
 * profile's file at once. aliases() yields StoreObjectParam objects, as the vendor's store does.
 */
package kz.gamma.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.gamma.tumarcsp.ProfileParams;
import kz.gamma.tumarcsp.ProfileStorage;
import kz.gamma.tumarcsp.ProfileStorage.Entry;
import kz.gamma.tumarcsp.params.StoreObjectParam;

public class GKSKeyStore extends KeyStoreSpi {

	private String profile;
	private char[] password;
	private LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		if (stream == null) {
			throw new IOException("A GKS store is loaded from profile://NAME");
		}
		profile = ProfileParams.getProfileName(new String(stream.readAllBytes()), false);
		this.password = password;
		entries = ProfileStorage.read(profile, password);
	}

	private void save() {
		try {
			ProfileStorage.write(profile, password, entries);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		Entry entry = entries.get(alias);
		return entry == null ? null : entry.key;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Entry entry = entries.get(alias);
		return entry == null ? null : entry.cert;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate cert = engineGetCertificate(alias);
		return cert == null ? null : new Certificate[] { cert };
	}

	/** The profile keeps no dates. */
	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		engineSetKeyEntry(alias, key.getEncoded(), chain);
	}

	/** key is the private key's PKCS#8; chain may be null for a key that has no certificate yet. */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		try {
			entries.put(alias, new Entry(ProfileStorage.privateKey(key), chain == null ? null : (X509Certificate) chain[0]));
		} catch (IOException e) {
			throw new KeyStoreException(e);
		}
		save();
	}

	/** Joins the certificate to the key whose public key it carries, under alias. */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		PrivateKey key = null;
		for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry.key != null && ProfileStorage.isPair(entry.key, cert.getPublicKey())) {
				key = entry.key;
				it.remove();
				break;
			}
		}
		entries.put(alias, new Entry(key, (X509Certificate) cert));
		save();
	}

	@Override
	public void engineDeleteEntry(String alias) {
		entries.remove(alias);
		save();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Enumeration<String> engineAliases() {
		List<StoreObjectParam> objects = new ArrayList<>();
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			objects.add(new StoreObjectParam(e.getKey(), e.getValue().cert));
		}
		return (Enumeration) Collections.enumeration(objects);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return engineGetKey(alias, null) != null;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return engineContainsAlias(alias) && !engineIsKeyEntry(alias);
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			if (cert.equals(e.getValue().cert)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** Every change is already in the profile's file. */
	@Override
	public void engineStore(OutputStream stream, char[] password) {
		save();
	}
}
