/*
 * Renders a patterned-glass effect over a background bitmap with OpenGL ES 3.0.
 * setPatternEffectParams converts the inputs into PatternGlassParams and uploads the background as
 * a texture. When the blur args are valid, it also builds a blurred copy, then passes both
 * textures to the image program and the params to the glass program. renderPatternEffect draws the
 * image program's result and then the glass pass on top of it. prepareAlphaEffect instead renders
 * the glass into the alpha program's source framebuffer and loads a target bitmap, so that
 * doAlphaTransform can cross-fade the two. Both rendering paths return early until
 * setPatternEffectParams has run.
 */
package com.oplus.uiphy.effect.patternglass.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES30
import android.util.Log

import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.PatternType
import com.oplus.uiphy.effect.patternglass.params.PatternGlassParamsTransformer
import com.oplus.uiphy.effect.patternglass.render.egl.EGLUtil
import com.oplus.uiphy.effect.patternglass.render.programs.AlphaProgram
import com.oplus.uiphy.effect.patternglass.render.programs.BlurProgram
import com.oplus.uiphy.effect.patternglass.render.programs.GlassProgram
import com.oplus.uiphy.effect.patternglass.render.programs.ImageProgram

class GlassEmbossedEffect(private val context: Context) {

    private companion object {
        private const val TAG = "PatternGlassProgram"
    }

    /**
     * Blur pass along the single direction uBlurOffset, with weights
     * uBlurWeightFactor·exp(-uBlurSigmaFactor·i²). A radius of 1 or less returns the texel
     * unchanged. A radius of 3 takes the centre plus i = 1 and 2 on each side, five taps in all.
     * Offset coordinates are clamped to [0,1], and the alpha comes from the centre texel only.
     */
    private val mBlurProgram = BlurProgram(
        /**
         * BlurVertexShader
         */
        """#version 300 es
        #line 3 1
        
        precision highp float;
        
        layout(location = 0) in vec3 aPos;
        layout(location = 1) in vec2 aUv;

        out vec2 vUv;
        
        void main() {
            gl_Position = vec4(aPos, 1.0);
            vUv = aUv;
        }
    """,

        /**
         * BlurFragmentShader
         */
        """#version 300 es
        #line 3 2
        
        precision highp float;
        precision highp sampler2D;
        
        in      vec2      vUv;
        out     vec4      outFragColor;
        
        uniform sampler2D uDiffuseTex;
        uniform vec2      uBlurOffset;
        uniform float     uBlurRadius;
        uniform float     uBlurSigmaFactor;
        uniform float     uBlurWeightFactor;
        
        const   vec2      BORDER = vec2(0.0, 1.0);
        
        float calcWeight(float i) {
            return uBlurWeightFactor * exp(-uBlurSigmaFactor * pow(i, 2.0));
        }
        
        vec4 oplusGaussian() {
            vec4 texColor = texture(uDiffuseTex, vUv);
            if (uBlurRadius <= 1.0) {
                return texColor;
            }
            vec3 resultColor = texColor.rgb * calcWeight(0.0);
            for (float i = 1.0; i < uBlurRadius; i++) {
                float weight = calcWeight(i);
                resultColor += texture(uDiffuseTex, clamp(vUv - uBlurOffset * i, BORDER.x, BORDER.y)).rgb * weight;
                resultColor += texture(uDiffuseTex, clamp(vUv + uBlurOffset * i, BORDER.x, BORDER.y)).rgb * weight;
            }
            return vec4(resultColor, texColor.a);
        }
        
        void main() {
            outFragColor = oplusGaussian();
        }
    """,
        "blur"
    )

