/*
 * Starts RequestPermissionActivity with either a single "RequestPermission" extra or a
 * "RequestPermissions" array, then checks how it finishes. An already granted permission finishes
 * it at once with is_permissions_granted set to true. Denied results for request code 0x11 show a
 * dialog whose positive button opens this app's details page in Settings. Any other request code
 * finishes it with the flag set to false, and the flip variant finishes as soon as it is stopped.
 */
package com.heytap.colorfulengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {
    /**
     * ACCESS_COARSE_LOCATION is the single permission in the tests that use the singular extra.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    @Test
    public void grantedPermissionFinishesWithGrantedResult() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Intent intent = new Intent().putExtra("RequestPermission", LOCATION);
        RequestPermissionActivity activity =
                Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        // The result code stays RESULT_CANCELED even though the permission is granted, so the
        // grant can only be read from the extra in the result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_permissions_granted", false));
    }

    @Test
    public void deniedPermissionsShowSettingsDialog() {
        String[] permissions = {LOCATION, Manifest.permission.READ_CALENDAR};
        Intent intent = new Intent().putExtra("RequestPermissions", permissions);
        RequestPermissionActivity activity =
                Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        // By the end of setup, the activity has requested both permissions together under request
        // code 0x11.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0x11, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        // Takes the system prompt off the queue, so the next getNextStartedActivity returns the
        // settings intent.
        shadowOf(activity).getNextStartedActivity(); // the system's permission prompt

        // Robolectric never answers the prompt, so the denial is delivered by hand under the same
        // request code.
        activity.onRequestPermissionsResult(0x11, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work runs through the main looper, and idling it lets that work finish
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data "package:" plus this app's package name opens this app's own details page.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherRequestCodeFinishesNotGranted() {
        Intent intent = new Intent().putExtra("RequestPermission", LOCATION);
        RequestPermissionActivity activity =
                Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        // Code 1 is not 0x11, so the activity finishes as not granted, whatever the grant array
        // says.
        activity.onRequestPermissionsResult(1, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
        // A default of true means a missing extra would fail this check.
        assertEquals(false, shadowOf(activity).getResultIntent().getBooleanExtra("is_permissions_granted", true));
    }

    @Test
    public void flipVariantLeavesOnStop() {
        Intent intent = new Intent().putExtra("RequestPermission", LOCATION);
        ActivityController<FlipRequestPermissionActivity> controller =
                Robolectric.buildActivity(FlipRequestPermissionActivity.class, intent).setup();
        // Moving through pause and then stop reaches onStop, where the flip variant finishes.
        controller.pause().stop();

        assertTrue(controller.get().isFinishing());
    }
}
