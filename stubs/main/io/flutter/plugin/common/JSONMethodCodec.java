// Stand-in for Flutter's JSONMethodCodec (not the real engine).
package io.flutter.plugin.common;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * UTF-8 JSON method calls {"method", "args"} and envelopes [result] / [code, message, details].
 * Decoded objects are LinkedHashMap, arrays ArrayList, numbers Integer/Long/Double.
 */
public final class JSONMethodCodec {

    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    public ByteBuffer encodeMethodCall(MethodCall call) {
        try {
            return encode(new JSONObject().put("method", call.method).put("args", wrap(call.arguments)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        // A message that is not a JSON object fails with ClassCastException here, where Flutter's
        // codec throws IllegalArgumentException for an invalid method call.
        Map<?, ?> map = (Map<?, ?>) decode(message);
        return new MethodCall((String) map.get("method"), map.get("args"));
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(new JSONArray().put(wrap(result)));
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return encode(new JSONArray().put(code).put(wrap(message)).put(wrap(details)));
    }

    public Object decodeEnvelope(ByteBuffer envelope) {
        List<?> list = (List<?>) decode(envelope);
        if (list.size() == 1) {
            return list.get(0);
        }
        if (list.size() == 3 && list.get(0) instanceof String) {
            // Only the code is type-checked, so a message that is not a string gives
            // ClassCastException instead of the IllegalArgumentException Flutter's codec throws
            // for a malformed envelope.
            throw new FlutterException((String) list.get(0), (String) list.get(1), list.get(2));
        }
        throw new IllegalArgumentException("Invalid envelope: " + list);
    }

    private static ByteBuffer encode(Object json) {
        return ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Object decode(ByteBuffer buffer) {
        // A null buffer throws NullPointerException here, while Flutter's JSON message codec
        // decodes null to null.
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        try {
            // org.json gives Integer for integral literals that fit, else Long; Double otherwise.
            return unwrap(new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object unwrap(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    private static Object wrap(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map<?, ?> map) {
            JSONObject object = new JSONObject();
            try {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return object;
        }
        if (value instanceof Collection<?> collection) {
            JSONArray array = new JSONArray();
            for (Object item : collection) {
                array.put(wrap(item));
            }
            return array;
        }
        if (value instanceof byte[] bytes) {
            JSONArray array = new JSONArray();
            for (byte b : bytes) {
                array.put(b & 0xFF);
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(wrap(Array.get(value, i)));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }
}
