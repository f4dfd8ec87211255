/*
 * Checks three things about Payloads. split breaks an oversized payload into payload.part
 * messages, each small enough once encrypted. accept rebuilds the payload only from one peer's
 * full set. A small payload passes through both as the same object.
 */
package com.aldetix.codexconnect;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadsTest {
    @Test public void aPayloadTooBigForOneFrameRoundTripsAndAMissingPartYieldsNull() throws Exception {
        // Chinese text and emoji take up to three UTF-8 bytes a character.
        JSONObject payload = new JSONObject().put("type", "tool.result").put("text", "文件😀\"内容\\".repeat(60_000));
        List<JSONObject> parts = Payloads.split(payload);
        assertTrue(parts.size() > 1);
        Payloads joined = new Payloads();
        // Parts go in from last to second, each giving null, and only part 0 then completes the
        // payload.
        for (int index = parts.size() - 1; index > 0; index--) {
            JSONObject part = parts.get(index);
            assertEquals("payload.part", part.getString("type"));
            // Each part, once encrypted and Base64'd, fits a frame.
            assertTrue(Crypto.encrypt(new byte[32], "a", "b", part).toString().length() < 700_000);
            assertNull(joined.accept("peer", part));
        }
        assertNull("a part from another peer doesn't complete it", new Payloads().accept("other", parts.get(0)));
        assertEquals(payload.toString(), joined.accept("peer", parts.get(0)).toString());
        JSONObject small = new JSONObject().put("type", "rpc.result");
        // A payload that fits is returned as is, and accept hands it straight back without
        // buffering.
        assertSame(small, Payloads.split(small).get(0));
        assertSame(small, joined.accept("peer", small));
    }
}
