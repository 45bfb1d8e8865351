package fr.jaldalia.semprita.providers;

import android.database.sqlite.SQLiteDatabase;

import fr.elnobex.naturapass.database.DatabaseHelper;

/**
 * Provider of semprita.db (animals, notifications, chats, albums), authority
 * fr.jaldalia.semprita.database: content://fr.jaldalia.semprita.database/tb_notification and so
 * on.
 */
public class DatabaseContentProvider extends TableContentProvider {

    @Override
    protected SQLiteDatabase getDatabase() {
        // When the provider is built with new, it has no context of its own, so getAppContext
        // falls back to the application context.
        return DatabaseHelper.getInstance(getAppContext()).getHelper();
    }
}
