/*
 * Parses a JSON array string into a list of distinct lowercase domain names in first-seen order.
 * Text longer than 16384 characters, or an array of more than 16 entries, goes to
 * Preconditions.reject. Invalid JSON throws JSONException. Entries that are not strings, or that
 * fail the domain rules, are dropped without error.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;

public final class DomainListParser {
    /** Parses a JSON array of host names, keeping the distinct valid lowercase domains. */
    public static List parseDomains(String json) throws JSONException {
        if (json.length() <= 16384) {
            JSONArray array = new JSONArray(json);
            if (array.length() <= 16) {
                IntProgression indices = RangesKt.until(0, array.length());
                ArrayList domains = new ArrayList();
                IntIterator it = indices.iterator();
                while (it.hasNext()) {
                    // opt yields the raw element; any non-string, such as a number or nested
                    // object, is skipped.
                    Object entry = array.opt(it.nextInt());
                    String name = entry instanceof String ? (String) entry : null;
                    String domain = null;
                    if (name != null) {
                        // The root locale keeps lowercasing independent of device language. A name
                        // must be at most 253 chars and contain a dot.
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        if (lowerName.length() <= 253 && StringsKt.indexOf(lowerName, '.', 0, false) >= 0) {
                            domain = lowerName;
                            // Each label must be 1 to 63 letters, digits or hyphens, and may not
                            // start or end with a hyphen. Empty labels, as in "a..b" or a trailing
                            // dot, fail the pattern and drop the whole name.
                            List labels = StringsKt.split(lowerName, new char[]{'.'}, false, 0);
                            if (!labels.isEmpty()) {
                                Iterator labelIterator = labels.iterator();
                                while (labelIterator.hasNext()) {
                                    String label = (String) labelIterator.next();
                                    Pattern labelPattern = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
                                    if (!labelPattern.matcher(label).matches()) {
                                        domain = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (domain != null) {
                        domains.add(domain);
                    }
                }
                // LinkedHashSet removes duplicates while keeping the first occurrence. For
                // example, ["A.com", "a.com", "x"] becomes ["a.com"].
                return CollectionsKt.optimizeReadOnlyList(CollectionsKt.toMutableList(new LinkedHashSet(domains)));
            }
        }
        // Reached only when a size limit is exceeded; null is returned only if reject returns.
        Preconditions.reject("Failed requirement.");
        return null;
    }
}
