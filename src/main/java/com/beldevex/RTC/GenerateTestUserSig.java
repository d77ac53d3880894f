/*
 * Builds a signed, compressed ticket for one user. genTestUserSig stamps the current Unix second
 * and asks hmacsha256 for an HMAC-SHA256 over the user, app id, time and expiry. It stores that
 * signature in a JSON object alongside the same fields, then zlib-compresses the JSON's UTF-8 text
 * and Base64-encodes it. Both methods read EXPIRE_TIME and share one time value, so the signed
 * text and the JSON carry the same numbers.
 */
package com.beldevex.RTC;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Computes a TRTC UserSig (TLS sig version 2.0) on the device from the app's secret key. Anyone
 * who holds the app holds the key, so this is for testing; a live app gets its UserSig from its
 * own server.
 */
public class GenerateTestUserSig {
    /** A UserSig stays valid for 7 days. */
    private static final long EXPIRE_TIME = 604800;

    public static String genTestUserSig(long sdkAppId, String userId, String secretKey) {
        // Seconds, not milliseconds; this single reading goes into both TLS.time and the signed
        // text.
        long time = System.currentTimeMillis() / 1000;
        try {
            JSONObject sigDoc = new JSONObject();
            sigDoc.put("TLS.ver", "2.0");
            sigDoc.put("TLS.identifier", userId);
            sigDoc.put("TLS.sdkappid", sdkAppId);
            sigDoc.put("TLS.expire", EXPIRE_TIME);
            sigDoc.put("TLS.time", time);
            sigDoc.put("TLS.sig", hmacsha256(sdkAppId, userId, time, secretKey));

            // A default Deflater writes the zlib format with header and checksum, which an
            // Inflater with default settings reads back.
            Deflater compressor = new Deflater();
            compressor.setInput(sigDoc.toString().getBytes(StandardCharsets.UTF_8));
            compressor.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Each deflate call fills at most 1024 bytes and returns how many it wrote, possibly
            // 0, so the loop repeats until finish() has been fully flushed.
            while (!compressor.finished()) {
                compressed.write(buffer, 0, compressor.deflate(buffer));
            }
            // end() frees the native zlib memory held by the Deflater.
            compressor.end();
            String base64 = Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP);
            // Swaps the Base64 characters + / = for * - _, so "ab+/=" becomes "ab*-_" and the
            // result uses only letters, digits and * - _.
            return base64.replace('+', '*').replace('/', '-').replace('=', '_');
        } catch (JSONException | GeneralSecurityException e) {
            // JSON and crypto failures become unchecked, so callers do not declare them.
            throw new IllegalStateException("genTestUserSig failed", e);
        }
    }

    private static String hmacsha256(long sdkAppId, String userId, long time, String secretKey)
            throws GeneralSecurityException {
        // Every field line ends in a newline, the last one included; a verifier must rebuild
        // exactly this text in this order to get the same HMAC.
        String content = "TLS.identifier:" + userId + "\n"
                + "TLS.sdkappid:" + sdkAppId + "\n"
                + "TLS.time:" + time + "\n"
                + "TLS.expire:" + EXPIRE_TIME + "\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] sig = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        // The inner signature stays plain Base64; only the outer ticket gets the character swap.
        return Base64.encodeToString(sig, Base64.NO_WRAP);
    }
}
