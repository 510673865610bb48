/*
 * Checks what ColorfulApplication sets up at start in the main process and in a widget process.
 * The first test uses the Robolectric application, already a ColorfulApplication, and checks its
 * context, the APM settings, a ROM-update receiver, reporting, the configured lifecycle types and
 * the disabled ripple service. The second gives the current pid a ":widget" process name and then
 * attaches and creates a second instance by hand. It checks that this instance leaves the ripple
 * service alone.
 */
package com.heytap.colorfulengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import apm.ApmSettings;
import lifecycle2.ColorfulLifecycleManager;
import app.config2.RusConfigLoader;
import com.oplus.apm.report.ReportMgr;

@RunWith(RobolectricTestRunner.class)
public class ColorfulApplicationTest {
    /**
     * The wallpaper service whose enabled state shows which process setup ran.
     */
    private static final ComponentName RIPPLE = new ComponentName("com.heytap.colorfulengine",
            "com.heytap.colorfulengine.wallpaper.services.RippleWallpaperService");

    /**
     * True once any receiver registered on the application has a filter with the ROM update
     * action; false when none does.
     */
    private static boolean listensForRomUpdates(Application app) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mainProcessSetsUpContextMonitorAndWallpaperSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ColorfulApplication);
        // Must be the same instance as the application context, not merely an equal one.
        assertSame(app.getApplicationContext(), ColorfulApplication.getAppContext());
        assertSame(app.getApplicationContext(), ApmSettings.getInstance().getContext());
        assertTrue(ApmSettings.getInstance().getConfigLoader() instanceof RusConfigLoader);
        assertTrue(listensForRomUpdates(app));
        assertTrue(ReportMgr.getInstance().isEnable());
        // the lifecycle owners listed in META-INF/services/owner.LifecycleOwner, by their annotated types
        assertTrue(ColorfulLifecycleManager.INSTANCE.isTypeConfigured("wallpaper_photo_graffiti"));
        assertTrue(ColorfulLifecycleManager.INSTANCE.isTypeConfigured("clock_frame"));
        // main process only: the ripple wallpaper stays off while its setting is absent
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(RIPPLE));
    }

    @Test
    public void widgetProcessSkipsTheWallpaperSwitches() {
        Application main = RuntimeEnvironment.getApplication();
        // Resets the service to its default first, since the main application's start may already
        // have disabled it; a DISABLED reading afterwards could then only come from the widget
        // onCreate.
        main.getPackageManager().setComponentEnabledSetting(RIPPLE, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric reports a single running process, this pid, under the package name with the
        // ":widget" suffix.
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                main.getPackageName() + ":widget", Process.myPid(), null)));
        ColorfulApplication widget = new ColorfulApplication();
        // Application.attach is not public API, so it is called by reflection to hand the new
        // instance the main application's base context before onCreate.
        ReflectionHelpers.callInstanceMethod(android.app.Application.class, widget, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, main.getBaseContext()));
        widget.onCreate();
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                main.getPackageManager().getComponentEnabledSetting(RIPPLE));
        // The singleton still holds a RusConfigLoader after the widget start.
        assertTrue(ApmSettings.getInstance().getConfigLoader() instanceof RusConfigLoader);
    }
}
