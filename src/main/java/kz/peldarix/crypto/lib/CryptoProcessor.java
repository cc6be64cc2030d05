package kz.peldarix.crypto.lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import kz.gamma.jce.PKCS10CertificationRequest;
import kz.gamma.jce.provider.GammaTechProvider;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.crypto.lib.exception.SignException;
import kz.peldarix.crypto.lib.exception.VerifyException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Key pairs with their certificate requests, and the CMS that carries requests to the server.
 */
public class CryptoProcessor {

	/**
	 * The certificate request attribute that carries the certificate template, such as
	 * "C=KZ, O=Template, CN=GOST_USER_SIGN_1Y".
	 */
	public static final ASN1ObjectIdentifier TEMPLATE_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2");

	public static final String GOST_SIGNATURE = "GOST3411WITHECGOST3410";
	public static final String RSA_SIGNATURE = "SHA256WITHRSA";

	private static final long MILIS_IN_DAY = 1000L * 60 * 60 * 24;

	static {
		Security.addProvider(new GammaTechProvider());
	}

	/**
	 * Signs data with the first key of the store, as CMS with the data inside.
	 */
	public static byte[] sign(byte[] data, KeyStore store, char[] password) throws SignException {
		try {
			Enumeration<String> aliases = store.aliases();
			String alias = aliases.nextElement();
			while (!store.isKeyEntry(alias)) {
				alias = aliases.nextElement();
			}
			return SignHelper.sign(data, store, alias, password, true);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * Checks a CMS made by sign against the signer's certificate that it carries, and returns the
	 * data inside it.
	 */
	public static byte[] verify(byte[] cms) throws VerifyException {
		try {
			CMSSignedData signed = new CMSSignedData(cms);
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates()
					.getMatches(signer.getSID()).iterator().next();
			byte[] content = (byte[]) signed.getSignedContent().getContent();
			if (SignHelper.verify(cms, content, CertificateHelper.createCertificate(holder.getEncoded()))) {
				return content;
			}
		} catch (Exception e) {
			throw new VerifyException(e);
		}
		throw new VerifyException("The signature does not verify");
	}

	/**
	 * A new GOST R 34.10-2001 key pair kept in the profile, and its request.
	 */
	public static PKCS10CertificationRequest getPkcs10RequestGOST(String dn, String profile,
			String password, String template) throws GeneralSecurityException, IOException {
		KeyPair pair = generateGostKeyPair();
		saveIntoProfile(pair, profile, password);
		return createRequest(GOST_SIGNATURE, dn, pair, template);
	}

	/**
	 * The eToken is reached as a profile of its own, so its key is made as a GOST key in it.
	 */
	public static PKCS10CertificationRequest getPkcs10RequestGOSTeToken(String dn, String token,
			String password, String template) throws GeneralSecurityException, IOException {
		return getPkcs10RequestGOST(dn, token, password, template);
	}

	/**
	 * A new RSA key pair kept in the profile, and its request.
	 */
	public static PKCS10CertificationRequest getPkcs10RequestRSA(String dn, String profile,
			String password, String template) throws GeneralSecurityException, IOException {
		KeyPair pair = generateKeyPair("RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
		saveIntoProfile(pair, profile, password);
		return createRequest(RSA_SIGNATURE, dn, pair, template);
	}

	/**
	 * A new RSA key pair kept in the PKCS#12 key store file at storePath, created when missing.
	 * A key store holds a key with a certificate, so the key is kept with a self-signed one until
	 * the authority's certificate comes.
	 */
	public static PKCS10CertificationRequest getPkcs10RequestRSAAndSaveIntoKEYSTORE(String dn,
			String storePath, String password, String template) throws GeneralSecurityException, IOException {
		KeyPair pair = generateKeyPair("RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
		X509Certificate cert = issueCertificate(dn, pair.getPrivate(), dn, pair.getPublic(), 365, RSA_SIGNATURE);

		KeyStore store = KeyStore.getInstance("PKCS12", "GAMMA");
		File file = new File(storePath);
		InputStream in = file.exists() ? new FileInputStream(file) : null;
		try {
			store.load(in, password.toCharArray());
		} finally {
			if (in != null) {
				in.close();
			}
		}
		store.setKeyEntry(keyId(pair.getPublic()), pair.getPrivate(), password.toCharArray(),
				new Certificate[] { cert });
		OutputStream out = new FileOutputStream(file);
		try {
			store.store(out, password.toCharArray());
		} finally {
			out.close();
		}
		return createRequest(RSA_SIGNATURE, dn, pair, template);
	}

	/**
	 * A certificate for publicKey, signed by issuerKey, valid from now for the given days.
	 */
	public static X509Certificate issueCertificate(String issuerDn, PrivateKey issuerKey, String subjectDn,
			PublicKey publicKey, int days, String signatureAlgorithm) throws GeneralSecurityException, IOException {
		Date now = new Date();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
				new BigInteger(64, new SecureRandom()), now, new Date(now.getTime() + days * MILIS_IN_DAY),
				new X500Name(subjectDn), publicKey);
		try {
			X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder(signatureAlgorithm)
					.setProvider("GAMMA").build(issuerKey));
			return CertificateHelper.createCertificate(holder.getEncoded());
		} catch (CryptoException e) {
			throw new GeneralSecurityException(e);
		} catch (OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}

	/**
	 * A new GOST R 34.10-2001 key pair with the CryptoPro-A parameters.
	 */
	public static KeyPair generateGostKeyPair() throws GeneralSecurityException {
		return generateKeyPair("ECGOST3410", new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
	}

	private static KeyPair generateKeyPair(String algorithm, AlgorithmParameterSpec spec)
			throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "GAMMA");
		generator.initialize(spec);
		return generator.generateKeyPair();
	}

	/**
	 * The key goes into the profile without a certificate, so it is handed over as its PKCS#8
	 * bytes: the profile's password already protects it.
	 */
	private static void saveIntoProfile(KeyPair pair, String profile, String password)
			throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
		store.load(new ByteArrayInputStream(("profile://" + profile).getBytes()), password.toCharArray());
		store.setKeyEntry(keyId(pair.getPublic()), pair.getPrivate().getEncoded(), null);
	}

	/**
	 * The alias of a key that has no certificate yet: the SHA-1 of its public key in hex.
	 */
	private static String keyId(PublicKey key) throws GeneralSecurityException {
		return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(key.getEncoded())).toString(16).toUpperCase();
	}

	private static PKCS10CertificationRequest createRequest(String signatureAlgorithm, String dn,
			KeyPair pair, String template) throws GeneralSecurityException, IOException {
		Attribute templateAttr = new Attribute(TEMPLATE_OID, new DERSet(new DERUTF8String(template)));
		return new PKCS10CertificationRequest(signatureAlgorithm, new X500Principal(new X500Name(dn).getEncoded()),
				pair.getPublic(), new DERSet(templateAttr), pair.getPrivate(), "GAMMA");
	}
}
