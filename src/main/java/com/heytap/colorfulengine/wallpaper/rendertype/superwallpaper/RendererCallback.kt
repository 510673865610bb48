package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

/**
 * Java callers must pass animated explicitly, because Kotlin default arguments on interface
 * methods apply only to Kotlin callers.
 */
interface RendererCallback {
    /** eglContext已准备好后回调 */
    fun onGLContextPrepared()

    /** 在SurfaceView创建之后*/
    fun onSurfaceViewCreated()

    /** 通知Surface发生变化*/
    fun notifySurfaceChanged()

    /**
     * 在SurfaceView需要渲染时回调
     * @param scale 渲染在屏幕上缩放的比例
     * @param animated 渲染启动后是否启动动效
     */
    fun onRenderStart(
        index: Int,
        scale: Float,
        animated: Boolean = true
    )

    /**
     * 在SurfaceView需要停止渲染时回调
     * @param animated 渲染停止时是否需要执行动画
     */
    fun onRenderStop(
        index: Int,
        animated: Boolean = true
    )

    /** 绘制完成后回调 */
    fun postDraw(index: Int)
}
