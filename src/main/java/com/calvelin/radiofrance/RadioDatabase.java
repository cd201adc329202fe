/*
 * Singleton database of radio stations and favourites built on DatabaseHelper. The overrides
 * supply the file name, schema version, CREATE statements and table names, and the public methods
 * read and write favourites. Favourites live in two places: the favourite table keyed by stream
 * URL and the favourite column of radio rows. addFavourite and removeFavourite touch only the
 * table, and setFavourite touches only the column, so callers keep them in step.
 */
package com.calvelin.radiofrance;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class RadioDatabase extends DatabaseHelper {
    public static final String TAG = "RadioDatabase";

    private static RadioDatabase instance = null;

    protected RadioDatabase(Context context, boolean cipher) {
        super(context, cipher);
    }

    /**
     * The context from the first call creates the instance. Later calls return it and ignore their
     * argument.
     */
    public static RadioDatabase getInstance(Context context) {
        if (instance == null)
            instance = new RadioDatabase(context, true);

        return instance;
    }

    @Override
    public String getDatabaseFileName() {
        return "radio.db";
    }

    @Override
    public int getDatabaseVersion() {
        return 1;
    }

    @Override
    protected String[] getCreateTableQueries() {
        // radio holds one row per station, with favourite defaulting to 0. In favourite,
        // stream_url is the primary key, so each URL is stored there at most once.
        return new String[]{
                buildCreateTable("radio", new Column[]{
                        new Column("name", "TEXT NOT NULL"),
                        new Column("stream_url", "TEXT NOT NULL"),
                        new Column("logo_url", "TEXT NOT NULL"),
                        new Column("category", "TEXT NOT NULL"),
                        new Column("type", "INTEGER DEFAULT 0"),
                        new Column("favourite", "INTEGER DEFAULT 0"),
                }),
                buildCreateTable("favourite", new Column[]{
                        new Column("stream_url", "TEXT PRIMARY KEY NOT NULL"),
                })
        };
    }

    @Override
    protected String[] getTableNames() {
        return new String[]{
                "radio",
                "favourite"
        };
    }

    @Override
    public void setUpDatabase(SQLiteDatabase database) {
        super.setUpDatabase(database);
    }

    public void addFavourite(String url) {
        insert("favourite", new String[] {"stream_url"}, new Object[] {url});
    }

    public void removeFavourite(String url) {
        delete("favourite", "stream_url=?", new String[] {url});
    }

    public int setFavourite(String url, int favourite) {
        // String.valueOf turns a null URL into the text null, and sqlEscapeString quotes and
        // escapes it for the inline WHERE clause. The result is whatever update returns.
        return update("radio", new String[] {"favourite"}, new Object[] {favourite}, "stream_url=" + DatabaseUtils.sqlEscapeString(String.valueOf(url)), null);
    }

    public boolean isFavourite(String url) {
        try {
            boolean ok = false;
            // Any count above zero means favourite. A failed query is printed and reported as not
            // favourite.
            int row = count("favourite", "stream_url=" + DatabaseUtils.sqlEscapeString(String.valueOf(url)), null);
            if (row > 0)
                ok = true;
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public ArrayList<String> getFavouriteUrls() {
        ArrayList<String> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Uses the helper's db directly. On failure the URLs gathered so far are returned, and
            // the finally block closes the cursor in every case.
            cursor = db.query("favourite", new String[]{"stream_url"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String item = cursor.getString(0);
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

}
