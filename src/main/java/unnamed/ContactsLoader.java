/*
 * Reads every phone-number row from the Android contacts provider, sorted by display name, and
 * folds the rows into one map per contact that carries a list of distinct numbers. The result is a
 * map with a "status" string and a "contacts" list. If the read permission is missing, or the
 * provider throws SecurityException, the status is "denied" and the list is empty. A null cursor
 * raises IllegalStateException, which is not caught here and reaches the caller.
 */
package unnamed;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Loads phone contacts when the read permission is granted.
 */
public abstract class ContactsLoader {

    public static Map<String, Object> loadContacts(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // The denied result has the same two keys as the authorized one, so callers can read
            // "contacts" in either case.
            return MapsKt.mapOf(
                    new Pair("status", "denied"),
                    new Pair("contacts", Collections.EMPTY_LIST)
            );
        }

        try {
            // Keyed by contact id. Insertion order follows the first usable row of each contact,
            // and rows arrive sorted by name, so the returned list stays in name order.
            LinkedHashMap<Object, Map<String, Object>> contactsByHandle = new LinkedHashMap<>();
            ContentResolver resolver = context.getContentResolver();

            // Rows are read by column index below (0 = contact id through 6 = thumbnail), so this
            // array's order must not change.
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
            };

            String sort = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            Cursor cursor = resolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    sort
            );
            if (cursor == null) {
                throw new IllegalStateException("Contacts provider unavailable");
            }

            try (cursor) {
                while (cursor.moveToNext()) {
                    String rawNumber = cursor.getString(3);
                    String normalizedPhone = rawNumber != null
                            ? PhoneNumbers.normalize(rawNumber)
                            : "";
                    // Rows with a null number, or one that normalizes to empty, are skipped. A
                    // contact with no usable number never appears in the result.
                    if (normalizedPhone.isEmpty()) continue;

                    long contactId = cursor.getLong(0);
                    Map<String, Object> row = contactsByHandle.get(contactId);
                    // Only a contact's first usable row supplies its name, lookup key and
                    // thumbnail. Later rows only add numbers.
                    if (row == null) {
                        String lookupKey = cursor.getString(1);
                        String name = cursor.getString(2);
                        if (name == null) name = normalizedPhone;

                        Map<String, Object> createdRow = new LinkedHashMap<>(MapsKt.mapCapacity(6));
                        // For example, contact 42 with no lookup key gets id -42 and identifier
                        // "android:42". A null display name falls back to the normalized number.
                        // "number" starts as the first usable number.
                        MapsKt.putAll(createdRow, new Pair[]{
                                new Pair("id", -contactId),
                                new Pair("identifier", "android:" + (lookupKey != null ? lookupKey : contactId)),
                                new Pair("firstName", name),
                                new Pair("lastName", ""),
                                new Pair("number", normalizedPhone),
                                new Pair("details", new ArrayList<Map<String, Object>>())
                        });

                        String thumbnail = cursor.getString(6);
                        if (thumbnail != null && !thumbnail.isEmpty()) {
                            try (InputStream stream = resolver.openInputStream(Uri.parse(thumbnail))) {
                                if (stream != null) {
                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[4096];
                                    while (outputStream.size() <= 256 * 1024) {
                                        int read = stream.read(buffer);
                                        if (read < 0) break;
                                        outputStream.write(buffer, 0, read);
                                    }
                                    int size = outputStream.size();
                                    if (size >= 1 && size <= 256 * 1024) {
                                        createdRow.put("image", outputStream.toByteArray());
                                    }
                                }
                            } catch (Throwable ignored) {
                                // The thumbnail is optional; any failure while reading it is ignored.
                            }
                        }

                        contactsByHandle.put(contactId, createdRow);
                        row = createdRow;
                    }

                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> details = (List<Map<String, Object>>) row.get("details");
                    // A super-primary row replaces "number" before the duplicate check, so this
                    // happens even when its number is already listed.
                    boolean isPrimary = cursor.getInt(5) != 0;
                    if (isPrimary) {
                        row.put("number", normalizedPhone);
                    }

                    // Numbers are compared after normalization, so two rows holding the same
                    // number in different formats become one detail, keeping the first row's label
                    // and primary flag.
                    boolean duplicate = false;
                    if (!details.isEmpty()) {
                        for (Map<String, Object> existing : details) {
                            if (Objects.equals(existing.get("value"), normalizedPhone)) {
                                duplicate = true;
                                break;
                            }
                        }
                    }
                    if (duplicate) continue;

                    int type = cursor.getInt(4);
                    // Mobile maps to 0, home to 1, work and work mobile to 2, and every other type
                    // to 7. "type" is always 0.
                    int label = switch (type) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> 1;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                             ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> 2;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> 0;
                        default -> 7;
                    };

                    details.add(MapsKt.mapOf(
                            new Pair("label", label),
                            new Pair("value", normalizedPhone),
                            new Pair("type", 0),
                            new Pair("primary", isPrimary)
                    ));
                }
            }

            return MapsKt.mapOf(
                    new Pair("status", "authorized"),
                    new Pair("contacts", CollectionsKt.toMutableList(contactsByHandle.values()))
            );
        } catch (SecurityException exception) {
            // The provider can still throw SecurityException after the permission check passes.
            // That case also reports "denied".
            return MapsKt.mapOf(
                    new Pair("status", "denied"),
                    new Pair("contacts", Collections.EMPTY_LIST)
            );
        }
    }
}
