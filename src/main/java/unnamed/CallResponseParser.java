/*
 * Turns a JSON response into a list of call attribute maps, one for each entry of its "calls"
 * array, in array order. Each entry is read field by field with org.json's opt getters, so absent
 * fields become defaults rather than errors. Nested string arrays become lists, and nested objects
 * become insertion-ordered maps. The finished 35-key map can then be swapped for whatever an
 * optional CallMapper returns for the raw entry and that map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallResponseParser {
  /**
   * Throws JSONException when the response is not a JSON object, has no "calls" array, or holds an
   * element that is not an object; a null mapper keeps each map as built. For example
   * {"calls":[{"callId":"a"}]} yields one map with callId "a", accountId 0, observer false,
   * mergeState "idle" and empty lists and maps for the nested fields.
   */
  public static ArrayList parseCalls(String response, CallMapper mapper) throws JSONException {
    JSONArray callsArray = new JSONObject(response).getJSONArray("calls");
    int callCount = callsArray.length();
    ArrayList calls = new ArrayList(callCount);
    int i = 0;
    while (i < callCount) {
      JSONObject callJson = callsArray.getJSONObject(i);
      // Indexes 0 to 34 are each filled exactly once below; a new field needs a larger array and
      // its own unused index, or mapOf would receive an empty slot.
      Pair[] values = new Pair[35];
      values[0] = new Pair("callId", callJson.optString("callId"));
      values[1] = new Pair("accountId", callJson.optLong("accountId"));
      // The output key differs from the JSON key: remoteNumber is read from "callerNumber".
      values[2] = new Pair("remoteNumber", callJson.optString("callerNumber"));
      values[3] = new Pair("observer", callJson.optBoolean("observer"));
      values[4] = new Pair("profileId", callJson.optInt("profileId"));
      values[5] = new Pair("state", callJson.optInt("state"));
      values[6] = new Pair("statusCode", callJson.optInt("statusCode"));
      values[7] = new Pair("holdFailureSequence", callJson.optLong("holdFailureSequence"));
      values[8] = new Pair("transferFailureSequence", callJson.optLong("transferFailureSequence"));
      values[9] = new Pair("transferFailureStatusCode", callJson.optInt("transferFailureStatusCode"));
      values[10] = new Pair("answeredAtMs", callJson.optLong("answeredAtMs"));
      values[11] = new Pair("mergeFailureSequence", callJson.optLong("mergeFailureSequence"));
      // Other strings default to the empty string, but mergeState defaults to "idle" when absent.
      values[12] = new Pair("mergeState", callJson.optString("mergeState", "idle"));
      JSONArray mergeMissingArray = callJson.optJSONArray("mergeMissingCallIds");
      // A missing or non-array field gives a count of zero and so an empty list. The array is
      // looked up again for each element, and optString stores non-string elements in their text
      // form.
      int missingCount = mergeMissingArray != null ? mergeMissingArray.length() : 0;
      ArrayList mergeMissingIds = new ArrayList(missingCount);
      int missingIndex = 0;
      while (missingIndex < missingCount) {
        String missingId = callJson.optJSONArray("mergeMissingCallIds").optString(missingIndex);
        mergeMissingIds.add(missingId);
        missingIndex++;
      }
      values[13] = new Pair("mergeMissingCallIds", mergeMissingIds);
      values[14] = new Pair("activationFailureSequence", callJson.optLong("activationFailureSequence"));
      values[15] = new Pair("incoming", callJson.optBoolean("incoming"));
      values[16] = new Pair("remote", callJson.optString("remote"));
      values[17] = new Pair("microphoneMuted", callJson.optBoolean("microphoneMuted"));
      values[18] = new Pair("remoteHeld", callJson.optBoolean("remoteHeld"));
      values[19] = new Pair("parked", callJson.optBoolean("parked"));
      values[20] = new Pair("videoActive", callJson.optBoolean("videoActive"));
      values[21] = new Pair("videoOffered", callJson.optBoolean("videoOffered"));
      values[22] = new Pair("videoEnabled", callJson.optBoolean("videoEnabled"));
      values[23] = new Pair("autoSpeaker", callJson.optBoolean("autoSpeaker"));
      values[24] = new Pair("incomingVideoPending", callJson.optBoolean("incomingVideoPending"));
      values[25] = new Pair("incomingVideoSequence", callJson.optLong("incomingVideoSequence"));
      values[26] = new Pair("mediaId", callJson.optInt("mediaId"));
      // A missing or non-object field gives the shared immutable empty map. Otherwise each key is
      // passed through JsonKeyMapper, and the result must be a String naming an existing entry,
      // since it is cast and then looked up with get, which throws JSONException for an absent
      // key. Values stay as org.json returned them, in key iteration order.
      JSONObject mediaSecurityJson = callJson.optJSONObject("mediaSecurity");
      Map mediaSecurity;
      if (mediaSecurityJson != null) {
        Iterator<String> keyIterator = mediaSecurityJson.keys();
        Sequence mappedKeys = SequencesKt.map(
                SequencesKt.asSequence(keyIterator),
                new JsonKeyMapper(mediaSecurityJson, 0));
        mediaSecurity = new LinkedHashMap();
        Iterator keys = mappedKeys.iterator();
        while (keys.hasNext()) {
          Object key = keys.next();
          mediaSecurity.put(key, mediaSecurityJson.get((String) key));
        }
      } else {
        mediaSecurity = Collections.EMPTY_MAP;
      }
      values[27] = new Pair("mediaSecurity", mediaSecurity);
      // Built the same way as mediaSecurity, with JsonKeyMapper constructed with 1 instead of 0.
      JSONObject statisticsJson = callJson.optJSONObject("statistics");
      Map statsMap;
      if (statisticsJson != null) {
        Iterator<String> statKeyIterator = statisticsJson.keys();
        Sequence mappedStatKeys = SequencesKt.map(
                SequencesKt.asSequence(statKeyIterator),
                new JsonKeyMapper(statisticsJson, 1));
        statsMap = new LinkedHashMap();
        Iterator statKeys = mappedStatKeys.iterator();
        while (statKeys.hasNext()) {
          Object stat = statKeys.next();
          statsMap.put(stat, statisticsJson.get((String) stat));
        }
      } else {
        statsMap = Collections.EMPTY_MAP;
      }
      values[28] = new Pair("statistics", statsMap);
      values[29] = new Pair("recording", callJson.optBoolean("recording"));
      values[30] = new Pair("conference", callJson.optBoolean("conference"));
      values[31] = new Pair("hostedConference", callJson.optBoolean("hostedConference"));
      values[32] = new Pair("conferenceParticipant", callJson.optBoolean("conferenceParticipant"));
      // conferenceCallIds here and participants below follow the mergeMissingCallIds pattern, so a
      // missing array becomes an empty list.
      JSONArray conferenceCallIdArray = callJson.optJSONArray("conferenceCallIds");
      int callIdCount = conferenceCallIdArray != null ? conferenceCallIdArray.length() : 0;
      ArrayList conferenceCallIds = new ArrayList(callIdCount);
      int conferenceIndex = 0;
      while (conferenceIndex < callIdCount) {
        String conferenceCallId = callJson.optJSONArray("conferenceCallIds").optString(conferenceIndex);
        conferenceCallIds.add(conferenceCallId);
        conferenceIndex++;
      }
      values[33] = new Pair("conferenceCallIds", conferenceCallIds);
      JSONArray participantsArray = callJson.optJSONArray("participants");
      int participantCount = participantsArray != null ? participantsArray.length() : 0;
      ArrayList participants = new ArrayList(participantCount);
      int participantIndex = 0;
      while (participantIndex < participantCount) {
        String participant = callJson.optJSONArray("participants").optString(participantIndex);
        participants.add(participant);
        participantIndex++;
      }
      values[34] = new Pair("participants", participants);
      // mapOf keeps the slot order as the map's iteration order.
      Map attributes = MapsKt.mapOf(values);
      // The mapper gets the raw entry and the built map, and its result replaces the map in the
      // output, so it must be a Map or the cast throws.
      if (mapper != null) {
        attributes = (Map) mapper.apply(callJson, attributes);
      }
      calls.add(attributes);
      i++;
    }
    return calls;
  }

}
