/*
 * Plays a looping video file through a frame-buffering renderer onto one full-screen TextureView.
 * onCreate creates the view, then builds, binds and starts the renderer. When the renderer calls
 * back with its input Surface, prepareMediaPlayer creates the player, points its decoder output at
 * that Surface and starts playback once preparation finishes. The player therefore exists only
 * after that callback, so the pause, resume and destroy handlers check it with isInitialized
 * first. The player is released before the renderer.
 */
package com.oplus.vfxsdk.video.smoother.example

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.Toast
import app.display.DebugLog
import app.render5.BufferedFrameRenderer
import media.texture.FrameListener
import media.texture.FrameSource
import media.texture.TextureFrame

/**
 * 极简示例：使用 BufferedFrameRenderer + 单个 TextureView 播放平滑后的视频
 */
class SingleTextureViewExample : Activity() {
    
    // 核心组件
    private lateinit var renderer: FrameSource            // 播放引擎
    /**
     * The renderer displays its output here; it must be created before initRenderer binds it.
     */
    private lateinit var textureView: TextureView       // 单个 TextureView
    /**
     * Assigned only inside prepareMediaPlayer, so it can still be uninitialized in any lifecycle
     * method.
     */
    private lateinit var mediaPlayer: MediaPlayer       // 解码器 - 生产视频帧
    /**
     * Set to true only by the prepared listener and never cleared; onResume reads it to avoid
     * calling start() on a player that is still preparing.
     */
    private var isPlayerPrepared = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Log.i(TAG, "onCreate - 开始初始化")
        
        // ✅ 步骤1：创建 TextureView
        initTextureView()
        
        // ✅ 步骤2：初始化 BufferedFrameRenderer
        initRenderer()
        
