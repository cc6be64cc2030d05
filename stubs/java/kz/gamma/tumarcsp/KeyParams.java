/*
 * Stand-in for the Tumar CSP's parameters of a profile's context: the container it was opened on.
 */
package kz.gamma.tumarcsp;

public class KeyParams {

	private final String container;

	public KeyParams(Number hProv) {
		synchronized (TumarCspFunctions.class) {
			container = TumarCspFunctions.contexts.get(hProv).container;
		}
	}

	@Override
	public String toString() {
		return container;
	}
}
