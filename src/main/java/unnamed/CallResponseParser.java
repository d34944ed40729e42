package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallResponseParser {
  /**
   * Builds one attribute map per element of the required "calls" array; a missing "calls" or a
   * non-object element throws JSONException. Absent fields fall back to opt defaults: 0, false or
   * an empty string.
   */
  public static ArrayList parseCalls(String response, CallMapper mapper) throws JSONException {
    JSONArray callsArray = new JSONObject(response).getJSONArray("calls");
    int callCount = callsArray.length();
    ArrayList calls = new ArrayList(callCount);
    int i = 0;
    while (i < callCount) {
      JSONObject callJson = callsArray.getJSONObject(i);
      // Size 35 matches indices 0 to 34; adding a field means growing both.
      NamedValue[] values = new NamedValue[35];
      values[0] = new NamedValue("callId", callJson.optString("callId"));
      values[1] = new NamedValue("accountId", callJson.optLong("accountId"));
      // The JSON key is "callerNumber" but the map key is "remoteNumber".
      values[2] = new NamedValue("remoteNumber", callJson.optString("callerNumber"));
      values[3] = new NamedValue("observer", callJson.optBoolean("observer"));
      values[4] = new NamedValue("profileId", callJson.optInt("profileId"));
      values[5] = new NamedValue("state", callJson.optInt("state"));
      values[6] = new NamedValue("statusCode", callJson.optInt("statusCode"));
      values[7] = new NamedValue("holdFailureSequence", callJson.optLong("holdFailureSequence"));
      values[8] = new NamedValue("transferFailureSequence", callJson.optLong("transferFailureSequence"));
      values[9] = new NamedValue("transferFailureStatusCode", callJson.optInt("transferFailureStatusCode"));
      values[10] = new NamedValue("answeredAtMs", callJson.optLong("answeredAtMs"));
      values[11] = new NamedValue("mergeFailureSequence", callJson.optLong("mergeFailureSequence"));
      // Defaults to "idle" rather than an empty string when absent.
      values[12] = new NamedValue("mergeState", callJson.optString("mergeState", "idle"));
      JSONArray mergeMissingArray = callJson.optJSONArray("mergeMissingCallIds");
      // An absent array yields an empty list, not null.
      int missingCount = mergeMissingArray != null ? mergeMissingArray.length() : 0;
      ArrayList mergeMissingIds = new ArrayList(missingCount);
      int i2 = 0;
      while (i2 < missingCount) {
        String strOptString = callJson.optJSONArray("mergeMissingCallIds").optString(i2);
        mergeMissingIds.add(strOptString);
        i2++;
      }
      values[13] = new NamedValue("mergeMissingCallIds", mergeMissingIds);
      values[14] = new NamedValue("activationFailureSequence", callJson.optLong("activationFailureSequence"));
      values[15] = new NamedValue("incoming", callJson.optBoolean("incoming"));
      values[16] = new NamedValue("remote", callJson.optString("remote"));
      values[17] = new NamedValue("microphoneMuted", callJson.optBoolean("microphoneMuted"));
      values[18] = new NamedValue("remoteHeld", callJson.optBoolean("remoteHeld"));
      values[19] = new NamedValue("parked", callJson.optBoolean("parked"));
      values[20] = new NamedValue("videoActive", callJson.optBoolean("videoActive"));
      values[21] = new NamedValue("videoOffered", callJson.optBoolean("videoOffered"));
      values[22] = new NamedValue("videoEnabled", callJson.optBoolean("videoEnabled"));
      values[23] = new NamedValue("autoSpeaker", callJson.optBoolean("autoSpeaker"));
      values[24] = new NamedValue("incomingVideoPending", callJson.optBoolean("incomingVideoPending"));
      values[25] = new NamedValue("incomingVideoSequence", callJson.optLong("incomingVideoSequence"));
      values[26] = new NamedValue("mediaId", callJson.optInt("mediaId"));
      JSONObject mediaSecurityJson = callJson.optJSONObject("mediaSecurity");
      Map links;
      if (mediaSecurityJson != null) {
        Iterator<String> it = mediaSecurityJson.keys();
        MappedSequence sequenceMap = new MappedSequence(
                IteratorSequences.of(it),
                new JsonKeyMapper(mediaSecurityJson, 0), 0);
        links = new LinkedHashMap();
        MappedSequenceIterator keys = new MappedSequenceIterator(sequenceMap);
        while (keys.hasNext()) {
          Object str = keys.next();
          // Each mapped key is cast to String and looked up again, so the mapper must yield keys
          // present in the object, or get throws JSONException.
          links.put(str, mediaSecurityJson.get((String) str));
        }
      } else {
        // An absent object maps to the shared empty map rather than a new one.
        links = EmptyMapHolder.INSTANCE;
      }
      values[27] = new NamedValue("mediaSecurity", links);
      JSONObject statisticsJson = callJson.optJSONObject("statistics");
      Map statsMap;
      if (statisticsJson != null) {
        Iterator<String> it2 = statisticsJson.keys();
        MappedSequence sequence3 = new MappedSequence(
                IteratorSequences.of(it2),
                new JsonKeyMapper(statisticsJson, 1), 0);
        statsMap = new LinkedHashMap();
        MappedSequenceIterator statKeys = new MappedSequenceIterator(sequence3);
        while (statKeys.hasNext()) {
          Object stat = statKeys.next();
          statsMap.put(stat, statisticsJson.get((String) stat));
        }
      } else {
        statsMap = EmptyMapHolder.INSTANCE;
      }
      values[28] = new NamedValue("statistics", statsMap);
      values[29] = new NamedValue("recording", callJson.optBoolean("recording"));
      values[30] = new NamedValue("conference", callJson.optBoolean("conference"));
      values[31] = new NamedValue("hostedConference", callJson.optBoolean("hostedConference"));
      values[32] = new NamedValue("conferenceParticipant", callJson.optBoolean("conferenceParticipant"));
      JSONArray conferenceCallIdArray = callJson.optJSONArray("conferenceCallIds");
      int callIdCount = conferenceCallIdArray != null ? conferenceCallIdArray.length() : 0;
      ArrayList conferenceCallIds = new ArrayList(callIdCount);
      int i4 = 0;
      while (i4 < callIdCount) {
        String strOptString2 = callJson.optJSONArray("conferenceCallIds").optString(i4);
        conferenceCallIds.add(strOptString2);
        i4++;
      }
      values[33] = new NamedValue("conferenceCallIds", conferenceCallIds);
      JSONArray participantsArray = callJson.optJSONArray("participants");
      int participantCount = participantsArray != null ? participantsArray.length() : 0;
      ArrayList participants = new ArrayList(participantCount);
      int i5 = 0;
      while (i5 < participantCount) {
        String strOptString3 = callJson.optJSONArray("participants").optString(i5);
        participants.add(strOptString3);
        i5++;
      }
      values[34] = new NamedValue("participants", participants);
      Map attributes = MapFactory.fromPairs(values);
      // With a mapper, its result replaces the built map; it also receives the raw call JSON.
      if (mapper != null) {
        attributes = (Map) mapper.apply(callJson, attributes);
      }
      calls.add(attributes);
      i++;
    }
    return calls;
  }

  public static final CborItem decodeCbor(CborReader reader) throws CborException {
    CborHeader cborHeaderReadHeader;
    try {
      cborHeaderReadHeader = reader.readHeader();
    } catch (IOException e) {
      throw new CborException(e);
    }
    // A null header is treated as an empty input stream.
    if (cborHeaderReadHeader == null) {
      throw new CborException("Parser being asked to parse an empty input stream");
    }
    try {
      // Major types are compared in header form (type << 5) as signed bytes.
      byte b = cborHeaderReadHeader.majorType;
      byte b2 = cborHeaderReadHeader.additionalInfo;
      if (b == 64) { // byte string
        reader.expectMajorType((byte) 64);
        byte[] bytes = reader.readBytes();
        int length = bytes.length;
        checkCborLength(b2, length);
        CborByteBuffer cborByteBufferWrap = CborByteBuffer.wrap(bytes, length);
        return new CborByteStringItem(cborByteBufferWrap);
      }
      if (b == 96) { // text string
        reader.expectMajorType((byte) 96);
        String strA = new String(reader.readBytes(), StandardCharsets.UTF_8);
        checkCborLength(b2, strA.length());
        return new CborTextItem(strA);
      }
      // Array header: 4 << 5 = 128, which is -128 as a signed byte; likewise map 5 << 5 = 160 is
      // -96, tag 192 is -64, simple 224 is -32.
      if (b == -128) { // array
        long arrayLength = reader.readArrayLength();
        // The length is capped before the array is allocated.
        if (arrayLength > 1000) {
          throw new CborException("Parser being asked to read a large CBOR array");
        }
        checkCborLength(b2, arrayLength);
        int i = (int) arrayLength;
        CborItem[] cborItemArr = new CborItem[i];
        for (int i2 = 0; i2 < i; i2++) {
          cborItemArr[i2] = decodeCbor(reader);
        }
        return new CborArrayItem(CborListFactory.create(cborItemArr));
      }
      if (b == -96) { // map
        long mapLength = reader.readMapLength();
        if (mapLength > 1000) {
          throw new CborException("Parser being asked to read a large CBOR map");
        }
        checkCborLength(b2, mapLength);
        int i3 = (int) mapLength;
        CborEntry[] cborEntryArr = new CborEntry[i3];
        CborItem cborItem = null;
        int i4 = 0;
        while (i4 < i3) {
          CborItem cborItemDecodeCbor = decodeCbor(reader);
          // Canonical form: each key must compare strictly greater than the previous one, checked
          // before its value is decoded, so equal keys fail here too.
          if (cborItem != null && cborItemDecodeCbor.compareTo(cborItem) <= 0) {
            throw new CanonicalException("Keys in CBOR Map not in strictly ascending natural order:\nPrevious key: " + cborItem + "\nCurrent key: " + cborItemDecodeCbor);
          }
          cborEntryArr[i4] = new CborEntry(cborItemDecodeCbor, 7, decodeCbor(reader));
          i4++;
          cborItem = cborItemDecodeCbor;
        }
        // TreeMap keeps the same natural ordering the keys were checked against.
        TreeMap treeMap = new TreeMap();
        for (CborEntry cborEntry : cborEntryArr) {
          CborItem cborItem2 = (CborItem) cborEntry.key;
          if (treeMap.containsKey(cborItem2)) {
            throw new CanonicalException("Attempted to add duplicate key to canonical CBOR Map.");
          }
          CborItem cborItem3 = (CborItem) cborEntry.key;
          CborItem value = (CborItem) cborEntry.value;
          treeMap.put(cborItem3, value);
        }
        return new CborMapItem(CanonicalMap.create(treeMap));
      }
      if (b == -64) { // tag
        throw new CborException("Tags are currently unsupported");
      }
      if (b == -32) { // simple value
        return new CborBooleanItem(reader.readBoolean());
      }
      if (b == 0 || b == 32) { // unsigned or negative integer
        long unsigned = reader.readUnsigned();
        // Non-positive values are checked as their complement, e.g. -25 as ~(-25) = 24, and 0 as
        // ~0 = -1.
        checkCborLength(b2, unsigned > 0 ? unsigned : ~unsigned);
        return new CborUnsignedItem(unsigned);
      }
      // Extracts the 3-bit major type, e.g. -32 >> 5 = -1, and -1 & 7 = 7.
      throw new CborException("Unidentifiable major type: " + (b >> 5 & 7));
    } catch (IOException e2) {
      throw new CborException(e2);
    } catch (RuntimeException e3) {
      throw new CborException(e3);
    }
  }

  /**
   * Checks that additional info 24 to 27, meaning 1, 2, 4 or 8 argument bytes follow, used the
   * shortest width: e.g. 200 under info 25 is reported because one byte fits it. Other info values
   * pass unchecked.
   */
  public static final void checkCborLength(byte b, long j) throws CanonicalException {
    switch (b) {
      case 24:
        if (j < 24) {
          CborChecks.reportNonCanonical(j, " after add info could have been represented in 0 additional bytes, but used 1");
        }
        break;
      case 25:
        if (j < 256) {
          CborChecks.reportNonCanonical(j, " after add info could have been represented in 0-1 additional bytes, but used 2");
        }
        break;
      case 26:
        if (j < 65536) {
          CborChecks.reportNonCanonical(j, " after add info could have been represented in 0-2 additional bytes, but used 4");
        }
        break;
      case 27:
        // 4294967296 is 2^32, the first value that needs eight bytes.
        if (j < 4294967296L) {
          CborChecks.reportNonCanonical(j, " after add info could have been represented in 0-4 additional bytes, but used 8");
        }
        break;
      default:
        break;
    }
  }

}
