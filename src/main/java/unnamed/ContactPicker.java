package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;

import co.jalrizo.sessioncloud.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Opens the system contact editor to add a device contact. The answer, true when the contact was
 * saved, is sent from MainActivity.onActivityResult under request code 7202.
 */
public final class ContactPicker {
    public final MainActivity activity;
    public MethodChannel.Result pendingResult;

    public ContactPicker(MainActivity activity) {
        this.activity = activity;
    }

    public final void pick(MethodChannel.Result result) {
        if (pendingResult != null) {
            result.error("contact_busy", "Another contact request is active.", null);
            return;
        }
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra("finishActivityOnSaveCompleted", true);
        pendingResult = result;
        try {
            activity.startActivityForResult(intent, 7202);
        } catch (ActivityNotFoundException e) {
            // No contacts app: nothing can be added.
            pendingResult = null;
            result.success(false);
        }
    }
}
