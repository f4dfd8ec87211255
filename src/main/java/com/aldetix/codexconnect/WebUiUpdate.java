/*
 * Returns HTML for a web UI from a signed JSON bundle, preferring a cached copy and upgrading it
 * from a download when the download's sequence number is higher. load reads and verifies the
 * cached file, tries one HTTPS fetch, verifies it with verify, and atomically rewrites the cache
 * only for a newer sequence; any failure in either step leaves the previous result. verify checks
 * size, an ECDSA signature over the decoded payload, and the manifest's target, version, sequence
 * range and single-file layout. The method is synchronized so concurrent callers do not interleave
 * cache reads and writes.
 */
package com.aldetix.codexconnect;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class WebUiUpdate {
    /**
     * 2 << 20 is 2,097,152 bytes; readers take one byte more so an oversized input is detectable.
     */
    private static final int LIMIT = 2 << 20;
    private static final String KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEaIYEyGxl3gOBRUR9cfUr1L9+E9IB/tpdm2iNsBhoQvlawPKrDI2VFbAxIREKZO74MwpYFwpiP5RkUvUSAw55dA==";

    private record Release(int sequence, String html) {}

    static synchronized String load(Context app) {
        AtomicFile file = new AtomicFile(new File(app.getNoBackupFilesDir(), "aicglinks-web-ui-v1.json"));
        Release cached = null;
        try (InputStream input = file.openRead()) {
            // A missing, unreadable or failing cache file leaves cached null instead of stopping
            // the network attempt.
            cached = verify(input.readNBytes(LIMIT + 1));
        } catch (Exception ignored) {}
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL("https://connect.example/ui-updates/android.json").openConnection();
            // Redirects are not followed, so a redirect response is non-200 and the cached copy is
            // kept.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            if (connection.getResponseCode() == 200) {
                byte[] bundle;
                try (InputStream input = connection.getInputStream()) {
                    bundle = input.readNBytes(LIMIT + 1);
                }
                Release release = verify(bundle);
                // A bundle whose sequence is equal to or lower than the cached one is never
                // written, so the cache cannot move backward.
                if (cached == null || release.sequence() > cached.sequence()) {
                    FileOutputStream output = file.startWrite();
                    try {
                        output.write(bundle);
                        file.finishWrite(output);
                        // cached is updated only after finishWrite succeeds; on a write failure
                        // the earlier release is still returned.
                        cached = release;
                    } catch (Exception e) {
                        file.failWrite(output);
                        throw e;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        return cached == null ? null : cached.html();
    }

    private static Release verify(byte[] envelopeBytes) throws Exception {
        // Reaching LIMIT + 1 bytes means the stream was longer than allowed.
        if (envelopeBytes.length > LIMIT) throw new IllegalArgumentException("Bundle too large");
        JSONObject envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(KEY, Base64.DEFAULT))));
        verifier.update(payload);
        // Only the decoded payload bytes are signed; the envelope's other fields are not covered.
        if (!verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) {
            throw new IllegalArgumentException("Invalid signature");
        }
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long sequence = manifest.getLong("sequence");
        JSONObject files = manifest.getJSONObject("files");
        // The sequence must lie in 5..Integer.MAX_VALUE so the cast below cannot overflow, and
        // files must hold exactly one entry, a string named conversation.html.
        if (!"android".equals(manifest.getString("target")) || manifest.getInt("api") != 1
                || sequence < 5 || sequence > Integer.MAX_VALUE || files.length() != 1
                || !(files.get("conversation.html") instanceof String html)) {
            throw new IllegalArgumentException("Incompatible bundle");
        }
        return new Release((int) sequence, html);
    }
}
