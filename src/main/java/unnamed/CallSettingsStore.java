/*
 * Holds each SIP account's call-handling settings (Do Not Disturb and auto answer) in a volatile
 * map that is rebuilt from SQLite and always replaced as a whole. init must run first: it records
 * the database path, creates the AndroidCallHandling table and a cleanup trigger, and loads the
 * map. A load merges defaults for active accounts, then stored user rows, then provisioned JSON
 * checked by parseCallSettings. getAccountSettings and rejectsCallAt read the current map without
 * locking. The synchronized methods reload, write, swap the map and bump revision, which clients
 * send back so that concurrent edits can be detected.
 */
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

public final class CallSettingsStore {
    /**
     * The synchronized instance methods lock on the instance they are called on, so callers that
     * share this one instance are serialised.
     */
    public static final CallSettingsStore INSTANCE = new CallSettingsStore();
    public static Context appContext;
    public static String databasePath;
    /**
     * Keyed by account id, with 0 as the global entry. This code never edits the map in place, so
     * a reader that copies the reference sees one consistent map.
     */
    public static volatile Map accountSettings;
    /**
     * Bumped by init, by reload when the loaded map differs, and by each updateSettings.
     * getSettingsJson hands it out, and updateSettings compares a client's copy against it.
     */
    public static volatile long revision;

    static {
        // Empty until init, so before loading every id gets default settings.
        accountSettings = Collections.EMPTY_MAP;
    }

    /**
     * Opens a new read-write connection on each call, and each caller here closes it. If
     * databasePath has not been set by init, it goes to Preconditions.illegalState instead.
     */
    public static SQLiteDatabase openDatabase() {
        String path = databasePath;
        if (path == null) {
            Preconditions.illegalState("Call settings are not ready.");
            return null;
        }
        return SQLiteDatabase.openDatabase(path, null, 0);
    }

