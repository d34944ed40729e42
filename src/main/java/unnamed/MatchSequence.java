/*
 * Wraps one regex match over an input and can step to the next match as a new MatchSequence. Each
 * step builds a fresh Matcher from the same pattern, so earlier MatchSequence objects keep their
 * own match state.
 */
package unnamed;

import java.util.List;
import java.util.regex.Matcher;

public final class MatchSequence {
    public MatchGroupList groups;
    public final Matcher matcher;
    public final CharSequence input;
    public final MatchResultGroups groupCollection;

    public MatchSequence(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
        this.groupCollection = new MatchResultGroups(this);
    }

    public final List getGroups() {
        // The group list is built on first request and then cached.
        if (this.groups == null) {
            this.groups = new MatchGroupList(this);
        }
        return this.groups;
    }

    public final MatchSequence nextMatch() {
        Matcher matcher = this.matcher;
        // an empty match advances by one so the search cannot stall
        int start = matcher.end() + (matcher.end() == matcher.start() ? 1 : 0);
        CharSequence input = this.input;
        // Example: an empty match at 4..4 in a 4-character input gives start 5, which exceeds the
        // length, so no further search is made.
        if (start <= input.length()) {
            Matcher next = matcher.pattern().matcher(input);
            if (!next.find(start)) {
                return null;
            }
            return new MatchSequence(next, input);
        }
        return null;
    }
}
