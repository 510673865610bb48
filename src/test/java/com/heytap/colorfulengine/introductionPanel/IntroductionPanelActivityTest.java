/*
 * Opens each introduction panel the way the system would, by resolving its action through the
 * manifest, building that activity and taking the dialog it shows. The stick panel shows its
 * title, records itself as shown in sp_name_stick, and on confirm asks for location and closes
 * when that permission is missing. The weather panel shows its video and records itself in
 * sp_name_weather. With location granted, confirm asks for nothing, and cancel asks for nothing
 * and closes the dialog.
 */
package com.heytap.colorfulengine.introductionPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import app.common.AppUtils;

import com.heytap.colorfulengine.R;

import dialog.IntroductionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IntroductionPanelActivityTest {
    /**
     * These are the same action strings the provider answers from getIntroductionActionIfNeed.
     */
    private static final String STICK = "com.heytap.colorfulengine.action.STICK_INTRODUCTION_PANEL";
    private static final String WEATHER = "com.heytap.colorfulengine.action.WEATHER_INTRODUCTION_PANEL";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts what the manifest resolves the panel's action to. */
    @SuppressWarnings("unchecked")
    private IntroductionDialog openPanel(String action) throws ClassNotFoundException {
        Intent intent = new Intent(action);
        // Resolution goes through the manifest's intent filters; if no activity declares the
        // action, info is null and the next line throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> panel = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup brings the activity to resumed, and the panel is expected to show its dialog along
        // the way.
        Robolectric.buildActivity(panel, intent).setup();
        // The cast expects the most recently shown dialog to be an IntroductionDialog.
        return (IntroductionDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads with a default of false, so a flag that was never written counts as not shown.
     */
    private boolean shown(String prefs) {
        return AppUtils.getSharedPreferences(app, prefs, Context.MODE_MULTI_PROCESS)
                .getBoolean("has_shown_introduction_panel", false);
    }

    @Test
    public void stickPanelShowsOnceAndAsksForLocation() throws Exception {
        IntroductionDialog dialog = openPanel(STICK);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.stick_introduction_panel_title),
                ((TextView) dialog.getContentView().findViewById(R.id.introduction_panel_title)).getText().toString());
        assertTrue(shown("sp_name_stick"));

        dialog.getContentView().findViewById(R.id.introduction_panel_confirm).performClick();
        // No location permission is granted in this test, so confirming asks for it.
        assertTrue(dialog.isRequestPermission());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weatherPanelShowsItsVideo() throws Exception {
        IntroductionDialog dialog = openPanel(WEATHER);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.getContentView().findViewById(R.id.introduction_panel_video_view).getVisibility());
        assertTrue(shown("sp_name_weather"));
    }

    @Test
    public void grantedOrCancelledPanelAsksNothing() throws Exception {
        // Granted before opening the panel, so the confirm click has nothing to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        IntroductionDialog dialog = openPanel(STICK);
        dialog.getContentView().findViewById(R.id.introduction_panel_confirm).performClick();
        assertFalse(dialog.isRequestPermission());

        // A second panel in the same test; getLatestDialog now returns the weather dialog.
        dialog = openPanel(WEATHER);
        dialog.getContentView().findViewById(R.id.introduction_panel_cancel).performClick();
        assertFalse(dialog.isRequestPermission());
        assertFalse(dialog.isShowing());
    }
}
