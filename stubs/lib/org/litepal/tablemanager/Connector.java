// Stand-in for LitePal's Connector: opens the app's SQLite database.
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

public class Connector {

    private static SQLiteDatabase database;

    /**
     * Opens (creating if needed) "<package>.db" in the app's databases folder; the same
     * database is returned while it stays open.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            Context context = LitePalApplication.getContext();
            // The name comes from the package and no tables are created, whereas LitePal's
            // Connector opens the database named in litepal.xml and creates the mapped tables.
            database = context.openOrCreateDatabase(context.getPackageName() + ".db", Context.MODE_PRIVATE, null);
        }
        return database;
    }
}
