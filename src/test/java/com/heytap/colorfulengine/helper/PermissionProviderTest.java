/*
 * Queries the permission provider's applicationPermission path and checks that its one row names
 * ACTIVITY_RECOGNITION, with GRANTED given as the text "false" or "true" to follow the app's
 * grant. Any other path makes the query throw IllegalArgumentException.
 */
package com.heytap.colorfulengine.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionProviderTest {
    private static final String BASE = "content://com.heytap.colorfulengine.helper.PermissionProvider/";

    private String granted(ContentResolver resolver) {
        // Asserts exactly one row and the permission name before returning GRANTED as a string; a
        // missing column gives index -1 and makes getString fail.
        try (Cursor c = resolver.query(Uri.parse(BASE + "applicationPermission"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("android.permission.ACTIVITY_RECOGNITION", c.getString(c.getColumnIndex("PERMISSION")));
            return c.getString(c.getColumnIndex("GRANTED"));
        }
    }

    @Test
    public void answersActivityRecognitionGrant() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("false", granted(app.getContentResolver()));
        shadowOf(app).grantPermissions("android.permission.ACTIVITY_RECOGNITION");
        assertEquals("true", granted(app.getContentResolver()));
    }

    @Test
    public void otherUriThrows() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The exception thrown by the provider's query reaches the caller through the resolver.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse(BASE + "other"), null, null, null, null));
    }
}
