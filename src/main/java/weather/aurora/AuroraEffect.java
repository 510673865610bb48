package weather.aurora;

import android.opengl.GLES20;

import com.oplus.weathereffect.AdditionInfo;

import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

/**
 * The aurora weather, drawn as a plain placeholder: the whole view in one solid colour, at the
 * effect's alpha.
 */
public class AuroraEffect extends WeatherEffect {

    public AuroraEffect(WeatherEffectHost host, int width, int height, int mode, AdditionInfo additionInfo) {
        super(host, width, height);
        setMode(mode);
    }

    @Override
    public void updateEffect(float deltaTime) {
        float a = getAlpha();
        GLES20.glClearColor(0.20f * a, 0.75f * a, 0.45f * a, a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public int getRenderPasses() {
        return 30;
    }
}
