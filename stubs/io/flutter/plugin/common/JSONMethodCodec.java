package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for io.flutter.plugin.common.JSONMethodCodec (the Flutter embedding is not available):
 * a success reply is the JSON array [result], an error reply [code, message, details], UTF-8.
 */
public final class JSONMethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(new JSONArray().put(wrap(result)));
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(new JSONArray().put(wrap(errorCode)).put(wrap(errorMessage)).put(wrap(errorDetails)));
    }

    private static Object wrap(Object value) {
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }

    private static ByteBuffer encode(JSONArray envelope) {
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }
}
