/*
 * Starts an effect by handing the context and configuration to the shared EffectManager instance.
 */
package app.launcher;

import android.content.Context;

import config.EffectConfig;

import manager.EffectManager;

public class EffectLauncher extends BaseLauncher {
    public static void launch(Context context, EffectConfig config) {
        EffectManager.getInstance().start(context, config);
    }
}
