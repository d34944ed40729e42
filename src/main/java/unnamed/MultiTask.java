package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

/**
 * taskType selects the job: 0 writes push relay preferences, 3 resets stored data, 4 releases a
 * latch; any other value is rejected.
 */
public final class MultiTask implements Function0 {
    public final int taskType;
    public final Object payload;

    public MultiTask(int taskType, Object payload) {
        this.taskType = taskType;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.taskType) {
                case 3:
                    Context context = (Context) this.payload;
                    // Clearing the table, resetting the cached settings and bumping the revision
                    // happen under one lock. This keeps readers from seeing a cleared table with
                    // old cached values.
                    synchronized (CallSettingsStore.INSTANCE) {
                        SQLiteDatabase database = CallSettingsStore.openDatabase();
                        try {
                            database.execSQL("DELETE FROM AndroidCallHandling");
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(database, th);
                            }
                        }
                        database.close();
                        CallSettingsStore.accountSettings = Collections.EMPTY_MAP;
                        CallSettingsStore.revision += 1;
                    }
                    PushMessageHandler.INSTANCE.clearPendingPushes(context);

                    // Canonical form makes the containment check compare resolved paths, with
                    // symlinks and ".." removed.
                    File filesDir = context.getFilesDir();
                    filesDir = filesDir.getCanonicalFile();

                    List<File> filesToDelete = new ArrayList<>();
                    String[] paths = new String[]{".config/norvelix/tokens"};
                    for (String tokenPath : paths) {
                        File tokenFile = new File(filesDir, tokenPath);
                        filesToDelete.add(tokenFile);
                    }
                    paths = new String[]{"sqlite.db", ".local/share/sqlite.db", ".config/sqlite.db"};
                    for (String sqlitePath : paths) {
                        // Each database is listed with its WAL, shared-memory and journal
                        // companions. With 3 names and 4 suffixes that is 12 paths, plus 1 token
                        // path, for 13 in all.
                        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
                            File sqliteFile = new File(filesDir, sqlitePath + suffix);
                            filesToDelete.add(sqliteFile);
                        }
                    }

                    for (File fileToDelete : filesToDelete) {
                        // A path must resolve inside the files directory and not be the directory
                        // itself. Otherwise the reset aborts, though entries checked earlier may
                        // already be deleted.
                        if (!fileToDelete.getCanonicalFile().toPath().startsWith(filesDir.toPath()) || Objects.equals(fileToDelete.getCanonicalFile(), filesDir)) {
                            Preconditions.illegalState("Invalid reset storage path.");
                            return null;
                        }
                        if (fileToDelete.exists()) {
                            FileTree fileTree = new FileTree(fileToDelete);
                            FileWalkIterator walker = new FileWalkIterator(fileTree);
                            // Tries every walked entry and remembers whether any of them remained.
                            boolean allDeleted = true;
                            while (walker.hasNext()) {
                                File walkedFile = walker.next();
                                // allDeleted is placed last so delete() is never skipped after an
                                // earlier failure. An entry that no longer exists counts as
                                // removed.
                                allDeleted = (walkedFile.delete() || !walkedFile.exists()) && allDeleted;
                            }
                            if (!allDeleted) {
                                Preconditions.illegalState("Unable to remove saved credentials.");
                                return null;
                            }
                        }
                    }

                    // commit() is synchronous, so a failed write can be reported. "was_reset" is
                    // written in the same edit after the clear, so it survives.
                    boolean cleared = context.getSharedPreferences("norvelix_permissions", Context.MODE_PRIVATE).edit().clear().putBoolean("was_reset", true).commit();
                    if (!cleared) {
                        Preconditions.illegalState("Unable to clear saved settings.");
                        return null;
                    }

                    return Unit.INSTANCE;
                case 4:
                    CountDownLatch latch = (CountDownLatch) this.payload;
                    latch.countDown();
                    return Unit.INSTANCE;
                case 0:
                    PushRelayRequest request = (PushRelayRequest) this.payload;
                    String dbPath = NorveLixEngine.databasePath;
                    // The engine's database path must be set.
                    if (dbPath == null) {
                        Preconditions.illegalState("Required value was null.");
                        return null;
                    }
                    PushRelayPreferences preferences = request.preferences;

                    SQLiteDatabase sqliteDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                    Throwable databaseError = null;
                    try {
                        Cursor cursor = sqliteDatabase.rawQuery("PRAGMA busy_timeout=3000", null);
                        try {
                            cursor.moveToFirst();
                        } catch (Throwable cursorError) {
                            try {
                                throw cursorError;
                            } finally {
                                CloseableKt.closeFinally(cursor, cursorError);
                            }
                        }
                        CloseableKt.closeFinally(cursor, null);

                        // Column additions and the update share one transaction, so a throw leaves
                        // the table unchanged.
                        sqliteDatabase.beginTransaction();
                        try {
                            Set<String> keys = new LinkedHashSet<>();
                            // Column 1 of table_info is the column name.
                            cursor = sqliteDatabase.rawQuery("PRAGMA table_info(Preferences)", null);
                            try {
                                while (cursor.moveToNext()) {
                                    String key = cursor.getString(1);
                                    keys.add(key);
                                }
                            } catch (Throwable cursorError) {
                                try {
                                    throw cursorError;
                                } finally {
                                    CloseableKt.closeFinally(cursor, cursorError);
                                }
                            }
                            CloseableKt.closeFinally(cursor, null);

                            for (Pair column : Arrays.asList(
                                    new Pair[]{new Pair("resolvedpush", "TEXT"),
                                            new Pair("androidPushProbeUtc", "INTEGER"),
                                            new Pair("androidPushProbeVersion", "INTEGER")})) {
                                String name = (String) column.getFirst();
                                String type = (String) column.getSecond();
                                if (!keys.contains(name)) {
                                    // Names and types come only from the fixed list above.
                                    String sql = "ALTER TABLE Preferences ADD COLUMN " + name + " " + type;
                                    sqliteDatabase.execSQL(sql);
                                }
                            }

                            ContentValues values = new ContentValues();
                            values.put("resolvedpush", preferences.resolvedPush);
                            values.put("androidPushProbeUtc", Long.valueOf(preferences.probeUtc));
                            values.put("androidPushProbeVersion", Integer.valueOf(preferences.probeVersion));
                            // A null where clause updates every row. Zero rows means the table is
                            // empty, so the transaction is rolled back.
                            int rows = sqliteDatabase.update("Preferences", values, null, null);
                            if (rows <= 0) {
                                throw new IllegalStateException("Push relay preferences are unavailable");
                            }

                            sqliteDatabase.setTransactionSuccessful();
                        } finally {
                            sqliteDatabase.endTransaction();
                        }
                    } catch (Throwable e) {
                        databaseError = e;
                        throw e;
                    } finally {
                        // The pending error is passed so it stays the primary exception.
                        CloseableKt.closeFinally(sqliteDatabase, databaseError);
                    }

                    return Unit.INSTANCE;
            }
            throw new IllegalArgumentException("Unknown task type " + this.taskType);
        } catch (IOException ioError) {
            // IOException from canonical path resolution is rethrown unchecked.
            throw sneakyThrow(ioError);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
