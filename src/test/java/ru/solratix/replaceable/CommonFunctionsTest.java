/*
 * Pins the exact output of both CommonFunctions helpers: lowercase hex for md5, and escaped,
 * '&'-joined pairs for form bodies.
 */
package ru.solratix.replaceable;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class CommonFunctionsTest {
    @Test public void md5IsLowerCaseHex() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", CommonFunctions.md5("hello"));
    }

    @Test public void formBodyEncodesNamesAndValues() throws Exception {
        // A LinkedHashMap keeps insertion order, so the expected string can list the pairs in a
        // fixed sequence.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("login", "ann lee");
        // Spaces become '+', and '/', '&' and '=' become %2F, %26 and %3D, so a value cannot break
        // the pair structure.
        form.put("image url", "image/a&b=c.jpg");
        // Cyrillic letters are encoded as their two UTF-8 bytes each, giving the %D0/%D1 sequences
        // expected below.
        form.put("name", "Деталь");
        assertEquals("login=ann+lee&image+url=image%2Fa%26b%3Dc.jpg&name=%D0%94%D0%B5%D1%82%D0%B0%D0%BB%D1%8C",
            CommonFunctions.mapToString(form, StandardCharsets.UTF_8));
    }
}
