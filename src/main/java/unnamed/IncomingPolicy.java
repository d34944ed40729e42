/*
 * Immutable incoming-call settings: a do-not-disturb switch with an optional end time, a list of
 * DndRule schedules, and auto-answer, delay, route, headset and tone options. toJson writes them
 * to a versioned JSON object with the rules as a nested array. rejectsCallAt checks the
 * do-not-disturb switch first. It then walks the rules in order, testing each for weekday, time
 * window and caller, and stops at the first match. equals, hashCode and toString cover all eight
 * fields, and the no-argument constructor supplies defaults.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IncomingPolicy {
    public final boolean dndEnabled;
    /**
     * Epoch milliseconds compared with the calendar's time in rejectsCallAt; 0 means
     * do-not-disturb has no end.
     */
    public final long dndUntil;
    /**
     * Checked in list order by rejectsCallAt; must not be null, since rejectsCallAt and hashCode
     * dereference it.
     */
    public final List<DndRule> dndRules;
    public final boolean autoAnswer;
    public final int delay;
    public final String route;
    public final boolean requireHeadset;
    public final boolean tone;

    /**
     * The rules list is assigned as passed, so the policy shares it with the caller; route must
     * also be non-null for hashCode.
     */
    public IncomingPolicy(boolean dnd, long until, List rules, boolean autoAnswer, int delay, String route, boolean headsetOnly, boolean tone) {
        this.dndEnabled = dnd;
        this.dndUntil = until;
        this.dndRules = rules;
        this.autoAnswer = autoAnswer;
        this.delay = delay;
        this.route = route;
        this.requireHeadset = headsetOnly;
        this.tone = tone;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("version", 1)
                .put("dnd", this.dndEnabled)
                .put("until", this.dndUntil);
        // Rules are further serialized here.
        Iterable rules = this.dndRules;
        // Presized to the rule count when rules is a Collection, otherwise to 10.
        Collection ruleJsons = new ArrayList(CollectionsKt.collectionSizeOrDefault(rules, 10));
        Iterator iterator = rules.iterator();
        while (iterator.hasNext()) {
            // Each rule becomes an object with eight keys, with its numbers wrapped in a
            // JSONArray.
            DndRule rule = (DndRule)iterator.next();
            // DND rule to JSON.
            JSONObject ruleJson = new JSONObject()
                    .put("name", rule.name)
                    .put("enabled", rule.enabled)
                    .put("days", rule.days)
                    .put("start", rule.start)
                    .put("end", rule.end)
                    .put("allDay", rule.allDay)
                    .put("callers", rule.callers)
                    .put("numbers", new JSONArray(rule.numbers));

            ruleJsons.add(ruleJson);
        }
        // Some keys differ from the field names: dndEnabled is written as "dnd", dndUntil as
        // "until" and requireHeadset as "headsetOnly", after a fixed "version" of 1.
        return json
                .put("rules", new JSONArray(ruleJsons))
                .put("autoAnswer", this.autoAnswer)
                .put("delay", this.delay)
                .put("route", this.route)
                .put("headsetOnly", this.requireHeadset)
                .put("tone", this.tone);
    }

    // Returns true while do-not-disturb is on and has not expired, or when an enabled
    // rule covers the given time and its callers setting matches the number.
    public final boolean rejectsCallAt(Calendar calendar, String number, Function0 callerKnown) {
        // callerKnown is invoked only for a rule with callers "unknown" that already matches day
        // and time, so it may run zero or several times per call.
        boolean result;
        // Do-not-disturb is on with no end time, or its end time has not been reached.
        if (dndEnabled && ((dndUntil == 0L) || (calendar.getTimeInMillis() < dndUntil))) {
            // Example: with dndUntil 1000, a time of 999 ms rejects here, while 1000 falls through
            // to the rules even though dndEnabled is true.
            result = true;
        } else {
            List rules = this.dndRules;

            // Otherwise one of the rules has to match; without rules nothing matches.
            result = false;
            if (!rules.isEmpty()) {
                Iterator iterator = rules.iterator();
                while (iterator.hasNext()) {
                    DndRule rule = (DndRule)iterator.next();
                    boolean checkDayEnabled;
                    // Minutes since midnight.
                    int hourMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
                    // Example: 22:30 gives 22 * 60 + 30 = 1350. DAY_OF_WEEK Monday (2) maps to (5
                    // + 2) % 7 = 0 and Sunday (1) maps to 6.
                    int minutes = calendar.get(Calendar.MINUTE) + hourMinutes;
                    // Calendar counts Sunday as 1 and Saturday as 7.
                    int dayOfWeekZeroIndex = (5 + calendar.get(Calendar.DAY_OF_WEEK)) % 7;// 0 is Monday, 6 is Sunday.

                    // Before the end of an overnight range, the previous day's bit applies.
                    if ((!rule.allDay) && (rule.start > rule.end)) {
                        // Example: a rule from 1320 (22:00) to 360 (06:00), checked at 01:00 on
                        // Tuesday (60 < 360), moves index 1 back to Monday's 0, because the window
                        // opened the evening before; Monday wraps to Sunday, (6 + 0) % 7 = 6.
                        if (minutes < rule.end) {
                            dayOfWeekZeroIndex =  (6 + dayOfWeekZeroIndex) % 7;
                        }
                    }

                    // 0 is Monday.
                    int dayBit = 1 << dayOfWeekZeroIndex;
                    // Disabled rules never match.
                    if (rule.enabled && (rule.days & dayBit) != 0) {
                        // days is a weekday bitmask, bit 0 Monday through bit 6 Sunday, so 31
                        // selects Monday to Friday.
                        checkDayEnabled = true;
                    } else {
                        checkDayEnabled = false;
                    }

                    boolean checkDayTime = false;
                    if (checkDayEnabled) {
                        if (rule.allDay) {
                            checkDayTime = true;
                        } else {
                            // A same-day window is half-open, start inclusive and end exclusive:
                            // 540 to 1020 matches 540 but not 1020.
                            if (rule.start < rule.end) {
                                if (minutes < rule.end && rule.start <= minutes) {
                                    checkDayTime = true;
                                }
                            } else if ((minutes >= rule.start) || minutes < rule.end) {
                                // An overnight window such as 1320 to 360 matches from 22:00 up to
                                // 06:00. When start equals end this test holds for every minute,
                                // so the rule covers the whole day without any day shift.
                                checkDayTime = true;
                            }
                        }
                    }

                    // The checks for callers.
                    boolean checkCallers = false;
                    if (checkDayTime) {
                        // Recall, there are the following rules for callers: unknown, selected, or anybody.
                        if (rule.callers.equals("selected")) {
                            // Stored numbers and the incoming number both pass through
                            // PhoneNumbers.normalize and must then be equal as strings.
                            Collection theirNumbers = new ArrayList(CollectionsKt.collectionSizeOrDefault(rule.numbers, 10));
                            for (Object numberObj : rule.numbers) {
                                String normalized = PhoneNumbers.normalize((String)numberObj);
                                theirNumbers.add(normalized);
                            }
                            checkCallers = theirNumbers.contains(PhoneNumbers.normalize(number));
                        } else if (rule.callers.equals("unknown")) {
                            // The result is unboxed to boolean; a known caller does not match this
                            // rule.
                            boolean known = (Boolean)callerKnown.invoke();
                            // "unknown" matches only when invoke() reports false.
                            if (!known) {
                                checkCallers = true;
                            }
                        }
                        else {// Anybody.
                            // Any callers value other than "selected" or "unknown" matches every
                            // caller, not only "anybody".
                            checkCallers = true;
                        }
                    }

                    if (checkCallers) {
                        result = true;
                        // The first matching rule decides; later rules are not evaluated.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compares all eight fields; rules and route go through Objects.equals, so list equality
     * decides on the rules.
     */
    @Override
    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (!(that instanceof IncomingPolicy)) {
            return false;
        } else {
            IncomingPolicy other = (IncomingPolicy)that;
            if (this.dndEnabled != other.dndEnabled) {
                return false;
            } else if (this.dndUntil != other.dndUntil) {
                return false;
            } else if (!Objects.equals(this.dndRules, other.dndRules)) {
                return false;
            } else if (this.autoAnswer != other.autoAnswer) {
                return false;
            } else if (this.delay != other.delay) {
                return false;
            } else if (!Objects.equals(this.route, other.route)) {
                return false;
            } else if (this.requireHeadset != other.requireHeadset) {
                return false;
            } else {
                return this.tone == other.tone;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Combines the same eight fields as equals with multiplier 31, so equal policies hash
        // equally.
        int result = Boolean.hashCode(this.dndEnabled);
        result = result *31 + Long.hashCode(this.dndUntil);
        result = result *31 + this.dndRules.hashCode();
        result = result *31 + Boolean.hashCode(this.autoAnswer);
        result = result *31 + Integer.hashCode(this.delay);
        result = result *31 + this.route.hashCode();
        result = result *31 + Boolean.hashCode(this.requireHeadset);
        return result *31 + Boolean.hashCode(this.tone);
    }

    @Override
    public final String toString() {
        return "IncomingPolicy(dndEnabled=" + this.dndEnabled + ", dndUntil=" + this.dndUntil + ", dndRules=" + this.dndRules + ", autoAnswer=" + this.autoAnswer + ", delay=" + this.delay + ", route=" + this.route + ", requireHeadset=" + this.requireHeadset + ", tone=" + this.tone + ")";
    }

    // Defaults used for the DND policy settings.
    public IncomingPolicy() {
        // Do-not-disturb off with no end time, no rules, auto-answer off, delay 3, route "system",
        // no headset requirement and tone on.
        this(false, 0L, Collections.EMPTY_LIST, false, 3, "system", false, true);
    }
}