    public static AccountCallSettings getAccountSettings(long accountId) {
        // One read of the field, so the global entry and the loop below come from one snapshot.
        Map map = accountSettings;
        AccountCallSettings settings = (AccountCallSettings) map.get(Long.valueOf(accountId));
        // A missing id yields default settings, never null.
        if (settings == null) {
            settings = new AccountCallSettings(null, null, 7);
        }
        // A real account gets its own entry unchanged. Only the global entry, id 0, is adjusted
        // from the other accounts.
        if (accountId != 0) {
            return settings;
        }
        LinkedHashMap otherAccounts = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (((Number) entry.getKey()).longValue() != 0L) {
                otherAccounts.put(entry.getKey(), entry.getValue());
            }
        }
        Collection values = otherAccounts.values();
        if (values.isEmpty()) {
            return settings;
        }
        // The global entry gets a managed DND setting unless some account allows overriding DND.
        for (Object value : values) {
            if (((AccountCallSettings) value).policy.dnd.allowsOverride()) {
                return settings;
            }
        }
        // Example: accounts 5 (DND enabled) and 7 (DND disabled), neither overridable, give the
        // global entry a managed DND setting with enabled true. With no other accounts at all, the
        // entry is returned unchanged at the empty check above.
        boolean dndEnabled = false;
        for (Object value : values) {
            if (((AccountCallSettings) value).policy.dnd.enabled) {
                dndEnabled = true;
                break;
            }
        }
        return AccountCallSettings.copy(settings, null, null,
                new CallHandlingPolicy(new ManagedSetting(true, dndEnabled, false), 5), 3);
    }

    /**
     * Strict validation of provisioned JSON: wrong types or an unsupported version go to
     * Preconditions.reject. If callHandlingPolicy is missing, the default policy is used.
     */
    public static CallHandlingPolicy parseCallSettings(String json) {
        // Any throwable, such as a JSONException from malformed text, is rethrown unchanged
        // through sneakyThrow.
        try {
            JSONObject root = new JSONObject(json);
            // This check comes before optJSONObject, which yields null for a non-object value and
            // would otherwise fall through to the default policy.
            if (root.has("callHandlingPolicy") && !(root.get("callHandlingPolicy") instanceof JSONObject)) {
                Preconditions.reject("Failed requirement.");
                return null;
            }
            JSONObject policyJson = root.optJSONObject("callHandlingPolicy");
            if (policyJson == null) {
                return new CallHandlingPolicy(null, 7);
            }
            // A missing version counts as 1, and any other number is refused.
            if (policyJson.optInt("version", 1) != 1) {
                Preconditions.reject("Unsupported managed call settings version.");
                return null;
            }
            JSONObject dndJson = policyJson.optJSONObject("dnd");
            JSONObject autoAnswerJson = policyJson.optJSONObject("autoAnswer");
            for (String section : Arrays.asList(new String[]{"dnd", "autoAnswer"})) {
                if (policyJson.has(section) && !(policyJson.get(section) instanceof JSONObject)) {
                    Preconditions.reject("Failed requirement.");
                    return null;
                }
            }
            // Only sections that are present get validated.
            List sections = CollectionsKt.listOfNotNull(new JSONObject[]{dndJson, autoAnswerJson});
            int size = sections.size();
            for (int i = 0; i < size; i++) {
                JSONObject sectionJson = (JSONObject) sections.get(i);
                for (String key : Arrays.asList(new String[]{"available", "allowOverride", "enabled", "headsetOnly", "tone"})) {
                    if (sectionJson.has(key) && !(sectionJson.get(key) instanceof Boolean)) {
                        Preconditions.reject("Invalid managed call settings boolean.");
                        return null;
                    }
                }
                for (String key : Arrays.asList(new String[]{"delay", "until"})) {
                    if (sectionJson.has(key)) {
                        Object value = sectionJson.get(key);
                        // delay and until must be whole numbers. 30 passes; 2.5 fails because its
                        // long value is 2; a string such as "30" fails the Number check.
                        if (!(value instanceof Number) || Math.abs(((Number) value).doubleValue()) > Double.MAX_VALUE || ((Number) value).doubleValue() != ((Number) value).longValue()) {
                            Preconditions.reject("Failed requirement.");
                            return null;
                        }
                    }
                }
                // If rules is present, it must be a JSON array.
                if (sectionJson.has("rules") && !(sectionJson.get("rules") instanceof JSONArray)) {
                    Preconditions.reject("Failed requirement.");
                    return null;
                }
            }
            // Starts from the default IncomingPolicy as JSON, so any key a provisioned section
            // omits keeps its default value.
            JSONObject incomingPolicy = new IncomingPolicy().toJson();
            ManagedEntry[] entries = new ManagedEntry[2];
            entries[0] = new ManagedEntry(dndJson, ManagedKeys.dndKeys, "dnd");
            entries[1] = new ManagedEntry(autoAnswerJson, ManagedKeys.autoAnswerKeys, "autoAnswer");
            for (ManagedEntry managedEntry : Arrays.asList(entries)) {
                JSONObject sectionJson = (JSONObject) managedEntry.section;
                Set sectionKeys = (Set) managedEntry.keys;
                String sectionName = managedEntry.name;
                if (sectionJson != null) {
                    // The section's enabled flag is stored under the section name itself, and is
                    // false when absent. For example, {"dnd":{"enabled":true}} sets "dnd" to true.
                    incomingPolicy.put(sectionName, sectionJson.optBoolean("enabled", false));
                    // The section's keys, without the first one equal to the section name.
                    LinkedHashSet keys = new LinkedHashSet(MapsKt.mapCapacity(sectionKeys.size()));
                    boolean removed = false;
                    for (Object key : sectionKeys) {
                        if (!removed && Objects.equals(key, sectionName)) {
                            removed = true;
                        } else {
                            keys.add(key);
                        }
                    }
                    // Only keys actually present in the section are copied over.
                    for (String key : (LinkedHashSet<String>) keys) {
                        if (sectionJson.has(key)) {
                            incomingPolicy.put(key, sectionJson.get(key));
                        }
                    }
                }
            }
            // The merged JSON is parsed into the policy's settings. Each raw section, null when
            // absent, is converted separately into its ManagedSetting.
            return new CallHandlingPolicy(DndSettingsParser.parse(incomingPolicy),
                    SettingsConverter.toManagedSetting(dndJson),
                    SettingsConverter.toManagedSetting(autoAnswerJson));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a fresh map from the given database without touching the cached fields. The caller
     * owns the database and closes it.
     */
    public static LinkedHashMap<Long, AccountCallSettings> loadAccountSettings(SQLiteDatabase database) {
        try {
            Set overrides;
            LinkedHashMap settings = new LinkedHashMap();
            Cursor accounts = database.rawQuery("SELECT Id FROM SIPAccounts WHERE Config=0", null);
            try {
                while (accounts.moveToNext()) {
                    // Every active account (Config=0) starts with default settings, so an account
                    // without stored rows still appears. The global id 0 is not added here.
                    settings.put(Long.valueOf(accounts.getLong(0)), new AccountCallSettings(null, null, 7));
                }
            } catch (Throwable e) {
                // closeFinally closes the cursor while keeping e as the primary exception, which
                // is then rethrown. The same pattern guards every cursor and database below.
                CloseableKt.closeFinally(accounts, e);
                throw e;
            }
            accounts.close();
            // The table is read only if sqlite_master lists it, so loading still works on a
            // database where it does not exist.
            Cursor tableCheck = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{"AndroidCallHandling"});
            boolean hasCallHandlingTable;
            try {
                hasCallHandlingTable = tableCheck.moveToFirst();
            } catch (Throwable e) {
                CloseableKt.closeFinally(tableCheck, e);
                throw e;
            }
            tableCheck.close();
            if (hasCallHandlingTable) {
                Cursor stored = database.rawQuery("SELECT AccountId,Settings FROM AndroidCallHandling", null);
                try {
                    while (stored.moveToNext()) {
                        JSONObject json = new JSONObject(stored.getString(1));
                        JSONArray overridesJson = json.optJSONArray("overrides");
                        if (overridesJson == null) {
                            // A row without an overrides array counts as overriding both sections.
                            overrides = SetsKt.setOf(new String[]{"dnd", "autoAnswer"});
                        } else {
                            IntProgression indices = RangesKt.until(0, overridesJson.length());
                            ArrayList overrideList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                            Iterator it = indices.iterator();
                            while (it.hasNext()) {
                                overrideList.add(overridesJson.getString(((IntIterator) it).nextInt()));
                            }
                            overrides = CollectionsKt.toSet(overrideList);
                        }
                        // A stored row replaces the default entry for its account, and this
                        // includes a row for the global id 0.
                        settings.put(Long.valueOf(stored.getLong(0)), new AccountCallSettings(DndSettingsParser.parse(json), overrides, 4));
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(stored, e);
                    throw e;
                }
                stored.close();
            }
            Cursor provisionedCheck = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{"ProvisionedAccountSettings"});
            boolean hasProvisionedTable;
            try {
                hasProvisionedTable = provisionedCheck.moveToFirst();
            } catch (Throwable e) {
                CloseableKt.closeFinally(provisionedCheck, e);
                throw e;
            }
            provisionedCheck.close();
            if (hasProvisionedTable) {
                // Provisioned JSON is matched to accounts through their ProfileId and applied
                // last. Each current entry, or a default one, is copied with the parsed policy.
                Cursor provisioned = database.rawQuery("SELECT a.Id,p.SettingsJson FROM SIPAccounts a JOIN ProvisionedAccountSettings p ON p.ProfileId=a.ProfileId WHERE a.Config=0", null);
                try {
                    while (provisioned.moveToNext()) {
                        long accountId = provisioned.getLong(0);
                        String settingsJson = provisioned.getString(1);
                        CallHandlingPolicy policy = parseCallSettings(settingsJson);
                        AccountCallSettings current = (AccountCallSettings) settings.get(Long.valueOf(accountId));
                        if (current == null) {
                            current = new AccountCallSettings(null, null, 7);
                        }
                        settings.put(Long.valueOf(accountId), AccountCallSettings.copy(current, null, null, policy, 3));
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(provisioned, e);
                    throw e;
                }
                provisioned.close();
            }
            return settings;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the database again and swaps in the map only when it differs. An unchanged database
     * therefore keeps revision the same, and a client's revision stays valid.
     */
    public final synchronized void reload() {
        SQLiteDatabase database = openDatabase();
        LinkedHashMap loaded;
        try {
            loaded = loadAccountSettings(database);
        } catch (Throwable e) {
            CloseableKt.closeFinally(database, e);
            throw e;
        }
        database.close();
        if (loaded.equals(accountSettings)) {
            return;
        }
        accountSettings = loaded;
        revision++;
    }

    /**
     * True, and the call is rejected, if DND is overridable for the account and the global rules
     * match the call, or if a real account's own rules match it (&& binds before ||). Both checks
     * share one Lazy for the lookup of number.
     */
    public static boolean rejectsCallAt(long accountId, String number) {
        Calendar calendar = Calendar.getInstance();
        PhoneContactLookupTask lookup = new PhoneContactLookupTask(number, 0);
        // Lazy runs the contact lookup for number at most once, on first use, and both rule checks
        // share it.
        Lazy callerKnown = LazyKt.lazy(lookup);
        AccountCallSettings settings = getAccountSettings(accountId);
        // For accountId 0 the second branch is skipped, so only the global rules count, and only
        // when global DND allows override. For account 5, its own rules are checked even when its
        // DND is not overridable.
        return settings.policy.dnd.allowsOverride()
                && getAccountSettings(0L).toPolicy().rejectsCallAt(calendar, number, new PolicyCheck(callerKnown, 0))
                || accountId != 0L && settings.toPolicy().rejectsCallAt(calendar, number, new PolicyCheck(callerKnown, 1));
    }

    /**
     * Applies values from json to the settings named in section for account accountId, then
     * stores them. If reset is true those settings join the account's overrides; if false they are
     * removed.
     */
    public final void updateSettings(long accountId, String json, String section, boolean reset) throws IOException, JSONException {
        // The whole update runs under the lock, so the reload, revision check, write and map swap
        // cannot interleave with another synchronized call.
        synchronized (this) {
            checkAccountExists(accountId);
            // Reloading first makes the revision compared below reflect the database rather than
            // an old snapshot.
            reload();
            JSONObject request = new JSONObject(json);
            // A request that carries revision must match the current one; a request without it
            // skips this check. For example, a client that read revision 4 is refused once another
            // update has made it 5.
            if (request.has("revision") && request.getLong("revision") != revision) {
                throw new IllegalArgumentException("Call settings changed. Reload and try again.");
            }
            IncomingPolicy parsed = DndSettingsParser.parse(request);
            // Auto answer cannot be set on the global entry.
            if (accountId == 0 && parsed.autoAnswer) {
                throw new IllegalArgumentException("Auto answer is configured per account.");
            }
            AccountCallSettings current = getAccountSettings(accountId);
            // Holds a single section, so the loop runs once, for "dnd" or "autoAnswer". Any other
            // name is refused.
            Set sections = Collections.singleton(section);
            // Starts from the account's current settings as JSON, so the keys of other sections
            // survive.
            JSONObject stored = current.settings.toJson();
            for (String key : (Set<String>) sections) {
                CallHandlingPolicy policy = current.policy;
                ManagedSetting setting;
                if (key.equals("dnd")) {
                    setting = policy.dnd;
                } else {
                    if (!key.equals("autoAnswer")) {
                        throw new IllegalArgumentException("Unknown call setting.");
                    }
                    setting = policy.autoAnswer;
                }
                // A section whose ManagedSetting does not allow override is refused.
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
                for (String field : (Set<String>) keys) {
                    // Every key of the section is rewritten from the parsed input, not just the
                    // keys present in json.
                    stored.put(field, parsed.toJson().get(field));
                }
            }
            Set overrides = current.overrides;
            Set newOverrides;
            // Example: overrides {dnd} with section autoAnswer give {dnd, autoAnswer} when reset
            // is true, and stay {dnd} when it is false.
            if (reset) {
                newOverrides = CollectionsKt.union(overrides, sections);
            } else {
                newOverrides = CollectionsKt.subtract(overrides, sections);
            }
            // The in-memory copy is parsed from stored before the overrides array is added. The
            // overrides reach the copy through its own argument.
            AccountCallSettings updatedSettings = AccountCallSettings.copy(current, DndSettingsParser.parse(stored), newOverrides, null, 4);
            stored.put("overrides", new JSONArray(CollectionsKt.toList(newOverrides)));
            SQLiteDatabase database = openDatabase();
            try {
                // AccountId is the primary key, so this keeps one row per account and replaces any
                // earlier row.
                database.execSQL("INSERT OR REPLACE INTO AndroidCallHandling(AccountId,Settings) VALUES(?,?)", new Object[]{Long.valueOf(accountId), stored.toString()});
            } catch (Throwable e) {
                CloseableKt.closeFinally(database, e);
                throw e;
            }
            database.close();
            // A new map is published instead of editing the old one, so readers holding the old
            // snapshot are unaffected.
            Map map = accountSettings;
            Long id = Long.valueOf(accountId);
            Map updated;
            if (map.isEmpty()) {
                updated = Collections.singletonMap(id, updatedSettings);
            } else {
                LinkedHashMap copy = new LinkedHashMap(map);
                copy.put(id, updatedSettings);
                updated = copy;
            }
            accountSettings = updated;
            // Bumped so that any client still holding the old revision is refused on its next
            // update.
            revision++;
        }
    }

    /**
     * Reloads first, so the JSON reflects the database. The current revision is embedded for the
     * client to send back to updateSettings.
     */
    public final synchronized String getSettingsJson(long accountId) throws IOException, JSONException {
        checkAccountExists(accountId);
        reload();
        return getAccountSettings(accountId).toJson(revision).toString();
    }

    public final synchronized void init(Context context, String path) throws IOException {
        // Only the application context is kept.
        appContext = context.getApplicationContext();
        databasePath = path;
        SQLiteDatabase database = openDatabase();
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS AndroidCallHandling(AccountId INTEGER PRIMARY KEY, Settings TEXT NOT NULL)");
            // Removes rows for accounts no longer in SIPAccounts while keeping global row 0. The
            // trigger below does the same for later deletions.
            database.execSQL("DELETE FROM AndroidCallHandling WHERE AccountId<>0 AND AccountId NOT IN (SELECT Id FROM SIPAccounts)");
            database.execSQL("CREATE TRIGGER IF NOT EXISTS AndroidCallHandlingAccountRemoved AFTER DELETE ON SIPAccounts BEGIN DELETE FROM AndroidCallHandling WHERE AccountId=OLD.Id; END");
            accountSettings = loadAccountSettings(database);
        } catch (Throwable e) {
            CloseableKt.closeFinally(database, e);
            throw e;
        }
        database.close();
        // Bumped so that revisions handed out before init no longer match.
        revision++;
    }

    public static void checkAccountExists(long accountId) throws IOException {
        // Negative ids are refused. Id 0 names the global settings and skips the account lookup,
        // but the database is still opened.
        if (accountId < 0) {
            Preconditions.reject("Failed requirement.");
            return;
        }
        SQLiteDatabase database = openDatabase();
        try {
            if (accountId != 0) {
                // A real account must exist and be active (Config=0).
                Cursor cursor = database.rawQuery("SELECT Id FROM SIPAccounts WHERE Id=? AND Config=0", new String[]{String.valueOf(accountId)});
                try {
                    if (!cursor.moveToFirst()) {
                        throw new IllegalArgumentException("The SIP account no longer exists.");
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(cursor, e);
                    throw e;
                }
                cursor.close();
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(database, e);
            throw e;
        }
        // A null cause simply closes the database.
        CloseableKt.closeFinally(database, null);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable escapes as is. The RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
