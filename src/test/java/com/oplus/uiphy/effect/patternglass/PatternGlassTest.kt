/*
 * Runs a pattern-glass renderer under native graphics, with two shadows: one reports every GL
 * object as live, the other maps buffers as zeroed memory. Before each test the EGL no-display,
 * no-context and no-surface constants are set to handles wrapping 0. One test renders a 36 by 80
 * bitmap and checks the result's type and size. The other gives the renderer a thread factory
 * whose threads never start, so tasks stay queued, and checks that close cancels them.
 */
package com.oplus.uiphy.effect.patternglass

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PatternGlassTest.ShadowGlHandles::class, PatternGlassTest.ShadowGles30Handles::class])
class PatternGlassTest {

    /**
     * JUnit makes a new test instance per test, so this bitmap is new each time; its 36 by 80 size
     * is what the result must match.
     */
    private val source = Bitmap.createBitmap(36, 80, Bitmap.Config.ARGB_8888)

    /** On a device EGL's native init sets the EGL_NO_* handles (0); Robolectric leaves them null. */
    @Before
    fun setNoHandles() {
        EGL14.EGL_NO_DISPLAY = noHandle(EGLDisplay::class.java)
        EGL14.EGL_NO_CONTEXT = noHandle(EGLContext::class.java)
        EGL14.EGL_NO_SURFACE = noHandle(EGLSurface::class.java)
    }

    /**
     * Calls the type's hidden constructor that takes a long handle; reflection fails if the type
     * has none.
     */
    private fun <T> noHandle(type: Class<T>): T =
        ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 0L))

    @Test
    fun submittedTaskRendersTheSourceOnThePipelineThread() {
        // The use block closes the renderer even when an assertion fails.
        PatternGlass(RuntimeEnvironment.getApplication()).use { glass ->
            glass.sourceImage = source
            // The 30 s bound turns a stuck pipeline into a TimeoutException instead of a hung
            // test.
            val result = glass.submitTask(PatternType.WaterRipples).get(30, TimeUnit.SECONDS)

            assertEquals(PatternType.WaterRipples, result.type)
            assertEquals(36, result.payload!!.width)
            assertEquals(80, result.payload!!.height)
        }
    }

    @Test
    fun closeCancelsTheTasksStillWaiting() {
        // A render thread that never runs leaves every task in the queue.
        val idle = ThreadFactory { Thread() }
        // Thread() drops the runnable it is given, and nothing starts it.
        val glass = PatternGlass(RuntimeEnvironment.getApplication(), idle)
        glass.sourceImage = source
        val task = glass.submitTask(PatternType.WaterRipples)

        glass.close()

        assertTrue(task.isCancelled)
        assertThrows(CancellationException::class.java) { task.get() }
    }

    /** Robolectric's GLES20 names objects but knows none of them; these names are all live. */
    @Implements(GLES20::class)
    class ShadowGlHandles : ShadowGLES20() {
        companion object {
            /**
             * Every check answers true whatever name it gets.
             */
            @JvmStatic @Implementation fun glIsShader(shader: Int) = true
            @JvmStatic @Implementation fun glIsProgram(program: Int) = true
            @JvmStatic @Implementation fun glIsBuffer(buffer: Int) = true
            @JvmStatic @Implementation fun glIsTexture(texture: Int) = true
            @JvmStatic @Implementation fun glIsFramebuffer(framebuffer: Int) = true
        }
    }

    /** The pixel read maps a zeroed buffer of the requested size. */
    @Implements(GLES30::class)
    class ShadowGles30Handles {
        companion object {
            @JvmStatic @Implementation fun glIsVertexArray(array: Int) = true
            @JvmStatic @Implementation
            fun glMapBufferRange(target: Int, offset: Int, length: Int, access: Int): Buffer =
                ByteBuffer.allocateDirect(length)
        }
    }
}
