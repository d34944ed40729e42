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
        // Input longer than 16384 chars, or an array of more than 16 entries, is rejected as a
        // whole rather than trimmed.
        if (json.length() <= 16384) {
            JSONArray jSONArray = new JSONArray(json);
            if (jSONArray.length() <= 16) {
                IntProgression intRange = RangesKt.until(0, jSONArray.length());
                ArrayList arrayList = new ArrayList();
                IntIterator it = intRange.iterator();
                while (it.hasNext()) {
                    Object objOpt = jSONArray.opt(it.nextInt());
                    // Non-string entries are skipped without error.
                    String str = objOpt instanceof String ? (String) objOpt : null;
                    String strValidate = null;
                    if (str != null) {
                        // The root locale keeps lowercasing independent of device language. A name
                        // must be at most 253 chars and contain a dot.
                        String strLowerCase = str.toLowerCase(Locale.ROOT);
                        strLowerCase.getClass();
                        if (strLowerCase.length() <= 253 && StringsKt.indexOf(strLowerCase, '.', 0, false) >= 0) {
                            strValidate = strLowerCase;
                            List listSplit = StringsKt.split(strLowerCase, new char[]{'.'}, false, 0);
                            if (!listSplit.isEmpty()) {
                                Iterator it2 = listSplit.iterator();
                                while (it2.hasNext()) {
                                    String str2 = (String) it2.next();
                                    // Each label must be 1 to 63 chars of a-z, 0-9 or hyphen, with
                                    // no hyphen at either end. One bad label drops the whole name.
                                    Pattern patternCompile = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");
                                    patternCompile.getClass();
                                    str2.getClass();
                                    if (!patternCompile.matcher(str2).matches()) {
                                        strValidate = null;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (strValidate != null) {
                        arrayList.add(strValidate);
                    }
                }
                // Duplicates are removed, keeping first-seen order.
                return CollectionsKt.optimizeReadOnlyList(CollectionsKt.toMutableList(new LinkedHashSet(arrayList)));
            }
        }
        Preconditions.reject("Failed requirement.");
        return null;
    }
}
