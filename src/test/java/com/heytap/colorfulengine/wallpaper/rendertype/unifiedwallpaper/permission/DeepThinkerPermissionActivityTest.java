/*
 * Tests drive DeepThinkerPermissionActivity from the intent its static start builds, then feed
 * permission results by hand with request code 1000. Each test goes through start, which replays
 * that intent into a set-up activity and idles the main looper so the first permission request or
 * dialog is in place. latestDialog then checks that the newest dialog is showing and has the
 * expected title. The flows cover a refused runtime permission followed by a special permission
 * that leads to a settings screen, several refusals shown in one dialog, the system prompt with
 * and without a rationale, and an intent whose method extra is "other".
 */
package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.heytap.colorfulengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepThinkerPermissionActivityTest {
    /**
     * The application is the context for the static start, so the intent it launches is recorded
     * on the application's shadow, not on an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the flow the way DeepThinkerDataManager does, then runs the activity it asked for. */
    private ActivityController<DeepThinkerPermissionActivity> start(String... permissions) {
        DeepThinkerPermissionActivity.start(app, permissions);
        // Taking the recorded intent keeps every extra that start put on it, so the activity under
        // test sees the same input as in the real flow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<DeepThinkerPermissionActivity> controller =
                Robolectric.buildActivity(DeepThinkerPermissionActivity.class, intent).setup();
        // Work the activity posts while resuming only runs once the looper is idled, so the first
        // request or dialog exists only after this.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private AlertDialog latestDialog(int titleId) {
        // If no dialog has been shown, this is null and isShowing throws, which fails the test
        // before the title check.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from appcompat's alertTitle view and compared with the resolved string
        // resource, so a wrong dialog fails here with both texts shown.
        assertEquals(app.getString(titleId),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void deniedThenSpecialPermissionsAreGuidedToSettings() {
        // Registering a resolver entry for this action in the settings package lets the package
        // manager resolve it; the test later checks that this action was the one started.
        Intent service = new Intent("oplus.intent.action.settings.STRENGTHEN_SERVICE").setPackage("com.android.settings");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "StrengthenService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(service, settings);

        ActivityController<DeepThinkerPermissionActivity> controller =
                start(Manifest.permission.READ_CALENDAR, "com.oplus.dataprovider.permission.WEATHER_SERVICE");
        DeepThinkerPermissionActivity activity = controller.get();
        // The refused permission is requested first; the system refuses it again without a prompt.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the calendar dialog moves the flow on to the next permission instead of ending
        // it.
        latestDialog(R.string.widgetengine_permission_dialog_title_calendar)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the weather service dialog is what starts the settings intent registered
        // above.
        latestDialog(R.string.widgetengine_permission_dialog_title_weather_service)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the action is compared, since the started intent may carry extras or flags the test
        // does not set.
        assertEquals(service.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // Pausing, stopping and bringing the activity back to the front is the return from the
        // settings screen; after it the activity is expected to finish.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Collects the texts of the text views the user can see under view. */
    private static void shownTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, so texts holds them in layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void severalRefusedPermissionsAreListedUnderTheMessage() {
        DeepThinkerPermissionActivity activity = start(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_SMS).get();
        // Both permissions are denied in a single result, which leads to one dialog with the multi
        // title rather than one dialog each.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        // The decor view is the root of the dialog's window, so the walk reaches the title, the
        // message and any list the dialog adds.
        shownTexts(latestDialog(R.string.widgetengine_permission_dialog_multi_title).getWindow().getDecorView(), texts);
        // The message is formatted with the app name and the wallpaper string; passing
        // texts.toString() as the failure message shows what was actually found.
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.widgetengine_permission_dialog_multi_msg1,
                app.getString(R.string.app_name), app.getString(R.string.widgetengine_wallpaper))));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.widgetengine_permission_name_calendar)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.widgetengine_permission_name_sms)));
    }

    @Test
    public void runtimePermissionsGetTheSystemPrompt() {
        // With a rationale flagged, the permission counts as refused once but still askable, so
        // the activity goes to the system prompt.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, true);
        DeepThinkerPermissionActivity activity = start(Manifest.permission.READ_SMS).get();
        // The shadow records the last requestPermissions call; its code 1000 is the same code the
        // tests pass back to onRequestPermissionsResult.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // A denial from the system prompt ends the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void neverAskedPermissionGetsTheSystemPromptFirst() {
        DeepThinkerPermissionActivity activity = start(Manifest.permission.READ_CALENDAR).get();
        // A permission with no rationale flag and no earlier answer is sent to the system prompt
        // as well.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No dialog of the activity's own appears in this case.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherMethodFinishesAtOnce() {
        // The intent is built directly, without the static start, so only the method extra differs
        // from the usual flow.
        Intent intent = new Intent(app, DeepThinkerPermissionActivity.class).putExtra("method", "other");
        // With method "other" the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(DeepThinkerPermissionActivity.class, intent).setup().get().isFinishing());
    }
}
