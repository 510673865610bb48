/*
 * Content provider that answers one query: whether this app currently holds the
 * activity-recognition permission. A query on the single registered path returns a two-column
 * cursor (PERMISSION, GRANTED) with one row per checked permission; any other URI is rejected. The
 * insert, delete, update and type calls all do nothing and return null or 0.
 */
package com.heytap.colorfulengine.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

/***********************************************************
 * Description : 查询应用是否获取了权限
 **********************************************************/
public class PermissionProvider extends ContentProvider {
    private static final String AUTHORITY = "com.heytap.colorfulengine.helper.PermissionProvider";
    private static final String PERMISSION = "android.permission.ACTIVITY_RECOGNITION";
    private static final String APPLICATION_PERMISSION_URI = "applicationPermission";
    private static final int APPLICATION_PERMISSION = 0;
    private static final UriMatcher URI_MATCHER;
    private static final String PERMISSION_KEY = "PERMISSION";
    private static final String GRANTED_KEY = "GRANTED";
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, APPLICATION_PERMISSION_URI, APPLICATION_PERMISSION);
    }
    @Override
    public boolean onCreate() {
        // No setup is needed because each query checks the permission live through the provider's
        // context.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns are fixed, so callers read PERMISSION as a string and GRANTED as a boolean.
        String[] columnNames = new String[]{PERMISSION_KEY, GRANTED_KEY};
        MatrixCursor cursor = new MatrixCursor(columnNames);
        int match = URI_MATCHER.match(uri);
        switch(match) {
            case APPLICATION_PERMISSION:
                // A one-element list keeps the loop ready for more permissions; today it yields
                // exactly one row, e.g. {"android.permission.ACTIVITY_RECOGNITION", true} when
                // granted.
                List<String> permissions = Collections.singletonList(PERMISSION);
                for (String p : permissions) {
                    if (ContextCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_GRANTED) {
                        cursor.addRow(new Object[]{p, true});
                    } else {
                        cursor.addRow(new Object[]{p, false});
                    }
                }
                break;
            default:
                // Unregistered paths fail loudly instead of returning an empty cursor.
                throw new IllegalArgumentException("Unknown URI : " + uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for the path.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Read-only provider: writes are ignored and report nothing inserted.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always reports zero rows deleted.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always reports zero rows updated.
        return 0;
    }
}
