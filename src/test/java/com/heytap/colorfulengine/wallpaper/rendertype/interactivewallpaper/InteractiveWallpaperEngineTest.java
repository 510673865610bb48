/*
 * Checks that CwpService builds the interactive engine from an XML LiveWallpaper scene, and that
 * runtime inputs reach the scene's variables. One test writes a PNG, a small Lottie JSON and a
 * scene, registers a weather provider and a gravity sensor, and then reads the parsed ParamsBean
 * by reflection. It sends a sensor event, waits for the asynchronous weather value and sends a
 * touch, checking the bound variables after each one. The other test drives an AlphaAnimation on a
 * recording target to show how a loop interval longer than the duration behaves.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.heytap.colorfulengine.wallpaper.CwpService;
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.AlphaAnimation;
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.BaseAnimation;
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression;
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.common.AppUtils;

/**
 * CwpService builds the interactive engine from the applied XML scene: its elements, its sensor and weather binders
 * and its methods.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractiveWallpaperEngineTest {
    /**
     * Each test gets its own temporary directory, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The weather service app's provider: today's sunrise an hour after midnight. */
    public static class WeatherService extends ContentProvider {
        /**
         * Every call answers with the same JSON "result", whatever the method or arguments: a
         * sunRiseMills of 3,600,000 ms, which is one hour.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putString("result", "{\"sunRiseMills\":3600000}");
            return answer;
        }

        /**
         * The remaining provider operations return null or 0, because only call() is expected to
         * be used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void sceneIsParsedAndCallbacksReachIt() throws Exception {
        File dir = folder.newFolder("interactive");
        // A 4x4 ARGB bitmap is saved as bg.png, so the texture elements have a real image to load.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bg.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This is a minimal Lottie document: 30 fps, frames 0 to 30, 10x10 in size and no layers.
        Files.write(new File(dir, "anim.json").toPath(), ("{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,"
                + "\"w\":10,\"h\":10,\"layers\":[]}").getBytes(StandardCharsets.UTF_8));
        // The scene covers a gradient Rect, a textured Rect, a panorama, an IC element and a
        // Lottie element. It also holds a weather binder mapping sunrise_time to sunrise, a
        // gravity binder mapping value 0 to gx, a fade animation and a Vars method that adds 1 to
        // touches.
        Files.write(new File(dir, "scene.xml").toPath(), ("<LiveWallpaper width=\"1080\" height=\"2400\">"
                + "<Var name=\"touches\" expression=\"0\"/>"
                + "<Rect id=\"bg\" x=\"0\" y=\"0\" width=\"1080\" height=\"2400\" color_lt=\"#FF0000\""
                + " color_lb=\"#FF0000\" color_rt=\"#0000FF\" color_rb=\"#0000FF\"/>"
                + "<Rect id=\"img\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" src=\"bg.png\"/>"
                + "<PanoramaElement id=\"pano\" src=\"bg.png\" fovy=\"60\"/>"
                + "<ICElement id=\"ic\"/>"
                + "<LottieElement id=\"lottie\" path=\"anim.json\" x=\"0\" y=\"0\" progress=\"0\"/>"
                + "<ContentProviderBinder name=\"weather\" uri=\"content://weather/weather\">"
                + "<Variable name=\"sunrise\" column=\"sunrise_time\"/></ContentProviderBinder>"
                + "<SensorBinder type=\"gravity\"><Var name=\"gx\" index=\"0\"/></SensorBinder>"
                + "<AlphaAnim id=\"fade\" target=\"bg\" duration=\"100\">"
                + "<StartFrame alpha=\"1\"/><EndFrame alpha=\"0\"/></AlphaAnim>"
                + "<Method no=\"302\" type=\"Vars\" expression=\"#touches+1\" target=\"touches\"/>"
                + "</LiveWallpaper>").getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.getSharedPreferences(context, "UsingResInfo", 0).edit()
                .putString("UsingResDir", dir.getPath())
                .putString("UsingResRenderType", "InteractiveWallpaper")
                .putString("UsingResScriptFile", "scene.xml")
                .putString("UsingResScriptFormat", "xml")
                .commit();
        // WeatherService is registered under this authority so the weather call finds a provider.
        Robolectric.setupContentProvider(WeatherService.class, "com.coloros.weather.service.provider.data");
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a registered gravity sensor, there would be no sensor for the gravity binder to
        // listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));

        CwpService service = Robolectric.buildService(CwpService.class).create().get();
        CwpService.WallpaperEngine engine = (CwpService.WallpaperEngine) service.onCreateEngine();
        // The engine must be the interactive CwpEngineImp, so the cast in the bean read below
        // holds.
        assertTrue(engine.getColorfulEngine() instanceof CwpEngineImp);
        Field beanField = CwpEngineImp.class.getDeclaredField("bean");
        beanField.setAccessible(true);
        ParamsBean bean = (ParamsBean) beanField.get(engine.getColorfulEngine());
        // Only the five drawable elements are expected as elements. Vars, binders, animations and
        // methods are kept elsewhere.
        assertEquals(java.util.Set.of("bg", "img", "pano", "ic", "lottie"),
                bean.getElementModel().getElementList().keySet());
        // Each flag is expected set by the scene: colour by the gradient Rect, texture by img and
        // pano, IC by ic, and Lottie by lottie.
        assertTrue(bean.getHasColorElement() && bean.getHasTextureElement() && bean.getHasICElement()
                && bean.getHasLottieElement());

        // The engine is created and made visible before the event is sent, so a sensor listener is
        // expected to be registered by then.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)).setValues(new float[] {3f, 4f, 5f}).build());
        // The binder's index 0 takes the first of the values {3, 4, 5}, so gx is expected to
        // become 3.
        assertEquals(3f, bean.getVariableModel().getVariableValue("gx"), 0f);
        // The weather binder asks the weather service on a worker thread and sets its variable on the main thread.
        long deadline = System.currentTimeMillis() + 30_000;
        // sunrise starts at 0, so the loop ends once it changes. Each round sleeps to let the
        // worker thread run and then idles the main looper so the posted update is applied.
        while (bean.getVariableModel().getVariableValue("sunrise") == 0f && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The value is sunRiseMills from the provider, 3,600,000.
        assertEquals(3_600_000f, bean.getVariableModel().getVariableValue("sunrise"), 0f);

        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        // touches starts at 0, and one ACTION_DOWN is expected to run the Vars method once, giving
        // 1.
        assertEquals(1f, bean.getVariableModel().getVariableValue("touches"), 0f);
        engine.onDestroy();
    }

    /** Records the last alpha an animation hands to its target. */
    private static class AlphaTarget implements AlphaAnimation.IAlphaCallback {
        /**
         * The starting value of -1 cannot come from a 0 to 1 fade, so it shows whether
         * onAlphaChanged was called at all.
         */
        float alpha = -1f;
        @Override public void onAlphaChanged(float value) { alpha = value; }
        /**
         * The other callbacks are ignored, because only the alpha value is checked.
         */
        @Override public void onAnimationStart(boolean reverse) { }
        @Override public void onAnimationStop() { }
        @Override public void onAnimationPause() { }
        @Override public void onAnimationResume() { }
        @Override public void onAnimationRepeat() { }
        @Override public void onAnimationReset() { }
        @Override public void onAnimationEnd() { }
        @Override public void onAnimationSet(BaseAnimation animation) { }
        @Override public void onScrollChange(String action) { }
    }

    /** loop="200" on a 100 ms fade: the fade holds its end for 100 ms, then runs again. */
    @Test
    public void loopLongerThanDurationRepeats() {
        AlphaTarget target = new AlphaTarget();
        AlphaAnimation fade = new AlphaAnimation();
        fade.setStartFrame(new Expression[] {new ConstExpression(0f)});
        fade.setEndFrame(new Expression[] {new ConstExpression(1f)});
        fade.setDuration(100);
        fade.setLoop(true);
        fade.setInterval(200);
        fade.addTarget(target);
        // Trace: the fade goes from 0 to 1 over 100 ms and repeats every 200 ms. At 10 ms it is
        // partway through, at 150 ms it is past the duration but inside the interval, and at 210
        // ms it is in the next run.
        fade.start(0);
        fade.updateTime(10);
        fade.updateTime(150);
        // At 150 ms the 100 ms fade is over but the 200 ms interval has not elapsed, so the target
        // holds the end frame's 1.
        assertEquals(1f, target.alpha, 0f);
        fade.updateTime(210);
        // At 210 ms the interval has passed. The looping fade is still updating, and it has
        // restarted with the target back at the start frame's 0.
        assertTrue(fade.needUpdate());
        assertEquals(0f, target.alpha, 0f);
    }
}
