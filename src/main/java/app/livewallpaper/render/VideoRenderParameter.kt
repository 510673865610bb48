/*
 * Passes live photo render values as named arguments to COEEngine.f0, and loads texture bitmaps.
 * Most setters share one routing rule. With depthField set, the value goes to indices 1, 2 and 3
 * under names suffixed 1, 2 and 3. Otherwise, with eisInfo present, it goes to index 0 under the
 * plain name. Otherwise it goes to index 1 under the plain name. A null engine skips every f0
 * call. initLivePhotoMatrix also seeds a VideoMatrixAnimator with matrices chosen from the config.
 */
package app.livewallpaper.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.common.LogUtils
import app.common.ScreenUtil
import com.heytap.colorfulengine.video.model.LiveRetrieverData
import com.oplus.vfxsdk.naive.COEEngine
import java.io.FileInputStream
import java.io.IOException
import video.render.config.VideoRenderConfig
import video.render.config.WallpaperMatrixParam2

class VideoRenderParameter {

    /**
     * Sent only when eisInfo is present, and always at index 0; true becomes 1.0 and false 0.0.
     * The log line runs even when nothing is sent.
     */
    fun setUnlockDesktopShow(cooEngine: COEEngine?, show: Boolean, videoConfig: VideoRenderConfig?) {
        val value = if (show) 1.0f else 0.0f
        if (videoConfig?.eisInfo != null && cooEngine != null) {
            cooEngine.f0(0, "u_UnlockDesktopShow", arrayOf(value))
        }
        LogUtils.debug("VideoRenderParameter", "setUnlockDesktopShow:$value, eisInfo:${(videoConfig?.eisInfo != null)}")
    }

    /**
     * Follows the shared routing; a null videoConfig falls through to index 1 with u_MaskProgress.
     */
    fun setMaskProgress(cooEngine: COEEngine?, value: Float, videoConfig: VideoRenderConfig?) {
        if (videoConfig != null && videoConfig.depthField) {
            if (cooEngine != null) {
                cooEngine.f0(1, "u_MaskProgress1", arrayOf(value))
            }
            if (cooEngine != null) {
                cooEngine.f0(2, "u_MaskProgress2", arrayOf(value))
            }
            if (cooEngine != null) {
                cooEngine.f0(3, "u_MaskProgress3", arrayOf(value))
            }
        } else if (videoConfig?.eisInfo != null) {
            if (cooEngine != null) {
                cooEngine.f0(0, "u_MaskProgress", arrayOf(value))
            }
        } else if (cooEngine != null) {
            cooEngine.f0(1, "u_MaskProgress", arrayOf(value))
        }
    }

    fun setVideoScale(cooEngine: COEEngine?, width: Int, height: Int, retriever: LiveRetrieverData, videoConfig: VideoRenderConfig?) {
        // The result is scale = height * videoWidth / (width * videoHeight). For example, a
        // 1080x2400 view and a 1080x1920 video give widthRatio 1 and scale 2400/1920 = 1.25. A
        // width of 0 makes widthRatio 1; a videoHeight of 0 leaves scale at 1.
        val widthRatio = if (width != 0) retriever.videoWidth / width.toFloat() else 1.0f
        var scale = 1.0f
        if (retriever.videoHeight != 0) {
            scale = height / (retriever.videoHeight / widthRatio)
        }
        if (videoConfig != null && videoConfig.depthField) {
            if (cooEngine != null) {
                cooEngine.f0(1, "u_VideoScale1", arrayOf(scale))
            }
            if (cooEngine != null) {
                cooEngine.f0(2, "u_VideoScale2", arrayOf(scale))
            }
            if (cooEngine != null) {
                cooEngine.f0(3, "u_VideoScale3", arrayOf(scale))
            }
        } else if (videoConfig?.eisInfo != null) {
            if (cooEngine != null) {
                cooEngine.f0(0, "u_VideoScale", arrayOf(scale))
            }
        } else if (cooEngine != null) {
            cooEngine.f0(1, "u_VideoScale", arrayOf(scale))
        }
    }

