/*
 * Declares reflective accessors for a wallpaper engine's surface control, display and input token.
 * Implementers report lookup and access failures as the checked reflection exceptions listed.
 */
package app.wallpaper.api;

import android.os.IBinder;
import android.view.Display;
import android.view.SurfaceControl;

import java.lang.reflect.InvocationTargetException;

/**
 * Implemented by CompatUnifiedWallpaperApi, which wraps a single engine.
 */
public interface UnifiedWallpaperApi {

    /**
     * get mBbqSurfaceControl
     */
    SurfaceControl getBbqSurfaceControl() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    /**
     * get mDisplay
     */
    Display getDisplay() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    /**
     * get the token of mInputEventReceiver
     */
    IBinder getInputToken() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
