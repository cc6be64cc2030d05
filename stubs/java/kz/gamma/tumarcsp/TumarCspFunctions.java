/*
 * Stand-in for the Tumar CSP's native functions, with CryptoAPI's flags: contexts are numbered
 * handles in this process, profiles are those of ProfileStorage.
 */
package kz.gamma.tumarcsp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gamma.jce.provider.GammaTechProvider;

public class TumarCspFunctions {

	private static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
	private static final int CRYPT_DELETEKEYSET = 16;
	private static final int PP_ENUMCONTAINERS = 57;
	private static final int CRYPT_FIRST = 1;

	/** An open context: the container it was opened on, and how far its enumeration has gone. */
	static class Context {
		final String container;
		int enumerated;

		Context(String container) {
			this.container = container;
		}
	}

	static final Map<Number, Context> contexts = new HashMap<>();
	private static long lastHandle;

	public static int cpGetTumarCspBit() {
		return System.getProperty("os.arch").contains("64") ? 64 : 32;
	}

	public static byte[] cpGetTumarCspBuild() {
		return ("stand-in over " + GammaTechProvider.BC.getInfo() + ", Java " + System.getProperty("java.version"))
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A new context: with CRYPT_VERIFYCONTEXT on no key set; otherwise on the profile named by
	 * container, which must exist. CRYPT_DELETEKEYSET instead deletes the key that container, a
	 * URL from ProfileLoader, names, and gives no context.
	 */
	public static synchronized Number cpAcquireContext(String container, int flags, Object pvTable) {
		try {
			if (flags == CRYPT_DELETEKEYSET) {
				String[] key = ProfileLoader.loaded.remove(container);
				if (key == null) {
					throw new IllegalArgumentException("No key is loaded under " + container);
				}
				Map<String, ProfileStorage.Entry> entries = ProfileStorage.read(key[0], key[1].toCharArray());
				entries.remove(key[2]);
				ProfileStorage.write(key[0], key[1].toCharArray(), entries);
				return null;
			}
			if (flags != CRYPT_VERIFYCONTEXT) {
				ProfileStorage.file(ProfileParams.getProfileName(container, false));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Number handle = ++lastHandle;
		contexts.put(handle, new Context(container));
		return handle;
	}

	public static synchronized void cpReleaseContext(Number hProv, int flags) {
		contexts.remove(hProv);
	}

	/**
	 * Writes an empty profile into path as name.extension and registers it.
	 */
	public static String cpCreateProfile(String profile, String type, String container, String password,
			String path, String extension, int keyAlg, int signAlg, Number hProv) {
		File file = new File(path, container + "." + extension);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			ProfileStorage.create(profile, file, password.toCharArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return "profile " + profile + " saved in " + file.getAbsolutePath();
	}

	/**
	 * PP_ENUMCONTAINERS only: the next profile name, null-terminated, from the first with
	 * CRYPT_FIRST; null after the last.
	 */
	public static synchronized byte[] cpGetProvParamByte(Number hProv, int param, int flags, int unused) {
		if (param != PP_ENUMCONTAINERS) {
			throw new IllegalArgumentException("Unsupported parameter " + param);
		}
		Context context = contexts.get(hProv);
		if ((flags & CRYPT_FIRST) != 0) {
			context.enumerated = 0;
		}
		try {
			List<String> names = ProfileStorage.names();
			return context.enumerated < names.size()
					? (names.get(context.enumerated++) + "\0").getBytes(StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
