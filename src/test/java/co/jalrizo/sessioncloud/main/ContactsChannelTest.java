/*
 * Exercises the contact channel methods through ChannelDriver under Robolectric. The first test
 * saves, groups and deletes a contact in the engine and checks which arguments are refused. The
 * second test seeds the phone's address book with DeviceContacts, grants READ_CONTACTS between two
 * reads, and drives the contact editor round trip. Later calls in each test depend on what earlier
 * calls in the same test did.
 */
package co.jalrizo.sessioncloud.main;

import static co.jalrizo.sessioncloud.main.CallChannelTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsChannelTest {
    /** J6: contacts and groups in the engine; bad group ids are refused. */
    @Test
    public void contactsAndGroups() {
        ChannelDriver d = new ChannelDriver();
        // The reply value is the new contact's id, and the group and delete calls below refer to
        // the contact as 1.
        assertEquals(1, d.call("saveContact", map("firstName", "Bob", "lastName", "Builder", "number", "+15550001111")).value);
        // A name with spaces around it is accepted, while a name made only of spaces is refused
        // with invalid_arguments.
        assertEquals(1, d.call("saveGroup", map("name", " Friends ")).value);
        assertEquals("invalid_arguments", d.call("saveGroup", map("name", "  ")).code);
        assertTrue(d.call("setContactGroups", map("id", 1, "groups", Arrays.asList("1"))).isSuccess());
        // A group id containing a comma is refused, whereas the plain id "1" above was accepted.
        assertEquals("invalid_arguments", d.call("setContactGroups", map("id", 1, "groups", Arrays.asList("a,b"))).code);
        assertTrue(d.call("deleteGroup", 1).isSuccess());
        assertTrue(d.call("deleteContact", 1).isSuccess());
        // Deleting the same contact a second time fails, so a missing id is reported rather than
        // ignored.
        assertEquals("contact_delete_failed", d.call("deleteContact", 1).code);
    }

    /** J6: the phone's contacts through ContactsLoader (denied, then read); the picker answers from result 7202. */
    @Test
    @SuppressWarnings("unchecked")
    public void deviceContactsAndPicker() {
        ChannelDriver d = new ChannelDriver();
        DeviceContacts.add(d.activity.getApplication(), "Alice Example", "+1 555 123 0001");
        // Without READ_CONTACTS the call still answers, and its status reads denied.
        assertEquals("denied", d.call("deviceContacts", null).map().get("status"));
        shadowOf(d.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Map<String, Object> loaded = d.call("deviceContacts", null).map();
        assertEquals("authorized", loaded.get("status"));
        List<Map<String, Object>> contacts = (List<Map<String, Object>>) loaded.get("contacts");
        assertEquals(1, contacts.size());
        assertEquals("Alice Example", contacts.get(0).get("firstName"));
        // The number comes back with its spaces removed: "+1 555 123 0001" becomes "+15551230001".
        assertEquals("+15551230001", contacts.get(0).get("number"));

        // send returns without waiting, so the picker can be answered later; idle lets the main
        // looper start the editor activity.
        ChannelDriver.Pending pick = d.send("addDeviceContact", null);
        ChannelDriver.idle();
        ShadowActivity.IntentForResult editor = shadowOf(d.activity).getNextStartedActivityForResult();
        assertEquals(7202, editor.requestCode);
        assertEquals(ContactsContract.Intents.Insert.ACTION, editor.intent.getAction());
        // While the editor result is outstanding, a second request is refused with contact_busy.
        assertEquals("contact_busy", d.call("addDeviceContact", null).code);
        shadowOf(d.activity).receiveResult(editor.intent, Activity.RESULT_OK, null);
        // A RESULT_OK from the editor completes the first request with true.
        assertEquals(true, d.await(pick).value);
    }
}
