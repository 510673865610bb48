/*
 * Holds the shared state and per-frame logic for scenes computed by a native algorithm handle.
 * doParse reads the output size, the pause, stop and touch expressions, and two optional image
 * files, copying the images into direct byte buffers. A subclass's prepareRenderResources then
 * creates the algorithm in algo and sets its parameters. Each render call refreshes textureId and,
 * unless paused after the first frame, forwards stop-state changes to stop() before executing the
 * algorithm. destroy clears the buffers and drops the references to them.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.ICAttributeParser
import com.rennerix.RenneRixApi

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import app.common.LogUtils

/**
 * Base for scenes run by an RenneRix algorithm. The expected order is parse, then
 * prepareRenderResources, then render once per frame, then destroy. textureId exposes the GL
 * texture of algo parameter paramId.
 */
abstract class BaseICScene(val name:String, val paramId:Int)
{
    /**
     * Native algorithm handle. It stays 0 until a subclass's prepareRenderResources assigns it,
     * and render passes it unchanged to RenneRixApi.
     */
    protected var algo:Long = 0
    /**
     * Decoded background bitmap, kept alongside its pixel copy in srcTextureBuffer.
     */
    private var bitmapSrc : Bitmap? = null
    /**
     * Last stop state sent through stop(). It starts false, so a stop expression above 0 on the
     * first executed frame triggers one stop() call.
     */
    protected var currentStopState = false
    protected var dev:Long = 0
    /**
     * Updated by every render call, including paused ones, so readers get the current texture of
     * algorithm parameter paramId.
     */
    var textureId = 0
    protected var height = 0
    protected var maskTextureBuffer: ByteBuffer? = null
    protected var pause: Expression? = null
    /**
     * Until the first frame executes, a pause expression cannot block execution.
     */
    private var renderedFirstFrame = false
    protected var srcTextureBuffer: ByteBuffer? = null
    /**
     * Truncated to Int before comparing with 0, so 0.9 counts as not stopped and 1.2 counts as
     * stopped.
     */
    protected var stop: Expression? = null
    protected var touchX: Expression? = null
    protected var touchY: Expression? = null
    protected var touched = false
    protected var width = 0

    /**
     * Resolves textureBackground against parser.resDir, decodes it, and copies its pixels into a
     * new direct buffer sized to bitmap.byteCount. An empty attribute, a missing file or a failed
     * decode only logs. A failed decode also sets bitmapSrc to null.
     */
    private fun parseTextureBackground(parser: ICAttributeParser)
    {
        val src = parser.getString("textureBackground")
        if (!(src.isNullOrEmpty())) {
            val srcPath =
                parser.resDir.toString() + File.separatorChar + src
            if (File(srcPath).exists()) {
                val bitmap = BitmapFactory.decodeFile(srcPath)
                this.bitmapSrc = bitmap
                // unit is null when decoding gave no bitmap or no buffer was allocated, and that
                // selects the decode-failure log below.
                val unit =
                    if (bitmap != null) {
                            val allocateDirect =
                                ByteBuffer.allocateDirect(bitmap.byteCount)
                            srcTextureBuffer = allocateDirect
                            if (allocateDirect != null) {
                                // The copy advances the buffer's position to the end of the
                                // written pixels, so readers must reset the position before
                                // reading from the start.
                                bitmap.copyPixelsToBuffer(allocateDirect)
                                Unit
                            }
                            else
                            {
                                null
                            }
                        }
                        else
                        {
                            null
                        }

                if (unit == null)
                {
                    LogUtils.debug(
                            javaClass.simpleName,
                            "Can not decode src: $srcPath"
                        )
                }
            }
            else
            {
                LogUtils.debug(
                        javaClass.simpleName,
                        "Can not find src: $srcPath"
                    )
            }
        }
        else
        {
            LogUtils.debug(javaClass.simpleName, "src is empty")
        }
    }

