/*
 * Implements UnifiedWallpaperApi by reading hidden fields of a WallpaperService.Engine through
 * reflection: mBbqSurfaceControl, the display, and the token of the input event receiver. Each
 * call looks the field up again through NativeReflection, makes it accessible, reads it from the
 * wrapped engine and logs the result. Nothing is cached, and lookup or access failures propagate
 * as the declared reflection exceptions.
 */
package app.wallpaper.api;

import android.os.IBinder;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceControl;

import com.heytap.unified.wallpaper.helper.NativeReflection;

import util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompatUnifiedWallpaperApi implements UnifiedWallpaperApi {

    private final String tag = "CompatibleUnifiedWallpaperApi";
    /**
     * Protected so subclasses can reach the same engine; every reflective read targets this
     * instance.
     */
    protected final WallpaperService.Engine engine;

    public CompatUnifiedWallpaperApi(WallpaperService.Engine engine) {
        this.engine = engine;
    }

    private Field findField(String fieldName) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Searches the fields declared on WallpaperService.Engine itself, so the lookup works
        // whatever subclass the wrapped engine belongs to.
        return NativeReflection.getDeclaredField(WallpaperService.Engine.class, fieldName);
    }

    @Override
    public SurfaceControl getBbqSurfaceControl() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Field fieldBbqSurfaceControl = findField("mBbqSurfaceControl");
        fieldBbqSurfaceControl.setAccessible(true);
        SurfaceControl surfaceControl = (SurfaceControl) fieldBbqSurfaceControl.get(engine);
        LogUtil.log(tag, "getBbqSurfaceControl mBbqSurfaceControl=" + surfaceControl);
        return surfaceControl;
    }

    @Override
    public Display getDisplay() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Field fieldDisplay = findField("mDisplay");
        fieldDisplay.setAccessible(true);
        Display display = (Display) fieldDisplay.get(engine);
        // Expects mDisplay to be set already, because this log line calls getDisplayId() on it.
        LogUtil.log(tag, "getDisplay displayId=" + display.getDisplayId() + " display=" + display);
        return display;
    }

    @Override
    public IBinder getInputToken() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Field fieldInputEventReceiver = findField("mInputEventReceiver");
        fieldInputEventReceiver.setAccessible(true);
        Object receiver = fieldInputEventReceiver.get(engine);
        // getToken is looked up by name on android.view.InputEventReceiver, so it can be invoked
        // on the receiver object read above.
        Method getTokenMethod = NativeReflection.getDeclaredMethod(Class.forName("android.view.InputEventReceiver"), "getToken");
        getTokenMethod.setAccessible(true);
        Object token = getTokenMethod.invoke(receiver);
        LogUtil.log(tag, "getInputToken token=" + token);
        return (IBinder) token;
    }
}
