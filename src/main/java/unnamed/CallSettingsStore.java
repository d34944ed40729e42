package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide cache of per-account call settings, read from the database given to init. Account
 * id 0 holds the global entry. The map is replaced as a whole and never changed in place, so
 * readers can use it without taking the lock.
 */
public final class CallSettingsStore {
    public static final CallSettingsStore INSTANCE = new CallSettingsStore();
    public static Context appContext;
    public static String databasePath;
    /**
     * Read this field once into a local before iterating, so the loop sees a single snapshot.
     */
    public static volatile Map accountSettings;
    /**
     * Changed only while holding the instance lock. Clients send it back so concurrent edits can
     * be detected.
     */
    public static volatile long revision;

    static {
        Map emptyMap = Collections.EMPTY_MAP;
        accountSettings = emptyMap;
    }

    /**
     * Returns null until init has set databasePath. Each caller opens and closes its own
     * connection.
     */
    public static SQLiteDatabase openDatabase() {
        String str = databasePath;
        if (str == null) {
            Preconditions.illegalState("Call settings are not ready.");
            return null;
        }
        return SQLiteDatabase.openDatabase(str, null, 0);
    }

    /**
     * Unknown ids get default settings. For id 0, DND management is derived from the other
     * accounts. For example, with accounts 5 and 7, neither allowing override and only 7 enabled,
     * the global DND is managed and on.
     */
    public static AccountCallSettings getAccountSettings(long j5) {
        // One read of the field, so the global entry and the loop below come from one snapshot.
        Map map = accountSettings;
        AccountCallSettings accountCallSettings = (AccountCallSettings) map.get(Long.valueOf(j5));
        if (accountCallSettings == null) {
            accountCallSettings = new AccountCallSettings(null, null, 7);
        }
        if (j5 != 0) {
            return accountCallSettings;
        }
        LinkedHashMap otherAccounts = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (((Number) entry.getKey()).longValue() != 0L) {
                otherAccounts.put(entry.getKey(), entry.getValue());
            }
        }
        Collection values = otherAccounts.values();
        // If there are no real accounts, there is nothing to derive from.
        if (values.isEmpty()) {
            return accountCallSettings;
        }
        // The global entry gets a managed DND setting unless some account allows overriding DND.
        for (Object value : values) {
            if (((AccountCallSettings) value).policy.dnd.allowsOverride()) {
                return accountCallSettings;
            }
        }
        // One enabled account is enough to force DND on globally.
        boolean z5 = false;
        for (Object value : values) {
            if (((AccountCallSettings) value).policy.dnd.enabled) {
                z5 = true;
                break;
            }
        }
        return AccountCallSettings.copy(accountCallSettings, null, null,
                new CallHandlingPolicy(new ManagedSetting(true, z5, false), 5), 3);
    }

    /**
     * Strict validation of provisioned JSON: wrong types or an unsupported version go to
     * Preconditions.reject. If callHandlingPolicy is missing, the default policy is used.
     */
    public static CallHandlingPolicy parseCallSettings(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            if (jSONObject.has("callHandlingPolicy") && !(jSONObject.get("callHandlingPolicy") instanceof JSONObject)) {
                Preconditions.reject("Failed requirement.");
                return null;
            }
            JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("callHandlingPolicy");
            if (jSONObjectOptJSONObject == null) {
                return new CallHandlingPolicy(null, 7);
            }
            // A missing version is treated as 1.
            if (jSONObjectOptJSONObject.optInt("version", 1) != 1) {
                Preconditions.reject("Unsupported managed call settings version.");
                return null;
            }
            JSONObject jSONObjectOptJSONObject2 = jSONObjectOptJSONObject.optJSONObject("dnd");
            JSONObject jSONObjectOptJSONObject3 = jSONObjectOptJSONObject.optJSONObject("autoAnswer");
            for (String str2 : (List<String>) Arrays.asList(new String[]{"dnd", "autoAnswer"})) {
                if (jSONObjectOptJSONObject.has(str2) && !(jSONObjectOptJSONObject.get(str2) instanceof JSONObject)) {
                    Preconditions.reject("Failed requirement.");
                    return null;
                }
            }
            List sections = CollectionsKt.listOfNotNull(new JSONObject[]{jSONObjectOptJSONObject2, jSONObjectOptJSONObject3});
            int size = sections.size();
            for (int i = 0; i < size; i++) {
                JSONObject jSONObject2 = (JSONObject) sections.get(i);
                for (String str3 : (List<String>) Arrays.asList(new String[]{"available", "allowOverride", "enabled", "headsetOnly", "tone"})) {
                    if (jSONObject2.has(str3) && !(jSONObject2.get(str3) instanceof Boolean)) {
                        Preconditions.reject("Invalid managed call settings boolean.");
                        return null;
                    }
                }
                for (String str4 : (List<String>) Arrays.asList(new String[]{"delay", "until"})) {
                    if (jSONObject2.has(str4)) {
                        Object obj = jSONObject2.get(str4);
                        // delay and until must be whole numbers. 2.0 passes; 2.5 fails because its
                        // long value is 2. Infinity fails the abs check, and NaN fails the
                        // comparison.
                        if (!(obj instanceof Number) || Math.abs(((Number) obj).doubleValue()) > Double.MAX_VALUE || ((Number) obj).doubleValue() != ((Number) obj).longValue()) {
                            Preconditions.reject("Failed requirement.");
                            return null;
                        }
                    }
                }
                if (jSONObject2.has("rules") && !(jSONObject2.get("rules") instanceof JSONArray)) {
                    Preconditions.reject("Failed requirement.");
                    return null;
                }
            }
            JSONObject incomingPolicy = new IncomingPolicy().toJson();
            ManagedEntry[] entries = new ManagedEntry[2];
            entries[0] = new ManagedEntry(jSONObjectOptJSONObject2, ManagedKeys.dndKeys, "dnd");
            entries[1] = new ManagedEntry(jSONObjectOptJSONObject3, ManagedKeys.autoAnswerKeys, "autoAnswer");
            for (ManagedEntry managedEntry : (List<ManagedEntry>) Arrays.asList(entries)) {
                JSONObject jSONObject3 = (JSONObject) managedEntry.section;
                Set set = (Set) managedEntry.keys;
                String str5 = managedEntry.name;
                // Sections that are absent leave the default policy values in place.
                if (jSONObject3 != null) {
                    // A section's enabled flag is stored under the section's own name, which is
                    // why that key is skipped below.
                    incomingPolicy.put(str5, jSONObject3.optBoolean("enabled", false));
                    // The section's keys, without the first one equal to the section name.
                    LinkedHashSet keys = new LinkedHashSet(MapsKt.mapCapacity(set.size()));
                    boolean removed = false;
                    for (Object key : set) {
                        if (!removed && Objects.equals(key, str5)) {
                            removed = true;
                        } else {
                            keys.add(key);
                        }
                    }
                    for (String str6 : (LinkedHashSet<String>) keys) {
                        if (jSONObject3.has(str6)) {
                            // Only keys the section actually contains replace the defaults.
                            incomingPolicy.put(str6, jSONObject3.get(str6));
                        }
                    }
                }
            }
            return new CallHandlingPolicy(DndSettingsParser.parse(incomingPolicy),
                    SettingsConverter.toManagedSetting(jSONObjectOptJSONObject2),
                    SettingsConverter.toManagedSetting(jSONObjectOptJSONObject3));
        } catch (Throwable thrown) {
            // Checked JSON exceptions escape unchecked, the same way as everywhere else in this
            // class.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Three passes build the map: all SIPAccounts rows with Config=0 get defaults, then stored
     * user settings, then provisioned policies joined by ProfileId. Tables that do not exist are
     * skipped.
     */
    public static LinkedHashMap<Long, AccountCallSettings> loadAccountSettings(SQLiteDatabase sQLiteDatabase) {
        try {
            Set set;
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            Cursor cursorRawQuery = sQLiteDatabase.rawQuery("SELECT Id FROM SIPAccounts WHERE Config=0", null);
            try {
                while (cursorRawQuery.moveToNext()) {
                    linkedHashMap.put(Long.valueOf(cursorRawQuery.getLong(0)), new AccountCallSettings(null, null, 7));
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursorRawQuery, e);
                throw e;
            }
            cursorRawQuery.close();
            // init creates this table, but loading must still work on a database that lacks it.
            Cursor cursorRawQuery2 = sQLiteDatabase.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{"AndroidCallHandling"});
            boolean zMoveToFirst;
            try {
                zMoveToFirst = cursorRawQuery2.moveToFirst();
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursorRawQuery2, e);
                throw e;
            }
            cursorRawQuery2.close();
            if (zMoveToFirst) {
                Cursor cursorRawQuery3 = sQLiteDatabase.rawQuery("SELECT AccountId,Settings FROM AndroidCallHandling", null);
                try {
                    while (cursorRawQuery3.moveToNext()) {
                        JSONObject jSONObject = new JSONObject(cursorRawQuery3.getString(1));
                        JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("overrides");
                        // With no overrides list, both dnd and autoAnswer count as overridden.
                        if (jSONArrayOptJSONArray == null) {
                            set = SetsKt.setOf(new String[]{"dnd", "autoAnswer"});
                        } else {
                            IntProgression intProgressionB = RangesKt.until(0, jSONArrayOptJSONArray.length());
                            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(intProgressionB, 10));
                            Iterator it = intProgressionB.iterator();
                            while (((IntIterator) it).hasNext()) {
                                arrayList.add(jSONArrayOptJSONArray.getString(((IntIterator) it).nextInt()));
                            }
                            set = CollectionsKt.toSet(arrayList);
                        }
                        // These rows can add ids that the first query did not return, such as the
                        // global id 0.
                        linkedHashMap.put(Long.valueOf(cursorRawQuery3.getLong(0)), new AccountCallSettings(DndSettingsParser.parse(jSONObject), set, 4));
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(cursorRawQuery3, e);
                    throw e;
                }
                cursorRawQuery3.close();
            }
            Cursor cursorRawQuery4 = sQLiteDatabase.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{"ProvisionedAccountSettings"});
            boolean zMoveToFirst2;
            try {
                zMoveToFirst2 = cursorRawQuery4.moveToFirst();
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursorRawQuery4, e);
                throw e;
            }
            cursorRawQuery4.close();
            if (zMoveToFirst2) {
                Cursor cursorRawQuery5 = sQLiteDatabase.rawQuery("SELECT a.Id,p.SettingsJson FROM SIPAccounts a JOIN ProvisionedAccountSettings p ON p.ProfileId=a.ProfileId WHERE a.Config=0", null);
                try {
                    while (cursorRawQuery5.moveToNext()) {
                        long j5 = cursorRawQuery5.getLong(0);
                        String string = cursorRawQuery5.getString(1);
                        CallHandlingPolicy policy = parseCallSettings(string);
                        // A provisioned account with no earlier entry starts from the defaults.
                        AccountCallSettings accountCallSettings = (AccountCallSettings) linkedHashMap.get(Long.valueOf(j5));
                        if (accountCallSettings == null) {
                            accountCallSettings = new AccountCallSettings(null, null, 7);
                        }
                        linkedHashMap.put(Long.valueOf(j5), AccountCallSettings.copy(accountCallSettings, null, null, policy, 3));
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(cursorRawQuery5, e);
                    throw e;
                }
                cursorRawQuery5.close();
            }
            return linkedHashMap;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Publishes the new map and bumps revision only when the content differs. A reload that finds
     * no change therefore keeps the revision a client already holds valid.
     */
    public final synchronized void reload() {
        SQLiteDatabase sQLiteDatabaseOpenDatabase = openDatabase();
        LinkedHashMap accountSettings2;
        try {
            accountSettings2 = loadAccountSettings(sQLiteDatabaseOpenDatabase);
        } catch (Throwable e) {
            CloseableKt.closeFinally(sQLiteDatabaseOpenDatabase, e);
            throw e;
        }
        sQLiteDatabaseOpenDatabase.close();
        if (accountSettings2.equals(accountSettings)) {
            return;
        }
        accountSettings = accountSettings2;
        revision++;
    }

    /**
     * True, and the call is rejected, if DND is overridable for the account and the global rules
     * match the call, or if a real account's own rules match it (&& binds before ||). Both checks
     * share one Lazy for the lookup of str.
     */
    public static boolean isCallAllowedAt(long j5, String str) {
        Calendar calendar = Calendar.getInstance();
        PhoneContactLookupTask phoneContactLookupTask = new PhoneContactLookupTask(str, 0);
        Lazy synchronizedLazy = LazyKt.lazy(phoneContactLookupTask);
        AccountCallSettings accountSettings2 = getAccountSettings(j5);
        return accountSettings2.policy.dnd.allowsOverride()
                && getAccountSettings(0L).toPolicy().allowsCallAt(calendar, str, new PolicyCheck(synchronizedLazy, 0))
                || j5 != 0L && accountSettings2.toPolicy().allowsCallAt(calendar, str, new PolicyCheck(synchronizedLazy, 1));
    }

    /**
     * Applies values from str to the settings named in str2 for account j5, then stores them. If
     * z5 is true those settings join the account's overrides; if false they are removed.
     */
    public final void updateSettings(long j5, String str, String str2, boolean z5) throws IOException, JSONException {
        synchronized (this) {
            checkAccountExists(j5);
            // Reloading first ensures the revision check and the merge both work on current data.
            reload();
            JSONObject jSONObject = new JSONObject(str);
            // If the request has no revision, the conflict check is skipped.
            if (jSONObject.has("revision") && jSONObject.getLong("revision") != revision) {
                throw new IllegalArgumentException("Call settings changed. Reload and try again.");
            }
            IncomingPolicy incomingPolicy = DndSettingsParser.parse(jSONObject);
            // Auto answer cannot be set on the global id 0.
            if (j5 == 0 && incomingPolicy.autoAnswer) {
                throw new IllegalArgumentException("Auto answer is configured per account.");
            }
            AccountCallSettings accountSettings2 = getAccountSettings(j5);
            Set setC = Collections.singleton(str2);
            JSONObject jSONObject2 = accountSettings2.settings.toJson();
            for (String key : (Set<String>) setC) {
                CallHandlingPolicy policy = accountSettings2.policy;
                ManagedSetting setting;
                if (key.equals("dnd")) {
                    setting = policy.dnd;
                } else {
                    if (!key.equals("autoAnswer")) {
                        throw new IllegalArgumentException("Unknown call setting.");
                    }
                    setting = policy.autoAnswer;
                }
                // A managed setting that does not allow override cannot be changed by the user.
                if (!setting.allowsOverride()) {
                    throw new IllegalArgumentException("Managed by your administrator.");
                }
                Set keys;
                if (key.equals("dnd")) {
                    keys = ManagedKeys.dndKeys;
                } else {
                    if (!key.equals("autoAnswer")) {
                        throw new IllegalArgumentException("Unknown call setting.");
                    }
                    keys = ManagedKeys.autoAnswerKeys;
                }
                for (String str3 : (Set<String>) keys) {
                    // Every key of the section is rewritten from the parsed input, not just the
                    // keys present in str.
                    jSONObject2.put(str3, incomingPolicy.toJson().get(str3));
                }
            }
            Set overrides = accountSettings2.overrides;
            Set newOverrides;
            if (z5) {
                newOverrides = CollectionsKt.union(overrides, setC);
            } else {
                newOverrides = CollectionsKt.subtract(overrides, setC);
            }
            AccountCallSettings accountCallSettings = AccountCallSettings.copy(accountSettings2, DndSettingsParser.parse(jSONObject2), newOverrides, null, 4);
            // The overrides list goes only into the stored JSON. It is read back from there on the
            // next load.
            jSONObject2.put("overrides", new JSONArray(CollectionsKt.toList(newOverrides)));
            SQLiteDatabase sQLiteDatabaseOpenDatabase = openDatabase();
            try {
                // AccountId is the primary key, so each account keeps exactly one row.
                sQLiteDatabaseOpenDatabase.execSQL("INSERT OR REPLACE INTO AndroidCallHandling(AccountId,Settings) VALUES(?,?)", new Object[]{Long.valueOf(j5), jSONObject2.toString()});
            } catch (Throwable e) {
                CloseableKt.closeFinally(sQLiteDatabaseOpenDatabase, e);
                throw e;
            }
            sQLiteDatabaseOpenDatabase.close();
            // Builds a new map and publishes it in a single volatile write, so readers never see a
            // half-applied update.
            Map map = accountSettings;
            Long lValueOf = Long.valueOf(j5);
            Map updated;
            if (map.isEmpty()) {
                updated = Collections.singletonMap(lValueOf, accountCallSettings);
            } else {
                LinkedHashMap copy = new LinkedHashMap(map);
                copy.put(lValueOf, accountCallSettings);
                updated = copy;
            }
            accountSettings = updated;
            revision++;
        }
    }

    /**
     * The output includes the current revision, which the client should pass back to
     * updateSettings.
     */
    public final synchronized String getSettingsJson(long j5) throws IOException, JSONException {
        checkAccountExists(j5);
        reload();
        String string = getAccountSettings(j5).toJson(revision).toString();
        return string;
    }

    /**
     * Must run before any other method. It removes stored rows for vanished accounts now, and the
     * trigger removes them later. The global row 0 is always kept.
     */
    public final synchronized void init(Context context, String str) throws IOException {
        appContext = context.getApplicationContext();
        databasePath = str;
        SQLiteDatabase sQLiteDatabaseOpenDatabase = openDatabase();
        try {
            sQLiteDatabaseOpenDatabase.execSQL("CREATE TABLE IF NOT EXISTS AndroidCallHandling(AccountId INTEGER PRIMARY KEY, Settings TEXT NOT NULL)");
            sQLiteDatabaseOpenDatabase.execSQL("DELETE FROM AndroidCallHandling WHERE AccountId<>0 AND AccountId NOT IN (SELECT Id FROM SIPAccounts)");
            sQLiteDatabaseOpenDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS AndroidCallHandlingAccountRemoved AFTER DELETE ON SIPAccounts BEGIN DELETE FROM AndroidCallHandling WHERE AccountId=OLD.Id; END");
            accountSettings = loadAccountSettings(sQLiteDatabaseOpenDatabase);
        } catch (Throwable e) {
            CloseableKt.closeFinally(sQLiteDatabaseOpenDatabase, e);
            throw e;
        }
        sQLiteDatabaseOpenDatabase.close();
        // The bump happens even on a repeated init, so revisions handed out earlier stop matching.
        revision++;
    }

    /**
     * Negative ids fail the requirement. Id 0, the global entry, is accepted without a query.
     */
    public static void checkAccountExists(long j5) throws IOException {
        if (j5 < 0) {
            Preconditions.reject("Failed requirement.");
            return;
        }
        SQLiteDatabase sQLiteDatabaseOpenDatabase = openDatabase();
        try {
            if (j5 != 0) {
                // Uses the same Config=0 filter as loadAccountSettings.
                Cursor cursorRawQuery = sQLiteDatabaseOpenDatabase.rawQuery("SELECT Id FROM SIPAccounts WHERE Id=? AND Config=0", new String[]{String.valueOf(j5)});
                try {
                    if (!cursorRawQuery.moveToFirst()) {
                        throw new IllegalArgumentException("The SIP account no longer exists.");
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(cursorRawQuery, e);
                    throw e;
                }
                cursorRawQuery.close();
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(sQLiteDatabaseOpenDatabase, e);
            throw e;
        }
        CloseableKt.closeFinally(sQLiteDatabaseOpenDatabase, null);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
