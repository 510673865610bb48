/*
 * Weather-effect entry point that owns a HailRenderer and drives it once per host frame. The
 * constructor builds the renderer and must call initResources before resize, since resize creates
 * the framebuffers that initResources would otherwise release. Each updateEffect call brackets the
 * draw with the texture binder and pushes the current alpha, speed scale and translation. Scene
 * changes set a dimming factor that multiplies the alpha, and slowDown and restoreSpeed switch the
 * speed scale passed on each frame.
 */
package hail;

import com.oplus.weathereffect.AdditionInfo;
import binder.TextureBinder;

import util.Disposer;
import weather3.EffectLog;
import weather3.EffectUtils;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

/**
 * 冰雹效果入口
 */
public class HailEffect extends WeatherEffect {

    private final HailRenderer renderer;
    private TextureBinder textureBinder;
    /**
     * Set by setScene: 1 in night mode, otherwise 0.6.
     */
    private float foldAlpha;

    public HailEffect(WeatherEffectHost host, int width, int height, int scene, AdditionInfo info) {
        super(host, width, height);

        EffectLog.logDebugTag("HailEffect", "HailEffect created!");

        renderer = new HailRenderer(HailType.Hail, info);
        renderer.initResources();
        renderer.resize(getWidth(), getHeight());
        renderer.setPointSizeScale(particleScale);

        this.textureBinder = new TextureBinder(0, 6, 5);

        setScene(scene);
        this.setHostContinuousRendering(true);
    }

    @Override
    public void updateEffect(float deltaTime) {

        textureBinder.begin();
        // The renderer's alpha is the effect alpha times foldAlpha, so a daytime scene at full
        // alpha draws at 0.6.
        renderer.setWindParams(getAlpha() * foldAlpha, getSpeedScale(), getTranslationY());
        renderer.draw(deltaTime, textureBinder);
        textureBinder.end();

    }



    @Override
    public int getRenderPasses() {
        return 60;
    }



    @Override
    public void setScene(int scene) {
        super.setScene(scene);

        if (EffectUtils.isNightMode(scene)) {
            foldAlpha = 1;
        } else {
            foldAlpha = 0.6f;
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        EffectLog.logDebugTag("HailEffect", "HailEffect dispose!");

        Disposer.dispose(renderer);
        // Continuous rendering is switched on in the constructor and off only here.
        this.setHostContinuousRendering(false);
    }

    @Override
    public void slowDown() {
        super.slowDown();
        // Speed scale reaches the renderer's spawn accumulator and particle step, so at this value
        // both run at about one sixth of their normal rate.
        this.setSpeedScale(0.1666667f);
    }

    @Override
    public void restoreSpeed() {
        super.restoreSpeed();
        this.setSpeedScale(1.0f);
    }
}
