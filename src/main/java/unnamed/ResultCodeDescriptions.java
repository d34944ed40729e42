package unnamed;

public abstract class ResultCodeDescriptions {
    public static String describeResultCode(int i) {
        StringBuilder s = new StringBuilder();
        s.append("activity with result code: ");
        s.append(i);
        s.append(" indicating not RESULT_OK");
        return s.toString();
    }
}
