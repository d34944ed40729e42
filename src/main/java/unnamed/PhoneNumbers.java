package unnamed;

import android.telephony.PhoneNumberUtils;

/** Phone numbers in the form they are compared in. */
public final class PhoneNumbers {

    private PhoneNumbers() {
    }

    /**
     * The number with keypad letters turned into digits and every character but digits and a
     * leading '+' removed; "" for null or empty.
     */
    public static String normalize(String number) {
        return PhoneNumberUtils.normalizeNumber(number);
    }
}
