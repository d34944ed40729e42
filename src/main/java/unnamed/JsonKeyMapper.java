package unnamed;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Maps the keys of a JSON object's key iterator to String keys of that object, so that
 * CallResponseParser can look each one up again with JSONObject.get. kind 0 serves the
 * "mediaSecurity" object and kind 1 the "statistics" object of a call.
 */
public final class JsonKeyMapper implements Function1 {
    public final JSONObject object;
    public final int kind;

    public JsonKeyMapper(JSONObject object, int kind) {
        this.object = object;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object key) {
        return (String) key;
    }
}
