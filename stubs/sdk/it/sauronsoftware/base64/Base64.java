// Stand-in for Sauron Software's Java Base64 library that the app calls: encode() takes the
// string's bytes in the given charset and hands them to java.util.Base64.
package it.sauronsoftware.base64;

import java.nio.charset.Charset;

public class Base64 {

    private Base64() {
    }

    /** Throws an unchecked exception (IllegalCharsetNameException/UnsupportedCharsetException) for an unknown charset. */
    public static String encode(String string, String charset) {
        Charset cs = Charset.forName(charset);
        byte[] encoded = java.util.Base64.getEncoder().encode(string.getBytes(cs));
        return new String(encoded, cs);
    }
}
