/*
 * Combines a lightning renderer with medium rain into one weather scene. Each frame both draw
 * between begin and end of one shared TextureBinder, flash first, with rain opacity scaled by
 * intensityScale, which setTranslationY derives from night mode. adjustDelay defers to the flash
 * renderer's timing.
 */
package app.effect.thunder;

import com.oplus.weathereffect.AdditionInfo;

import weather2.RainEffect2;
import weather2.RainLevel;

import app.thunder.ThunderRenderer;

import weather3.EffectLog;
import weather3.EffectUtils;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

import binder.TextureBinder;

import util.Disposer;

public class ThunderShowerEffect extends WeatherEffect {
    private final ThunderRenderer flashEffect;
    private final RainEffect2 rainParticles;
    private final TextureBinder spriteBatch;
    private float intensityScale;


    public ThunderShowerEffect(WeatherEffectHost host, int width, int height, int translationY, AdditionInfo additionInfo) {
        super(host, width, height);
        EffectLog.logDebugTag("ThunderShowerEffect", "ThunderShowerEffect created!");
        flashEffect = new ThunderRenderer(additionInfo);
        flashEffect.loadResources();
        flashEffect.resize(getWidth(), getHeight());
        rainParticles = new RainEffect2(RainLevel.MIDDLE, additionInfo);
        rainParticles.setDensity(particleScale);
        rainParticles.createResources();
        rainParticles.resize(width, height);
        spriteBatch = new binder.TextureBinder(0, 6, 10);
        // Called here so intensityScale is set before the first frame; it is 1.0 in night mode and
        // 0.7 otherwise.
        setTranslationY(translationY);
        setHostContinuousRendering(true);
    }

    @Override
    public void updateEffect(float deltaMillis) {
        spriteBatch.begin();
        flashEffect.setAlpha(getAlpha());
        flashEffect.render(deltaMillis, spriteBatch);
        // Rain opacity is the effect alpha times intensityScale, so alpha 1 by day gives 0.7.
        rainParticles.setFlow(getElapsedTime(), getAlpha() * intensityScale, getSpeedScale(), getTranslationY());
        rainParticles.render(deltaMillis, spriteBatch);
        spriteBatch.end();
    }

    @Override
    public int getRenderPasses() {
        return 60;
    }


    @Override
    public void setTranslationY(int translationY) {
        super.setTranslationY(translationY);
        intensityScale = EffectUtils.isNightMode(translationY) ? 1.0f : 0.7f;
    }

    @Override
    public void dispose() {
        // Children are released after the base dispose, then continuous rendering is turned off.
        super.dispose();
        EffectLog.logDebugTag("ThunderShowerEffect", "ThunderShowerEffect disposed!");
        Disposer.dispose(flashEffect);
        Disposer.dispose(rainParticles);
        setHostContinuousRendering(false);
    }

    @Override
    public long adjustDelay(long delay) {
        // Returns the delay unchanged while flashEffect is null, otherwise the flash renderer's
        // wrapTime result.
        return flashEffect == null ? delay : flashEffect.wrapTime(delay);
    }

}
