/*
 * Stand-in for the vendor SDK's CMS content: BouncyCastle's.
 */
package kz.gamma.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray {

	public CMSProcessableByteArray(byte[] data) {
		super(data);
	}
}
