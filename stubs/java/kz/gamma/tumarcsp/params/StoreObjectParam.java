/*
 * Stand-in for the Tumar CSP's store object: what a GKS key store's aliases() yields.
 */
package kz.gamma.tumarcsp.params;

import java.security.cert.X509Certificate;

public class StoreObjectParam {

	private final String sn;
	private final X509Certificate x509certificate;

	public StoreObjectParam(String sn, X509Certificate x509certificate) {
		this.sn = sn;
		this.x509certificate = x509certificate;
	}

	public String getSn() {
		return sn;
	}

	public X509Certificate getX509certificate() {
		return x509certificate;
	}
}
