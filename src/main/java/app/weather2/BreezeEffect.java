/*
 * Adapts a BreezeSprite to the WeatherEffect host. The constructor builds, initializes and sizes
 * the sprite and turns on continuous host rendering. Each updateEffect call pushes the host's
 * elapsed time, vertical translation and alpha into the sprite before drawing it. dispose releases
 * the sprite and stops continuous rendering.
 */
package app.weather2;

import util.Disposer;

import com.oplus.weathereffect.AdditionInfo;

import weather3.EffectLog;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;
import binder.TextureBinder;

public class BreezeEffect extends WeatherEffect {
    private BreezeSprite breezeSprite;
    private TextureBinder texture;

    public BreezeEffect(
            WeatherEffectHost effectHost, int width, int height, int unitNumber,
            AdditionInfo additionInfo) {
        super(effectHost, width, height);
        EffectLog.logDebugTag("BreezeEffect", "BreezeEffect created!");
        if (additionInfo == null) {
            additionInfo = new AdditionInfo();
        }
        breezeSprite = new BreezeSprite(additionInfo, unitNumber);
        breezeSprite.initialize();
        // Recomputes the width, half height and aspect that initialize also derives; the sprite
        // sizes its frame buffer from these on its first render.
        breezeSprite.resize(width, height);
        texture = new binder.TextureBinder(0, 6, 2);
        setHostContinuousRendering(true);
    }

    @Override
    public int getRenderPasses() {
        return 30;
    }

    @Override
    public void updateEffect(float deltaTime) {
        breezeSprite.setFrameState(getElapsedTime(), getTranslationY(), getAlpha());
        breezeSprite.render(deltaTime, this.texture);
    }

    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag("BreezeEffect", "BreezeEffect destroyed!");
        Disposer.dispose(breezeSprite);
        setHostContinuousRendering(false);
    }
}
