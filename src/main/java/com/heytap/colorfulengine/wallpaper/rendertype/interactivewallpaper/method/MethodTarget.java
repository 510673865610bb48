package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method;

/**
 * @Description 方法执行的目标
 */
public interface MethodTarget {
}
