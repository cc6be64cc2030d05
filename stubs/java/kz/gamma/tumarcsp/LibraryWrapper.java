/*
 * Stand-in for the wrapper of the Tumar CSP's native library.
 */
package kz.gamma.tumarcsp;

public class LibraryWrapper {

	/** The native library's function table; the stand-in has no library and takes this token. */
	public static final Object PV_TABLE = new Object();
}
