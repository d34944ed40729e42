/*
 * Builds a static int table with one slot per entry returned by EnumHelpers.ordinalValues(3), and
 * sets slot 0 to 1.
 */
package unnamed;

public abstract class EnumSwitchMap {
    public static final int[] switchMap;

    static {
        int[] map = new int[EnumHelpers.ordinalValues(3).length];
        try {
            map[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        switchMap = map;
    }
}
