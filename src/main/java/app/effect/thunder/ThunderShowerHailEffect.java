/*
 * Rain-and-lightning scene with hail added: ThunderFlashEffect, medium rain and a HailRenderer
 * draw in that order inside one shared TextureBinder pass each frame. Rain and hail both take
 * opacity alpha times intensityScale, which setTranslationY sets to 1.0 in night mode and 0.7
 * otherwise. adjustDelay lines delays up with the flash cycle through loopTime.
 */
package app.effect.thunder;

import com.oplus.weathereffect.AdditionInfo;

import weather2.RainEffect2;
import weather2.RainLevel;

import hail.HailRenderer;
import hail.HailType;

import weather3.EffectLog;
import weather3.EffectUtils;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

import binder.TextureBinder;

import util.Disposer;

public class ThunderShowerHailEffect extends WeatherEffect {
    private final ThunderFlashEffect flashEffect;
    private final RainEffect2 rainParticles;
    private final TextureBinder spriteBatch;
    private float intensityScale;
    private final HailRenderer hailParticles;

    /**
     * Each child creates its resources before resize; rain density and hail point size both follow
     * particleScale.
     */
    public ThunderShowerHailEffect(WeatherEffectHost host, int width, int height, int translationY, AdditionInfo additionInfo) {
        super(host, width, height);
        EffectLog.logDebugTag("ThunderShowerEffect", "ThunderShowerHailEffect created!");
        flashEffect = new ThunderFlashEffect();
        flashEffect.loadResources();
        flashEffect.resize(getWidth(), getHeight());
        rainParticles = new RainEffect2(RainLevel.MIDDLE, additionInfo);
        rainParticles.setDensity(particleScale);
        rainParticles.createResources();
        rainParticles.resize(width, height);
        hailParticles = new HailRenderer(HailType.HailWithThunder, additionInfo);
        hailParticles.initResources();
        hailParticles.resize(getWidth(), getHeight());
        hailParticles.setPointSizeScale(particleScale);
        spriteBatch = new binder.TextureBinder(0, 6, 10);
        // Must follow child creation and precede the first updateEffect so intensityScale is set.
        setTranslationY(translationY);
        setHostContinuousRendering(true);
    }

    @Override
    public void updateEffect(float deltaMillis) {
        spriteBatch.begin();
        // Alpha is pushed to the flash before render, since render multiplies both strengths by
        // it.
        flashEffect.setAlpha(getAlpha());
        flashEffect.render(deltaMillis, spriteBatch);
        rainParticles.setFlow(getElapsedTime(), getAlpha() * intensityScale, getSpeedScale(), getTranslationY());
        rainParticles.render(deltaMillis, spriteBatch);
        // Hail uses the same opacity as rain, so both fade together with the effect alpha.
        hailParticles.setWindParams(getAlpha() * intensityScale,getSpeedScale(),getTranslationY());
        hailParticles.draw(deltaMillis, spriteBatch);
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
        // All three children are released after the base class, then continuous rendering stops.
        super.dispose();
        EffectLog.logDebugTag("ThunderShowerEffect", "ThunderShowerHailEffect disposed!");
        Disposer.dispose(flashEffect);
        Disposer.dispose(rainParticles);
        Disposer.dispose(hailParticles);
        setHostContinuousRendering(false);
    }

    @Override
    public long adjustDelay(long delay) {
        // Through loopTime the returned delay ends where the current flash cycle ends.
        return flashEffect == null ? delay : flashEffect.loopTime(delay);
    }
}
