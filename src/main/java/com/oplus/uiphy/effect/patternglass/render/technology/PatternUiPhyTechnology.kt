/*
 * Renders a glass effect over a pattern in one full-screen shader pass. The source render target
 * is the diffuse texture, the pattern's normal map bitmap is the surface relief, and the light and
 * glass arguments become shader uniforms. onProcess reads the arguments and derives the normal-map
 * UV scale with calcNormalScale. It then binds both textures, sets every uniform and draws. If no
 * pattern is set, it returns the source untouched. close frees the normal-map texture that
 * onProcess uploaded. The uniform names listed by onLoadMaterialLocations are the same strings
 * used by setMaterial and declared in the fragment shader.
 */
package com.oplus.uiphy.effect.patternglass.render.technology

import android.graphics.Bitmap
import android.graphics.Color
import app.gl.core.RenderTarget
import app.gl.core.Texture2
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.render.PatternGlassParams
import com.oplus.uiphy.glengine.patternglass.technology.AbstractTechnology
import support.Logger2
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class PatternUiPhyTechnology :
    AbstractTechnology<PatternUiPhyTechnology.PatternParams, RenderTarget>() {
    /**
     * Per-call inputs: srcRenderTarget supplies the diffuse texture and is also the result when no
     * pattern is set; dstRenderTarget is the target handed back after drawing.
     */
    data class PatternParams(
        val renderParams: PatternGlassParams,
        val srcRenderTarget: RenderTarget,
        val dstRenderTarget: RenderTarget
    )

    override val name: String = RES_NAME

    override fun onProcess(input: PatternParams): RenderTarget {
        val renderParams = input.renderParams
        val srcRenderTarget = input.srcRenderTarget
        val dstRenderTarget = input.dstRenderTarget
        // When patternArgs holds null, no uniforms are set and nothing is drawn, so callers may
        // receive either of the two targets.
        val pattern: PatternArgs.Pattern = renderParams.patternArgs.value ?: return srcRenderTarget
        val layoutSize: PatternArgs.LayoutSize = renderParams.layoutSizeArgs.value
        val light: PatternArgs.Light = renderParams.lightArgs.value
        val glass: PatternArgs.Glass = renderParams.glassArgs.value

        val normalScale = calcNormalScale(renderParams.sourceImage, pattern, layoutSize)
        // components yields the colour's channels as floats, with RGBA in 0..1 for an sRGB colour
        // int, which fits the shader's vec4 uniforms.
        val lightColor: FloatArray = Color.valueOf(light.color).components
        // Kotlin's % keeps the dividend's sign, so the angle ends up in (-2PI, 2PI). For example,
        // 4.0 stays 4.0 and 7.0 becomes about 0.717.
        val radL = light.horizontalRadians % (2 * PI)
        // The direction stays in the XZ plane: an angle of 0 gives (0, 0, -1), the same as the
        // shader's VIEW_DIRECTION, and PI/2 gives about (1, 0, 0).
        val lightDirection: FloatArray = floatArrayOf(sin(radL).toFloat(), 0f, -cos(radL).toFloat())
        val lightBrightness: Float = light.strength
        val glassColor: FloatArray = Color.valueOf(glass.color).components
        val glassThickness: Float = glass.thickness
        val glassSpecular: Float = glass.specular
        val glassRefractivity: Float = glass.refractivity
        // The source is allocated before its textureId is read, so the id used for the diffuse
        // unit refers to its storage.
        srcRenderTarget.allocate()
        val texDiffuseId: Int = srcRenderTarget.textureId
        // The upload is keyed by RES_NORMAL_IMAGE, so each call updates the same named resource;
        // close releases it by that name.
        val texNormalId: Int = resManager.updateTexture(
            RES_NORMAL_IMAGE,
            pattern.normalMap,
            Texture2.Parameters.default
        ).handle

        val uDiffuseTex = AbstractTechnology.TextureMaterial(TEXTURE_SOURCE_UNIT, texDiffuseId)
        val uNormalTex = AbstractTechnology.TextureMaterial(TEXTURE_NORMAL_UNIT, texNormalId)

        setMaterial(MATERIAL_DIFFUSE_TEX, uDiffuseTex)
        setMaterial(MATERIAL_NORMAL_TEX, uNormalTex)
        setMaterial(MATERIAL_GLASS_SCALE, renderParams.glassScale)
        setMaterial(MATERIAL_NORMAL_SCALE, normalScale)
        setMaterial(MATERIAL_LIGHT_COLOR, lightColor)
        setMaterial(MATERIAL_LIGHT_DIRECTION, lightDirection)
        setMaterial(MATERIAL_LIGHT_BRIGHTNESS, lightBrightness)
        setMaterial(MATERIAL_GLASS_COLOR, glassColor)
        setMaterial(MATERIAL_GLASS_THICKNESS, glassThickness)
        setMaterial(MATERIAL_GLASS_SPECULAR, glassSpecular)
        setMaterial(MATERIAL_GLASS_REFRACTIVITY, glassRefractivity)
        // dstRenderTarget is released before draw() and allocated again afterwards, so it is
        // handed back in the allocated state.
        dstRenderTarget.release()
        draw()
        dstRenderTarget.allocate()
        return dstRenderTarget
    }

    // Scale of the normal map's UVs along x and y, depending on each axis' wrap mode.
    private fun calcNormalScale(
        bitmap: Bitmap,
        pattern: PatternArgs.Pattern,
        size: PatternArgs.LayoutSize
    ): FloatArray {
        val normalMap: Bitmap = pattern.normalMap
        val sx: Float = when (pattern.normalWrapXMode) {
            PatternArgs.WrapMode.Stretch -> 1f
            PatternArgs.WrapMode.Repeat -> (size.layoutWidth.toFloat() / normalMap.width * pattern.normalDensity)
            PatternArgs.WrapMode.CropOrStretch -> (size.layoutWidth.toFloat() / normalMap.width * pattern.normalDensity).coerceAtMost(
                1f
            )

        }
        val sy: Float = when (pattern.normalWrapYMode) {
            PatternArgs.WrapMode.Stretch -> 1f
            // sy is derived from sx even when x uses Stretch, in which case it starts from 1.
            PatternArgs.WrapMode.Repeat -> (sx * bitmap.height / bitmap.width * normalMap.width / normalMap.height)
            PatternArgs.WrapMode.CropOrStretch -> (sx * bitmap.height / bitmap.width * normalMap.width / normalMap.height).coerceAtMost(
                1f
            )
        }
        Logger2.debug(TAG) {
            "[calcNormalScale] scale=($sx, $sy), " +
                    "wrapXMode=${pattern.normalWrapXMode}, " +
                    "wrapYMode=${pattern.normalWrapYMode}, " +
                    "srcSize=(${bitmap.width}, ${bitmap.height}), " +
                    "normalSize=(${normalMap.width}, ${normalMap.height})"
        }
        return floatArrayOf(sx, sy)
    }

    /**
     * The base close runs first, then the normal-map texture uploaded in onProcess is freed.
     */
    override fun close() {
        super.close()
        resManager.releaseTexture(RES_NORMAL_IMAGE)
    }

    /**
     * Positions pass straight to clip space and UVs pass through unchanged, so the geometry drawn
     * by the base class decides what the pass covers.
     */
    override val vertexShader: String =
        """#version 300 es
        #line 3 3
        
        precision highp float;
        
        layout(location = 0) in vec3 aPos;
        layout(location = 1) in vec2 aUv;

        out vec2 vUv;
        
        void main() {
            gl_Position = vec4(aPos, 1.0);
            vUv = aUv;
        }
    """

    /**
     * The normal map is sampled at uNormalScale * (0.5 + (vUv - 0.5) * uGlassScale), which zooms
     * about the centre; uGlassScale 0.5 maps vUv 0..1 to 0.25..0.75 before scaling. Channels
     * within 0.002 of 0.5 snap to 0.5, so 128/255, about 0.502, unpacks to 0. Specular is a power
     * of the light-view match. Refraction offsets the source UV by the refracted ray times
     * thickness plus the map's alpha. A NaN or infinite UV yields transparent black. The glass
     * colour is composited over the refracted colour and added to the scaled specular.
     */
    override val fragmentShader: String =
        """#version 300 es
        #line 3 4
        
        precision highp float;
        precision highp sampler2D;
        
        in      vec2      vUv;
        out     vec4      outFragColor;
        
        uniform sampler2D uDiffuseTex;
        uniform sampler2D uNormalTex;
        uniform vec2      uNormalScale;
        uniform vec4      uLightColor;
        uniform vec3      uLightDirection;
        uniform float     uLightBrightness;
        uniform vec4      uGlassColor;
        uniform float     uGlassThickness;
        uniform float     uGlassSpecular;
        uniform float     uGlassRefractivity;
        uniform float     uGlassScale;
        
        const   vec3      VIEW_DIRECTION = vec3(0.0, 0.0, -1.0);
        
        vec4 unpackNormalMap() {
            vec4 normal = texture(uNormalTex, vUv * uNormalScale * uGlassScale + (0.5 - 0.5 * uGlassScale) * uNormalScale);
            if(abs(normal.x - 0.5) < 0.002) normal.x = 0.5;
            if(abs(normal.y - 0.5) < 0.002) normal.y = 0.5;
            return normal * 2.0 - 1.0;
        }
        
        vec4 calcReflectionColor(vec3 normal) {
            vec3 lightDirection = normalize(uLightDirection);
            vec3 dirBetweenLightAndView = -normalize(VIEW_DIRECTION + lightDirection);
            vec3 reflectDir = reflect(lightDirection, normal);
            float specularWeight = max(0.0, dot(dirBetweenLightAndView, reflectDir));
            float specularRate = pow(specularWeight, uGlassSpecular);
            vec3 specularColor = uLightColor.rgb * specularRate;
            return vec4(specularColor, 1.0);
        }
        
        vec4 calcRefracedColor(vec3 normal, float thickness) {
            vec3 refractedRayDir = refract(VIEW_DIRECTION, normalize(normal), uGlassRefractivity);
            vec3 outPos = -normalize(refractedRayDir) * thickness;
            // uv + offset in XYZ
            vec2 refracedUv = vUv + vec2(outPos.x, outPos.y);
            return any(isnan(refracedUv)) || any(isinf(refracedUv)) ? vec4(0.0) : texture(uDiffuseTex, refracedUv);
        }
        
        vec4 calcBlendedColor(vec4 reflectedColor, vec4 refracedColor) {
            vec4 resultColor = reflectedColor * uLightBrightness;
            float alpha = refracedColor.a + uGlassColor.a - refracedColor.a * uGlassColor.a;
            if (alpha == 0.0) return resultColor;
            resultColor.rgb += (refracedColor.rgb * refracedColor.a * (1.0 - uGlassColor.a) + uGlassColor.rgb * uGlassColor.a) / alpha;
            resultColor.a = 1.0;
            return resultColor;
        }
        
        void main() {
            vec4 normalMap = unpackNormalMap();
            vec4 reflectedColor = calcReflectionColor(normalMap.rgb);
            vec4 refracedColor = calcRefracedColor(normalMap.rgb, normalMap.a + uGlassThickness);
            outFragColor = calcBlendedColor(reflectedColor, refracedColor);
        }
    """


    /**
     * Every name passed to setMaterial in onProcess appears here, and the list has one entry per
     * uniform that the fragment shader declares.
     */
    override fun onLoadMaterialLocations(): List<String> {
        return listOf(
            MATERIAL_DIFFUSE_TEX,
            MATERIAL_NORMAL_TEX,
            MATERIAL_NORMAL_SCALE,
            MATERIAL_LIGHT_COLOR,
            MATERIAL_LIGHT_DIRECTION,
            MATERIAL_LIGHT_BRIGHTNESS,
            MATERIAL_GLASS_COLOR,
            MATERIAL_GLASS_THICKNESS,
            MATERIAL_GLASS_SPECULAR,
            MATERIAL_GLASS_REFRACTIVITY,
            MATERIAL_GLASS_SCALE
        )
    }

    private companion object {
        const val TAG = "PatternUiPhyTechnology"
        const val RES_NAME = "PatternGlass.Pattern"
        /**
         * Derived from RES_NAME, so the texture resource is named after this technology.
         */
        const val RES_NORMAL_IMAGE = "$RES_NAME.NormalImage"
        /**
         * Separate units let the diffuse and normal samplers be bound at the same time.
         */
        const val TEXTURE_SOURCE_UNIT = 0
        const val TEXTURE_NORMAL_UNIT = 1

        const val MATERIAL_DIFFUSE_TEX = "uDiffuseTex"
        const val MATERIAL_NORMAL_TEX = "uNormalTex"
        const val MATERIAL_NORMAL_SCALE = "uNormalScale"
        const val MATERIAL_LIGHT_COLOR = "uLightColor"
        const val MATERIAL_LIGHT_DIRECTION = "uLightDirection"
        const val MATERIAL_LIGHT_BRIGHTNESS = "uLightBrightness"
        const val MATERIAL_GLASS_COLOR = "uGlassColor"
        const val MATERIAL_GLASS_THICKNESS = "uGlassThickness"
        const val MATERIAL_GLASS_SPECULAR = "uGlassSpecular"
        const val MATERIAL_GLASS_REFRACTIVITY = "uGlassRefractivity"
        const val MATERIAL_GLASS_SCALE = "uGlassScale"
    }
}
