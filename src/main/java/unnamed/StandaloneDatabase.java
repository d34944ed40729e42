package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The standalone communication policy stored in the engine database for the standalone
 * packages (NorveLixEngine.checkStandaloneDatabase): one row of table StandalonePolicy with the
 * package name and whether the edition is unlocked. The engine reads it when it starts and on
 * {"op":"reload"}, which NorveLixEngine.refreshStandalonePolicy sends after a change.
 */
public final class StandaloneDatabase {
    private StandaloneDatabase() {
    }

    /** Stores the policy for the package; returns true when the stored row changed. */
    public static boolean applyPackagePolicy(String packageName, boolean unlocked, SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS StandalonePolicy("
                + "Id INTEGER PRIMARY KEY CHECK(Id=1), Package TEXT NOT NULL, Unlocked INTEGER NOT NULL)");
        int unlockedValue = unlocked ? 1 : 0;
        Cursor cursor = database.rawQuery("SELECT Package, Unlocked FROM StandalonePolicy WHERE Id=1", null);
        try {
            if (cursor.moveToFirst() && packageName.equals(cursor.getString(0)) && cursor.getInt(1) == unlockedValue) {
                return false;
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("Id", 1);
        values.put("Package", packageName);
        values.put("Unlocked", unlockedValue);
        database.insertWithOnConflict("StandalonePolicy", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }
}
