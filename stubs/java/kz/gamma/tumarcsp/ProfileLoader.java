/*
 * Stand-in for the Tumar CSP's profile loader: names one key of a profile by a URL that
 * TumarCspFunctions.cpAcquireContext takes.
 */
package kz.gamma.tumarcsp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class ProfileLoader {

	/** The keys loaded in this process, by URL: profile name, password, serial. */
	static final Map<String, String[]> loaded = new HashMap<>();

	/**
	 * Checks the password and that the profile holds a key with that standard serial.
	 */
	public LoadProfileResult loadProfile(String profile, String password, String serial, int flags) {
		String name = ProfileParams.getProfileName(profile, false);
		try {
			if (!ProfileStorage.read(name, password.toCharArray()).containsKey(serial)) {
				throw new IllegalArgumentException("No key " + serial + " in profile " + name);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String url = ProfileParams.getProfileName(name, true) + "/" + serial;
		synchronized (TumarCspFunctions.class) {
			loaded.put(url, new String[] { name, password, serial });
		}
		return new LoadProfileResult(url);
	}
}
