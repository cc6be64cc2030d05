/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Decoder, removed in Java 9: only the member that the
 * project calls, handing on to java.util.Base64's MIME decoder. Patched into jdk.unsupported.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
