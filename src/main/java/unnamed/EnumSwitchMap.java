package unnamed;

public abstract class EnumSwitchMap {
    public static final int[] switchMap;

    static {
        int[] iArr = new int[EnumHelpers.ordinalValues(3).length];
        try {
            iArr[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        switchMap = iArr;
    }
}
