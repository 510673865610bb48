/*
 * Supplies EGL contexts to a GLSurfaceView and releases them. Creation reuses the calling thread's
 * current context when there is one; otherwise it builds a new OpenGL ES 3 context that shares
 * with no other context.
 */
package com.heytap.colorfulengine.wallpaper.rennerix

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

class EglContextFactory : GLSurfaceView.EGLContextFactory {
    override fun createContext(egl: EGL10, display: EGLDisplay, config: EGLConfig): EGLContext {
        // When a context is already current, no new one is created, and destroyContext later gets
        // that same reused context.
        return if (egl.eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT) {
            egl.eglGetCurrentContext()
        } else {
            egl.eglCreateContext(
                    display, config, EGL10.EGL_NO_CONTEXT,
                    intArrayOf(
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                            0x30FC, 1,  // EGL_CONTEXT_FLAGS_KHR
                            EGL14.EGL_NONE))
        }
    }

    override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
        egl.eglDestroyContext(display, context)
    }

    companion object
}
