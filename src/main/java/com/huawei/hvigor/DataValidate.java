/*
 * Splits a URL query string into decoded key/value pairs, and checks a SHA256withECDSA signature
 * over a string against the one embedded public key. The two static methods share no state.
 */
package com.huawei.hvigor;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class DataValidate {

    // the build tool's EC P-256 public key (X.509, Base64): only the holder of its private key can have a jar loaded
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAERX0WlQHOX24tgTzzxIYoHQtXqUz76L8yhzjmwpKcFIQeFZpXBYEG57VakwsCdV6X3GaDvJq0xa5rg/d9lvvFkQ==";

    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> params = new HashMap<>();
        // A pair without '=', or whose '=' comes first (index 0), is dropped. A repeated key keeps
        // its last value. Only the value is URL-decoded, so "+" becomes a space. For example,
        // "a=1&b=x%20y&=z&c" gives {a=1, b="x y"}.
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                params.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static boolean verifySignature(String data, String signature) throws GeneralSecurityException {
        // The key is rebuilt from the Base64 constant on every call.
        var publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        var verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        // The string is signed as UTF-8 bytes. A signature that is not valid Base64 makes the
        // decode throw IllegalArgumentException instead of returning false.
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }
}
