package com.albenex.pss.discovery.bas.json;

import com.albenex.pss.discovery.util.InstantToTimestampTypeAdapter;
import com.albenex.pss.discovery.util.json.JsonEnumAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;

/**
 * Gson for the dock's stored files. Instants and enums are written as on the wire, so objects
 * received from the server read back the same.
 */
public class MetadataGsonBuilder {

    public static Gson createSimpleGson() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new JsonEnumAdapterFactory())
                .registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter())
                .create();
    }

}
