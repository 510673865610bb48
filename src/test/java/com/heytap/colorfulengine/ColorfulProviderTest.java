/*
 * Drives the app's content provider under Robolectric through ContentResolver.call and query, and
 * checks the Bundle or Cursor it answers for each method: wallpaper file URIs, introduction-panel
 * actions, privacy and permission checks, and the deepthinker query path. Each test sets up its
 * inputs first, through shared preferences, Settings.Global, granted permissions or other-app
 * providers registered with Robolectric, and then reads the answer back. The before-hook clears
 * FileProvider's static root cache, so file URIs are built against the current test's files
 * directory.
 */
package com.heytap.colorfulengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import app.common.AppUtils;

import com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.data.DeepThinkerDataManager;
import com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.permission.DeepThinkerPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ColorfulProviderTest {
    /**
     * Authority of the provider under test; the call helper and the deepthinker query both target
     * it.
     */
    private static final Uri PROVIDER = Uri.parse("content://com.heytap.colorfulengine.ColorfulProvider");
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reflection reaches the private static field by its name, so this step fails if FileProvider
     * no longer has a field called sCache.
     */
    @Before
    public void forgetEarlierTestsFileRoots() {
        // FileProvider keeps each authority's roots in a static cache, and every test has its own files dir
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /**
     * Passes a null arg and returns whatever Bundle the provider gives back, which can be null, as
     * it is for an unknown method in the permission test.
     */
    private Bundle call(String method, Bundle extras) {
        return app.getContentResolver().call(PROVIDER, method, null, extras);
    }

    @Test
    public void homeWallpaperAndPreviewAnswerFileProviderUris() throws IOException {
        // With nothing stored yet, the provider still answers under "bitmap", but with the literal
        // text "null" rather than leaving the key out.
        assertEquals("null", call("getHomeWallpaper", null).getString("bitmap"));
        // The files sit under files/super_wallpaper/resource so FileProvider can map them to a URI
        // relative to the files directory.
        File dir = new File(app.getFilesDir(), "super_wallpaper/resource");
        dir.mkdirs();
        File lock = new File(dir, "lock.png");
        File thumbnail = new File(dir, "thumbnail.png");
        // Empty files are enough, because only their paths are stored and turned into URIs.
        new FileOutputStream(lock).close();
        new FileOutputStream(thumbnail).close();
        // commit rather than apply, so the values are written before the next call reads them.
        AppUtils.getSharedPreferences(app, "SuperWallpaper", Context.MODE_PRIVATE).edit()
                .putString("lock_wallpaper", lock.getPath()).putString("thumbnail", thumbnail.getPath()).commit();

        // The expected URI is the fileprovider authority, then "files", then the path relative to
        // filesDir: super_wallpaper/resource/lock.png.
        assertEquals("content://com.heytap.colorfulengine.fileprovider/files/super_wallpaper/resource/lock.png",
                call("getHomeWallpaper", null).getString("bitmap"));
        // The preview answers from the "thumbnail" key, where the home wallpaper answered from
        // "lock_wallpaper".
        assertEquals("content://com.heytap.colorfulengine.fileprovider/files/super_wallpaper/resource/thumbnail.png",
                call("getWallpaperPreview", null).getString("bitmap"));
    }

    @Test
    public void introductionActionOnlyUntilShownUnlessForced() {
        // No panel has been marked as shown yet, so the weather type gets its action back.
        Bundle weather = new Bundle();
        weather.putString("key_type", "type_weather");
        assertEquals("com.heytap.colorfulengine.action.WEATHER_INTRODUCTION_PANEL",
                call("getIntroductionActionIfNeed", weather).getString("introductionAction"));
        Bundle other = new Bundle();
        other.putString("key_type", "type_other");
        // getString is null whether the key is missing or holds null, so this check accepts either
        // answer for an unknown type.
        assertEquals(null, call("getIntroductionActionIfNeed", other).getString("introductionAction"));

        // Marks the stick panel as shown in the same multi-process preferences that the
        // introduction-panel test reads.
        AppUtils.getSharedPreferences(app, "sp_name_stick", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("has_shown_introduction_panel", true).commit();
        Bundle stick = new Bundle();
        stick.putString("key_type", "type_stick");
        // containsKey tells a missing key apart from a null value; once the panel has been shown,
        // the key is left out entirely.
        assertFalse(call("getIntroductionActionIfNeed", stick).containsKey("introductionAction"));
        // The force flag brings the action back even though the panel has already been shown.
        stick.putBoolean("key_is_force_show", true);
        assertEquals("com.heytap.colorfulengine.action.STICK_INTRODUCTION_PANEL",
                call("getIntroductionActionIfNeed", stick).getString("introductionAction"));
    }

    @Test
    public void privacyFollowsTheWeatherServiceFlag() {
        // Global value 1 answers granted and 0 answers not granted.
        Settings.Global.putInt(app.getContentResolver(), "key_com_oplus_weather_service", 1);
        assertTrue(call("checkPrivacy", null).getBoolean("isPrivacyStatementGranted"));
        Settings.Global.putInt(app.getContentResolver(), "key_com_oplus_weather_service", 0);
        assertFalse(call("checkPrivacy", null).getBoolean("isPrivacyStatementGranted"));
    }

    @Test
    public void unsetPrivacyFlagAsksTheWeatherService() {
        // With no global flag and no weather provider, the answer is false; the default of true
        // makes sure false was actually written rather than the key being left out.
        assertFalse(call("checkPrivacy", null).getBoolean("isPrivacyStatementGranted", true));
        // Registering OtherAppProvider under the weather service's authority makes the provider's
        // fallback call get statement_intent_flag 1, which turns the answer to true.
        Robolectric.setupContentProvider(OtherAppProvider.class, "com.coloros.weather.service.provider.data");
        assertTrue(call("checkPrivacy", null).getBoolean("isPrivacyStatementGranted"));
    }

    @Test
    public void checkPermissionsAnswersWhetherAllAreGranted() {
        // Two permissions are requested, so granting only the first must still answer false.
        Bundle extras = new Bundle();
        extras.putStringArrayList("permissions", new ArrayList<>(Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALENDAR)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A default of true means a missing key would fail this check.
        assertFalse(call("checkPermissions", extras).getBoolean("isPermissionGranted", true));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        assertTrue(call("checkPermissions", extras).getBoolean("isPermissionGranted"));
        // Null extras answer an empty Bundle rather than null, while the unknown method on the
        // next line answers null.
        assertTrue(call("checkPermissions", null).isEmpty());
        assertEquals(null, call("unknown", null));
    }

    /**
     * The target URI and request id travel in the query-args Bundle of the four-argument query,
     * sent to the provider's "deepthinker" path.
     */
    private Cursor queryDeepThinker(String uri, String requestId) {
        Bundle args = new Bundle();
        args.putString("deepthinker_uri", uri);
        args.putString("request_id", requestId);
        return app.getContentResolver().query(Uri.withAppendedPath(PROVIDER, "deepthinker"), null, args, null);
    }

    @Test
    public void deepThinkerQueryFallsBackToTheGivenUri() {
        Robolectric.setupContentProvider(OtherAppProvider.class, "com.example.source");
        // OtherAppProvider serves com.example.source, so the single "row" that comes back proves
        // the query was passed through to the given URI.
        try (Cursor cursor = queryDeepThinker("content://com.example.source/table", "1")) {
            assertTrue(cursor.moveToFirst());
            assertEquals("row", cursor.getString(0));
        }
    }

    @Test
    public void deepThinkerQueryRemembersAMissingPermissionForTheRequest() {
        // READ_CALENDAR is not granted here; the returned cursor is ignored, and what matters is
        // that request "7" records the missing permission.
        queryDeepThinker("content://deepthinker_data_expositor/calendar?query_func=next_event", "7");
        // The same id "7" links this apply step to the permission recorded by the query above.
        DeepThinkerDataManager.Companion.getInstance().checkAndApplyPermissions(app, "7");

        // Applying starts the permission activity with method "request_system_permission" and an
        // "arg" Bundle that lists only READ_CALENDAR.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepThinkerPermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("request_system_permission", intent.getStringExtra("method"));
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR},
                intent.getBundleExtra("arg").getStringArray("permissions"));
    }

    /** A provider of another app: the weather service answering its settings call, or any data source. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Answers only "getWeatherSettings", with a JSON result whose statement_intent_flag is 1;
         * any other method gets null.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putString("result", "{\"statement_intent_flag\":1}");
            return "getWeatherSettings".equals(method) ? answer : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI and all arguments, and returns a new one-column cursor holding the
         * single value "row".
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            cursor.addRow(new Object[]{"row"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
