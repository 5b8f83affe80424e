package com.welmerel.bizcal.misc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets Gson write and read a base type by its concrete subtypes. Each registered subtype is written
 * as its usual JSON object with one more member, "type", holding the subtype's simple class name
 * as label; reading picks the subtype by that label.
 *
 * The adapter serves the base type and the registered subtypes alike, so an object written through
 * its own class, e.g. toJson(event) or a list of alerts, still carries the label and can be read
 * back as the base type. A subtype read without label is read as that subtype.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

    private static final String TYPE_FIELD_NAME = "type";

    private final Class<T> mBaseType;
    private final Map<String, Class<? extends T>> mLabelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> mSubtypeToLabel = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<T> baseType) {
        mBaseType = baseType;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<>(baseType);
    }

    /**
     * Registers a subtype under its simple class name.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> subtype) {
        String label = subtype.getSimpleName();
        mLabelToSubtype.put(label, subtype);
        mSubtypeToLabel.put(subtype, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        Class<? super R> rawType = type.getRawType();
        if (rawType != mBaseType && !mSubtypeToLabel.containsKey(rawType)) {
            return null;
        }

        final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
        // The delegates skip this factory, so they read and write the plain fields of a subtype.
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<? extends T>> entry : mLabelToSubtype.entrySet()) {
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }
        final Class<? super R> requestedType = rawType;

        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> srcType = value.getClass();
                String label = mSubtypeToLabel.get(srcType);
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + "; it is not a registered subtype of " + mBaseType.getName());
                }
                JsonObject fields = delegate.toJsonTree(value).getAsJsonObject();
                // The label goes first, followed by the fields in their usual order.
                JsonObject labelled = new JsonObject();
                labelled.add(TYPE_FIELD_NAME, new JsonPrimitive(label));
                for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                    labelled.add(field.getKey(), field.getValue());
                }
                jsonElementAdapter.write(out, labelled);
            }

            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement element = jsonElementAdapter.read(in);
                if (element == null || element.isJsonNull()) {
                    return null;
                }
                if (!element.isJsonObject()) {
                    throw new JsonParseException("cannot deserialize " + requestedType.getName()
                            + " from " + element);
                }
                JsonElement labelElement = element.getAsJsonObject().remove(TYPE_FIELD_NAME);

                TypeAdapter<?> delegate;
                if (labelElement != null) {
                    String label = labelElement.getAsString();
                    delegate = labelToDelegate.get(label);
                    if (delegate == null) {
                        throw new JsonParseException("cannot deserialize " + mBaseType.getName()
                                + " subtype named " + label + "; did you forget to register a subtype?");
                    }
                } else if (requestedType != mBaseType) {
                    delegate = subtypeToDelegate.get(requestedType);
                } else {
                    throw new JsonParseException("cannot deserialize " + mBaseType.getName()
                            + " because it does not define a member named " + TYPE_FIELD_NAME);
                }

                Object result = delegate.fromJsonTree(element);
                if (!requestedType.isInstance(result)) {
                    throw new JsonParseException("cannot deserialize " + result.getClass().getName()
                            + " as " + requestedType.getName());
                }
                @SuppressWarnings("unchecked")
                R typed = (R) result;
                return typed;
            }
        }.nullSafe();
    }
}
