/*
 * Seeds the device address book for Robolectric tests. On first use, or when given a different
 * Application, it registers ContactsProviderStandIn under the contacts authority. Each call then
 * inserts one mobile phone row with the given display name and number.
 */
package co.jalrizo.sessioncloud.main;

import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;

import contactsprovider.ContactsProviderStandIn;

import org.robolectric.Robolectric;

/** The phone's address book: the contacts provider stand-in, set up on first use. */
final class DeviceContacts {
    private static ContactsProviderStandIn provider;
    private static Application owner;

    private DeviceContacts() {
    }

    static void add(Application app, String name, String number) {
        // Robolectric builds a new Application for each test, so comparing the owner registers the
        // provider again in each test while reusing it within one.
        if (provider == null || owner != app) {
            provider = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
            owner = app;
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }
}
