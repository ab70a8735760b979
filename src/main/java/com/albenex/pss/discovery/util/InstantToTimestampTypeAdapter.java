/*
 * Gson adapter that stores an Instant as epoch milliseconds, so any finer precision is lost on
 * write. A JSON null maps to null in both directions.
 */
package com.albenex.pss.discovery.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

/**
 * Writes an Instant as its epoch milliseconds and reads it back from them. Null stays null.
 */
public class InstantToTimestampTypeAdapter extends TypeAdapter<Instant> {

    @Override
    public void write(JsonWriter out, Instant value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // toEpochMilli throws ArithmeticException for an Instant too far from the epoch to fit
            // in a long.
            out.value(value.toEpochMilli());
        }
    }

    @Override
    public Instant read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // The null token must be consumed, or the reader stays on it.
            in.nextNull();
            return null;
        }
        return Instant.ofEpochMilli(in.nextLong());
    }
}