    /**
     * Glass pass: aPos.xy is the clip-space position, and aPos.zw carries the glass UV for the
     * normal map. uGlassCenterScale zooms the normal map about its centre, so a scale of 2 maps
     * glassUv 0..1 to 0.25..0.75 (times uNormalScale). Normal components within 0.002 of 0.5 snap
     * to exactly 0.5, so flat areas unpack to 0 and do not bend the image. The refracted ray moves
     * the background UV by its xy times (normal alpha + uGlassThickness) times uGlassProgress. A
     * NaN or infinite UV yields transparent black.
     */
    private val mGlassProgram = GlassProgram(
        """#version 300 es
        #line 3 3
        
        precision highp float;
        
        layout(location = 0) in vec4 aPos;
        layout(location = 1) in vec2 aUv;

        out vec2 vUv;
        out vec2 glassUv;
        
        void main() {
            gl_Position = vec4(aPos.xy, 0.0, 1.0);
            glassUv = aPos.zw;
            vUv = aUv;
        }
    """,

        """#version 300 es
        #line 3 4
        
        precision highp float;
        precision highp sampler2D;
        
        in      vec2      vUv;
        in      vec2      glassUv;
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
        uniform float     uGlassProgress;
        uniform float     uGlassCenterScale;
        uniform float     uBGCenterScale;
        
        const   vec3      VIEW_DIRECTION = vec3(0.0, 0.0, -1.0);
        
        vec4 unpackNormalMap() {
            vec4 normal = texture(uNormalTex, glassUv * uNormalScale / uGlassCenterScale + (0.5 - 0.5/uGlassCenterScale) * uNormalScale);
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
            vec2 refracedUv = vUv / uBGCenterScale + (0.5 - 0.5/uBGCenterScale) + vec2(outPos.x, outPos.y) * uGlassProgress;
            return any(isnan(refracedUv)) || any(isinf(refracedUv)) ? vec4(0.0) : texture(uDiffuseTex, refracedUv);
        }
        
        vec4 calcBlendedColor(vec4 reflectedColor, vec4 refracedColor) {
            vec4 resultColor = reflectedColor * uLightBrightness * uGlassProgress;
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
    """,
        "glass"
    )
    /**
     * Image pass: flips v and blends the source texture with the blurred one by u_BlurProgress, so
     * 0 gives the source and 1 gives the fully blurred texture.
     */
    private val mImageProgram = ImageProgram(
        """#version 300 es
        #line 3 1
        
        precision highp float;
        
        layout(location = 0) in vec3 aPos;
        layout(location = 1) in vec2 aUv;

        out vec2 vUv;
        
        void main() {
            gl_Position = vec4(aPos, 1.0);
            vUv = aUv;
        }
    """,

        """#version 300 es
        #line 3 2
        
        precision highp float;
        precision highp sampler2D;
        
        in      vec2      vUv;
        out     vec4      outFragColor;
        
        uniform sampler2D u_SrcTex;
        uniform sampler2D u_BlurTex;
        uniform float u_BlurProgress;
        
        void main() {
            outFragColor = mix(texture(u_SrcTex,vec2(vUv.x, 1.0 - vUv.y)), texture(u_BlurTex, vec2(vUv.x, 1.0 - vUv.y)), u_BlurProgress);
        }
    """,
        "image"
    )
    private val mParamsTransformer = PatternGlassParamsTransformer(context)
    /**
     * Set only by setPatternEffectParams; while it is null, renderPatternEffect and
     * prepareAlphaEffect do nothing.
     */
    private var mPatternGlassParams: PatternGlassParams? = null
    /**
     * Last size applied to the programs. prepareAlphaEffect also uses it to size the alpha source
     * framebuffer.
     */
    private var mSurfaceWidth = 0
    private var mSurfaceHeight = 0
    /**
     * Created on the first prepareAlphaEffect call that finds params set; until then
     * doAlphaTransform only logs an error.
     */
    private var mAlphaProgram: AlphaProgram? = null

    init {
        mParamsTransformer.init()
    }

    /**
     * Draws the cross-fade between the rendered glass frame and the target texture that
     * prepareAlphaEffect set up.
     */
    fun doAlphaTransform(progress: Float, fov: Float){
        if (mAlphaProgram == null){
            Log.e(TAG, "alpha effect is not prepared")
            return
        }
        mAlphaProgram?.draw(progress, fov)
    }

    fun onSurfaceChange(width: Int, height: Int) {
        Log.d(
            TAG, "onSurfaceChange (${mSurfaceWidth}, ${mSurfaceHeight}) " +
                    "-> (${width}, ${height})"
        )
        // An unchanged size skips re-sizing the programs.
        if (mSurfaceWidth == width && mSurfaceHeight == height) return
        mGlassProgram.setSurface(width, height)
        mImageProgram.setSurface(width, height)
        // Skipped while the alpha program has not been created yet.
        mAlphaProgram?.setSurface(width, height)
        mSurfaceWidth = width
        mSurfaceHeight = height
    }

