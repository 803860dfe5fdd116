/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * This class writes the response envelope and signs it with the stand-in's own RSA key, the way
 * the client's SignedRequestTask checks it.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Builds {"status":{"value","code","message"},"payload":{…},"signature":"<hex>"}.
 * <p>
 * The client re-serialises the body without "signature" with Android's org.json and checks
 * SHA256withRSA over that text, keeping \\uXXXX escapes as written. So the text is made with the
 * same org.json (the one in android-all), non-ASCII characters are written as \\uXXXX escapes
 * (the check then doesn't depend on the client's default charset), and the signature is appended
 * as the last key.
 */
public class Signer {

    private final PrivateKey key;

    public Signer(PrivateKey key) {
        this.key = key;
    }

    /** The signed body; payload may be null (then the envelope has none). */
    public String envelope(String value, String code, String message, JSONObject payload) {
        try {
            JSONObject status = new JSONObject();
            status.put("value", value);
            status.put("code", code);
            status.put("message", message);
            JSONObject body = new JSONObject();
            body.put("status", status);
            if (payload != null) {
                body.put("payload", payload);
            }
            return sign(asciiOnly(body.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String canonical) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(key);
            s.update(canonical.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : s.sign()) {
                hex.append(String.format("%02x", b));
            }
            return canonical.substring(0, canonical.length() - 1) + ",\"signature\":\"" + hex + "\"}";
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes every character above 0x7e as a \\uXXXX escape (they only occur inside strings). */
    static String asciiOnly(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
