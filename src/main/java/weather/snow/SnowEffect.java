/*
 * Hosts the snow renderer as a continuously redrawn weather effect. The constructor builds the
 * renderer and then runs load, setQuality and resize in that order. Each updateEffect passes the
 * host's elapsed time, alpha times opacity, speed scale and vertical translation to the renderer,
 * then draws inside one texture binder session. The opacity from setUiMode and the speed from
 * slowMotion and normalSpeed reach the renderer only through this per-frame state.
 */
package weather.snow;

import com.oplus.weathereffect.AdditionInfo;
import binder.TextureBinder;

import util.Disposer;
import weather3.EffectLog;
import weather3.EffectUtils;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

public class SnowEffect extends WeatherEffect {
    private TextureBinder textureBinder;
    private SnowRenderer renderer;
    private float opacity;

    public SnowEffect(WeatherEffectHost host, int width, int height, int uiMode, PrecipitationType type, AdditionInfo info) {
        super(host, width, height);
        EffectLog.logDebugTag("SnowEffect", "SnowEffect created!");
        this.textureBinder = new TextureBinder(0, 6, 3);
        this.renderer = new SnowRenderer(type, info);
        this.renderer.load();
        this.renderer.setQuality(particleScale);
        this.renderer.resize(this.getWidth(), this.getHeight());
        // Runs after the renderer exists, and also sets the opacity used by the first frame.
        this.setUiMode(uiMode);
        this.setRenderContinuously(true);
    }

    @Override
    public void updateEffect(float deltaTime) {
        this.textureBinder.begin();
        this.renderer.setState(this.getElapsedTime(), this.getAlpha() * this.opacity, this.getSpeedScale(), this.getTranslationY());
        this.renderer.draw(deltaTime, this.textureBinder);
        this.textureBinder.end();
    }

    @Override
    public int getRenderPasses() {
        return 60;
    }

    @Override
    public void setUiMode(int uiMode) {
        super.setUiMode(uiMode);
        // Night mode draws at full opacity and day mode at 70 percent; for example, host alpha 0.8
        // in day mode gives the renderer 0.56.
        this.opacity = EffectUtils.isNightMode(uiMode) ? 1.0F : 0.7F;
    }

    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag("SnowEffect", "SnowEffect disposed!");
        Disposer.dispose(this.renderer);
        this.setRenderContinuously(false);
    }

    @Override
    public void slowMotion() {
        super.slowMotion();
        // About one sixth speed; the renderer uses this value as timeStep for both emission and
        // the advance of time.
        this.setSpeedScale(0.1666667F);
    }

    @Override
    public void normalSpeed() {
        super.normalSpeed();
        this.setSpeedScale(1.0F);
    }
}
