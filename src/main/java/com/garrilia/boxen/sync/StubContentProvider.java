/*
 * Provides a content provider that holds no data. Every query, insert, delete and update call only
 * writes a debug log line and then returns null or zero, and getType answers with an empty string.
 */
package com.garrilia.boxen.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class StubContentProvider extends ContentProvider
{
    @Override
    public boolean onCreate() {
        Log.d("onCreate", "CONSTRUCTED");
        // Returning true reports a successful start, since there is no state to set up.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        Log.d("getType", "uri:" + uri);
        // Gives an empty MIME type string, not null, for every URI.
        return new String();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d("query", "uri = [" + uri + "], projection = [" + projection + "], selection = [" + selection + "], selectionArgs = [" + selectionArgs + "], sortOrder = [" + sortOrder + "]");
        // A null cursor means no rows for any query.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d("insert", "uri = [" + uri + "], values = [" + values + "]");
        // Nothing is stored, so no URI for a new row is returned.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d("delete", "uri = [" + uri + "], selection = [" + selection + "], selectionArgs = [" + selectionArgs + "]");
        // Reports zero rows deleted because nothing is stored.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d("update", "uri = [" + uri + "], values = [" + values + "], selection = [" + selection + "], selectionArgs = [" + selectionArgs + "]");
        // Reports zero rows updated for the same reason.
        return 0;
    }
}
