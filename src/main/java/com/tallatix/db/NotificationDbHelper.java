/*
 * Opens the SQLite store for recent notifications and reminders, named after the app name
 * lowercased with all whitespace removed, so "My App" gives "myapp.db". onCreate builds both
 * tables keyed by a text key; any version change drops them and rebuilds from scratch, losing
 * every stored row.
 */
package com.tallatix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallatix.R;
import com.tallatix.util.Logger;

import java.util.Locale;

public class NotificationDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number runs onUpgrade on existing databases, which wipes both tables.
     */
    private static final int DB_VERSION = 5;

    public NotificationDbHelper(Context context) {
        super(context, context.getString(R.string.app_name).toLowerCase(Locale.getDefault())
                                 .replaceAll("\\s", "") + ".db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table recent_notifications"
                                 + "(key text primary key, "
                                 + "notification text not null, "
                                 + "date_added REAL "
                                 + "not null);");

        // Each reminder row has a type, a fired flag and an optional execution date and ssid.
        database.execSQL("create table reminders"
                                 + "(key text primary key, "
                                 + "notification text not null, "
                                 + "date_added REAL not null, "
                                 + "execution_date REAL,"
                                 + "type INT not null,"
                                 + "ssid text,"
                                 + "fired text not null"
                                 + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Logger.warn("DBHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will" +
                " destroy all old data");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS recent_notifications");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS reminders");
        // Recreating through onCreate keeps the schema defined in one place.
        onCreate(sqLiteDatabase);
    }
}
