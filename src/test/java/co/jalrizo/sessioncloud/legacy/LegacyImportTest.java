/*
 * Tests the one-time import of an older app's Settings.db into the engine's SQLite file, and the
 * later upgrades of that import. Each test first builds a fresh single-row Settings table with
 * writeSettings or writeSettingsRow, storing objects as Java serialization and Longs and Strings
 * as plain values. It then runs the import, either by starting the engine and waiting on its
 * executor or by calling probe, which invokes SqliteLocator.probeSqliteDb directly. Finally it
 * opens the target database read-only, and the row and column helpers flatten query results into
 * strings that are compared with expected text.
 */
package co.jalrizo.sessioncloud.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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
import co.jalrizo.corelib.PushServer;
import co.jalrizo.corelib.SerializablePair;
import co.jalrizo.corelib.TextMessage;
import co.jalrizo.corelib.UserPrefsSettings;
import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ErrorHandler;
import unnamed.PhoneContactLookupTask;
import unnamed.SqliteLocator;

/**
 * J22: the first start imports the older Android app's Settings.db (the Settings row 39574319,
 * its *Column blobs holding the corelib objects as Java serialization) into the engine database.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyImportTest {
    private Context context;
    /**
     * Engine database the import writes; its parent directory also holds the import's working file
     * native-android-import.sqlite3, which the assertions check for.
     */
    private File target;

    @Before
    public void setUp() {
        // Robolectric's application context; its files directory is the root that probe hands to
        // SqliteLocator.
        context = RuntimeEnvironment.getApplication();
        target = new File(context.getFilesDir(), "norvelix/norvelix-v2.sqlite3");
    }

    @Test
    public void firstStartImportsTheOlderApp() throws Exception {
        Profile alice = profile("alice", "tls");
        alice.DTMFMode = "SIP INFO";
        alice.PushRegistrationMode = "Standard";
        // The expected SIPAccounts row shows how these map: lower-case tls becomes TLS, "SIP INFO"
        // becomes SIPINFO, Standard becomes MultipleRegistrations, and of the enabled codecs only
        // PCMU and Opus survive, while the disabled G722 is dropped.
        alice.CodecsWifiArray = pairs("g711u", true, "opus", true, "PCMU", true, "gsm", true, "G722", false);
        UserPrefsSettings preferences = new UserPrefsSettings();
        preferences.siplog = true;
        preferences.deviceToken = "old-push-token";
        preferences.pushservers = list(new PushServer("eu", "push.example"));
        Config config = new Config();
        config.privatePush = true;
        config.pushserverIP = "push.example";
        config.brandProfile = profile("brand", "udp");
        // The Config blob therefore also carries a java.util.concurrent.Semaphore, which the
        // import has to accept for this test to pass.
        config.sync = new Semaphore(1);
        MessageSummary chat = new MessageSummary();
        chat.newMsgCnt = 1;
        // The later message supplies the summary's text ("see you"), and both messages are
        // expected as TextMessage rows with Read=0.
        chat.messageList = list(message("carol", "hi", 1000, true), message("carol", "see you", 2000, false));
        ImageInfo bob = new ImageInfo();
        bob.displayName = "Bob";
        bob.number = "123";
        HashMap<String, ImageInfo> favourites = new HashMap<>();
        favourites.put("bob", bob);
        // Arguments alternate column name and value; each name becomes a BLOB column of the
        // Settings row.
        writeSettings("SipColumn", list(alice), "PreferencesColumn", preferences, "ConfigColumn", config,
                "RecentsColumn", list(call(detail(CallType.MISSED, 1000), detail(CallType.INCOMING, 2000))),
                "MessagesColumn", list(chat), "FavoritesColumn", favourites);

        NorveLixEngine.INSTANCE.start(context);
        // Waiting up to 60 seconds on an empty task submitted after start is how the test waits
        // for the import that start queued; this relies on the executor running tasks in
        // submission order.
        NorveLixEngine.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);

        assertTrue(NorveLixEngine.isEngineReady());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // registerCseq, EnableSipIM and StandaloneSettings are not set on the Profile; the
            // import is expected to write 1 for each.
            assertEquals("alice|pbx.example|TLS|SIPINFO|1|MultipleRegistrations|PCMU,Opus|1|1",
                    row(db, "SELECT Username, Domain, Transport, DTMFMode, registerCseq, PushRegistrationMode, WifiAudioCodecs, EnableSipIM, StandaloneSettings FROM SIPAccounts"));
            assertEquals("1", row(db, "SELECT SipLog FROM Preferences"));
            assertEquals("1|1|push.example", row(db, "SELECT Id, privatePush, pushserverIP FROM Config"));
            // Type 1 is the engine code for INCOMING, the last and latest of the two details; the
            // subquery counts both details as CallDetail rows.
            assertEquals("Bob|123|1|2", row(db, "SELECT Name, Number, Type, (SELECT count(*) FROM CallDetail) FROM CallSummaries"));
            assertEquals("carol|see you|1|2", row(db, "SELECT Name, Text, newMsgCnt, (SELECT count(*) FROM TextMessage WHERE Read=0) FROM MessageSummaries"));
            // The favourite's number 123 is expected to become the contact identifier legacy-123,
            // with Favorite set and the number stored as a PersonDetail row.
            assertEquals("Bob|legacy-123|1|123", row(db, "SELECT FirstName, ContactIdentifier, Favorite, Detail FROM PersonModels JOIN PersonDetail ON PersonModelId=PersonModels.Id"));
            // Version 2 is the migration level that the upgrade test sets back to 1.
            assertEquals("2", row(db, "SELECT Version FROM NativeAndroidMigration"));
        }
    }

    @Test
    public void onlyAllowListedClassesAndProfileAccountsAreRead() throws Exception {
        // A class outside the allow-list stops the import before anything is written.
        writeSettings("SipColumn", list(new LinkedList<>()));
        // LinkedList is outside the allow-list, so deserialization fails before either the target
        // or the working file is created.
        assertThrows(InvalidClassException.class, this::probe);
        assertFalse(target.exists());
        assertFalse(new File(target.getParentFile(), "native-android-import.sqlite3").exists());
        // Accounts must be a list of Profiles.
        writeSettings("SipColumn", list(profile("alice", "udp"), 7));
        assertEquals("The original Android account format is unsupported.", assertThrows(IllegalStateException.class, this::probe).getMessage());
        // A bare Profile that is not inside a list is reported as unreadable rather than
        // unsupported.
        writeSettings("SipColumn", profile("alice", "udp"));
        assertEquals("The original Android accounts could not be read.", assertThrows(IllegalStateException.class, this::probe).getMessage());
        assertFalse(target.exists());
        // An optional entry of the wrong (allowed) type is skipped; the rest is imported.
        writeSettings("SipColumn", list(profile("alice", "")), "PreferencesColumn", 5, "ConfigColumn", list("x"));
        assertTrue(probe());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("alice|UDP", row(db, "SELECT Username, Transport FROM SIPAccounts"));
            // Defaults after the skip: SipLog 0, Config row Id 1, privatePush 0, and pushserverIP
            // NULL, shown as the trailing empty field.
            assertEquals("0|1|0|", row(db, "SELECT SipLog, Config.Id, privatePush, pushserverIP FROM Preferences, Config"));
        }
    }

    @Test
    public void settingsRowFormatsAndMissingColumns() throws Exception {
        // Any id other than the one writeSettings uses counts as a missing row.
        writeSettingsRow(1L, "SipColumn", list());
        assertEquals("The original Android settings row is missing.", assertThrows(IllegalStateException.class, this::probe).getMessage());
        // A String value is stored as TEXT, a storage form the reader refuses.
        writeSettings("SipColumn", "text");
        assertEquals("An original Android settings entry has an unsupported format.", assertThrows(IllegalStateException.class, this::probe).getMessage());
        // Without a SipColumn the import stops, even though other columns are present.
        writeSettings("RecentsColumn", list());
        assertEquals("The original Android accounts column is missing.", assertThrows(IllegalStateException.class, this::probe).getMessage());
        assertFalse(target.exists());

        // INTEGER 0 reads as NULL (no accounts); what an unfinished import left is cleared first;
        // fields the engine's tables lack become new columns, and names differing in case match.
        File leftover = new File(target.getParentFile(), "native-android-import.sqlite3-wal");
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(leftover)) {
            out.write(new byte[]{1, 2, 3});
        }
        // SipColumn holds the INTEGER 0 and FavoritesColumn holds SQL NULL; both are read as no
        // data.
        writeSettings("SipColumn", 0L, "FavoritesColumn", null);
        assertTrue(probe());
        assertFalse(leftover.exists());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("0", row(db, "SELECT count(*) FROM SIPAccounts"));
            // Every Settings column is archived as one NativeAndroidArchive row, here with Data
            // NULL for both; (Data IS NULL) yields 1.
            assertEquals("FavoritesColumn|1,SipColumn|1", column(db, "SELECT Name || '|' || (Data IS NULL) FROM NativeAndroidArchive ORDER BY Name"));
        }
        // Deleted so that the next probe imports from scratch; when the target already exists, a
        // probe only upgrades it.
        assertTrue(target.delete());
        Profile alice = profile("alice", "tcp");
        // The field Authuser is expected to land in the existing AuthUser column, because names
        // that differ only in case are matched.
        alice.Authuser = "alice-auth";
        alice.OutboundDomain = "edge.example";
        alice.RegExpiry = 600;
        writeSettings("SipColumn", list(alice));
        assertTrue(probe());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("alice-auth|edge.example|600", row(db, "SELECT AuthUser, OutboundDomain, RegExpiry FROM SIPAccounts"));
            // OutboundDomain and RegExpiry are not engine columns, so they are added with types
            // taken from their values: a String gives TEXT and an int gives INTEGER.
            assertEquals("OutboundDomain TEXT,RegExpiry INTEGER", column(db, "SELECT name || ' ' || type FROM pragma_table_info('SIPAccounts') WHERE name IN ('OutboundDomain', 'RegExpiry') ORDER BY name"));
        }
    }

    @Test
    public void callTypesBecomeEngineCodes() throws Exception {
        ArrayList<CallSummary> recents = new ArrayList<>();
        // One summary is added per CallType constant, in declaration order, so Id order follows
        // the enum.
        for (CallType type : CallType.values()) {
            recents.add(call(detail(type, 1000)));
        }
        recents.add(call(detail(null, 1000)));
        // The recents end with a detail whose type is null and a summary with no details at all,
        // edge cases the import must get through.
        recents.add(call());
        writeSettings("SipColumn", list(), "RecentsColumn", recents);
        assertTrue(probe());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // OUTGOING, INCOMING, MISSED, SECOND_OUTGOING, SECOND_INCOMING, ANSWERED_ELSEWHERE, null.
            assertEquals("0,1,2,0,1,1,0", column(db, "SELECT Type FROM CallSummaries ORDER BY Id"));
            // The same codes appear on each CallDetail row, so summary and detail agree.
            assertEquals("0,1,2,0,1,1,0", column(db, "SELECT callType FROM CallDetail ORDER BY Id"));
        }
    }

    @Test
    public void avaloniaDatabaseTakesPrecedence() throws Exception {
        writeSettings("SipColumn", list(profile("alice", "udp")));
        // A directory named sqlite.db in the files directory must not be taken for a database.
        assertTrue(new File(context.getFilesDir(), "sqlite.db").mkdirs());
        desktopDatabase(".local/share/sqlite.db", "local");
        // Two desktop databases exist; the assertion expects the one under .local/share to be
        // copied into the target.
        desktopDatabase(".config/sqlite.db", "config");
        assertTrue(probe());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("local", row(db, "SELECT Name FROM Desktop"));
            // No NativeAndroidMigration table means that Settings.db was not imported at all.
            assertEquals("0", row(db, "SELECT count(*) FROM sqlite_master WHERE name='NativeAndroidMigration'"));
        }
    }

    @Test
    public void laterStartsOnlyUpgradeTheImport() throws Exception {
        writeSettings("SipColumn", list(profile("alice", "udp"), profile("bob", "udp")));
        assertTrue(probe());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Setting the version back to 1 makes the next probe run the upgrade step and not a
            // fresh import.
            db.execSQL("UPDATE NativeAndroidMigration SET Version=1");
            db.execSQL("UPDATE SIPAccounts SET EnableSipIM=NULL");
            // The second account's StandaloneSettings is set to 0 so that the upgrade treats the
            // two accounts differently.
            db.execSQL("UPDATE SIPAccounts SET StandaloneSettings=0 WHERE Username='bob'");
        }
        assertTrue(probe());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // After the upgrade only the first account regains EnableSipIM 1; the second keeps
            // NULL, which also shows the accounts were not imported again.
            assertEquals("alice|1,bob|", column(db, "SELECT Username || '|' || ifnull(EnableSipIM, '') FROM SIPAccounts ORDER BY Id"));
            assertEquals("2", row(db, "SELECT Version FROM NativeAndroidMigration"));
        }
    }

    /** What NorveLixEngine.initialize runs before the engine starts, with the handlers it passes. */
    private boolean probe() {
        NorveLixEngine.appContext = context;
        // The parent directory is created here, yet the failure cases still expect the target file
        // itself to be absent.
        target.getParentFile().mkdirs();
        String path = target.getAbsolutePath();
        // The result is whatever probeSqliteDb returns; the tests expect true after an import or
        // upgrade, and an exception when the settings are rejected.
        return SqliteLocator.probeSqliteDb(context.getFilesDir(), new ErrorHandler(11, path), new PhoneContactLookupTask(path, 2));
    }

    private void writeSettings(Object... columns) throws Exception {
        // The row id that every test except the missing-row case uses.
        writeSettingsRow(39574319L, columns);
    }

    /** The older app's Settings.db: one row; objects are stored as Java serialization, Long and String as they are. */
    private void writeSettingsRow(long id, Object... columns) throws Exception {
        // Each call starts from an empty Settings.db, so nothing is left over from an earlier
        // write.
        context.deleteDatabase("Settings.db");
        try (SQLiteDatabase db = context.openOrCreateDatabase("Settings.db", Context.MODE_PRIVATE, null)) {
            // Every column is declared BLOB, but SQLite's dynamic typing still stores a Long as
            // INTEGER and a String as TEXT; this lets the tests reach the INTEGER 0 and
            // unsupported-format paths.
            StringBuilder create = new StringBuilder("CREATE TABLE Settings(id INTEGER PRIMARY KEY");
            ContentValues row = new ContentValues();
            row.put("id", id);
            // An odd number of arguments would overrun the array at columns[i + 1].
            for (int i = 0; i < columns.length; i += 2) {
                String name = (String) columns[i];
                Object value = columns[i + 1];
                create.append(", ").append(name).append(" BLOB");
                if (value == null) {
                    row.putNull(name);
                } else if (value instanceof Long) {
                    row.put(name, (Long) value);
                } else if (value instanceof String) {
                    row.put(name, (String) value);
                } else {
                    // Any other value is written with ObjectOutputStream, the same Java
                    // serialization the import reads back.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                        out.writeObject(value);
                    }
                    row.put(name, bytes.toByteArray());
                }
            }
            db.execSQL(create.append(")").toString());
            db.insertOrThrow("Settings", null, row);
        }
    }

    /**
     * Creates a desktop database at a path under the files directory; its single Desktop row
     * records which file ended up copied.
     */
    private void desktopDatabase(String path, String name) {
        File file = new File(context.getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE Desktop(Name TEXT)");
            db.execSQL("INSERT INTO Desktop VALUES(?)", new Object[]{name});
        }
    }

    /**
     * The domain is fixed so that the expected SIPAccounts rows can hard-code it.
     */
    private static Profile profile(String username, String transport) {
        Profile profile = new Profile();
        profile.Username = username;
        profile.Domain = "pbx.example";
        profile.Transport = transport;
        return profile;
    }

    /**
     * Arguments alternate codec name and Boolean enabled flag; a non-Boolean flag throws
     * ClassCastException.
     */
    private static ArrayList<SerializablePair> pairs(Object... namesAndFlags) {
        ArrayList<SerializablePair> pairs = new ArrayList<>();
        for (int i = 0; i < namesAndFlags.length; i += 2) {
            SerializablePair pair = new SerializablePair();
            pair.first = (String) namesAndFlags[i];
            pair.second = (Boolean) namesAndFlags[i + 1];
            pairs.add(pair);
        }
        return pairs;
    }

    /**
     * Every detail has the same name and number, so each summary shows Bob|123.
     */
    private static CallDetail detail(CallType type, long start) {
        CallDetail detail = new CallDetail();
        detail.callType = type;
        detail.startdate = new Date(start);
        detail.name = "Bob";
        detail.number = "123";
        return detail;
    }

    private static CallSummary call(CallDetail... details) {
        CallSummary summary = new CallSummary();
        // The details are copied into a java.util.ArrayList, so the serialized class is ArrayList
        // and not the list Arrays.asList returns; the allow-list test shows that other list
        // classes are refused.
        summary.callDetailList = new ArrayList<>(Arrays.asList(details));
        return summary;
    }

    private static TextMessage message(String sender, String text, long date, boolean incoming) {
        TextMessage message = new TextMessage();
        message.senderId = sender;
        message.messageText = text;
        message.date = new Date(date);
        message.incoming = incoming;
        return message;
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        // Copied into ArrayList for the same allow-list reason as in call.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** The first row, its columns joined by '|' (NULL as empty). */
    private static String row(SQLiteDatabase db, String sql) {
        // The assertion message is the SQL text, so a query that returns no rows names itself; a
        // NULL becomes an empty field, as in "0|1|0|".
        try (Cursor cursor = db.rawQuery(sql, null)) {
            assertTrue(sql, cursor.moveToFirst());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                text.append(i == 0 ? "" : "|").append(cursor.isNull(i) ? "" : cursor.getString(i));
            }
            return text.toString();
        }
    }

    /** The first column of every row, joined by ','. */
    private static String column(SQLiteDatabase db, String sql) {
        StringBuilder text = new StringBuilder();
        // Returns an empty string when the query yields no rows.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                text.append(text.length() == 0 ? "" : ",").append(cursor.getString(0));
            }
        }
        return text.toString();
    }
}
