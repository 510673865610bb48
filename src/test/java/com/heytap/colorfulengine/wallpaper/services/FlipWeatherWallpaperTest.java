/*
 * A test registers a content provider under the weather service authority, starts
 * FlipWeatherWallpaper and makes its engine visible. The provider's call answers a single method
 * name with a fixed JSON, which the engine's query gets once it becomes visible. The test polls
 * the engine's private weatherView until its target effect type is 7, then runs the view's GL
 * callbacks by hand with null arguments so it switches its current effect and advances that
 * effect's clock. attach fills the engine's system wrapper with an instance built without a
 * constructor.
 */
package com.heytap.colorfulengine.wallpaper.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import weather2.RainEffect;
import weather3.WeatherEffect;
import weather3.WeatherSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class FlipWeatherWallpaperTest {

    /** The weather service app's provider: moderate rain (type 7) at noon, sunrise 6:00, sunset 18:00. */
    public static class WeatherServiceProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The answer is built on every call but returned only for this one method; any other
            // method name gets null.
            Bundle answer = new Bundle();
            // The times are minutes since midnight, so 360, 1080 and 720 give the hours the class
            // comment names.
            answer.putString("result", "{\"cityWeatherTypeCode\":7,\"windLevel\":1,\"sunriseTime\":360,"
                    + "\"sunsetTime\":1080,\"currentTime\":720}");
            return "getLocationCityEffectInfoAndUpdateWeatherInfoIfNeeded".equals(method) ? answer : null;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded when Robolectric sets it up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The weather data is read only through call, so query, insert, update and delete
            // return empty results.
            return null;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void drawsTheEffectOfTheWeatherTheServiceReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding the system UI wallpaper proxy fails at once because it is declared unbindable.
        Shadows.shadowOf(app).declareComponentUnbindable(new ComponentName(
                "com.android.systemui", "com.valberen.wallpaperserver.DyWallpaperService"));
        // setupContentProvider creates the provider and registers it under this authority, so
        // resolver calls to it reach the call above.
        Robolectric.setupContentProvider(WeatherServiceProvider.class, "com.coloros.weather.service.provider.data");
        FlipWeatherWallpaper service = Robolectric.setupService(FlipWeatherWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // The wrapper has to be in place before onCreate, since the engine reads it as part of its
        // lifecycle.
        attach(engine);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // Becoming visible asks the weather service; its answer starts the effect update.
        engine.onVisibilityChanged(true);
        // getDeclaredField on the runtime class means weatherView has to be declared on the
        // engine's concrete class itself.
        Field field = engine.getClass().getDeclaredField("weatherView");
        field.setAccessible(true);
        WeatherSurfaceView view = (WeatherSurfaceView) field.get(engine);
        // Up to 600 tries at 50 ms, about 30 seconds; each try idles the main looper so work
        // posted after the provider answers can run.
        for (int i = 0; i < 600 && view.getDstEffectType() != 7; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, view.getDstEffectType());

        // The GL callbacks are called directly with null arguments and a 382 by 720 size, as no
        // real GL thread runs here.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 382, 720);
        view.onDrawFrame(null);
        // Two frames are drawn; after them the current effect type has caught up to the target
        // type 7.
        view.onDrawFrame(null);
        assertEquals(7, view.getSrcEffectType());
        // The effect field is private to WeatherSurfaceView, so it is read through reflection on
        // that class.
        Field effectField = WeatherSurfaceView.class.getDeclaredField("effect");
        effectField.setAccessible(true);
        WeatherEffect effect = (WeatherEffect) effectField.get(view);
        assertTrue(effect instanceof RainEffect);
        // An elapsed time above zero shows the drawn frames advanced the effect's clock.
        assertTrue("the effect's clock ran", effect.getElapsedTime() > 0f);
        engine.onDestroy();
    }

    /** Gives the engine the (not preview) wrapper that the system attaches it with. */
    private static void attach(WallpaperService.Engine engine) throws Exception {
        // Unsafe.allocateInstance builds the wrapper without running any constructor, so all its
        // fields hold Java defaults.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        // mIWallpaperEngine is private in WallpaperService.Engine, so it is set through reflection
        // on that class.
        Field field = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        field.setAccessible(true);
        field.set(engine, wrapper);
    }
}
