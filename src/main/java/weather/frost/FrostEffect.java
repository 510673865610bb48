package weather.frost;

import android.opengl.GLES20;

import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

/**
 * The frost weather, drawn as a plain placeholder: the whole view in one solid colour, at the
 * effect's alpha.
 */
public class FrostEffect extends WeatherEffect {

    public FrostEffect(WeatherEffectHost host, int width, int height, int mode) {
        super(host, width, height);
        setMode(mode);
    }

    @Override
    public void updateEffect(float deltaTime) {
        float a = getAlpha();
        GLES20.glClearColor(0.80f * a, 0.90f * a, 1.00f * a, a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public int getRenderPasses() {
        return 30;
    }
}
