package weather.haze;

import android.opengl.GLES20;

import com.oplus.weathereffect.AdditionInfo;

import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

/**
 * The haze weather, drawn as a plain placeholder: the whole view in one solid colour, at the
 * effect's alpha.
 */
public class HazeEffect extends WeatherEffect {

    public HazeEffect(WeatherEffectHost host, int width, int height, int mode, AdditionInfo additionInfo) {
        super(host, width, height);
        setMode(mode);
    }

    @Override
    public void updateEffect(float deltaTime) {
        float a = getAlpha();
        GLES20.glClearColor(0.70f * a, 0.66f * a, 0.50f * a, a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public int getRenderPasses() {
        return 30;
    }
}
