/*
 * Runs the super wallpaper services under Robolectric and stands in for what the system and
 * SystemUI give them. setUp clears the keyguard style manager's static instance and binds
 * SystemUI's keyguard style service component to a fake that keeps whatever callback an engine
 * registers; sendUiState then pushes keyguard UI states through that callback. attach gives each
 * engine a message caller before onCreate, as the system would. The image tests write PNGs and
 * SuperWallpaper preferences into storage, start an engine and poll until its background load
 * yields the expected colour or pattern values. The settings test checks how the pattern glass
 * service mirrors pictorial auto play into AOD settings.
 */
package com.heytap.colorfulengine.wallpaper.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperColors;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;

import com.oplus.keyguard.IOplusKeyguardStyleService;
import com.oplus.keyguard.IOplusKeyguardStyleServiceCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes Bitmap hold real pixels, so the written PNGs decode to their colour
 * and getPixel or computed wallpaper colours can be compared with Color constants.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuperWallpaperServiceTest {

    /** SystemUI's keyguard style service as the wallpaper sees it: it keeps the callback it is given. */
    static class FakeKeyguardStyleService extends IOplusKeyguardStyleService.Stub {
        /**
         * Null until an engine registers; sendUiState dereferences it, so it may only be called
         * after attach and an idle of the main looper.
         */
        IOplusKeyguardStyleServiceCallback callback;

        @Override
        public int registerOplusKeyguardServiceCallback(IOplusKeyguardStyleServiceCallback cb) {
            // Keeps only the latest callback, so a second registration replaces the first; 0 is
            // returned for every call.
            callback = cb;
            return 0;
        }

        /**
         * Does nothing, so the callback stays set after the engine is destroyed.
         */
        @Override
        public void unregisterOplusKeyguardServiceCallback(IOplusKeyguardStyleServiceCallback cb) {
        }

        @Override
        public void onCall(String method, Bundle data) {
        }
    }

    private Application app;
    private ContentResolver resolver;
    /**
     * JUnit makes a new test instance per test method, so each test binds a fresh fake with no
     * callback.
     */
    private final FakeKeyguardStyleService keyguard = new FakeKeyguardStyleService();

    @Before
    public void setUp() throws Exception {
        // The field is static; setting it to null keeps a manager left from an earlier test in the
        // same process from being reused with that test's fake.
        java.lang.reflect.Field instance = com.oplus.keyguard.KeyguardStyleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Any bind to this SystemUI component receives the fake stub as its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.systemui", "com.oplus.keyguard.KeyguardStyleService"), keyguard);
    }

    @Test
    public void graffitiEngineLoadsTheAppliedWallpaperFromItsPreferences() throws Exception {
        // The applied lock image is filled with one colour, so its primary colour must come back
        // as that exact ARGB value.
        assertEquals(Color.RED, colorsOfAppliedWallpaper(GraffitiSuperWallpaper.class, Color.RED).getPrimaryColor().toArgb());
    }

    @Test
    public void photoFrameEngineLoadsTheAppliedWallpaperFromItsPreferences() throws Exception {
        assertEquals(Color.BLUE, colorsOfAppliedWallpaper(PhotoFrameSuperWallpaper.class, Color.BLUE).getPrimaryColor().toArgb());
    }

    /** Lays down what the apply side writes (the lock image and its preference), then lets the service's engine load it. */
    private WallpaperColors colorsOfAppliedWallpaper(Class<? extends BaseSuperWallpaperService> type, int color) throws Exception {
        File lock = writeImage("lock_wallpaper", color);
        // The preferences come from device-protected storage under "SuperWallpaper"; commit writes
        // synchronously, so the path is stored before the service starts.
        app.createDeviceProtectedStorageContext().getSharedPreferences("SuperWallpaper", 0).edit()
                .putString("lock_wallpaper", lock.getAbsolutePath()).commit();

        BaseSuperWallpaperService service = Robolectric.setupService(type);
        WallpaperService.Engine engine = service.onCreateEngine();
        attach(engine);
        ((BaseSuperWallpaperService.BaseEngine) engine).initResource(null);

        // The load runs off the test thread, so this polls up to 100 times at 50 ms, about 5 s,
        // treating a null result as not loaded yet.
        WallpaperColors colors = null;
        for (int i = 0; i < 100 && colors == null; i++) {
            Thread.sleep(50);
            colors = engine.onComputeColors();
        }
        assertNotNull("colors from the loaded lock wallpaper", colors);
        return colors;
    }

    @Test
    public void patternGlassEngineHandsItsRendererThePatternAndBlurOfItsPreferences() throws Exception {
        File lock = writeImage("lock_wallpaper", Color.GREEN);
        File origin = writeImage("origin_wallpaper", Color.GRAY);
        // Pattern types are stored as quoted JSON strings and the lock args as a JSON array of one
        // object, whose radius 70 is asserted below.
        app.createDeviceProtectedStorageContext().getSharedPreferences("SuperWallpaper", 0).edit()
                .putString("lock_wallpaper", lock.getAbsolutePath())
                .putString("origin_wallpaper", origin.getAbsolutePath())
                .putString("lock_pattern_type", "\"WaterRipples\"")
                .putString("desk_pattern_type", "\"SparseStripes\"")
                .putString("lock_pattern_args", "[{\"step\":3,\"radius\":70}]").commit();

        PatternGlassWallpaperService service = Robolectric.setupService(PatternGlassWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        attach(engine);
        ((BaseSuperWallpaperService.BaseEngine) engine).initResource(null);

        // The renderer is private, reached through the engine's glassView and then its mRenderer.
        Object renderer = field(field(engine, "glassView"), "mRenderer");
        com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PatternGlassResource resource = null;
        // Polls up to about 5 s until the renderer holds a resource whose lock image is decoded;
        // the resource may be replaced between reads, so it is read again each turn.
        for (int i = 0; i < 100 && (resource == null || resource.getKeyGuardWallpaper() == null); i++) {
            Thread.sleep(50);
            resource = (com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PatternGlassResource)
                    field(renderer, "mResource");
        }
        // The whole lock image was erased to green, so any pixel, here (0, 0), reads green.
        assertEquals(Color.GREEN, resource.getKeyGuardWallpaper().getPixel(0, 0));
        // The quoted "WaterRipples" preference resolves to the enum constant; the desk pattern is
        // not asserted.
        assertEquals(com.oplus.uiphy.effect.patternglass.PatternType.WaterRipples, resource.getLockPatternType());
        assertEquals(70, resource.getLockPatternArgs().getRadius());
    }

    /**
     * Walks from the object's own class up through its superclasses and returns the first declared
     * field with that name, so a private field inherited from a base class is found and a subclass
     * field hides a base one of the same name.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
                // declared further up
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    private File writeImage(String name, int color) throws Exception {
        // Every image goes to the same directory, and FileOutputStream truncates, so a name
        // written again replaces the earlier image.
        File dir = new File(app.getFilesDir(), "super_wallpaper/resource");
        dir.mkdirs();
        File file = new File(dir, name);
        // A 40 by 80 image with every pixel set by eraseColor; PNG is lossless, so the quality 100
        // argument does not change the pixels.
        Bitmap image = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void keyguardStateChangesStepTheSharedStage() throws Exception {
        GraffitiSuperWallpaper service = Robolectric.setupService(GraffitiSuperWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        attach(engine);
        // Idling lets the engine's main-thread work run, including its registration with the fake
        // keyguard service.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the engine registered with SystemUI's keyguard style service", keyguard.callback);

        sendUiState(2);
        // The tracker is a shared singleton, so its last state and the service's current state
        // both follow the callback.
        assertEquals(2, BaseSuperWallpaperService.StateTracker.INSTANCE.getLastState());
        assertEquals(2, service.getCurrentState());
        sendUiState(3);
        assertEquals(3, BaseSuperWallpaperService.StateTracker.INSTANCE.getLastState());

        engine.onDestroy();
        // Destroying the engine leaves the shared tracker at the last state it received.
        assertEquals(3, BaseSuperWallpaperService.StateTracker.INSTANCE.getLastState());
    }

    @Test
    public void graffitiEngineTakesItsViewOffTheHolderWhenTheSurfaceGoes() throws Exception {
        GraffitiSuperWallpaper service = Robolectric.setupService(GraffitiSuperWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        attach(engine);
        // The engine's surface view is registered as a callback on the holder, read here from the
        // holder's private mCallbacks list.
        Object view = field(engine, "mSurfaceView");
        java.util.List<?> callbacks = (java.util.List<?>) field(engine.getSurfaceHolder(), "mCallbacks");
        assertTrue(callbacks.contains(view));

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // The same list object is checked again, so this shows removal from the holder rather than
        // a new list.
        assertFalse(callbacks.contains(view));
    }

    @Test
    public void aodShowWallpaperFollowsPictorialAutoPlay() {
        // With the inspiration theme type 1 and AOD switched on, creating the service alone sets
        // Setting_Aod_ShowWallpaper to 1; -1 as the default tells an unset value apart.
        Settings.Secure.putInt(resolver, "Setting_Inspiration_Theme_Type", 1);
        Settings.Secure.putInt(resolver, "Setting_AodSwitchEnable", 1);
        Settings.Secure.putInt(resolver, "Setting_AodState", 1);
        Robolectric.setupService(PatternGlassWallpaperService.class);
        assertEquals(1, Settings.Secure.getInt(resolver, "Setting_Aod_ShowWallpaper", -1));

        Settings.System.putInt(resolver, "oplus_customize_pictorial_auto_play", 1);
        // The change is seen on the main looper, so it must be idled before the AOD settings are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Settings.Secure.getInt(resolver, "Setting_Aod_ShowWallpaper", -1));
        assertEquals(0, Settings.System.getInt(resolver, "oplus_keyguardstyle_aod_wallpaper_content_height", -1));

        // Turning auto play off again restores show wallpaper to 1.
        Settings.System.putInt(resolver, "oplus_customize_pictorial_auto_play", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.Secure.getInt(resolver, "Setting_Aod_ShowWallpaper", -1));
    }

    /** What the system does when it attaches an engine: hands it its message caller, then creates it. */
    private void attach(WallpaperService.Engine engine) throws Exception {
        Class<?> callerClass = Class.forName("com.android.internal.os.HandlerCaller");
        Class<?> callbackClass = Class.forName("com.android.internal.os.HandlerCaller$Callback");
        // The proxy returns null for every Callback method, so messages delivered through the
        // caller do nothing.
        Object callback = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{callbackClass}, (proxy, method, args) -> null);
        Object caller = callerClass.getConstructor(android.content.Context.class, Looper.class, callbackClass, boolean.class)
                .newInstance(app, Looper.getMainLooper(), callback, true);
        java.lang.reflect.Field field = WallpaperService.Engine.class.getDeclaredField("mCaller");
        field.setAccessible(true);
        // mCaller is private in WallpaperService.Engine, so it is set by reflection before
        // onCreate runs.
        field.set(engine, caller);
        engine.onCreate(engine.getSurfaceHolder());
    }

    private void sendUiState(int state) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putInt("uiState", state);
        bundle.putBoolean("anim", true);
        // The bundle matches the keyguard's onUiStateChanged call; the idle after it lets the
        // main-thread handling finish before the caller asserts.
        keyguard.callback.onCall("onUiStateChanged", bundle);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
