/*
 * Checks ClockSync's offset and round-trip values, first from four fixed timestamps and then
 * through an exchange via ClientAdapter with the server's stamps shifted ten seconds ahead.
 */
package com.albenex.pss.discovery.ssh.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClockSyncTest {

    @Test
    void offsetAndRoundTripFollowTheFourTimestamps() {
        ClockSync s = new Gson().fromJson("{\"t0\":1000,\"t1\":1100,\"t2\":1105,\"t3\":1010}", ClockSync.class);
        // The expected values match the NTP formulas: offset ((1100-1000)+(1105-1010))/2 = 195/2 =
        // 97 after integer truncation, round trip (1010-1000)-(1105-1100) = 5.
        assertEquals(97, s.getOffset());
        assertEquals(5, s.getRoundTripTime());
    }

    @Test
    void exchangeThroughTheAdapterMeasuresTheServerClockOffset() {
        Gson gson = new GsonBuilder().registerTypeAdapter(ClockSync.class, new ClockSync.ClientAdapter()).create();
        // Server side: record receipt, reply, then shift its stamps as a clock 10 s ahead would.
        ClockSync atServer = gson.fromJson(gson.toJson(new ClockSync()), ClockSync.class);
        JsonObject reply = gson.toJsonTree(atServer).getAsJsonObject();
        // Adding 10,000 ms to both server stamps moves the offset by 10 s but leaves the round
        // trip unchanged.
        reply.addProperty("t1", reply.get("t1").getAsLong() + 10_000);
        reply.addProperty("t2", reply.get("t2").getAsLong() + 10_000);

        ClockSync atClient = gson.fromJson(reply, ClockSync.class);

        // A one-second tolerance covers the real time spent in the exchange.
        assertTrue(Math.abs(atClient.getOffset() - 10_000) < 1000, "offset " + atClient.getOffset());
        assertTrue(atClient.getRoundTripTime() >= 0 && atClient.getRoundTripTime() < 1000);
    }

}
