package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator;

/**
 * 变换回调
 */

public interface ITransformCallback extends
        PositionAnimation.ITranslateCallback,
        RotateAnimation.IRotateCallback,
        ScaleAnimation.IScaleCallback {
}
