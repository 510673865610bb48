// Stand-in for the COE engine SDK's listener interface (the maker's renderer, not served).
package com.oplus.vfxsdk.naive.coe.api;

import com.oplus.vfxsdk.naive.coe.engine.Message;

public interface ICOEEngineListener {
    default void onInit() {
    }

    default void onLoaded() {
    }

    default void onStart() {
    }

    default void onSurfaceChange() {
    }

    default void onRenderStart() {
    }

    default void onRenderQuit() {
    }

    default void onMessage(Message message) {
    }

    default void onDestroyed() {
    }
}
