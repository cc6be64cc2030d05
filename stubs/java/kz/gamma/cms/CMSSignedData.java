/*
 * Stand-in for the vendor SDK's signed CMS: BouncyCastle's.
 */
package kz.gamma.cms;

import org.bouncycastle.cms.CMSException;

public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {

	CMSSignedData(org.bouncycastle.cms.CMSSignedData signed) throws CMSException {
		super(signed.toASN1Structure());
	}
}
