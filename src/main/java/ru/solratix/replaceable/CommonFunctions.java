/*
 * Hex-encodes an MD5 digest of text and builds URL-encoded form bodies from string maps. The two
 * helpers are independent and hold no state.
 */
package ru.solratix.replaceable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class CommonFunctions {
    /**
     * Returns 32 lowercase hex characters. The text is hashed as UTF-8, so non-ASCII input gives
     * the same digest on any platform default charset.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Formatter treats a Byte with %x as unsigned, so a negative byte such as -1 becomes
            // "ff" rather than a sign-extended value, and %02 pads 10 to "0a".
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Pairs come out in the map's own iteration order, so only an ordered map gives a predictable
     * body. An empty map gives "".
     */
    public static String mapToString(Map<String, String> map, Charset charset) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : map.entrySet()) {
            // The separator goes only between pairs, so there is no leading or trailing '&'.
            if (form.length() > 0) form.append('&');
            // Both name and value are escaped, so '&', '=' and '/' inside them cannot split pairs,
            // and a space becomes '+'.
            form.append(URLEncoder.encode(field.getKey(), charset.name())).append('=').append(URLEncoder.encode(field.getValue(), charset.name()));
        }
        return form.toString();
    }
}
