/*
 * Stand-in for the Tumar CSP's answer to a profile load.
 */
package kz.gamma.tumarcsp;

public class LoadProfileResult {

	private final String url;

	LoadProfileResult(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
