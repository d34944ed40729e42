/*
 * Builds a message from a result code; for example, 0 gives "activity with result code: 0
 * indicating not RESULT_OK".
 */
package unnamed;

public abstract class ResultCodeDescriptions {
    public static String describeResultCode(int resultCode) {
        StringBuilder message = new StringBuilder();
        message.append("activity with result code: ");
        message.append(resultCode);
        message.append(" indicating not RESULT_OK");
        return message.toString();
    }
}
