/*
 * Answers phone-number queries by display name from an in-memory map that Device.addContact fills;
 * its other provider operations change nothing.
 */
package com.telbevio.notify.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in for the phone's contacts provider (Device.addContact): phone numbers by display
 * name, for a query of ContactsContract.CommonDataKinds.Phone with "display_name like ?" (no
 * wildcards: the name, in any case). As Android's, it reads only for apps holding READ_CONTACTS.
 */
public class Contacts extends ContentProvider {

    /**
     * Insertion order is kept, so matching rows come out in the order contacts were added. Adding
     * the same name again replaces its number.
     */
    final Map<String, String> numbers = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The permission check comes before any lookup, so a caller without READ_CONTACTS gets a
        // SecurityException even for an absent name.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
        for (Map.Entry<String, String> contact : numbers.entrySet()) {
            // Only the first selection argument is compared, whole and ignoring case: "alice"
            // matches "Alice" and "Ali" does not. With no arguments the cursor is empty.
            if (selectionArgs != null && contact.getKey().equalsIgnoreCase(selectionArgs[0])) {
                cursor.addRow(new Object[] {contact.getValue()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not kept: insert returns null, and delete and update report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
