package com.albenex.pss.discovery.ssh.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Four timestamps of a request/reply clock exchange: t0 is when the request was sent, t1 when it
 * was received, t2 when the reply was sent and t3 when it was received. The adapter serves both
 * ends: the client sends t0, the server fills t1 on receipt and t2 on reply, and the client fills
 * t3 on receipt.
 */
public class ClockSync {
    private long t0;
    private long t1;
    private long t2;
    private long t3;

    public static class ClientAdapter implements JsonDeserializer<ClockSync>, JsonSerializer<ClockSync> {
        @Override
        public ClockSync deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            long now = System.currentTimeMillis();
            JsonObject o = jsonElement.getAsJsonObject();
            ClockSync cs = new ClockSync();
            cs.t0 = o.get("t0").getAsLong();
            cs.t1 = o.get("t1").getAsLong();
            cs.t2 = o.get("t2").getAsLong();
            // A t1 of 0 marks an incoming request, so this side records its receipt time as t1.
            // Otherwise this is a reply and now becomes t3. A t3 value in the JSON is never read.
            if (cs.t1 == 0) {
                cs.t1 = now;
            } else {
                cs.t3 = now;
            }
            return cs;
        }

        @Override
        public JsonElement serialize(ClockSync cs, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject o = new JsonObject();
            long now = System.currentTimeMillis();
            // A t0 of 0 starts a new exchange: send now as t0 and zeros for the rest. Otherwise
            // reply by echoing t0 and t1, with now as t2.
            if (cs.t0 == 0) {
                o.add("t0", jsonSerializationContext.serialize(now));
                o.add("t1", jsonSerializationContext.serialize(0L));
                o.add("t2", jsonSerializationContext.serialize(0L));
                o.add("t3", jsonSerializationContext.serialize(0L));
            } else {
                o.add("t0", jsonSerializationContext.serialize(cs.t0));
                o.add("t1", jsonSerializationContext.serialize(cs.t1));
                o.add("t2", jsonSerializationContext.serialize(now));
                o.add("t3", jsonSerializationContext.serialize(0L));
            }
            return o;
        }
    }

    public long getOffset() {
        // For example, t0=1000, t1=1100, t2=1105 and t3=1010 give (100 + 95) / 2 = 97. Long
        // division truncates toward zero.
        return ((t1 - t0) + (t2 - t3)) / 2;
    }

    /**
     * The time on the wire: the whole exchange less the server's time between receipt and reply.
     */
    public long getRoundTripTime() {
        return (t3 - t0) - (t2 - t1);
    }

}
