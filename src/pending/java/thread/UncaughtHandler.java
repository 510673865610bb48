/*
 * Coroutine exception handler that acts only on Android API levels 26 and 27. There it forwards
 * the exception to the handler that a public static Thread method named
 * getUncaughtExceptionPreHandler returns, calling that method through reflection. The method is
 * looked up once and the result is cached in a volatile field. That field starts out holding the
 * handler itself, which marks that no lookup has run yet.
 */
package thread;

import android.os.Build;

import dispatch.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import contexts.AbstractHandler;
import contexts.CoroutineContext;

public final class UncaughtHandler extends AbstractHandler implements ExceptionHandler {
    // Holds "this" until the lookup has run, then the cached method or null
    private volatile Object preHandler = this;

    public UncaughtHandler() {
        super(ExceptionHandler.KEY);
    }

    /**
     * Concurrent first calls may each run the lookup; each stores its own outcome, and later calls
     * read whichever value was stored.
     */
    private final Method findPreHandler() {
        Object cached = this.preHandler;
        if (cached != this) {
            return (Method) cached;
        }
        Method result = null;
        try {
            // A missing method, a method that is not public static, or any thrown error all leave
            // result null, and that null is cached so the lookup is never retried.
            Method declared = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            if (Modifier.isPublic(declared.getModifiers()) && Modifier.isStatic(declared.getModifiers())) {
                result = declared;
            }
        } catch (Throwable ignored) {
        }
        this.preHandler = result;
        return result;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        int sdkInt = Build.VERSION.SDK_INT;
        // Only 26 and 27 pass this check; SDK 28 fails sdkInt < 28 and SDK 25 fails 26 <= sdkInt,
        // and in both cases the exception is left alone.
        if (26 <= sdkInt && sdkInt < 28) {
            Method method = this.findPreHandler();
            Thread.UncaughtExceptionHandler preHandler = null;
            Object handlerObject = method != null ? method.invoke(null) : null;
            // A null or non-handler return value leaves preHandler null, so nothing is forwarded;
            // an exception thrown inside the invoked method comes back as
            // InvocationTargetException.
            if (handlerObject instanceof Thread.UncaughtExceptionHandler) {
                preHandler = (Thread.UncaughtExceptionHandler) handlerObject;
            }

            if (preHandler != null) {
                preHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }

    }
}