    /**
     * The array order is transX, transY, scale. A null param logs a warning and sends nothing.
     */
    fun setOperationMatrix(cooEngine: COEEngine?, param: WallpaperMatrixParam2?, videoConfig: VideoRenderConfig?) {
        if (param == null) {
            LogUtils.warn("VideoRenderParameter", "setOperationMatrix matrixParam is null")
            return
        }
        if (videoConfig != null && videoConfig.depthField) {
            if (cooEngine != null) {
                cooEngine.f0(1, "u_OperationMatrix1", arrayOf(param.transX, param.transY, param.scale))
            }
            if (cooEngine != null) {
                cooEngine.f0(2, "u_OperationMatrix2", arrayOf(param.transX, param.transY, param.scale))
            }
            if (cooEngine != null) {
                cooEngine.f0(3, "u_OperationMatrix3", arrayOf(param.transX, param.transY, param.scale))
            }
        } else if (videoConfig?.eisInfo != null) {
            if (cooEngine != null) {
                cooEngine.f0(0, "u_OperationMatrix", arrayOf(param.transX, param.transY, param.scale))
            }
        } else if (cooEngine != null) {
            cooEngine.f0(1, "u_OperationMatrix", arrayOf(param.transX, param.transY, param.scale))
        }
    }

    /**
     * Decoding runs on the calling thread. The bitmap passed to callback is recycled as soon as
     * callback returns, so callback must use it right away and not keep it. An exception raised
     * before callback means callback is never called; the exception is logged, not rethrown.
     */
    fun loadTexture(path: String?, callback: (Bitmap) -> Unit) {
        try {
            if (path == null || path.isEmpty()) {
                LogUtils.debug("VideoRenderParameter", "loadTextureAsync path is null or empty")
                // Fully transparent 1x1 placeholder texture
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
                    eraseColor(0)
                    callback(this)
                    recycle()
                }
                return
            }
            val startTime = System.currentTimeMillis()
            // use closes the stream even when decoding or callback throws.
            FileInputStream(path).use { stream ->
                BitmapFactory.decodeStream(stream).apply {
                    callback(this)
                    val endTime = System.currentTimeMillis()
                    LogUtils.debug("VideoRenderParameter", "loadTextureAsync [path:$path bitmapWidth:$width, bitmapHeight:$height, time:${endTime - startTime}]")
                    recycle()
                }
            }
        } catch (e: IOException) {
            LogUtils.errorWithCause("VideoRenderParameter", "loadTextureAsync IOException", e)
        } catch (e: Exception) {
            LogUtils.errorWithCause("VideoRenderParameter", "loadTextureAsync Exception", e)
        }
    }

    fun initLivePhotoMatrix(context: Context, cooEngine: COEEngine?, width: Int, height: Int, animator: VideoMatrixAnimator?, videoConfig: VideoRenderConfig) {
        // The screen counts as landscape when it reports landscape, or on a tablet whose width
        // exceeds its height. Landscape matrices are used only if the config also has isLandScreen
        // set.
        val isLandscape = ScreenUtil.isLandscape(context) || (ScreenUtil.isTablet() && width > height)
        val isLandScreen = isLandscape && videoConfig.isLandScreen
        LogUtils.debug("VideoRenderParameter", "initLivePhotoMatrix isLandScreen:$isLandScreen")
        // With matrix animation on, both targets are copied into the animator, and the starting
        // matrix follows the keyguard: locked starts on the unlock matrix, unlocked on the desktop
        // one. The matrix is sent to the engine even when animator is null.
        if (videoConfig.enableMatrixAnim) {
            val unlockMatrix = (if (isLandScreen) videoConfig.landUnlockMatrixParam else videoConfig.unlockMatrixParam)
            val desktopMatrix = (if (isLandScreen) videoConfig.landDesktopMatrixParam else videoConfig.desktopMatrixParam)
            animator?.unlockMatrixParam?.copyFrom(unlockMatrix)
            animator?.desktopMatrixParam?.copyFrom(desktopMatrix)
            // applyMode also resets the animator's current matrix and notifies its listener
            // through onMatrixReset.
            if (ScreenUtil.isKeyguardLocked(context)) {
                setOperationMatrix(cooEngine, unlockMatrix, videoConfig)
                animator?.baseMatrixParam?.copyFrom(unlockMatrix)
                animator?.applyMode("unlock")
            } else {
                setOperationMatrix(cooEngine, desktopMatrix, videoConfig)
                animator?.baseMatrixParam?.copyFrom(desktopMatrix)
                animator?.applyMode("desktop")
            }
        } else {
            // Without animation, only the default matrix, or its landscape variant, is sent; the
            // animator is left untouched.
            val defaultMatrix = (if (isLandScreen) videoConfig.landDefaultMatrixParam else videoConfig.defaultMatrixParam)
            setOperationMatrix(cooEngine, defaultMatrix, videoConfig)
        }
        LogUtils.debug("VideoRenderParameter", "initLivePhotoMatrix [enableMatrixAnim:${videoConfig.enableMatrixAnim}]")
    }

    fun setLivePhotoMode(cooEngine: COEEngine?, videoConfig: VideoRenderConfig?, videoMode: Boolean, coverEnd: Boolean) {
        // A null config counts as cover animation off, so both values become 0.0. u_LiveMode is
        // 1.0 only when not in video mode with cover animation on. u_BlendProgress is 1.0 only
        // when coverEnd is true with cover animation on. For example, videoMode false, coverEnd
        // true and enableCoverAnim true send 1.0 and 1.0.
        val enableCoverAnim = videoConfig != null && videoConfig.enableCoverAnim
        val liveModeValue = if (!videoMode && enableCoverAnim) 1.0f else 0.0f
        if (videoConfig != null && videoConfig.depthField) {
            if (cooEngine != null) {
                cooEngine.f0(1, "u_LiveMode1", arrayOf(liveModeValue))
            }
            if (cooEngine != null) {
                cooEngine.f0(2, "u_LiveMode2", arrayOf(liveModeValue))
            }
            if (cooEngine != null) {
                cooEngine.f0(3, "u_LiveMode3", arrayOf(liveModeValue))
            }
        } else if (videoConfig?.eisInfo != null) {
            if (cooEngine != null) {
                cooEngine.f0(0, "u_LiveMode", arrayOf(liveModeValue))
            }
        } else if (cooEngine != null) {
            cooEngine.f0(1, "u_LiveMode", arrayOf(liveModeValue))
        }
        val blendProgressValue = if (coverEnd && enableCoverAnim) 1.0f else 0.0f
        if (videoConfig != null && videoConfig.depthField) {
            if (cooEngine != null) {
                cooEngine.f0(1, "u_BlendProgress1", arrayOf(blendProgressValue))
            }
            if (cooEngine != null) {
                cooEngine.f0(2, "u_BlendProgress2", arrayOf(blendProgressValue))
            }
            if (cooEngine != null) {
                cooEngine.f0(3, "u_BlendProgress3", arrayOf(blendProgressValue))
            }
        } else if (videoConfig?.eisInfo != null) {
            if (cooEngine != null) {
                cooEngine.f0(0, "u_BlendProgress", arrayOf(blendProgressValue))
            }
        } else if (cooEngine != null) {
            cooEngine.f0(1, "u_BlendProgress", arrayOf(blendProgressValue))
        }
        LogUtils.debug("VideoRenderParameter", "changeLivePhotoMode [videoMode:$videoMode, coverEnd:$coverEnd, enableCoverAnim:$enableCoverAnim]")
    }

    /**
     * Same routing as the blend value in setLivePhotoMode, but sends the caller's value instead of
     * 0.0 or 1.0.
     */
    fun setBlendProgress(cooEngine: COEEngine?, videoConfig: VideoRenderConfig?, value: Float) {
        if (videoConfig != null && videoConfig.depthField) {
            if (cooEngine != null) {
                cooEngine.f0(1, "u_BlendProgress1", arrayOf(value))
            }
            if (cooEngine != null) {
                cooEngine.f0(2, "u_BlendProgress2", arrayOf(value))
            }
            if (cooEngine != null) {
                cooEngine.f0(3, "u_BlendProgress3", arrayOf(value))
            }
        } else if (videoConfig?.eisInfo != null) {
            if (cooEngine != null) {
                cooEngine.f0(0, "u_BlendProgress", arrayOf(value))
            }
        } else if (cooEngine != null) {
            cooEngine.f0(1, "u_BlendProgress", arrayOf(value))
        }
    }
}
