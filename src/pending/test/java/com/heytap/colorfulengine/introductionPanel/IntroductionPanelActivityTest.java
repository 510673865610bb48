package com.heytap.colorfulengine.introductionPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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
    private final Application app = RuntimeEnvironment.getApplication();

    /** Asks the provider for the panel's action, starts what the manifest resolves it to. */
    @SuppressWarnings("unchecked")
    private IntroductionDialog openPanel(String type) throws ClassNotFoundException {
        Intent intent = new Intent(introductionAction(type));
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> panel = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Robolectric.buildActivity(panel, intent).setup();
        return (IntroductionDialog) ShadowDialog.getLatestDialog();
    }

    private String introductionAction(String type) {
        Bundle extras = new Bundle();
        extras.putString("key_type", type);
        return app.getContentResolver().call(Uri.parse("content://com.heytap.colorfulengine.ColorfulProvider"),
                "getIntroductionActionIfNeed", null, extras).getString("introductionAction");
    }

    @Test
    public void stickPanelShowsOnceAndAsksForLocation() throws Exception {
        IntroductionDialog dialog = openPanel("type_stick");
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.stick_introduction_panel_title),
                ((TextView) dialog.getContentView().findViewById(R.id.introduction_panel_title)).getText().toString());
        assertNull(introductionAction("type_stick"));

        dialog.getContentView().findViewById(R.id.introduction_panel_confirm).performClick();
        assertTrue(dialog.isRequestPermission());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weatherPanelShowsItsVideo() throws Exception {
        IntroductionDialog dialog = openPanel("type_weather");
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.getContentView().findViewById(R.id.introduction_panel_video_view).getVisibility());
        assertNull(introductionAction("type_weather"));
    }

    @Test
    public void grantedOrCancelledPanelAsksNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        IntroductionDialog dialog = openPanel("type_stick");
        dialog.getContentView().findViewById(R.id.introduction_panel_confirm).performClick();
        assertFalse(dialog.isRequestPermission());

        dialog = openPanel("type_weather");
        dialog.getContentView().findViewById(R.id.introduction_panel_cancel).performClick();
        assertFalse(dialog.isRequestPermission());
        assertFalse(dialog.isShowing());
    }
}
