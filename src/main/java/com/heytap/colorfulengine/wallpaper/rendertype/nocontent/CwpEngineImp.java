/*
 * Paints the wallpaper surface with one solid colour taken from a parsed script, with no animation
 * or video. Lifecycle callbacks map to method keys in the ParamsBean: surface creation runs "102",
 * resume runs "103" then "105", and unlock runs "106" then "105". Each key is looked up in
 * mMethods. An Elements-type method names a NoContent element, whose colour is drawn in one lock,
 * draw and post cycle. Drawing needs onSurfaceCreated to have stored the holder first, so earlier
 * calls only log and return.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.nocontent;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.heytap.colorfulengine.ColorfulException;
import com.heytap.colorfulengine.wallpaper.DefaultColorfulEngine;
import com.heytap.colorfulengine.wallpaper.EngineParams;

import app.common.LogUtils;

public class CwpEngineImp extends DefaultColorfulEngine {
    private static final String TAG = "nocontent.CwpEngineImp";

    private static final String TYPE_TAG_ELEMENTS = "Elements";

    private SurfaceHolder mSurfaceHolder;

    private ParamsBean mParamsBean;

    /**
     * Only a nocontent ParamsBean works here, because animator reads its method and element maps;
     * any other EngineParams type fails at construction.
     */
    public CwpEngineImp(EngineParams bean) {
        if (bean instanceof ParamsBean) {
            mParamsBean = (ParamsBean) bean;
        } else {
            throw new ColorfulException("bean is not the ParamsBean we wanted");
        }

    }

    @Override
    public void init(WallpaperService.Engine engine, Context context, Handler jobHandler) {
        LogUtils.debug(TAG, "init.");
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtils.debug(TAG, "onSurfaceCreated.");
        mSurfaceHolder = surfaceHolder;
        animator("102");
    }

    @Override
    public void onDestroy(WallpaperService.Engine engine, DestroyReason destroyReason) {
        LogUtils.debug(TAG, "onDestroy.");
        // Nothing to release; completing lets the service start the engine that replaces this one.
        if (destroyReason != null) {
            destroyReason.onComplete();
        }
    }

    @Override
    public void onPause() {
        LogUtils.debug(TAG, "onPause.");
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume.");
        // Keys run in order, so when both resolve to colours, the one from "105" is the last frame
        // posted and stays visible.
        animator("103");
        animator("105");
    }

    @Override
    public void onUnlock() {
        super.onUnlock();
        animator("106");
        animator("105");

    }

    /**
     * Resolves a method key to a MethodBean, then its eleId to a NoContentBean; a lookup that
     * misses at either step ends with a log and draws nothing.
     */
    private void animator(String methodStr) {
        ParamsBean.MethodBean methodBean = (ParamsBean.MethodBean) mParamsBean.mMethods.get(methodStr);
        if (methodBean == null) {
            LogUtils.debug(TAG, "animator. Method is null" + ", methodKey=" + methodStr
                    + ", size=" + mParamsBean.mMethods.size());
            return;
        }
        LogUtils.debug(TAG, "animator. method: " + methodBean.toString());

        // Methods of any other type are only logged, with nothing drawn.
        if (TextUtils.equals(TYPE_TAG_ELEMENTS, methodBean.methodType)) {
            ParamsBean.NoContentBean noContentBean = (ParamsBean.NoContentBean)
                    mParamsBean.mElements.get(methodBean.methodEleId);
            if (noContentBean == null) {
                LogUtils.error(TAG, "animator. content is null, size=" + mParamsBean.mElements.size());
                return;
            }
            if (mSurfaceHolder == null) {
                LogUtils.error(TAG, "animator. mSurfaceHolder is null");
                return;
            }
            // lockCanvas returns null while the surface cannot be drawn, so that frame is skipped
            // rather than failing.
            Canvas canvas = mSurfaceHolder.lockCanvas();
            if (canvas == null) {
                LogUtils.error(TAG, "animator. canvas is null");
                return;
            }
            // drawColor fills the whole canvas, replacing the previous frame; posting sends it to
            // the display and releases the lock taken above.
            canvas.drawColor(noContentBean.elementColor);
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

}
