/*
 * Reads webclient.properties from the class path root once, when the class first initializes, and
 * answers every lookup from that one shared Properties. An absent key yields null, and a read
 * failure stops class initialization with an IllegalStateException.
 */
package kz.peldarix.crypto.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client's settings, read once from webclient.properties on the class path.
 */
public class WebClientProps {

	private static final Properties props = new Properties();

	static {
		InputStream in = WebClientProps.class.getResourceAsStream("/webclient.properties");
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("webclient.properties can't be read", e);
		}
	}

	public static String getProperty(String name) {
		return props.getProperty(name);
	}
}
