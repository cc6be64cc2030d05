/*
 * Stand-in for the Tumar CSP's data helpers.
 */
package kz.gamma.tumarcsp;

public class DataConverter {

	/** The length of the bytes from offset up to the first zero byte or the end. */
	public static int getSizeWithoutNulls(byte[] data, int offset) {
		int end = offset;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		return end - offset;
	}
}
