/*
 * Builds and checks compact HS256 tokens. The JSON header and the payload are each UTF-8 encoded
 * and turned into unpadded URL-safe Base64. They are joined by a dot and signed with HMAC-SHA256,
 * using a key built from SECRET. mainEncode and mainDecode share sign and FLAGS, so a token
 * verifies only when both sides use the same key and the same encoding.
 */
package com.myapp.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * JWT（HS256）编码 / 解码
 */
public class JwtUtils {

    private static final String SECRET = "dibaqu-app-secret";
    private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String mainEncode(JSONObject payload) {
        try {
            String content = base64(HEADER.getBytes("UTF-8")) + "." + base64(payload.toString().getBytes("UTF-8"));
            return content + "." + base64(sign(content));
        } catch (Exception e) {
            // Checked encoding and crypto failures are rethrown unchecked, so callers of
            // mainEncode need no try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * 校验签名并返回 payload；签名错误或格式错误时抛出异常
     */
    public static JSONObject mainDecode(String token) throws Exception {
        String[] parts = token.trim().split("\\.");
        // Java's split drops trailing empty strings, so "a.b." gives two parts and is rejected as
        // malformed here.
        if (parts.length != 3) {
            throw new IllegalArgumentException("jwt: malformed token");
        }
        JSONObject header = new JSONObject(new String(Base64.decode(parts[0], FLAGS), "UTF-8"));
        if (!"HS256".equals(header.optString("alg"))) {
            throw new IllegalArgumentException("jwt: unsupported alg");
        }
        // The signature is recomputed over the first two parts exactly as they were received, with
        // no re-encoding, so any change to their text makes the comparison below fail.
        byte[] expected = sign(parts[0] + "." + parts[1]);
        if (!MessageDigest.isEqual(expected, Base64.decode(parts[2], FLAGS))) {
            throw new SecurityException("jwt: bad signature");
        }
        // The payload is parsed only after the signature has matched; a payload that is not JSON
        // still throws here.
        return new JSONObject(new String(Base64.decode(parts[1], FLAGS), "UTF-8"));
    }

    private static byte[] sign(String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA256"));
        return mac.doFinal(content.getBytes("UTF-8"));
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, FLAGS);
    }
}
