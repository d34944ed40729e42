/*
 * Moves settings, accounts, call history, messages and favorites out of an older Android settings
 * database, where each value is a Java-serialized blob in one row, into a new SQLite file, and
 * raises files that were already migrated to schema version 2. migrate is the entry point: if the
 * target file exists it only calls upgradeDatabase; otherwise it reads the legacy row, decodes the
 * blobs through deserialize and fills a separate import file inside one transaction. Every row
 * goes through insertRow, which first calls addMissingColumns so that any key a table lacks
 * becomes a new column. toContentValues makes the reflective copies of legacy objects, while
 * normalizeCodecs, videoCodecsString, callTypeToCode and formatDate convert single values. The
 * import file takes the target's place only after its transaction commits and an integrity check
 * passes.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.jalrizo.corelib.CallDetail;
import co.jalrizo.corelib.CallSummary;
import co.jalrizo.corelib.CallType;
import co.jalrizo.corelib.Config;
import co.jalrizo.corelib.ImageInfo;
import co.jalrizo.corelib.MessageSummary;
import co.jalrizo.corelib.Profile;
import co.jalrizo.corelib.SerializablePair;
import co.jalrizo.corelib.TextMessage;
import co.jalrizo.corelib.UserPrefsSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class LegacySettingsMigrator {
    /** Fully qualified names of the legacy corelib classes. */
    public static final Set corelibClassAllowlist;
    /**
     * Fully qualified names of platform classes, including semaphore and synchronizer internals,
     * built once in the static initializer next to the corelib set.
     */
    public static final Set javaClassAllowlist;

    static {
        // Each of the twelve simple names gets the corelib package prefix; collectionSizeOrDefault
        // only sizes the list up front and falls back to 10 when the size is unknown.
        Iterable simpleNames = ArraysKt.toSet(new String[]{"Profile", "UserPrefsSettings", "CallSummary", "CallDetail", "MessageSummary", "TextMessage", "ImageInfo", "SerializablePair", "Config", "PushServer", "DialRule", "CallType"});
        ArrayList qualifiedNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(simpleNames, 10));
        Iterator nameIterator = simpleNames.iterator();
        while (nameIterator.hasNext()) {
            qualifiedNames.add("co.jalrizo.corelib." + nameIterator.next());
        }
        corelibClassAllowlist = CollectionsKt.toSet(qualifiedNames);
        // Listed by exact binary name, so nested classes appear with their $ separator, as Java
        // serialization records them.
        javaClassAllowlist = ArraysKt.toSet(new String[]{"java.util.ArrayList", "java.util.HashMap", "java.util.Date", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean", "java.lang.Number", "java.lang.Enum", "java.util.concurrent.Semaphore", "java.util.concurrent.Semaphore$Sync", "java.util.concurrent.Semaphore$NonfairSync", "java.util.concurrent.Semaphore$FairSync", "java.util.concurrent.locks.AbstractQueuedSynchronizer", "java.util.concurrent.locks.AbstractOwnableSynchronizer"});
    }

    /**
     * Builds a comma-separated audio codec list from enabled pairs or from a plain name list,
     * mapping legacy spellings to canonical names, dropping unknown names and duplicates, and
     * falling back to a full default list when nothing is left. For example, pairs (g711u, TRUE),
     * (opus, FALSE), (PCMU, TRUE) select g711u and PCMU, which both map to PCMU, so the result is
     * "PCMU".
     */
    public static String normalizeCodecs(ArrayList codecPairs, ArrayList codecList) {
        String codec;
        Iterable codecNames;
        // A non-null codecPairs wins over codecList even when no pair in it is enabled.
        if (codecPairs != null) {
            // Keeps only pairs whose second value equals Boolean.TRUE, so a null or FALSE flag
            // disables the codec.
            List selectedNameList = new ArrayList();
            for (Object obj : codecPairs) {
                if (Objects.equals(((SerializablePair) obj).second, Boolean.TRUE)) {
                    selectedNameList.add(obj);
                }
            }
            ArrayList names = new ArrayList();
            Iterator it = selectedNameList.iterator();
            while (it.hasNext()) {
                // A pair with a null name is dropped here rather than failing later at
                // toUpperCase.
                String name = ((SerializablePair) it.next()).first;
                if (name != null) {
                    names.add(name);
                }
            }
            codecNames = names;
        } else {
            codecNames = codecList;
            if (codecList == null) {
                // With neither input present the loop below adds nothing, so the default list is
                // returned.
                codecNames = Collections.EMPTY_LIST;
            }
        }
        ArrayList codecs = new ArrayList();
        for (String codecName : (Iterable<String>) codecNames) {
            // Upper-casing with Locale.ROOT makes the match case-insensitive and independent of
            // the device language.
            String upperName = codecName.toUpperCase(Locale.ROOT);
            // A string switch on hash codes, where each branch confirms the match with equals so
            // that a hash collision falls through to null.
            switch (upperName.hashCode()) {
                case 64934:
                    if (upperName.equals("AMR")) {
                        codec = "AMR";
                        break;
                    }
                    codec = null;
                    break;
                case 2169616:
                    if (upperName.equals("G722")) {
                        codec = "G722";
                        break;
                    }
                    codec = null;
                    break;
                case 2169623:
                    if (upperName.equals("G729")) {
                        codec = "G729";
                        break;
                    }
                    codec = null;
                    break;
                case 2249892:
                    if (upperName.equals("ILBC")) {
                        // Case is restored for output, so "ilbc" and "ILBC" both become "iLBC".
                        codec = "iLBC";
                        break;
                    }
                    codec = null;
                    break;
                case 2433087:
                    if (upperName.equals("OPUS")) {
                        codec = "Opus";
                        break;
                    }
                    codec = null;
                    break;
                case 2450119:
                    if (upperName.equals("PCMA")) {
                        codec = "PCMA";
                        break;
                    }
                    codec = null;
                    break;
                case 2450139:
                    if (upperName.equals("PCMU")) {
                        codec = "PCMU";
                        break;
                    }
                    codec = null;
                    break;
                case 67257169:
                    if (upperName.equals("G711A")) {
                        // G711A and PCMA are treated as the same codec, as are G711U and PCMU
                        // below.
                        codec = "PCMA";
                        break;
                    }
                    codec = null;
                    break;
                case 67257189:
                    if (upperName.equals("G711U")) {
                        codec = "PCMU";
                        break;
                    }
                    codec = null;
                    break;
                case 1934494802:
                    if (upperName.equals("AMR-WB")) {
                        codec = "AMR-WB";
                        break;
                    }
                    codec = null;
                    break;
                default:
                    codec = null;
                    break;
            }
            if (codec != null) {
                codecs.add(codec);
            }
        }
        // The LinkedHashSet removes duplicates but keeps first-seen order; a limit of -1 means the
        // join is never truncated.
        String joined = CollectionsKt.joinToString(CollectionsKt.toList(new LinkedHashSet(codecs)), ",", "", "", -1, "...", null);
        // An empty join covers an empty input, all pairs disabled, and names that are all unknown;
        // in each case the full default order is returned.
        return joined.length() == 0 ? "Opus,G722,PCMU,PCMA,G729,iLBC,AMR,AMR-WB" : joined;
    }

    /**
     * Maps a legacy call type through CallTypeSwitchMap onto an integer code: mapped slots 1 to 3
     * become 1, slot 4 becomes 2, and anything else becomes 0. A null type takes -1, which falls
     * to 0.
     */
    public static int callTypeToCode(CallType callType) {
        int mapped = callType == null ? -1 : CallTypeSwitchMap.$SwitchMap$co$jalrizo$corelib$CallType[callType.ordinal()];
        if (mapped == 1 || mapped == 2 || mapped == 3) {
            return 1;
        }
        return mapped != 4 ? 0 : 2;
    }

    /**
     * Formats with a fixed pattern and Locale.ROOT so the digits do not depend on the device
     * locale; a null date gives an empty string rather than null, so the value can go into a TEXT
     * column as is.
     */
    public static String formatDate(Date date) {
        String format;
        if (date == null || (format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date)) == null) {
            return "";
        }
        return format;
    }

    /**
     * Reads one serialized object from a legacy blob through LegacyObjectInputStream and rethrows
     * any failure as an undeclared exception, so callers see a read error as a thrown exception
     * rather than a null.
     */
    public static Object deserialize(byte[] bytes) {
        try {
            // Entries above 256 MiB are refused.
            if (bytes.length > 268435456) {
                // The oversize case returns null, which the callers then treat the same way as a
                // blob of the wrong type.
                LegacyWarnings.report("Legacy database entry is too large.");
                return null;
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = new LegacyObjectInputStream(byteArrayInputStream, 0);
            Object result;
            try {
                result = objectInputStream.readObject();
            } catch (Throwable th) {
                // closeFinally closes the stream and attaches any close failure to the original
                // throwable, which is then rethrown.
                CloseableKt.closeFinally(objectInputStream, th);
                throw th;
            }
            objectInputStream.close();
            return result;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Makes sure the table has a column for every key in contentValues before an insert or update,
     * adding each missing one with ALTER TABLE. For example, with columns Name and Date and keys
     * name, Age=3 and Note="x", name is already known, Age is added as INTEGER and Note as TEXT.
     */
    public static void addMissingColumns(SQLiteDatabase database, String table, ContentValues contentValues) {
        // The table name is concatenated directly into the SQL, so callers pass only fixed table
        // names.
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
        MutableSetBuilder existingColumns;
        try {
            existingColumns = new MutableSetBuilder();
            // Column 1 of table_info holds the column name.
            while (cursor.moveToNext()) {
                // Names are lower-cased because SQLite column names are case-insensitive; without
                // this a key differing only in case would trigger a duplicate ALTER.
                existingColumns.add(cursor.getString(1).toLowerCase(Locale.ROOT));
            }
            MutableMapBuilder backing = existingColumns.backing;
            backing.build();
            if (backing.size <= 0) {
                existingColumns = MutableSetBuilder.EMPTY;
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        // A mutable copy, so that columns added during the loop are remembered and two keys
        // differing only in case add a single column.
        Set knownColumns = new LinkedHashSet(existingColumns);
        for (String key : contentValues.keySet()) {
            // Only names starting with a letter and made of letters, digits and underscores are
            // allowed, because the key is placed inside the ALTER TABLE text.
            Pattern namePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
            if (!namePattern.matcher(key).matches()) {
                Preconditions.illegalState("Check failed.");
                break;
            }
            String lowerName = key.toLowerCase(Locale.ROOT);
            if (knownColumns.add(lowerName)) {
                // The type comes from the value: Integer, Long and other Number values get
                // INTEGER, while strings, byte arrays and nulls get TEXT.
                database.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\" " + (contentValues.get(key) instanceof Number ? "INTEGER" : "TEXT"));
            }
        }
    }

    /**
     * Copies the public instance fields of a legacy object, including inherited public ones, into
     * ContentValues keyed by field name. Only String, Boolean and Integer values are copied, with
     * booleans stored as 1 or 0; nulls, longs, dates and collections are skipped, so callers add
     * those by hand. Any reflection failure is rethrown unchecked.
     */
    public static ContentValues toContentValues(Serializable serializable) {
        try {
            ContentValues contentValues = new ContentValues();
            Field[] fields = serializable.getClass().getFields();
            for (Field field : fields) {
                // Static fields are skipped, so constants on the legacy classes never become
                // columns.
                if (!Modifier.isStatic(field.getModifiers())) {
                    Object value = field.get(serializable);
                    if (value instanceof String) {
                        contentValues.put(field.getName(), (String) value);
                    } else if (value instanceof Boolean) {
                        contentValues.put(field.getName(), Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0));
                    } else if (value instanceof Integer) {
                        contentValues.put(field.getName(), (Integer) value);
                    }
                }
            }
            return contentValues;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns the new row id from insertOrThrow, which the migration uses as the foreign key for
     * child rows; a failed insert throws and so rolls back the surrounding transaction.
     */
    public static long insertRow(SQLiteDatabase database, String table, ContentValues contentValues) {
        addMissingColumns(database, table, contentValues);
        return database.insertOrThrow(table, null, contentValues);
    }

    /**
     * Raises a database that an earlier migration already produced to version 2, opening it
     * read-write and closing it on every path. A database without the NativeAndroidMigration
     * table, or with that table empty, is left unchanged.
     */
    public static void upgradeDatabase(File file) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            Cursor tableQuery = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='NativeAndroidMigration'", null);
            boolean hasMigrationTable;
            try {
                // moveToFirst is true only when sqlite_master returned a row, meaning the table
                // exists.
                hasMigrationTable = tableQuery.moveToFirst();
            } catch (Throwable th) {
                CloseableKt.closeFinally(tableQuery, th);
                throw th;
            }
            tableQuery.close();
            if (hasMigrationTable) {
                Cursor versionQuery = database.rawQuery("SELECT Version FROM NativeAndroidMigration", null);
                boolean needsUpgrade;
                try {
                    // Only the first row's Version is read; a version of 2 or more is already
                    // current.
                    needsUpgrade = versionQuery.moveToFirst() && versionQuery.getInt(0) < 2;
                } catch (Throwable th) {
                    CloseableKt.closeFinally(versionQuery, th);
                    throw th;
                }
                versionQuery.close();
                if (needsUpgrade) {
                    database.beginTransaction();
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("EnableSipIM", 1);
                        // The column may be missing in version 1 files, and the UPDATE below would
                        // fail without it.
                        addMissingColumns(database, "SIPAccounts", contentValues);
                        // Only rows that have no value yet and match the Config and
                        // StandaloneSettings flags are switched on, so an explicit 0 already
                        // stored stays as it is.
                        database.execSQL("UPDATE SIPAccounts SET EnableSipIM=1 WHERE EnableSipIM IS NULL AND Config=0 AND StandaloneSettings=1");
                        // Written in the same transaction as the data change, so the column update
                        // and the version bump commit together or not at all.
                        database.execSQL("UPDATE NativeAndroidMigration SET Version=2");
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    } catch (Throwable th) {
                        database.endTransaction();
                        throw th;
                    }
                }
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(database, th);
            throw th;
        }
        database.close();
    }

    /**
     * Builds the video codec string, where only H264 is supported: a null list means the legacy
     * default, so H264 is enabled; an empty list means nothing was chosen; otherwise H264 is
     * enabled only when a pair names it, in any case, with a TRUE flag.
     */
    public static String videoCodecsString(ArrayList list) {
        if (list == null) {
            return "H264";
        }
        if (list.isEmpty()) {
            return "";
        }
        for (Object obj : list) {
            SerializablePair serializablePair = (SerializablePair) obj;
            if (StringsKt.equals(serializablePair.first, "H264", true) && Objects.equals(serializablePair.second, Boolean.TRUE)) {
                return "H264";
            }
        }
        return "";
    }

    /**
     * Runs the one-time import from the legacy Settings.db into file, or the schema upgrade when
     * file already exists. The import is built in a side file next to file and renamed into place
     * only at the end, so an interrupted run never leaves a partial target. sessionActionCallback
     * receives the import file path before that file is opened.
     */
    public static void migrate(Context context, File file, SessionActionCallback sessionActionCallback) {
        // Standalone mode holds only when the app's package name is one of the two listed; it
        // affects the upgrade, CallRecording, the StandaloneSettings flag and the Config row.
        boolean standalone = SetsKt.setOf(new String[]{"co.jalrizo.norvelix", "co.jalrizo.session_chat"}).contains(context.getPackageName());
        if (file.exists()) {
            if (standalone) {
                upgradeDatabase(file);
                return;
            }
            // For other packages an existing target is left untouched.
            return;
        }
        File legacyFile = context.getDatabasePath("Settings.db");
        // With no legacy database there is nothing to import and the method returns without
        // creating anything.
        if (legacyFile.isFile()) {
            File importFile = new File(file.getParentFile(), "native-android-import.sqlite3");
            // Remove what an earlier, unfinished import left behind.
            Iterator leftoverIterator = Arrays.asList(new File[]{importFile, new File(importFile.getPath() + "-journal"), new File(importFile.getPath() + "-wal"), new File(importFile.getPath() + "-shm")}).iterator();
            while (leftoverIterator.hasNext()) {
                File leftover = (File) leftoverIterator.next();
                // The -journal, -wal and -shm sidecars are removed as well, because SQLite would
                // otherwise pair a stale journal or WAL with the fresh import file.
                if (leftover.exists() && !leftover.delete()) {
                    Preconditions.illegalState("Unable to clear incomplete database import.");
                    return;
                }
            }
            // Opened read-only, so the legacy data is never changed by the import.
            SQLiteDatabase legacyDatabase = SQLiteDatabase.openDatabase(legacyFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            LinkedHashMap columnData;
            try {
                Cursor cursor = legacyDatabase.rawQuery("SELECT * FROM Settings WHERE id=39574319", null);
                try {
                    if (!cursor.moveToFirst()) {
                        throw new IllegalStateException("The original Android settings row is missing.");
                    }
                    ArrayList columnNames = new ArrayList();
                    for (String columnName : cursor.getColumnNames()) {
                        // Only columns whose names end in Column hold serialized blobs; all of
                        // them are kept, including unknown ones, so they can be archived below.
                        if (StringsKt.endsWith(columnName, "Column", false)) {
                            columnNames.add(columnName);
                        }
                    }
                    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(columnNames, 10));
                    // mapCapacity turns the element count into a capacity that avoids rehashing,
                    // with 16 as the lower bound.
                    columnData = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                    Iterator columnIterator = columnNames.iterator();
                    while (columnIterator.hasNext()) {
                        String columnName = (String) columnIterator.next();
                        int columnIndex = cursor.getColumnIndexOrThrow(columnName);
                        byte[] blob = null;
                        // Accepted: NULL, a BLOB or an INTEGER holding 0.
                        if (!cursor.isNull(columnIndex)) {
                            if (cursor.getType(columnIndex) == Cursor.FIELD_TYPE_BLOB) {
                                blob = cursor.getBlob(columnIndex);
                            } else if (cursor.getType(columnIndex) != Cursor.FIELD_TYPE_INTEGER || cursor.getLong(columnIndex) != 0) {
                                throw new IllegalStateException("An original Android settings entry has an unsupported format.");
                            }
                        }
                        // A NULL or integer 0 cell is stored as a null value, so the key still
                        // exists while the data is absent.
                        columnData.put(columnName, blob);
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
            } catch (Throwable th) {
                CloseableKt.closeFinally(legacyDatabase, th);
                throw th;
            }
            CloseableKt.closeFinally(legacyDatabase, null);
            // The accounts column must exist, even if empty; every other column is optional.
            if (!columnData.containsKey("SipColumn")) {
                Preconditions.illegalState("The original Android accounts column is missing.");
                return;
            }
            // A present but null SipColumn means no accounts, giving an empty list; otherwise
            // accounts stays null until the blob is decoded.
            List accounts = columnData.get("SipColumn") == null ? Collections.EMPTY_LIST : null;
            if (accounts == null) {
                byte[] sipBytes = (byte[]) MapsKt.getValue(columnData, "SipColumn");
                Object deserializedAccounts = sipBytes != null ? deserialize(sipBytes) : null;
                // A blob that decodes to something other than a List leaves accounts null, which
                // is reported below.
                accounts = deserializedAccounts instanceof List ? (List) deserializedAccounts : null;
                if (accounts == null) {
                    Preconditions.illegalState("The original Android accounts could not be read.");
                    return;
                }
            }
            if (!accounts.isEmpty()) {
                Iterator accountIterator = accounts.iterator();
                while (accountIterator.hasNext()) {
                    // Every element must be a Profile; a single foreign element stops the import
                    // before any file is written.
                    if (!(accountIterator.next() instanceof Profile)) {
                        Preconditions.illegalState("The original Android account format is unsupported.");
                        return;
                    }
                }
            }
            byte[] preferencesBytes = (byte[]) columnData.get("PreferencesColumn");
            Object deserializedPreferences = preferencesBytes != null ? deserialize(preferencesBytes) : null;
            // The remaining columns are decoded the same way; a missing column, a null blob or an
            // object of the wrong type each yields null, and that section is then skipped or
            // defaulted.
            UserPrefsSettings userPrefsSettings = deserializedPreferences instanceof UserPrefsSettings ? (UserPrefsSettings) deserializedPreferences : null;
            byte[] configBytes = (byte[]) columnData.get("ConfigColumn");
            Object deserializedConfig = configBytes != null ? deserialize(configBytes) : null;
            Config config = deserializedConfig instanceof Config ? (Config) deserializedConfig : null;
            byte[] recentsBytes = (byte[]) columnData.get("RecentsColumn");
            Object deserializedRecents = recentsBytes != null ? deserialize(recentsBytes) : null;
            List recents = deserializedRecents instanceof List ? (List) deserializedRecents : null;
            byte[] messagesBytes = (byte[]) columnData.get("MessagesColumn");
            Object deserializedMessages = messagesBytes != null ? deserialize(messagesBytes) : null;
            List messages = deserializedMessages instanceof List ? (List) deserializedMessages : null;
            byte[] favoritesBytes = (byte[]) columnData.get("FavoritesColumn");
            Object deserializedFavorites = favoritesBytes != null ? deserialize(favoritesBytes) : null;
            Map favorites = deserializedFavorites instanceof Map ? (Map) deserializedFavorites : null;
            // Called before openDatabase, which opens here without the create flag and so needs
            // the import file to exist once the callback returns; the Preferences update below
            // also needs a row already present in that file.
            sessionActionCallback.invoke(importFile.getPath());
            SQLiteDatabase importDatabase = SQLiteDatabase.openDatabase(importFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                // All inserts share one transaction, so any thrown check leaves the import file
                // without partial data.
                importDatabase.beginTransaction();
                try {
                    // Stores every raw legacy blob by column name, nulls included, so the original
                    // bytes stay available after conversion.
                    importDatabase.execSQL("CREATE TABLE NativeAndroidArchive(Name TEXT PRIMARY KEY,Data BLOB)");
                    for (Object entryItem : columnData.entrySet()) {
                        Map.Entry entry = (Map.Entry) entryItem;
                        String name = (String) entry.getKey();
                        byte[] data = (byte[]) entry.getValue();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("Name", name);
                        contentValues.put("Data", data);
                        importDatabase.insertOrThrow("NativeAndroidArchive", null, contentValues);
                    }
                    ArrayList profiles = new ArrayList();
                    for (Object account : accounts) {
                        if (account instanceof Profile) {
                            profiles.add(account);
                        }
                    }
                    // The reflective copy comes first, so each explicit put below replaces a field
                    // of the same name, such as Transport or DTMFMode.
                    for (Object profileItem : profiles) {
                        Profile profile = (Profile) profileItem;
                        ContentValues accountValues = toContentValues(profile);
                        accountValues.put("Config", 0);
                        accountValues.put("StandaloneSettings", Integer.valueOf(standalone ? 1 : 0));
                        accountValues.put("NativeAndroidSettings", 1);
                        // Recording is on for standalone builds, or when the legacy Config exists
                        // and allows it.
                        accountValues.put("CallRecording", Integer.valueOf((standalone || (config != null && config.allowRecording)) ? 1 : 0));
                        accountValues.put("EnableSipIM", 1);
                        String transport = profile.Transport;
                        if (transport == null) {
                            transport = "";
                        }
                        String upperTransport = transport.toUpperCase(Locale.ROOT);
                        // A null or empty transport defaults to UDP; other values are only
                        // upper-cased, so "tls" becomes "TLS".
                        if (upperTransport.length() == 0) {
                            upperTransport = "UDP";
                        }
                        accountValues.put("Transport", upperTransport);
                        accountValues.put("SipPort", 0);
                        String instance = profile.RInstance;
                        if (instance == null) {
                            instance = "";
                        }
                        accountValues.put("SipInstance", instance);
                        // The sequence number is at least 1, so a stored 0 or negative value
                        // becomes 1 while 7 stays 7.
                        accountValues.put("registerCseq", Integer.valueOf(Math.max(profile.RegCseq, 1)));
                        // Single-register mode wins if the profile's flag or tunnel is set or the
                        // mode is SingleRegister or Continuous; Standard maps to
                        // MultipleRegistrations; any other mode, null included, maps to
                        // PushSynchronous.
                        accountValues.put("PushRegistrationMode", (profile.PushSingleRegister || profile.EnableTunnel || SetsKt.setOf(new String[]{"SingleRegister", "Continuous"}).contains(profile.PushRegistrationMode)) ? "PushSingleRegister" : Objects.equals(profile.PushRegistrationMode, "Standard") ? "MultipleRegistrations" : "PushSynchronous");
                        String dtmfMode = profile.DTMFMode;
                        if (dtmfMode == null) {
                            dtmfMode = "";
                        }
                        String lowerMode = dtmfMode.toLowerCase(Locale.ROOT);
                        // Hash-code switch on the lower-cased mode: inband gives Inband, "sip
                        // info" or "sipinfo" gives SIPINFO, and everything else, empty included,
                        // keeps RFC2833. Each hash branch is confirmed with equals.
                        int hashCode = lowerMode.hashCode();
                        String dtmfValue = "RFC2833";
                        if (hashCode != -1184302886) {
                            if (hashCode != 497586228) {
                                if (hashCode == 2096440456 && lowerMode.equals("sipinfo")) {
                                    dtmfValue = "SIPINFO";
                                }
                            } else if (lowerMode.equals("sip info")) {
                                dtmfValue = "SIPINFO";
                            }
                        } else if (lowerMode.equals("inband")) {
                            dtmfValue = "Inband";
                        }
                        accountValues.put("DTMFMode", dtmfValue);
                        accountValues.put("LocalVideoEnabled", Integer.valueOf(profile.EnableSipVideo ? 1 : 0));
                        // The pair arrays take priority and the plain lists are the fallback, as
                        // normalizeCodecs decides.
                        accountValues.put("WifiAudioCodecs", normalizeCodecs(profile.CodecsWifiArray, profile.WifiCodecs));
                        accountValues.put("MobileAudioCodecs", normalizeCodecs(profile.Codecs3GArray, profile.Codecs3G));
                        accountValues.put("WifiVideoCodecs", videoCodecsString(profile.VideoCodecsWifiArray));
                        accountValues.put("MobileVideoCodecs", videoCodecsString(profile.VideoCodecs3GArray));
                        // Each profile gets its own row; insertRow adds any copied field the
                        // SIPAccounts table lacks as a new column.
                        insertRow(importDatabase, "SIPAccounts", accountValues);
                    }
                    if (userPrefsSettings != null) {
                        ContentValues preferenceValues = toContentValues(userPrefsSettings);
                        // These four keys are removed so those legacy fields are not carried into
                        // the imported preferences.
                        Iterator removedKeys = Arrays.asList(new String[]{"deviceToken", "resolvedpush", "defaultpush", "proversion"}).iterator();
                        while (removedKeys.hasNext()) {
                            preferenceValues.remove((String) removedKeys.next());
                        }
                        preferenceValues.put("ShowFullScreenNotif", Integer.valueOf(userPrefsSettings.showFullScreenNotif ? 1 : 0));
                        preferenceValues.put("EchoCancellation", Integer.valueOf(userPrefsSettings.echoCancellation ? 1 : 0));
                        String telecomMode = userPrefsSettings.telecomMode;
                        if (telecomMode == null) {
                            // A missing telecom mode defaults to SystemUI.
                            telecomMode = "SystemUI";
                        }
                        preferenceValues.put("TelecomMode", telecomMode);
                        addMissingColumns(importDatabase, "Preferences", preferenceValues);
                        // The update has no WHERE clause and changes every existing Preferences
                        // row; zero rows updated means the expected row is missing, and the throw
                        // rolls back the whole import.
                        if (importDatabase.update("Preferences", preferenceValues, null, null) <= 0) {
                            throw new IllegalStateException("Check failed.");
                        }
                    }
                    // In standalone mode or without a legacy Config only the fixed fields below
                    // are written; otherwise the reflective copy is taken first and then
                    // overridden.
                    ContentValues configValues = (standalone || config == null) ? new ContentValues() : toContentValues(config);
                    configValues.put("Id", 1);
                    configValues.put("initialised", 1);
                    configValues.put("privatePush", Integer.valueOf((config != null && config.privatePush) ? 1 : 0));
                    String pushserverIP;
                    // The server address is kept only when private push is on; otherwise it is
                    // stored as an empty string.
                    if (config == null || !config.privatePush || (pushserverIP = config.pushserverIP) == null) {
                        pushserverIP = "";
                    }
                    configValues.put("pushserverIP", pushserverIP);
                    insertRow(importDatabase, "Config", configValues);
                    if (recents == null) {
                        recents = Collections.EMPTY_LIST;
                    }
                    for (Object summary : recents) {
                        if (!(summary instanceof CallSummary)) {
                            // Any element that is not a CallSummary aborts the import, unlike the
                            // optional top-level columns, which are only skipped.
                            throw new IllegalStateException("Check failed.");
                        }
                        Iterable details = ((CallSummary) summary).callDetailList;
                        if (details == null) {
                            details = Collections.EMPTY_LIST;
                        }
                        // Pick the call detail with the latest start date.
                        Iterator detailIterator = details.iterator();
                        // Strict less-than keeps the earliest of equal dates, and a null date
                        // counts as 0. For start times 5, 9 and 9 the second detail wins.
                        Object latest = detailIterator.hasNext() ? detailIterator.next() : null;
                        if (detailIterator.hasNext()) {
                            Date date = ((CallDetail) latest).startdate;
                            long latestTime = date != null ? date.getTime() : 0L;
                            do {
                                Object candidate = detailIterator.next();
                                Date candidateDate = ((CallDetail) candidate).startdate;
                                long candidateTime = candidateDate != null ? candidateDate.getTime() : 0L;
                                if (latestTime < candidateTime) {
                                    latestTime = candidateTime;
                                    latest = candidate;
                                }
                            } while (detailIterator.hasNext());
                        }
                        CallDetail callDetail = (CallDetail) latest;
                        // A summary with no details produces no row, and so none of its details
                        // are written either.
                        if (callDetail != null) {
                            ContentValues summaryValues = new ContentValues();
                            String name = callDetail.name;
                            if (name == null) {
                                name = "";
                            }
                            summaryValues.put("Name", name);
                            String number = callDetail.number;
                            if (number == null) {
                                number = "";
                            }
                            summaryValues.put("Number", number);
                            summaryValues.put("Date", formatDate(callDetail.startdate));
                            // The summary row takes its name, number, date and type from the
                            // latest detail only.
                            summaryValues.put("Type", Integer.valueOf(callTypeToCode(callDetail.callType)));
                            long summaryId = insertRow(importDatabase, "CallSummaries", summaryValues);
                            for (Object detailItem : details) {
                                CallDetail detail = (CallDetail) detailItem;
                                ContentValues detailValues = toContentValues(detail);
                                // Each detail points at the summary through the row id returned by
                                // insertRow; date and call-type fields are overwritten with their
                                // converted forms.
                                detailValues.put("CallSummaryId", Long.valueOf(summaryId));
                                detailValues.put("callType", Integer.valueOf(callTypeToCode(detail.callType)));
                                detailValues.put("startdate", formatDate(detail.startdate));
                                detailValues.put("endDate", formatDate(detail.endDate));
                                insertRow(importDatabase, "CallDetail", detailValues);
                            }
                        }
                    }
                    if (messages == null) {
                        messages = Collections.EMPTY_LIST;
                    }
                    Iterator messageSummaryIterator = messages.iterator();
                    while (messageSummaryIterator.hasNext()) {
                        Object messageSummary = messageSummaryIterator.next();
                        if (!(messageSummary instanceof MessageSummary)) {
                            // Same rule as for recents: any element that is not a MessageSummary
                            // aborts the import.
                            throw new IllegalStateException("Check failed.");
                        }
                        Iterable messageList = ((MessageSummary) messageSummary).messageList;
                        if (messageList == null) {
                            messageList = Collections.EMPTY_LIST;
                        }
                        // Pick the message with the latest date.
                        Iterator messageIterator = messageList.iterator();
                        // Same selection as for call details: the latest date wins, ties keep the
                        // earlier message, and a null date counts as 0.
                        Object latestMessage = messageIterator.hasNext() ? messageIterator.next() : null;
                        if (messageIterator.hasNext()) {
                            Date date = ((TextMessage) latestMessage).date;
                            long latestTime = date != null ? date.getTime() : 0L;
                            do {
                                Object candidate = messageIterator.next();
                                Date candidateDate = ((TextMessage) candidate).date;
                                long candidateTime = candidateDate != null ? candidateDate.getTime() : 0L;
                                if (latestTime < candidateTime) {
                                    latestTime = candidateTime;
                                    latestMessage = candidate;
                                }
                            } while (messageIterator.hasNext());
                        }
                        TextMessage textMessage = (TextMessage) latestMessage;
                        if (textMessage != null) {
                            ContentValues summaryValues = new ContentValues();
                            String senderId = textMessage.senderId;
                            if (senderId == null) {
                                senderId = "";
                            }
                            summaryValues.put("Name", senderId);
                            summaryValues.put("Date", formatDate(textMessage.date));
                            String messageText = textMessage.messageText;
                            if (messageText == null) {
                                messageText = "";
                            }
                            summaryValues.put("Text", messageText);
                            summaryValues.put("newMsgCnt", Integer.valueOf(((MessageSummary) messageSummary).newMsgCnt));
                            // The summary's profile index is stored as is, without being matched
                            // to the new SIPAccounts rows.
                            summaryValues.put("ProfileId", Integer.valueOf(((MessageSummary) messageSummary).profile));
                            long summaryId = insertRow(importDatabase, "MessageSummaries", summaryValues);
                            for (Object messageItem : messageList) {
                                TextMessage message = (TextMessage) messageItem;
                                ContentValues messageValues = new ContentValues();
                                messageValues.put("MessageSummaryId", Long.valueOf(summaryId));
                                String text = message.messageText;
                                if (text == null) {
                                    text = "";
                                }
                                messageValues.put("Text", text);
                                String remoteUser = message.senderId;
                                // The sender id is stored as RemoteUser for every message,
                                // incoming or outgoing.
                                messageValues.put("RemoteUser", remoteUser != null ? remoteUser : "");
                                messageValues.put("Date", formatDate(message.date));
                                messageValues.put("Incoming", Integer.valueOf(message.incoming ? 1 : 0));
                                // Read status is derived from the summary: all messages count as
                                // read when its unread count is 0 and as unread otherwise, because
                                // no per-message flag is used.
                                messageValues.put("Read", Integer.valueOf(((MessageSummary) messageSummary).newMsgCnt == 0 ? 1 : 0));
                                insertRow(importDatabase, "TextMessage", messageValues);
                            }
                        }
                    }
                    // Only the map values are imported; the keys are ignored.
                    Iterator favoriteIterator = (favorites != null ? favorites : Collections.EMPTY_MAP).values().iterator();
                    while (true) {
                        // Reset on every pass, so a favorite without a number never inherits the
                        // previous favorite's number.
                        String detail = "";
                        if (!favoriteIterator.hasNext()) {
                            break;
                        }
                        Object favorite = favoriteIterator.next();
                        // Null map values are skipped, while any other value that is not an
                        // ImageInfo aborts the import.
                        if (favorite != null) {
                            if (!(favorite instanceof ImageInfo)) {
                                throw new IllegalStateException("Check failed.");
                            }
                            ContentValues personValues = new ContentValues();
                            String displayName = ((ImageInfo) favorite).displayName;
                            if (displayName == null) {
                                displayName = "";
                            }
                            personValues.put("FirstName", displayName);
                            personValues.put("LastName", "");
                            String contactId = ((ImageInfo) favorite).contactId;
                            if (contactId == null) {
                                // Without a contact id, an identifier is built from the prefix
                                // legacy- and the number.
                                contactId = "legacy-" + ((ImageInfo) favorite).number;
                            }
                            personValues.put("ContactIdentifier", contactId);
                            personValues.put("Favorite", 1);
                            long personId = insertRow(importDatabase, "PersonModels", personValues);
                            ContentValues detailValues = new ContentValues();
                            detailValues.put("PersonModelId", Long.valueOf(personId));
                            String number = ((ImageInfo) favorite).number;
                            if (number != null) {
                                detail = number;
                            }
                            detailValues.put("Detail", detail);
                            detailValues.put("DetailType", 0);
                            // Each favorite gets exactly one detail row, linked through the
                            // PersonModels row id.
                            detailValues.put("DetailName", 1);
                            insertRow(importDatabase, "PersonDetail", detailValues);
                        }
                    }
                    importDatabase.execSQL("CREATE TABLE NativeAndroidMigration(Version INTEGER NOT NULL)");
                    // Stamping version 2 means a later upgradeDatabase run on this file finds
                    // nothing to do.
                    importDatabase.execSQL("INSERT INTO NativeAndroidMigration VALUES(2)");
                    importDatabase.setTransactionSuccessful();
                } catch (Throwable th) {
                    importDatabase.endTransaction();
                    throw th;
                }
                importDatabase.endTransaction();
                // quick_check runs after the commit; its first row must read exactly ok, otherwise
                // the exception keeps the import file from being activated.
                Cursor checkQuery = importDatabase.rawQuery("PRAGMA quick_check", null);
                try {
                    if (!checkQuery.moveToFirst() || !Objects.equals(checkQuery.getString(0), "ok")) {
                        throw new IllegalStateException("Check failed.");
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(checkQuery, th);
                    throw th;
                }
                checkQuery.close();
            } catch (Throwable th) {
                CloseableKt.closeFinally(importDatabase, th);
                throw th;
            }
            CloseableKt.closeFinally(importDatabase, null);
            // The rename happens only while the target is still absent, so a target that appeared
            // meanwhile is never replaced.
            if (file.exists() || !importFile.renameTo(file)) {
                Preconditions.illegalState("Unable to activate the imported database.");
                return;
            }
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable pass through code that does not declare it;
        // the declared RuntimeException return type lets callers write throw sneakyThrow(th) so
        // that control flow ends there.
        throw (T) thrown;
    }
}
