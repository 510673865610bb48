/*
 * Checks what transform builds from a 36 by 80 bitmap, an empty list and scale 1. A built-in
 * pattern takes its blur, light and pattern values from the shipped config. Customized has no
 * config, so it gets no blur, no pattern and the None light. close runs only after the assertions
 * pass.
 */
package com.oplus.uiphy.effect.patternglass.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.oplus.uiphy.effect.patternglass.PatternArgs;
import com.oplus.uiphy.effect.patternglass.PatternType;
import com.oplus.uiphy.effect.patternglass.render.PatternGlassParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternGlassParamsTransformerTest {

    private final Bitmap source = Bitmap.createBitmap(36, 80, Bitmap.Config.ARGB_8888);

    @Test
    public void builtInPatternTakesItsArgsFromTheShippedConfig() {
        PatternGlassParamsTransformer transformer =
                new PatternGlassParamsTransformer(RuntimeEnvironment.getApplication());
        PatternGlassParams params = transformer.transform(PatternType.WaterRipples, source, Collections.emptyList(), 1f);

        PatternArgs.Blur blur = params.getBlurArgs().getValue();
        assertEquals(3, blur.getStep());
        assertEquals(70, blur.getRadius());
        // 45 degrees is π/4, about 0.785398 rad; the float cast and the 1e-6 tolerance absorb
        // rounding.
        assertEquals((float) Math.toRadians(45), params.getLightArgs().getValue().getHorizontalRadians(), 1e-6f);
        PatternArgs.Pattern pattern = params.getPatternArgs().getValue();
        assertNotNull(pattern);
        // The normal map is a bitmap, and only its width, 8, is checked.
        assertEquals(8, pattern.getNormalMap().getWidth());
        transformer.close();
    }

    @Test
    public void customizedPatternWithoutConfigHasNoBlurAndNoPattern() {
        PatternGlassParamsTransformer transformer =
                new PatternGlassParamsTransformer(RuntimeEnvironment.getApplication());
        PatternGlassParams params = transformer.transform(PatternType.Customized, source, Collections.emptyList(), 1f);

        assertNull(params.getBlurArgs().getValue());
        assertNull(params.getPatternArgs().getValue());
        // Light is compared with the None value rather than with null, unlike blur and pattern.
        assertEquals(PatternArgs.Light.Companion.getNone(), params.getLightArgs().getValue());
        transformer.close();
    }
}
