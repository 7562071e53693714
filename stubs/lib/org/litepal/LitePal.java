// Stand-in for LitePal (org.litepal.guolindev:core, an Android library not served as a jar): a
// small ORM on android.database.sqlite with the members the com.qy.litepal classes call. The
// database in use is <dbname>.db in the app's databases; its tables are made from the classes that
// assets/litepal.xml maps (see org.litepal.crud.Mapping).
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import java.util.HashMap;
import java.util.Map;
import org.litepal.crud.Mapping;
import org.litepal.parser.LitePalParser;

public class LitePal {
    private static Context context;
    private static LitePalDB current;
    private static final Map<String, SQLiteDatabase> OPEN = new HashMap<>();

    public static synchronized void initialize(Context appContext) {
        context = appContext.getApplicationContext();
        for (SQLiteDatabase db : OPEN.values()) db.close();
        OPEN.clear();
        current = null;
    }

    public static Context getContext() {
        if (context == null) throw new IllegalStateException("LitePal.initialize() was not called");
        return context;
    }

    /** Makes db the database every later call reads and writes. */
    public static synchronized void use(LitePalDB db) {
        current = db;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (current == null) current = LitePalDB.fromDefault(LitePalParser.parseLitePalConfiguration().getDbName());
        String name = current.getDbName();
        SQLiteDatabase db = OPEN.get(name);
        if (db == null || !db.isOpen()) {
            db = getContext().openOrCreateDatabase(name + ".db", Context.MODE_PRIVATE, null);
            try {
                for (String className : current.getConfig().getClassNames()) {
                    db.execSQL(Mapping.createTable(Class.forName(className)));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("litepal.xml maps a missing class", e);
            }
            OPEN.put(name, db);
        }
        return db;
    }

    /** Deletes the database file; if it is in use, the next call makes it again, empty. */
    public static synchronized boolean deleteDatabase(String dbName) {
        SQLiteDatabase db = OPEN.remove(dbName);
        if (db != null) db.close();
        return getContext().deleteDatabase(dbName + ".db");
    }

    /** conditions: an SQL where clause with ? placeholders, then one argument for each. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return getDatabase().delete(Mapping.table(modelClass), Mapping.clause(conditions), Mapping.args(conditions));
    }

    public static int update(Class<?> modelClass, ContentValues values, long id) {
        return getDatabase().update(Mapping.table(modelClass), values, "id = ?", new String[]{String.valueOf(id)});
    }

    public static <T> T find(Class<T> modelClass, long id) {
        return where("id = ?", String.valueOf(id)).findFirst(modelClass);
    }
}
