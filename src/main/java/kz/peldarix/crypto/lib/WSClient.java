/*
 * Builds one JAX-WS port for WebraWS on the first getInstance call, from the WSDL URL in the
 * WSDL.location setting, and hands that same port to every later caller; getInstance is
 * synchronized, so concurrent first calls build it only once.
 */
package kz.peldarix.crypto.lib;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import kz.peldarix.crypto.xml.jaxws.WebraWS;

/**
 * The client's port of the WebRA service, made once from the WSDL at WSDL.location.
 */
public class WSClient {

	private static WSClient instance;

	private final WebraWS webraWS;

	private WSClient() {
		URL wsdl;
		try {
			wsdl = new URL(WebClientProps.getProperty("WSDL.location"));
		} catch (MalformedURLException e) {
			throw new IllegalStateException("WSDL.location is not a URL", e);
		}
		webraWS = Service.create(wsdl, new QName(WebraWS.NAMESPACE, "WebraWSService")).getPort(WebraWS.class);
	}

	public static synchronized WSClient getInstance() {
		if (instance == null) {
			// If the constructor throws, instance stays null and the next call tries again.
			instance = new WSClient();
		}
		return instance;
	}

	public WebraWS getWebraWS() {
		return webraWS;
	}
}
