package com.albenex.pss.discovery.util.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * For enums marked with JsonEnumUnrecognisedDefault: a name the enum does not know is read as
 * the named constant instead of null. JSON null still reads as null. Other types are left to
 * Gson.
 */
public class JsonEnumAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        JsonEnumUnrecognisedDefault unrecognised = rawType.getAnnotation(JsonEnumUnrecognisedDefault.class);
        if (!rawType.isEnum() || unrecognised == null) {
            return null;
        }
        T defaultValue = (T) Enum.valueOf((Class) rawType, unrecognised.value());
        TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                T value = delegate.read(in);
                return value != null ? value : defaultValue;
            }
        };
    }
}
