/*
 * Holds one do-not-disturb rule in final fields with value equality: equals and hashCode both
 * cover all eight fields, so two rules built from the same settings compare equal and hash alike
 * in sets or maps.
 */
package unnamed;

import java.util.List;

/**
 * One do-not-disturb rule: the days bit mask (bit 0 is Monday), start and end in minutes of the
 * day, the all-day flag, and which callers it covers ("all", "selected" with numbers, or
 * "unknown").
 */
public final class DndRule {
    public final String name;
    public final boolean enabled;
    public final int days;
    public final int start;
    public final int end;
    public final boolean allDay;
    public final String callers;
    /**
     * Compared with List.equals, so the same numbers in another order make a different rule.
     */
    public final List numbers;

    public DndRule(String name, boolean enabled, int days, int start, int end, boolean allDay, String callers, List numbers) {
        this.name = name;
        this.enabled = enabled;
        this.days = days;
        this.start = start;
        this.end = end;
        this.allDay = allDay;
        this.callers = callers;
        this.numbers = numbers;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof DndRule)) {
            return false;
        }
        DndRule other = (DndRule) that;
        // name, callers and numbers are dereferenced here and in hashCode, so none of them may be
        // null.
        return name.equals(other.name) && enabled == other.enabled && days == other.days && start == other.start
                && end == other.end && allDay == other.allDay && callers.equals(other.callers) && numbers.equals(other.numbers);
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order, multiplying by 31 before each addition, covering
        // exactly the fields equals compares.
        int result = name.hashCode();
        result = result * 31 + Boolean.hashCode(enabled);
        result = result * 31 + days;
        result = result * 31 + start;
        result = result * 31 + end;
        result = result * 31 + Boolean.hashCode(allDay);
        result = result * 31 + callers.hashCode();
        return result * 31 + numbers.hashCode();
    }
}
