/*
 * Stand-in for the Tumar CSP's profile names: a bare name, or its URL "profile://NAME".
 */
package kz.gamma.tumarcsp;

public class ProfileParams {

	private static final String PREFIX = "profile://";

	public static String getProfileName(String name, boolean asUrl) {
		String bare = name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
		return asUrl ? PREFIX + bare : bare;
	}
}
