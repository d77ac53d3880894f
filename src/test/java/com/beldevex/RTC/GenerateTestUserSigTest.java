/*
 * Checks genTestUserSig by reversing it. decode undoes the character swap, Base64 and zlib to
 * recover the JSON, and hmac recomputes the signature from the decoded fields. The test then
 * compares the stored TLS.sig with one made under the right key and one made under a wrong key.
 * RTCBridgeTest reuses both helpers on the sig handed to the SDK.
 */
package com.beldevex.RTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

public class GenerateTestUserSigTest {
    /** Undoes the three replacements, Base64 and zlib, and parses what is left. */
    static JSONObject decode(String userSig) throws Exception {
        // The basic java.util.Base64 decoder accepts only standard characters and padding, so the
        // swap must be undone first.
        byte[] compressed = Base64.getDecoder()
                .decode(userSig.replace('*', '+').replace('-', '/').replace('_', '='));
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Reads until the zlib stream reports its end, 256 bytes at a time.
        while (!inflater.finished()) {
            json.write(buffer, 0, inflater.inflate(buffer));
        }
        return new JSONObject(json.toString(StandardCharsets.UTF_8));
    }

    /** The TLS.sig that the decoded sig's own fields give under the key. */
    static String hmac(JSONObject sig, String secretKey) throws Exception {
        // Built from the decoded values rather than the inputs, so a wrong value in any field, or
        // a wrong key, gives a different sig.
        String content = "TLS.identifier:" + sig.getString("TLS.identifier") + "\n"
                + "TLS.sdkappid:" + sig.getLong("TLS.sdkappid") + "\n"
                + "TLS.time:" + sig.getLong("TLS.time") + "\n"
                + "TLS.expire:" + sig.getLong("TLS.expire") + "\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void sigCarriesItsFieldsSignedWithTheSecretKey() throws Exception {
        // Taken just before the call; the sig's own time can be one second later if the clock
        // ticks over, hence the tolerance of 1 below.
        long now = System.currentTimeMillis() / 1000;
        String userSig = GenerateTestUserSig.genTestUserSig(1400000001L, "alice", "secret");

        // After the swap, only letters, digits and * - _ may appear.
        assertTrue(userSig.matches("[A-Za-z0-9*\\-_]+"));
        JSONObject sig = decode(userSig);
        assertEquals("2.0", sig.getString("TLS.ver"));
        assertEquals("alice", sig.getString("TLS.identifier"));
        // assertEquals boxes the literal as an Integer, so this passes only if parsing gave back
        // an Integer; 1400000001 fits in an int.
        assertEquals(1400000001, sig.get("TLS.sdkappid"));
        assertEquals(604800, sig.get("TLS.expire"));
        assertTrue(Math.abs(sig.getLong("TLS.time") - now) <= 1);
        assertEquals(hmac(sig, "secret"), sig.getString("TLS.sig"));
        // A different key must give a different HMAC, so the sig really depends on the key.
        assertNotEquals(hmac(sig, "other"), sig.getString("TLS.sig"));
    }
}
