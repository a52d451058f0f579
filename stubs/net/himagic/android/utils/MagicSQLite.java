/*
 * Stand-in for net.himagic.android.utils.MagicSQLite, a utility library that no registry serves:
 * an SQLiteOpenHelper that runs each ";"-separated statement of the setup SQL on create and of the
 * cleanup SQL on upgrade.
 */
package net.himagic.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MagicSQLite extends SQLiteOpenHelper {
    private String setupSQL;
    private String cleanupSQL;

    public MagicSQLite(Context context, String name, int version, String setupSQL, String cleanupSQL) {
        super(context, name, null, version);
        this.setupSQL = setupSQL;
        this.cleanupSQL = cleanupSQL;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        execAll(db, this.setupSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        execAll(db, this.cleanupSQL);
    }

    private static void execAll(SQLiteDatabase db, String sql) {
        for (String statement : sql.split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    public SQLiteDatabase toSet() {
        return getWritableDatabase();
    }
}
