/*
 * A MatrixCursor that holds its own Bundle of extras, so a Bundle can travel with a cursor. The
 * create method builds one with a single placeholder column, and extrasOf reads the extras back
 * from any cursor, returning null when the cursor is null.
 */
package cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

public class ExtrasCursor extends MatrixCursor {

    private Bundle extras;

    public static final String[] DEFAULT_COLUMNS = new String[]{"col"};

    public ExtrasCursor(String[] strArr, Bundle bundle) {
        super(strArr);
        // The Bundle copy constructor is used, so later changes to the caller's bundle don't show
        // up in getExtras.
        this.extras = new Bundle(bundle);
    }

    public static ExtrasCursor create(Bundle bundle) {
        return new ExtrasCursor(DEFAULT_COLUMNS, bundle);
    }

    public static Bundle extrasOf(Cursor cursor) {
        return cursor == null ? null : cursor.getExtras();
    }

    @Override
    public Bundle getExtras() {
        return this.extras;
    }
}
