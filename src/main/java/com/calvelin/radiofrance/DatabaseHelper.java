/*
 * Gives subclasses a SQLiteOpenHelper built from their file name, version, table names and create
 * statements. It also offers insert, update, delete and count helpers that put table and column
 * names into the SQL text and pass values and where arguments as bound arguments. On a version
 * change every listed table is dropped and recreated, so rows do not outlive an upgrade. The
 * shared db field stays null until open, which every data method needs first.
 */
package com.calvelin.radiofrance;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * Base of the app's databases. Subclasses name the file, the version, the tables and their create
 * queries. Values always travel as bound parameters.
 */
public abstract class DatabaseHelper {
    protected SQLiteDatabase db;
    private final SQLiteOpenHelper openHelper;

    /**
     * The cipher flag is accepted but no cipher runs on this host: the file is plain SQLite.
     */
    public DatabaseHelper(Context context, boolean cipher) {
        // Both abstract getters run inside this base constructor, before any subclass field is
        // assigned, so overrides must not depend on subclass state.
        openHelper = new SQLiteOpenHelper(context, getDatabaseFileName(), null, getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                setUpDatabase(database);
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // A table left out of getTableNames is not dropped, and its IF NOT EXISTS create
                // would then keep the old columns.
                for (String table : getTableNames()) {
                    database.execSQL("DROP TABLE IF EXISTS " + table);
                }
                setUpDatabase(database);
            }
        };
    }

    public abstract String getDatabaseFileName();

    public abstract int getDatabaseVersion();

    protected abstract String[] getCreateTableQueries();

    protected abstract String[] getTableNames();

    public void setUpDatabase(SQLiteDatabase database) {
        for (String query : getCreateTableQueries()) {
            database.execSQL(query);
        }
    }

    /**
     * Columns (name, TEXT) and (url, TEXT) on table station give "CREATE TABLE IF NOT EXISTS
     * station (name TEXT, url TEXT)".
     */
    protected String buildCreateTable(String table, Column[] columns) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(columns[i].name).append(" ").append(columns[i].type);
        }
        return sb.append(")").toString();
    }

    public void open() {
        db = openHelper.getWritableDatabase();
    }

    public void close() {
        openHelper.close();
    }

    /**
     * Columns (name, url) give "INSERT INTO t (name, url) VALUES (?, ?)", so values must match
     * columns in count and order.
     */
    protected void insert(String table, String[] columns, Object[] values) {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(columns[i]);
            params.append(i == 0 ? "?" : ", ?");
        }
        db.execSQL(sb.append(") VALUES (").append(params).append(")").toString(), values);
    }

    /**
     * Values fill placeholders 1 to values.length and whereArgs follow them, so values needs one
     * entry per column. Columns (name), where "id=?" and whereArgs ("7") bind the value at 1 and
     * "7" at 2. A null where updates every row.
     */
    protected int update(String table, String[] columns, Object[] values, String where, String[] whereArgs) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < columns.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(columns[i]).append("=?");
        }
        if (where != null) {
            sb.append(" WHERE ").append(where);
        }
        SQLiteStatement statement = db.compileStatement(sb.toString());
        try {
            for (int i = 0; i < values.length; i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, values[i]);
            }
            if (whereArgs != null) {
                for (int i = 0; i < whereArgs.length; i++) {
                    statement.bindString(values.length + i + 1, whereArgs[i]);
                }
            }
            return statement.executeUpdateDelete();
        } finally {
            // Runs even when binding or execution throws, so the compiled statement is always
            // released.
            statement.close();
        }
    }

    protected int delete(String table, String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }

    protected int count(String table, String where, String[] whereArgs) {
        return (int) DatabaseUtils.queryNumEntries(db, table, where, whereArgs);
    }

    public static class Column {
        final String name;
        final String type;

        public Column(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }
}
