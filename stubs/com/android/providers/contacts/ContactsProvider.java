// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks: it answers the profile query and each profile contact's data rows from the profiles added here.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final List<String> COLUMNS = Arrays.asList(Profile._ID, Profile.DISPLAY_NAME, Profile.HAS_PHONE_NUMBER);

    private final List<String[]> profiles = new ArrayList<String[]>();

    public void addProfile(String id, String name, String hasPhone, String number) {
        profiles.add(new String[] {id, name, hasPhone, number});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(Profile.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] profile : profiles) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int column = COLUMNS.indexOf(projection[i]);
                    row[i] = column < 0 ? null : profile[column];
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        // Data rows always have just the mimetype and number columns, whatever projection was
        // asked, unlike the real contacts provider, which honours the projection.
        MatrixCursor cursor = new MatrixCursor(new String[] {Phone.MIMETYPE, Phone.NUMBER});
        for (String[] profile : profiles) {
            if (uri.equals(Uri.withAppendedPath(Contacts.CONTENT_URI, profile[0] + "/" + Contacts.Data.CONTENT_DIRECTORY))) {
                // The contact's data rows; a selection is taken as "mimetype = ?".
                for (String[] row : new String[][] {{StructuredName.CONTENT_ITEM_TYPE, profile[1]}, {Phone.CONTENT_ITEM_TYPE, profile[3]}}) {
                    if (row[1] != null && (selection == null || row[0].equals(selectionArgs[0]))) {
                        cursor.addRow(row);
                    }
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and gives null, unlike the real contacts provider, which writes the row
        // and returns its URI.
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
