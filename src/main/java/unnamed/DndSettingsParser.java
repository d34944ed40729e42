/*
 * Turns a JSON call-settings object into an IncomingPolicy and stops at the first invalid field by
 * calling Preconditions.reject. It checks the version and the auto-answer delay and route first,
 * then reads each entry of the rules array in order into a DndRule. Last, it checks the DND expiry
 * and builds the policy from the top-level flags and the parsed rules.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DndSettingsParser {
    /**
     * Missing keys fall back to defaults: version 1, delay 3, route "system". Any rule that is
     * broken goes to Preconditions.reject. A missing days, start or end in a rule makes getInt
     * throw JSONException.
     */
    public static IncomingPolicy parse(JSONObject json) throws JSONException {
        if (json.optInt("version", 1) != 1) {
            Preconditions.reject("Unsupported call settings version.");
            return null;
        }
        int delay = json.optInt("delay", 3);
        String route = json.optString("route", "system");
        // The delay must be in 0..30, so 31 fails. The route must exactly match one of the three
        // names, so a different letter case is rejected.
        if (delay < 0 || delay >= 31 || !SetsKt.setOf(new String[]{"system", "speaker", "headset"}).contains(route)) {
            Preconditions.reject("Invalid auto answer settings.");
            return null;
        }
        JSONArray rules = json.optJSONArray("rules");
        if (rules == null) {
            rules = new JSONArray();
        }
        // The count is checked before any rule is read, so 51 rules fail even if each one is
        // valid.
        if (rules.length() > 50) {
            Preconditions.reject("At most 50 DND rules are supported.");
            return null;
        }
        int ruleCount = rules.length();
        ArrayList parsedRules = new ArrayList(ruleCount);
        for (int i = 0; i < ruleCount; i++) {
            JSONObject rule = rules.getJSONObject(i);
            int mask = rule.getInt("days");
            int startAt = rule.getInt("start");
            int endAt = rule.getInt("end");
            boolean allDay = rule.optBoolean("allDay", true);
            String callers = rule.optString("callers", "all");
            JSONArray numbersArray = rule.optJSONArray("numbers");
            if (numbersArray == null) {
                numbersArray = new JSONArray();
            }
            // The mask must be in 1..127, that is, non-zero within seven bits, and start and end
            // must be minutes of a day in 0..1439. With allDay false, equal bounds such as 600 and
            // 600 are rejected. Because allDay defaults to true, a rule without that key accepts
            // equal bounds.
            if (!(1 <= mask && mask < 128 && startAt >= 0 && startAt < 1440 && endAt >= 0 && endAt < 1440 && (allDay || startAt != endAt))) {
                Preconditions.reject("Choose days and a valid time interval.");
                return null;
            }
            if (!SetsKt.setOf(new String[]{"all", "selected", "unknown"}).contains(callers)) {
                Preconditions.reject("Invalid caller rule.");
                return null;
            }
            if (numbersArray.length() > 100) {
                Preconditions.reject("Invalid caller rule.");
                return null;
            }
            int numberCount = numbersArray.length();
            ArrayList numbers = new ArrayList(numberCount);
            // Numbers are trimmed before they are validated, so an entry of only spaces becomes
            // empty and fails the length check below.
            for (int index = 0; index < numberCount; index++) {
                String number = numbersArray.getString(index);
                numbers.add(StringsKt.trim(number).toString());
            }
            for (int index = 0; index < numbers.size(); index++) {
                String number = (String) numbers.get(index);
                // Each trimmed number must be 1..256 characters long and contain no newline.
                if (number.length() <= 0 || number.length() > 256 || StringsKt.indexOf(number, '\n', 0, false) >= 0) {
                    Preconditions.reject("Invalid caller number.");
                    return null;
                }
            }
            // Only the selected mode needs numbers. For all or unknown, the list is still kept and
            // may be empty.
            if (Objects.equals(callers, "selected") && numbers.isEmpty()) {
                Preconditions.reject("Enter at least one caller number.");
                return null;
            }
            // A missing name yields an empty string from optString, which passes the 100-character
            // limit.
            String name = rule.optString("name");
            if (name.length() > 100) {
                Preconditions.reject("Failed requirement.");
                return null;
            }
            // A rule is enabled unless it sets enabled to false.
            parsedRules.add(new DndRule(name, rule.optBoolean("enabled", true), mask, startAt, endAt, allDay, Objects.requireNonNull(callers), numbers));
        }
        // A missing until becomes 0. Negative values fail, and any other value is stored
        // unchanged.
        long until = json.optLong("until", 0L);
        if (until < 0) {
            Preconditions.reject("Failed requirement.");
            return null;
        }
        // dnd, autoAnswer and headsetOnly default to false, while tone defaults to true.
        return new IncomingPolicy(json.optBoolean("dnd"), until, parsedRules, json.optBoolean("autoAnswer"), delay, Objects.requireNonNull(route), json.optBoolean("headsetOnly"), json.optBoolean("tone", true));
    }
}
