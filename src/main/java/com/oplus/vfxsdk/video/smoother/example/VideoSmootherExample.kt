/*
 * Plays a looping raw video resource through a buffering frame renderer and shows the result in a
 * full-screen TextureView. onCreate builds the view, then configures the renderer, binds it to
 * that view and starts it. When the renderer reports its input surface through the surface
 * callback, a MediaPlayer is created that decodes into that surface and starts once it is
 * prepared. The frame listener counts delivered and failed frames and periodically logs frame
 * details and renderer statistics, while pause, resume and destroy drive the player and tear down
 * the player before the renderer.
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
import app.display.DebugLog
import media.texture.FrameListener
import media.texture.FrameSource
import media.texture.TextureFrame
import media.texture.TextureFrameCache
import app.render5.BufferedFrameRenderer

/**
 * 视频流平滑器使用示例
 * 
 * 完整展示如何：
 * 1. 初始化 BufferedFrameRenderer
 * 2. 配置参数（缓冲区大小、VSync、时间戳交换等）
 * 3. 连接 MediaPlayer 视频源
 * 4. 监听帧渲染事件
 */
class VideoSmootherExample : Activity() {

    companion object {
        private const val TAG = "VideoSmootherExample"
    }

    private lateinit var textureView: TextureView
    private lateinit var renderer: FrameSource
    /**
     * Stays null until the renderer reports its input surface, and stays null if player setup
     * throws.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Set only by the prepared listener and never reset, so onResume restarts playback only after
     * the first preparation finished.
     */
    private var isPlayerPrepared = false
    /**
     * Starting at 0 makes the first delivered frame print statistics at once, because any current
     * wall-clock time minus 0 exceeds 3000.
     */
    private var lastStatsTime = 0L
    
    // ========== Activity 生命周期 ==========
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化 UI
        initView()
        
        // 初始化渲染器
        initRenderer()
        
        // 启用调试日志
        enableDebugLogging()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy - 清理资源")
        
        // 1. 停止 MediaPlayer
        mediaPlayer?.apply {
            try {
                // MediaPlayer.stop() throws IllegalStateException in states such as unprepared, so
                // it is wrapped to let release() still run.
                runCatching { stop() }
                release()
                Log.i(TAG, "  ✅ MediaPlayer 已释放")
            } catch (e: Exception) {
                Log.e(TAG, "  ❌ MediaPlayer 释放失败", e)
            }
        }
        
