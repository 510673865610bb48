/*
 * Connects the host's weather effect loop to two thunder drawers, a full-screen flash renderer and
 * an interactive bolt controller. Each frame draws exactly one of them inside a single texture
 * batch. While the controller's finished flag is set, the bolt draws; otherwise the timed flash
 * draws with the host's alpha. Interaction start switches to the bolt, and interaction end starts
 * its fade. The host's delay is aligned to the flash cycle through the renderer.
 */
package app.thunder;

import com.oplus.weathereffect.AdditionInfo;
import binder.TextureBinder;


import weather3.EffectLog;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

public class ThunderEffect extends WeatherEffect {
    private final ThunderController controller;
    private final ThunderRenderer renderer;
    private final TextureBinder batch;

    public ThunderEffect(WeatherEffectHost host, int width, int height, int effectType, AdditionInfo additionInfo) {
        super(host, width, height);
        EffectLog.logDebugTag("ThunderEffect", "ThunderEffect created!");
        this.renderer = new ThunderRenderer(additionInfo);
        this.controller = new ThunderController(width, height);
        // Resources are loaded before resize, so the first frame finds the shader and flash
        // texture already in place.
        this.renderer.loadResources();
        this.renderer.resize(getWidth(), getHeight());
        this.batch = new TextureBinder(0, 0, 5);
        setHostContinuousRendering(true);
        // Called last because the override forwards the type to the controller, which must exist
        // by then.
        setEffectType(effectType);
    }

    @Override
    public void updateEffect(float deltaTime) {
        // Both branches draw into the same batch, so begin and end must bracket whichever one
        // runs.
        this.batch.begin();
        if (this.controller.finished) {
            this.controller.update(this.batch);
        } else {
            this.renderer.setAlpha(getAlpha());
            this.renderer.render(deltaTime, this.batch);
        }
        this.batch.end();
    }

    @Override
    public int getRenderPasses() {
        return 30;
    }

    @Override
    public void setEffectType(int effectType) {
        super.setEffectType(effectType);
        // The check skips forwarding while the controller field has not yet been assigned.
        if (this.controller != null) {
            this.controller.applyVisibility(effectType);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag("ThunderEffect", "ThunderEffect disposed!");
        this.renderer.dispose();
        this.controller.dispose();
        setHostContinuousRendering(false);
    }

    @Override
    public void onInteractionStart() {
        // Only switches to the bolt when the bolt is not already showing, so repeated starts do
        // not restart it midway.
        if (!this.controller.finished) {
            this.controller.restart();
        }
    }

    @Override
    public void onInteractionEnd() {
        // The bolt's listener later clears finished, which hands drawing back to the timed flash.
        if (this.controller.finished) {
            this.controller.resume();
        }
    }

    @Override
    public long adjustDelay(long originalDelay) {
        // Passes the delay through unchanged when the renderer is absent; otherwise it is rounded
        // to the thunder cycle.
        return this.renderer == null ? originalDelay : this.renderer.wrapTime(originalDelay);
    }
}