        // ✅ 步骤3：启用调试日志
        enableDebugLogging()
    }
    
    /**
     * The player, which feeds the renderer's input Surface, is stopped and released before the
     * renderer is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy - 清理资源")
        
        // 清理 MediaPlayer
        if (::mediaPlayer.isInitialized) {
            try {
                // stop() throws IllegalStateException in some player states, such as while still
                // preparing; runCatching swallows that so release() still runs.
                runCatching { mediaPlayer.stop() }
                mediaPlayer.release()
                Log.i(TAG, "  ✅ MediaPlayer 已释放")
            } catch (e: Exception) {
                Log.e(TAG, "  ❌ MediaPlayer 释放失败", e)
            }
        }
        
        // 清理渲染器
        if (::renderer.isInitialized) {
            try {
                renderer.release()
                Log.i(TAG, "  ✅ BufferedFrameRenderer 已释放")
            } catch (e: Exception) {
                Log.e(TAG, "  ❌ Renderer 释放失败", e)
            }
        }
        
        Log.i(TAG, "✅ 所有资源已清理")
    }
    
    // ==================== 初始化方法 ====================
    
    /**
     * 创建 TextureView
     */
    private fun initTextureView() {
        textureView = TextureView(this)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        setContentView(textureView, layoutParams)
        Log.i(TAG, "✅ TextureView 创建完成")
    }
    
    /**
     * 初始化 BufferedFrameRenderer
     */
    private fun initRenderer() {
        Log.i(TAG, "开始初始化 BufferedFrameRenderer...")
        
        // 使用建造者模式
        renderer = BufferedFrameRenderer.Builder()
            .setContext(this)                          // 设置 Context
            .setBufferSize(8)                           // 缓存 8 帧
            .setAutoStart(true)                        // 启用 VSync 同步
            .setCacheFlag(true)                        // 启用 Cache Flag
            .setTimeoutMs(50L)                     // 同步超时 50ms
            .setLabel("SingleTextureView")              // 日志标签
            .build()
        
        // 设置生命周期回调
        renderer.setCallback(object : FrameSource.SurfaceCallback {
            // This is the only place the player is created, so playback depends on this callback
            // arriving.
            override fun onSurfaceReady(inputSurface: Surface) {
                Log.i(TAG, "✅ 渲染器初始化成功")
                prepareMediaPlayer(inputSurface)
            }
            
            override fun onError(error: Exception) {
                Log.e(TAG, "❌ 渲染器初始化失败", error)
                showLongToast("渲染器初始化失败：${error.message}")
            }
        })
        
        // 设置状态监听器
        renderer.setListener(FrameDropListener())
        
        // 将渲染器绑定到现有 TextureView
        renderer.setVideoTextureView(textureView)
        
        // 启动渲染器
        renderer.start()
        
        Log.i(TAG, "✅ BufferedFrameRenderer 配置完成并启动")
    }
    
    /**
     * 准备 MediaPlayer
     * 
     * @param surface 输出目标（由 BufferedFrameRenderer 提供）
     */
    private fun prepareMediaPlayer(surface: Surface) {
        try {
            mediaPlayer = MediaPlayer()
            
            // 加载视频源
            val videoUri = "/sdcard/DCIM/test.mp4"
            // The fixed path "/sdcard/DCIM/test.mp4" matches neither prefix, so it takes the else
            // branch and is opened as a plain file path.
            when {
                videoUri.startsWith("android.resource://") -> {
                    mediaPlayer.setDataSource(this, Uri.parse(videoUri))
                }
                videoUri.startsWith("file:///android_asset/") -> {
                    val assetRelativePath = videoUri.replace("file:///android_asset/", "")
                    val assetFd = assets.openFd(assetRelativePath)
                    mediaPlayer.setDataSource(
                        assetFd.fileDescriptor,
                        assetFd.startOffset,
                        assetFd.length
                    )
                    // MediaPlayer keeps its own reference to the descriptor, so closing the asset
                    // descriptor here does not stop playback.
                    assetFd.close()
                }
                else -> {
                    mediaPlayer.setDataSource(videoUri)
                }
            }
            
            // ✅ 关键：将 MediaPlayer 输出直接绑定到渲染器的 Surface
            mediaPlayer.setSurface(surface)
            // With looping on, the completion listener below does not fire at the end of the file.
            mediaPlayer.isLooping = true
            
            // 异步准备
            mediaPlayer.prepareAsync()
            
            // 设置回调
            mediaPlayer.setOnPreparedListener {
                Log.i(TAG, "✅ MediaPlayer 准备完成，开始播放")
                isPlayerPrepared = true
                mediaPlayer.start()
                showShortToast("视频播放中...")
            }
            
            // Returning true marks the error as handled, so the completion listener is not called
            // afterwards.
            mediaPlayer.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "❌ MediaPlayer 错误: what=$what, extra=$extra")
                showLongToast("视频播放失败")
                true
            }
            
            mediaPlayer.setOnCompletionListener {
                Log.i(TAG, "视频播放完成")
            }
            
            Log.i(TAG, "✅ MediaPlayer 配置完成")
        } catch (e: Exception) {
            // This catches failures from setDataSource or openFd, such as a missing file, and
            // reports them in a toast instead of crashing.
            Log.e(TAG, "❌ MediaPlayer 设置失败", e)
            showLongToast("无法加载视频：${e.message}")
        }
    }
    
    // ==================== UI 工具方法 ====================
    
    private fun showLongToast(message: String) {
        // The work is posted to the main looper, so these helpers can be called from renderer or
        // player callbacks on any thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this@SingleTextureViewExample, message, Toast.LENGTH_LONG).show()
        }
    }
    
    private fun showShortToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this@SingleTextureViewExample, message, Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 启用调试日志
     */
    private fun enableDebugLogging() {
        // These flags are global, so they affect logging for every renderer in the process, not
        // just this activity.
        DebugLog.enableAll = true
        DebugLog.enableBufferedFrameRenderer = true
        DebugLog.enablePerf = true
        
        Log.i(TAG, "✅ 调试日志已启用")
    }
    
    /**
     * 监听器：处理帧事件
     */
    class FrameDropListener : FrameListener {
        /**
         * Intentionally left empty; only frame errors are reported.
         */
        override fun onFrameAvailable(frame: TextureFrame) {
            // 帧可用时回调（可选）
        }
        
        override fun onFrameError(frame: TextureFrame, reason: String) {
            Log.w(TAG, "丢帧：$reason")
        }
    }
    
    /**
     * 生命周期：暂停时
     */
    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause - 暂停播放")
        
        // On the first pause the surface callback may not have run yet, so the player may not
        // exist.
        if (::mediaPlayer.isInitialized && mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
    }
    
    /**
     * 生命周期：恢复时
     */
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume - 恢复播放")
        
        // onResume also runs right after onCreate, before the player exists or is prepared. The
        // prepared flag makes resume restart only a player that has finished preparing.
        if (::mediaPlayer.isInitialized && isPlayerPrepared && !mediaPlayer.isPlaying) {
            mediaPlayer.start()
        }
    }
    
    companion object {
        private const val TAG = "SingleTextureViewExample"
    }
}
