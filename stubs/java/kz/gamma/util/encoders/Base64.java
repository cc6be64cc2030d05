/*
 * Stand-in for the vendor SDK's Base64 encoder, handing on to BouncyCastle's.
 */
package kz.gamma.util.encoders;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}
}
