package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps the phone numbers of the address book as rows of one SQLite table whose
 * columns carry the ContactsContract.CommonDataKinds.Phone names, and answers queries of
 * Phone.CONTENT_URI over them with the caller's projection, selection and order (SQLite has no
 * LOCALIZED collation; NOCASE stands in for it). insert(Phone.CONTENT_URI, values) adds a number;
 * a new display name gets the next contact id and its lookup key.
 */
public final class ContactsProviderStandIn extends ContentProvider {
    private static final String TABLE = "phone";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " lookup TEXT, display_name TEXT, data1 TEXT, data2 INTEGER, is_super_primary INTEGER DEFAULT 0,"
                + " photo_thumb_uri TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            return null;
        }
        String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        return db.query(TABLE, projection, selection, selectionArgs, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        String name = row.getAsString(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (!row.containsKey(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) {
            long contactId;
            try (Cursor existing = db.rawQuery("SELECT contact_id FROM " + TABLE + " WHERE display_name = ?",
                    new String[]{name == null ? "" : name})) {
                if (existing.moveToFirst()) {
                    contactId = existing.getLong(0);
                } else {
                    try (Cursor max = db.rawQuery("SELECT IFNULL(MAX(contact_id), 0) + 1 FROM " + TABLE, null)) {
                        max.moveToFirst();
                        contactId = max.getLong(0);
                    }
                }
            }
            row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
        }
        if (!row.containsKey(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY)) {
            row.put(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    "lookup" + row.getAsLong(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        }
        long id = db.insert(TABLE, null, row);
        return id < 0 ? null : Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public String getType(Uri uri) {
        return uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                ? ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                ? db.delete(TABLE, selection, selectionArgs) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                ? db.update(TABLE, values, selection, selectionArgs) : 0;
    }
}
