package com.heytap.colorfulengine.wallpaper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * 动态壁纸生命Engine
 * @hide
 */
public interface ColorfulEngine {
    /**
     * 初始化
     *
     * @param engine wallpaper engine
     * @param context context
     * @param mainHandler main handler
     */
    void init(WallpaperService.Engine engine, Context context, Handler mainHandler);

    /**
     * 当Engine开始创建时被调用
     */
    void onCreate();

    /**
     * 当Engine销毁时被调用
     *
     * @param engine wallpaper engine
     * @param listener 通知上层流程可执行以下操作
     */
    void onDestroy(WallpaperService.Engine engine, DestroyReason listener);

    /**
     * 当Surface创建时被调用
     *
     * @param holder SurfaceHolder
     */
    void onSurfaceCreated(SurfaceHolder holder);

    /**
     * Surface尺寸改变
     *
     * @param holder SurfaceHolder
     * @param format 格式
     * @param width 宽
     * @param height 高
     */
    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    /**
     * surface重绘被调用
     *
     * @param holder SurfaceHolder
     */
    void onSurfaceRedrawNeeded(SurfaceHolder holder);

    /**
     * Surface销毁时被调用
     *
     * @param holder SurfaceHolder
     */
    void onSurfaceDestroyed(SurfaceHolder holder);

    /** Engine销毁的时候是否需要引擎管理方执行其他操作 */
    interface DestroyReason {
        /**
         * 当所有操作完成后回调
         */
        void onComplete();
    }

    /**
     * 动态壁纸响应滑动时回调的方法。
     *
     * @param xOffset { @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged}
     * @param yOffset { @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged}
     * @param xOffsetStep { @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged}
     * @param yOffsetStep { @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged}
     * @param xPixelOffset { @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged}
     * @param yPixelOffset { @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged}
     */
    void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
            int yPixelOffset);

    /**
     * 当动态壁纸被触摸时回调的方法
     *
     * @param event 事件描述  {@see android.view.MotionEvent}
     */
    void onTouchEvent(MotionEvent event);

    /**
     * 动态壁纸被按下时进行回调的方法
     *
     * @param event 触摸事件的 {@link #onTouchEvent(MotionEvent)}
     */
    void onMotionDown(MotionEvent event);

    /**
     * 动态壁纸被抬起时进行回调的方法
     *
     * @param event 触摸事件的 {@link #onTouchEvent(MotionEvent)}
     */
    void onMotionUp(MotionEvent event);

    /**
     * 当动态壁纸被点击时回调的方法
     *
     * @param event 事件描述  {@see android.view.MotionEvent}
     */
    void onClick(MotionEvent event);


    /**
     * 配置变化时回调
     *
     * @param configuration 设备信息
     */
    void onConfigurationChanged(Configuration configuration);

    /**
     * 解锁后触发回调方法
     */
    void onUnlock();

    /**
     * 暂停播放的时候回调的方法
     */
    void onPause();

    /**
     * 恢复播放的时候回调的方法
     */
    void onResume();

    /**
     * 屏幕关闭
     */
    void onScreenOff();

    /**
     * 屏幕开启
     */
    void onScreenOn();

    /**
     * 是否用gl方式绘制
     *
     * @return true表示用gl方式绘制
     */
    boolean isDrawnByGL();
}
