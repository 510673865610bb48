/*
 * Draws a night sky of stars with occasional shooting stars. The constructor picks a StarLayout
 * from the fold state, creates and sizes the star field and shooting-star sprites, and posts
 * tickTask, which starts a shooting star and reposts itself every 5 seconds; pause removes it and
 * resume posts it again. Each frame renders the star field and, only while it is not in a touch
 * transition, the shooting stars, both through one texture binder. Touch down starts the star
 * field's transition and touch up reverses it.
 */
package app.sky;

import com.oplus.weathereffect.AdditionInfo;

import weather3.EffectLog;
import weather3.FoldState;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;
import util.Disposer;
import binder.TextureBinder;

public class SunnyNightEffect extends WeatherEffect {
    private StarLayout starMode;
    private ShootingStarSprite shootingStars;
    private SunNightSprite starField;

    private TextureBinder textureBinder;
    private AdditionInfo additionInfo;

    /**
     * Reposts itself after each run, so one posting keeps shooting stars coming every 5 seconds
     * until removeCallbacks cancels it.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            shootingStars.startShooting();
            if (host != null) {
                host.postDelayed(this, 5000L);
            }
        }
    };

    public SunnyNightEffect(WeatherEffectHost host, int sw, int sh, AdditionInfo additionInfo) {
        super(host, sw, sh);
        EffectLog.logDebugTag("SunnyNightEffect", "SunnyNightEffect created!");
        this.additionInfo = additionInfo == null ? new AdditionInfo() : additionInfo;
        resolveStarMode();
        textureBinder = new binder.TextureBinder(0, 6, 7);
        // The DPI factor is deviceDpi / 640, so a 320 dpi screen gives 0.5.
        starField = new SunNightSprite(starMode.starCount, starMode.spread, (float) deviceDpi / 640.0f);
        starField.create();
        starField.resize(getWidth(), getHeight());
        shootingStars = new ShootingStarSprite();
        shootingStars.create();
        shootingStars.resize(getWidth(), getHeight());
        if (this.host != null) {
            this.host.postDelayed(tickTask, 5000L);
        }
        setHostContinuousRendering(true);
    }

    /**
     * FOLDED selects NORMAL_STARS; any other fold state selects FOLDABLE_STARS.
     */
    private void resolveStarMode() {
        starMode = (this.additionInfo.getPhoneFoldState() == FoldState.FOLDED)
                ? StarLayout.NORMAL_STARS
                : StarLayout.FOLDABLE_STARS;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (host != null) {
            host.removeCallbacks(tickTask);
        }
    }

    @Override
    public void updateEffect(float delta) {
        textureBinder.begin();
        starField.setViewportY(getTranslationY());
        starField.setAlpha(getAlpha());
        starField.render(delta, textureBinder);
        // Shooting stars are skipped while the star field is changing between its touch states.
        if (!starField.isTransitioning()) {
            shootingStars.setAlpha(getAlpha());
            shootingStars.render(getElapsedTime(), textureBinder);
        }
        textureBinder.end();
    }

    @Override
    public int getRenderPasses() {
        // Small-scale mode asks for 30 passes, otherwise 60.
        if (smallScale) {
            return 30;
        }
        return 60;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host != null) {
            host.postDelayed(tickTask, 5000L);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        Disposer.dispose(shootingStars);
        Disposer.dispose(starField);
        setHostContinuousRendering(false);
        if (host != null) {
            host.removeCallbacks(tickTask);
        }
    }

    @Override
    public void onTouchDown() {
        super.onTouchDown();
        starField.startTransition();
    }

    @Override
    public void onTouchUp() {
        super.onTouchUp();
        starField.reverseTransition();
    }
}