        // 2. 释放渲染器资源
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
    
    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause - 暂停播放")
        // pause() is called only while playing, because pausing in other states is an invalid
        // MediaPlayer transition.
        if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
    }
    
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume - 恢复播放")
        // On the first resume mediaPlayer is still null, and while it prepares it must not be
        // started, so this does nothing; playback starts from the prepared listener instead.
        if (isPlayerPrepared) mediaPlayer?.start()
    }
    
    // ========== 初始化 UI ==========
    
    private fun initView() {
        // 创建 TextureView 用于显示视频
        textureView = TextureView(this)

        // 设置为全屏
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        
        // 将 TextureView 添加到布局
        setContentView(textureView, params)
        
        Log.i(TAG, "✅ UI 初始化完成")
    }
    
    // ========== 初始化渲染器 ==========
    
    private fun initRenderer() {
        Log.i(TAG, "开始初始化 BufferedFrameRenderer...")
        
        // 使用 Builder 模式创建渲染器
        renderer = BufferedFrameRenderer.Builder()
            .setContext(this)
            .setBufferSize(8)
            .setAutoStart(true)
            .setPacingMode(FrameSource.PacingMode.VSYNC_ALIGNED)
            .setDropLate(true)
            .setTimeoutMs(50L)
            .setLabel("VideoExample")
            .setCacheEnabled(false)
            .build()

        // ========== 设置回调 ==========
        
        // 1. 初始化回调：获取渲染器的输入 Surface
        renderer.setCallback(InitListener())
        
        // 2. 帧事件回调：监听帧的输出和丢弃事件
        renderer.setListener(FrameEventListener())
        
        // 3. 绑定 TextureView：渲染结果将显示到 TextureView
        renderer.setVideoTextureView(textureView)
        
        // ========== 启动渲染器 ==========
        renderer.start()
        Log.i(TAG, "✅ BufferedFrameRenderer 配置完成并启动")
    }

    // ========== 初始化回调实现 ==========
    
    private inner class InitListener : FrameSource.SurfaceCallback {
        /**
         * Everything downstream depends on this call, since the MediaPlayer is only created once
         * the input surface exists.
         */
        override fun onSurfaceReady(inputSurface: Surface) {
            Log.i(TAG, "✅ 渲染器初始化成功")
            Log.i(TAG, "   输入 Surface: $inputSurface")
            surface = inputSurface

            setupMediaPlayer(inputSurface)
        }
        
        override fun onError(e: Exception) {
            Log.e(TAG, "❌ 渲染器初始化失败", e)
            // 在主线程记录错误信息
            Handler(Looper.getMainLooper()).post {
                logError("渲染器初始化失败：${e.message}")
            }
        }
    }
    
    // ========== 帧事件回调实现 ==========
    
    private inner class FrameEventListener : FrameListener {

        /**
         * These counters belong to this listener and are separate from the renderer's own stats
         * counters.
         */
        private var frameCount = 0L
        private var droppedCount = 0L

        override fun onFrameAvailable(frame: TextureFrame) {
            frameCount++
            
            // 类型安全：获取缓存帧信息
            if (frame is TextureFrameCache.CachedTextureFrame) {
                logFrameInfo(frame)
            } else {
                Log.w(TAG, "收到非缓存帧，类型：${frame.javaClass.simpleName}")
            }

            logPerformanceStats()
        }

        override fun onFrameError(frame: TextureFrame, reason: String) {
            droppedCount++
            Log.w(TAG, "丢帧：$reason (总计：$droppedCount)")
            
            // Reasons other than these three get only the general drop line above.
            when (reason) {
                "buffer_full" -> {
                    Log.w(TAG, "  原因：缓冲区已满（考虑增加 bufferCapacity）")
                }
                "vsync_timing_outdated" -> {
                    Log.w(TAG, "  原因：帧已过期，被新帧替代")
                }
                "timing_evaluation" -> {
                    Log.w(TAG, "  原因：帧延迟过大")
                }
            }
        }

        private fun logFrameInfo(frame: TextureFrameCache.CachedTextureFrame) {
            // frameCount is incremented before this check, so detail is printed on frames 60, 120,
            // 180 and so on.
            if (frameCount % 60 == 0L) {  // 每 60 帧打印一次详细信息
                Log.d(TAG, "帧信息：")
                Log.d(TAG, "  - 纹理 ID：${frame.textureId}")
                Log.d(TAG, "  - FBO ID：${frame.fbo}")
                Log.d(TAG, "  - 尺寸：${frame.width}x${frame.height}")
                Log.d(TAG, "  - PTS：${frame.ptsUs}ns")
                // 使用 CachedTextureFrame 的 ageUs
                Log.d(TAG, "  - 缓冲时长：${frame.ageUs}μs")
            }
        }

        private fun logPerformanceStats() {
            val now = System.currentTimeMillis()
            
            // 每 3 秒打印一次统计信息
            if (now - lastStatsTime > 3000L) {
                lastStatsTime = now
                
                val stats = renderer.getStats()
                Log.i(TAG, "========== 性能统计 ==========")
                Log.i(TAG, "接收帧数：${stats.receivedCount}")
                Log.i(TAG, "消费帧数：${stats.consumedCount}")
                Log.i(TAG, "丢弃帧数：${stats.droppedCount}")
                Log.i(TAG, "丢帧率：${"%.2f%%".format(stats.dropPercent)}")
                Log.i(TAG, "平均缓冲时长：${stats.avgBufferUs}μs")
                Log.i(TAG, "当前缓冲数：${stats.bufferDepth}")
                
                // 同步统计信息
                renderer.getOutputChannel()?.let { syncStats ->
                    Log.i(TAG, "========== 同步统计 ==========")
                    Log.i(TAG, "总等待次数：${syncStats.totalWait}")
                }
                Log.i(TAG, "==============================")
            }
        }

    }
    
    // ========== 播放操作 ==========
    
    /**
     * 设置 MediaPlayer
     */
    private fun setupMediaPlayer(surface: Surface) {
        // Holds the player outside apply so the catch block can release it even when setDataSource
        // or setSurface throws before mediaPlayer is assigned.
        var created: MediaPlayer? = null
        try {
            // 1. 创建 MediaPlayer
            val player = MediaPlayer().also { created = it }.apply {
                
                // 设置数据源（可以是本地文件、资源或网络 URL）
                setDataSource(
                    this@VideoSmootherExample,
                    Uri.parse("android.resource://${packageName}/raw/sample_video")
                )

                // 设置渲染器的输入 Surface
                setSurface(surface)
                
                // 设置循环播放
                isLooping = true
                
                // 异步准备
                prepareAsync()
                
                // 设置准备完成监听器
                setOnPreparedListener {
                    Log.i(TAG, "✅ MediaPlayer 准备完成，开始播放")
                    // Recording preparation lets onResume restart playback after a pause.
                    isPlayerPrepared = true
                    start()
                }
                
                // 设置错误监听器
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "MediaPlayer 错误: what=$what, extra=$extra")
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call an on-completion listener.
                    true
                }
            }
            
            // Assigned only after every setup step succeeded, so lifecycle methods never see a
            // half-configured player.
            mediaPlayer = player
            Log.i(TAG, "✅ MediaPlayer 配置完成")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ MediaPlayer 设置失败", e)
            // Releases the partly configured player so its native resources are not left behind.
            created?.release()
        }
    }
    
    // ========== 调试日志 ==========
    
    private fun enableDebugLogging() {
        // 启用所有调试开关
        DebugLog.enableAll = true
        // enableAll is set together with each individual switch, so all of these categories are
        // turned on.
        DebugLog.enableBufferedFrameRenderer = true
        DebugLog.enableTextureFrameCache = true
        DebugLog.enableVsync = true
        DebugLog.enablePerf = true
        
        Log.i(TAG, "✅ 调试日志已启用")
    }
    
    // ========== 工具方法 ==========
    
    /**
     * 记录错误信息
     */
    private fun logError(message: String) {
        Log.e(TAG, "错误：$message")
    }
}
