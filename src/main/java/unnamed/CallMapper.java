package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * Post-processing step of CallResponseParser.parseCalls: receives each call's raw JSON and the
 * attribute map built from it, and returns the map to keep for that call.
 */
public interface CallMapper {
    Object apply(JSONObject call, Map attributes);
}