    /**
     * Does the same lookup as the background but for textureMask. On success it returns early, so
     * the decode-failure log runs only when decodeFile returns null.
     */
    private fun parseTextureMask(parser: ICAttributeParser)
    {
        val mask = parser.getString("textureMask")
        if (!(mask.isNullOrEmpty())) {
            val maskPath =
                parser.resDir.toString() + File.separatorChar + mask
            if (File(maskPath).exists()) {
                BitmapFactory.decodeFile(maskPath)?.let {
                    val allocateDirect =
                        ByteBuffer.allocateDirect(it.byteCount)
                    this.maskTextureBuffer = allocateDirect
                    if (allocateDirect != null) {
                        it.copyPixelsToBuffer(allocateDirect)
                    }
                    return
                }

                LogUtils.debug(
                    javaClass.simpleName,
                    "Can not decode texture mask: $maskPath"
                )
            } else {
                LogUtils.debug(
                    javaClass.simpleName,
                    "Can not find texture mask: $maskPath"
                )
            }
        } else {
            LogUtils.debug(javaClass.simpleName, "texture mask is empty!")
        }
    }

    /**
     * clear() only resets position and limit. Setting the fields to null is what leaves later code
     * with no buffer.
     */
    open fun destroy() {
        srcTextureBuffer?.clear()
        this.srcTextureBuffer = null
        maskTextureBuffer?.clear()
        this.maskTextureBuffer = null
    }

    /**
     * Always little-endian, whatever the platform's native order is.
     */
    protected val byteOrder: ByteOrder
        get() = ByteOrder.LITTLE_ENDIAN

    open fun onFingerMove() {
    }

    open fun onFingerRelease() {
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Public entry point. It delegates to doParse, the hook subclasses override to add their own
     * attributes.
     */
    fun parse(parser:ICAttributeParser)
    {
        doParse(parser)
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Missing resolution values fall back to 400x800. pause and stop stay null when absent, which
     * disables pausing and stop forwarding in render.
     */
    protected open fun doParse(parser:ICAttributeParser)
    {
        width = parser.getInt("outputResolutionX", DEFAULT_WIDTH)
        height = parser
                .getInt("outputResolutionY", DEFAULT_HEIGHT)
        pause = parser.getExpression("pause", null)
        stop = parser.getExpression("stop", null)
        // The default divides the touch coordinate by the width and adds 0.5. With width 400, -200
        // maps to 0, 0 maps to 0.5 and 200 maps to 1.
        touchX = parser.getExpression("touchX", "(#u_touchX/#u_width+0.5)")
        touchY = parser.getExpression("touchY", "(#u_touchY/#u_height+0.5)")
        parseTextureBackground(parser)
        parseTextureMask(parser)
    }

    /**
     * Must assign algo for the given device and set its parameters before the first render call.
     */
    abstract fun prepareRenderResources(device: Long)

    /**
     * textureId is read first so a skipped frame still reports the current texture. It is read
     * again after executeAlgo so that a run frame reports the newest output.
     */
    fun render() {
        textureId = RenneRixApi.getAlgoParamGLTexId(algo, this.paramId)
        // While paused, only the first frame is still rendered
        if (this.pause == null || this.pause!!.value < 1.0 || !renderedFirstFrame) {
            renderedFirstFrame = true
            val isNeedStop = this.stop != null && this.stop!!.value.toInt() > 0
            // stop() runs only on transitions, so a steady stop value causes no repeated calls.
            // The new state is recorded after stop() returns.
            if (isNeedStop != currentStopState)
            {
                stop()
                currentStopState = isNeedStop
            }
            RenneRixApi.executeAlgo(algo)
            textureId = RenneRixApi.getAlgoParamGLTexId(algo, this.paramId)
        }
    }

    /**
     * Hook for changes of the stop state; the base class does nothing here.
     */
    open fun stop() {
    }

    companion object {
        private const val DEFAULT_HEIGHT = 800
        private const val DEFAULT_WIDTH = 400
    }
}