    /**
     * Order matters: the framebuffer is taken first, and the image result is rendered through the
     * glass pass into it rather than onto the screen. The target bitmap then becomes the second
     * texture for the cross-fade.
     */
    fun prepareAlphaEffect(progress: Float, fov: Float, glassProgress: Float, glassScale: Float,
                           matrix: Matrix, target: Bitmap){
        mPatternGlassParams?:return
        if (mAlphaProgram == null){
            // Alpha shader: zooms the UV about the centre by uScale, then mixes uSrc with a
            // v-flipped uTar by uProgress.
            mAlphaProgram = AlphaProgram(
                """#version 300 es
        #line 3 1
        
        precision highp float;
        
        layout(location = 0) in vec3 aPos;
        layout(location = 1) in vec2 aUv;

        out vec2 vUv;
        
        void main() {
            gl_Position = vec4(aPos, 1.0);
            vUv = aUv;
        }
    """, """#version 300 es
        #line 3 2
        
        precision highp float;
        precision highp sampler2D;
        
        in      vec2      vUv;
        out     vec4      outFragColor;
        
        uniform sampler2D uSrc;
        uniform sampler2D uTar;
        uniform float     uProgress;
        uniform float     uScale;
        
        void main() {
            vec2 uv = vUv / uScale + (0.5 - 0.5/uScale);
            outFragColor = mix(texture(uSrc,uv), texture(uTar,vec2(uv.x, 1.0 -uv.y)), uProgress);
        }
    """,
                "alpha"
            )
        }
        // Sized from the stored surface size, so onSurfaceChange should run before this; with no
        // prior call the size is 0×0.
        val framebuffer = mAlphaProgram!!.getSourceFrameBuffer(mSurfaceWidth, mSurfaceHeight)
        val imageDrawResult = mImageProgram.draw(fov, matrix)
        mGlassProgram.renderToTexture(imageDrawResult, progress, glassProgress, glassScale, framebuffer)
        // The target is uploaded again on every call, using mirrored-repeat wrapping.
        val targetTexture = EGLUtil.loadTexture(target, GLES30.GL_MIRRORED_REPEAT, false)
        mAlphaProgram!!.setTargetTexture(targetTexture)
        Log.d(TAG, "prepareAlphaEffect")
    }

    /**
     * Releases each program's GL resources and closes the params transformer; the alpha program is
     * released only if it was created.
     */
    fun release() {
        mParamsTransformer.close()
        mBlurProgram.release()
        mGlassProgram.release()
        mAlphaProgram?.release()
        mImageProgram.release()
        mParamsTransformer.close()
    }
    /**
     * Per-frame path: the image pass yields the blended background, and the glass pass refracts
     * and lights it.
     */
    fun renderPatternEffect(progress: Float, fov: Float, glassProgress: Float, glassScale: Float,
                            matrix: Matrix) {
        mPatternGlassParams ?: return
        val imageDrawResult = mImageProgram.draw(fov, matrix)
        mGlassProgram.draw(imageDrawResult, progress, glassProgress, glassScale)
    }

    fun setCurrentLayoutSize(layoutSize: PatternArgs.LayoutSize) {
        mGlassProgram.setCurrentLayoutSize(layoutSize)
    }

    fun setOriginSurfaceSize(width: Int, height: Int) {
        mImageProgram.setOriginSurfaceSize(width, height)
    }

    fun setPatternEffectParams(
        patternType: PatternType,
        backGround: Bitmap,
        patternArgs: List<PatternArgs> = emptyList()
    ) {
        // The transformer always receives a glass scale of 1.0 here; the scale used at draw time
        // is passed separately to the draw calls.
        mPatternGlassParams =
            mParamsTransformer.transform(patternType, backGround, patternArgs, 1.0f)
        val backgroundImageWidth = backGround.width
        val backgroundImageHeight = backGround.height
        val textureId = EGLUtil.loadTexture(backGround, GLES30.GL_MIRRORED_REPEAT, false)
        // The !! on the blur value throws if the transformer returns no blur args. With invalid
        // args, the source texture doubles as the blur texture and buffer B is freed. With valid
        // args, a blur framebuffer at the background size is drawn and buffer A is freed
        // afterwards.
        val blurTexture = if (!mPatternGlassParams?.blurArgs?.value!!.isValid()) {
            mBlurProgram.releaseTempFrameBufferB()
            Log.d(TAG, "use source texture")
            textureId
        } else {
            mBlurProgram.createBlurFBO(backgroundImageWidth, backgroundImageHeight)
            val drawTexture =
                mBlurProgram.drawBlurTexture(mPatternGlassParams?.blurArgs?.value, textureId)
            mBlurProgram.releaseTempFrameBufferA()
            Log.d(TAG, "draw blur texture[$drawTexture]")
            drawTexture
        }
        // When no blur was made, both samplers get the same texture, so u_BlurProgress has no
        // visible effect.
        mImageProgram.setSampleTexture(
            textureId,
            blurTexture,
            backgroundImageWidth,
            backgroundImageHeight
        )
        // The glass program gets the background size alongside the params; the !! holds because
        // the value was assigned a few lines above.
        mGlassProgram.setParams(
            mPatternGlassParams!!,
            backgroundImageWidth,
            backgroundImageHeight
        )
    }
}
