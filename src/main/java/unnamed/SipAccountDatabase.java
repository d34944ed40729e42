/*
 * Reads standalone SIP account settings from a SQLite database, guided by a JSON list of setting
 * definitions bundled as an app asset. loadAccountSettings chains the steps: load the definitions,
 * confirm the account is standalone, learn which SIPAccounts columns exist, then map each defined
 * key to a typed value from the account row or to the definition's default. getSipServerAddress
 * separately builds a host and port string from the account's Domain column. Each cursor and
 * database opened here is closed on both the normal and the exception path.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SipAccountDatabase {

    public static ColumnInfo readColumnNames(SQLiteDatabase database) throws IOException {
        boolean hasColumns = false;
        Cursor cursor = database.rawQuery("PRAGMA table_info(SIPAccounts)", null);
        MutableSetBuilder result;
        try {
            MutableSetBuilder columns = new MutableSetBuilder();
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                columns.add(name);
            }
            MutableMapBuilder backing = columns.backing;
            backing.build();
            if (backing.size > 0)
                hasColumns = true;
            result = hasColumns ? columns : MutableSetBuilder.EMPTY;
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        cursor.close();
        return new ColumnInfo(result);
    }

    /**
     * Only the listed package names have a settings asset; any other package goes to
     * Preconditions.reject. Entries keep their order in the file.
     */
    public static ArrayList loadStandaloneSettings(Context context) throws IOException, JSONException {
        if (ArraysKt.toSet(new String[] { "co.jalrizo.norvelix", "co.jalrizo.session_chat" }).contains(context.getPackageName())) {
            InputStream inputStream = context.getAssets().open("flutter_assets/assets/sip_settings.json");
            Charset charset = StandardCharsets.UTF_8;
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
            JSONArray array;
            try {
                // The whole asset is read as UTF-8 text and parsed as one JSON array; malformed
                // text throws JSONException after the reader is closed.
                array = new JSONArray(TextStreamsKt.readText(bufferedReader));
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } finally {
                    CloseableKt.closeFinally(bufferedReader, throwable);
                }
            }
            bufferedReader.close();
            IntProgression range = RangesKt.until(0, array.length());
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
            IntIterator iterator = range.iterator();
            // Each array element must be an object, since getJSONObject throws JSONException
            // otherwise.
            while (iterator.hasNext())
                arrayList.add(array.getJSONObject(iterator.nextInt()));
            return arrayList;
        }
        Preconditions.reject("Standalone SIP settings are unavailable for this product.");
        return null;
    }

    /**
     * Succeeds only for a row with this Id and Config 0 that no active HostedProfiles row claims.
     * A profile claims the account by matching SipProfileId, or by matching Extension to Username
     * when the profile's SipProfileId is null or 0.
     */
    public static void checkStandaloneAccountEditable(SQLiteDatabase database, long accountId, boolean requireDisabled) throws IOException {
        Cursor cursor = database.rawQuery("SELECT AccountEnabled FROM SIPAccounts a WHERE a.Id=? AND a.Config=0\n            AND NOT EXISTS(SELECT 1 FROM HostedProfiles h WHERE h.Active=1 AND\n            (h.SipProfileId=a.ProfileId OR (coalesce(h.SipProfileId,0)=0 AND h.Extension=a.Username)))", new String[] { String.valueOf(accountId) });
        try {
            if (!cursor.moveToFirst())
                throw new IllegalStateException("This is not a standalone SIP account.");
            // With requireDisabled set, a nonzero AccountEnabled also fails, so an enabled account
            // must be switched off first.
            if (requireDisabled && cursor.getInt(0) != 0)
                throw new IllegalStateException("Disable the account before editing SIP settings.");
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        cursor.close();
    }

    /**
     * Returns a map from each setting key to its value, in asset order. A key listed twice keeps
     * its first position but takes the later value.
     */
    public static LinkedHashMap loadAccountSettings(long accountId, Context context, String databasePath) throws IOException, JSONException {
        // Loading the definitions first rejects an unsupported package before the database is
        // opened.
        ArrayList settings = loadStandaloneSettings(context);
        SQLiteDatabase database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        LinkedHashMap map;
        try {
            // requireDisabled is false here, so an enabled standalone account can still be read,
            // while a non-standalone account throws.
            checkStandaloneAccountEditable(database, accountId, false);
            // A key with no column in the schema gets index -1 and falls back to its default.
            ColumnInfo columns = readColumnNames(database);
            Cursor cursor = database.rawQuery("SELECT * FROM SIPAccounts WHERE Id=?", new String[]{ String.valueOf(accountId) });
            try {
                if (!cursor.moveToFirst())
                    throw new IllegalStateException("Check failed.");
                boolean hasSmsTransport = columns.columns.containsKey("SmsTransport");
                MutableMapBuilder columnMap = columns.columns;
                // Accounts on the "AA" SMS preset are forced to the HTTPS transport
                boolean aaPreset = hasSmsTransport
                        && Objects.equals(cursor.getString(cursor.getColumnIndexOrThrow("SmsTransport")), "AA");
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(settings, 10));
                if (capacity < 16)
                    capacity = 16;
                map = new LinkedHashMap(capacity);
                int size = settings.size();
                for (int index = 0; index < size; index++) {
                    JSONObject setting = (JSONObject) settings.get(index);
                    String key = setting.getString("key");
                    int column = columnMap.containsKey(key) ? cursor.getColumnIndex(key) : -1;
                    // EnableSipVideo reads LocalVideoEnabled instead whenever that column exists
                    // and holds a value for this row.
                    if (Objects.equals(key, "EnableSipVideo") && columnMap.containsKey("LocalVideoEnabled")
                            && !cursor.isNull(cursor.getColumnIndex("LocalVideoEnabled")))
                        column = cursor.getColumnIndex("LocalVideoEnabled");
                    // EnableSipIM falls back to EnableSipSMS when its own column is absent or
                    // null. If EnableSipSMS is also absent, getColumnIndex gives -1 and the
                    // default is used.
                    if (Objects.equals(key, "EnableSipIM") && (column < 0 || cursor.isNull(column)))
                        column = cursor.getColumnIndex("EnableSipSMS");
                    Object value;
                    // Values are converted by the definition's type: bool maps any nonzero integer
                    // to true, int reads an integer, and any other type reads a string. A missing
                    // column or SQL NULL takes the definition's default.
                    if (column >= 0 && !cursor.isNull(column)) {
                        String type = setting.getString("type");
                        if (Objects.equals(type, "bool")) {
                            value = cursor.getInt(column) != 0;
                        } else if (Objects.equals(type, "int")) {
                            value = cursor.getInt(column);
                        } else {
                            value = cursor.getString(column);
                        }
                    } else {
                        value = setting.get("default");
                    }
                    // On the AA preset these overrides replace stored and default values alike,
                    // and they skip option matching.
                    if (aaPreset && Objects.equals(key, "SmsTransport")) {
                        value = "HTTPS";
                    } else if (aaPreset && Objects.equals(key, "HttpSmsPreset")) {
                        value = "AA";
                    } else if (setting.has("options")) {
                        JSONArray options = setting.getJSONArray("options");
                        // Values are normalized before matching by removing one leading k, then
                        // all spaces, then every Only. For example, kTCP Only becomes TCP and
                        // matches an option spelled tcp or TCP, since case is ignored.
                        String normalized = StringsKt.replace(StringsKt.replace(StringsKt.removePrefix(value.toString(), "k"), " ", "", false), "Only", "", false);
                        IntProgression range = RangesKt.until(0, options.length());
                        ArrayList optionNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                        IntIterator iterator = range.iterator();
                        while (iterator.hasNext())
                            optionNames.add(options.getString(iterator.nextInt()));
                        int optionCount = optionNames.size();
                        String match = null;
                        // The first matching option wins and is stored in the option's own
                        // spelling; with no match, the definition's default is used.
                        for (int i = 0; i < optionCount; i++) {
                            String option = (String) optionNames.get(i);
                            if (StringsKt.equals(option, normalized, true)) {
                                match = option;
                                break;
                            }
                        }
                        value = match;
                        if (value == null)
                            value = setting.get("default");
                    }
                    map.put(key, value);
                }
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } finally {
                    CloseableKt.closeFinally(cursor, throwable);
                }
            }
            cursor.close();
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(database, throwable);
            }
        }
        database.close();
        return map;
    }

    /**
     * Builds host[:port] from the account's Domain column, parsed as a sip URI so any port in it
     * can be split off. A numeric SipPort setting overrides the URI port, and a zero or absent
     * port is left off. Example: Domain pbx:5080 with SipPort 5061 gives pbx:5061, and Domain
     * [::1] without SipPort gives [::1].
     */
    public static String getSipServerAddress(String databasePath, long accountId, Map settings) throws IOException, URISyntaxException {
        Number configuredPort = null;
        SQLiteDatabase database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        String address;
        try {
            Cursor cursor = database.rawQuery("SELECT Domain FROM SIPAccounts WHERE Id=?", new String[] { String.valueOf(accountId) });
            try {
                if (!cursor.moveToFirst())
                    throw new IllegalStateException("Check failed.");
                URI uri = new URI("sip://" + cursor.getString(0));
                String host = uri.getHost();
                // A Domain the URI parser cannot split into a host fails here rather than
                // producing an empty address.
                if (host == null)
                    throw new IllegalStateException("Required value was null.");
                // Brackets are stripped so the colon test below sees the bare IPv6 literal.
                String bareHost = StringsKt.removePrefix(host, "[");
                if (bareHost.endsWith("]"))
                    bareHost = bareHost.substring(0, bareHost.length() - 1);
                Object portSetting = settings.get("SipPort");
                // Only a Number counts; a string SipPort or a missing key falls back to the port
                // in Domain.
                if (portSetting instanceof Number)
                    configuredPort = (Number) portSetting;
                int port;
                if (configuredPort != null) {
                    port = configuredPort.intValue();
                } else {
                    // URI gives -1 when Domain has no port; it is clamped to 0 so no port suffix
                    // is added.
                    port = uri.getPort();
                    if (port < 0)
                        port = 0;
                }
                // IPv6 literals are bracketed so a port can follow them
                String hostPart = bareHost;
                if (StringsKt.indexOf(bareHost, ':', 0, false) >= 0)
                    hostPart = "[" + bareHost + "]";
                address = hostPart.concat(port > 0 ? ":" + port : "");
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } finally {
                    CloseableKt.closeFinally(cursor, throwable);
                }
            }
            cursor.close();
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(database, throwable);
            }
        }
        database.close();
        return address;
    }
}
