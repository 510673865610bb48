/*
 * Blurs a source bitmap on the GPU with a separable Gaussian blur, and skips the work when the
 * inputs have not changed. onProcess first asks BlurredRecord whether the blur arguments and
 * bitmap match the last run. On a miss, prepareRenderTarget uploads the bitmap into a render
 * target kept in resManager under RES_RENDER_TARGET. The Gaussian constants are then computed on
 * the CPU and passed as uniforms, and two draws follow: a vertical pass, then a horizontal pass
 * that reads the vertical result. The cached render target lives until close releases it.
 */
package com.oplus.uiphy.effect.patternglass.render.technology

import android.graphics.Bitmap
import app.gl.core.RenderTarget
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.render.PatternGlassParams
import com.oplus.uiphy.glengine.patternglass.technology.AbstractTechnology
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt
import support.Logger2

/**
 * Pattern Glass 模糊算法对应的 GPU 渲染实现。
 *
 * - 使用高斯算法（sigma 和 weight 的动态计算），先垂直、后水平各执行一次一维模糊。
 * - 支持缓存，当Params中的BlurArgs、SourceImage对象不变，不会重复执行模糊。
 */
internal class BlurUiPhyTechnology :
    AbstractTechnology<BlurUiPhyTechnology.BlurParams, BlurUiPhyTechnology.BlurResult>() {

    /**
     * RES_NAME is also the prefix of the key for the cached render target.
     */
    override val name = RES_NAME

    /**
     * Passes position and UV through unchanged, so all of the blur happens in the fragment shader.
     */
    override val vertexShader = "#version 300 es\n" +
        "        #line 3 1\n" +
        "        \n" +
        "        precision highp float;\n" +
        "        \n" +
        "        layout(location = 0) in vec3 aPos;\n" +
        "        layout(location = 1) in vec2 aUv;\n" +
        "\n" +
        "        out vec2 vUv;\n" +
        "        \n" +
        "        void main() {\n" +
        "            gl_Position = vec4(aPos, 1.0);\n" +
        "            vUv = aUv;\n" +
        "        }\n" +
        "    "

    /**
     * Samples the centre texel plus the pairs at vUv ± uBlurOffset·i for i from 1 up to but not
     * including uBlurRadius, with the UV clamped to [0,1]. Radius 3 gives 5 taps. Each weight is
     * uBlurWeightFactor·exp(-uBlurSigmaFactor·i²), and the output keeps the centre alpha. A radius
     * of 1 or less returns the texel as it is.
     */
    override val fragmentShader = "#version 300 es\n" +
        "        #line 3 2\n" +
        "        \n" +
        "        precision highp float;\n" +
        "        precision highp sampler2D;\n" +
        "        \n" +
        "        in      vec2      vUv;\n" +
        "        out     vec4      outFragColor;\n" +
        "        \n" +
        "        uniform sampler2D uDiffuseTex;\n" +
        "        uniform vec2      uBlurOffset;\n" +
        "        uniform float     uBlurRadius;\n" +
        "        uniform float     uBlurSigmaFactor;\n" +
        "        uniform float     uBlurWeightFactor;\n" +
        "        \n" +
        "        const   vec2      BORDER = vec2(0.0, 1.0);\n" +
        "        \n" +
        "        float calcWeight(float i) {\n" +
        "            return uBlurWeightFactor * exp(-uBlurSigmaFactor * pow(i, 2.0));\n" +
        "        }\n" +
        "        \n" +
        "        vec4 acmeGaussian() {\n" +
        "            vec4 texColor = texture(uDiffuseTex, vUv);\n" +
        "            if (uBlurRadius <= 1.0) {\n" +
        "                return texColor;\n" +
        "            }\n" +
        "            vec3 resultColor = texColor.rgb * calcWeight(0.0);\n" +
        "            for (float i = 1.0; i < uBlurRadius; i++) {\n" +
        "                float weight = calcWeight(i);\n" +
        "                resultColor += texture(uDiffuseTex, clamp(vUv - uBlurOffset * i, BORDER.x, BORDER.y)).rgb * weight;\n" +
        "                resultColor += texture(uDiffuseTex, clamp(vUv + uBlurOffset * i, BORDER.x, BORDER.y)).rgb * weight;\n" +
        "            }\n" +
        "            return vec4(resultColor, texColor.a);\n" +
        "        }\n" +
        "        \n" +
        "        void main() {\n" +
        "            outFragColor = acmeGaussian();\n" +
        "        }\n" +
        "    "

    // 混合结果包含两张纹理，一个做ping，一个做pong
    data class BlurParams(
        val renderParams: PatternGlassParams,
        val dstRenderTarget: RenderTarget,
    )

    /**
     * After a fresh blur, srcRenderTarget holds the image blurred in both directions and
     * dstRenderTarget holds the vertical-only pass. On a cache hit, dstRenderTarget is passed back
     * untouched.
     */
    data class BlurResult(
        val srcRenderTarget: RenderTarget,
        val dstRenderTarget: RenderTarget,
    )

    /**
     * Its renderTarget starts uninitialized, so the first onProcess call always misses the cache.
     */
    private val blurRecord = BlurredRecord()

    override fun onProcess(input: BlurParams): BlurResult {
        val renderParams = input.renderParams
        val dstRenderTarget = input.dstRenderTarget
        /**
         * A hit returns the render target blurred last time, without uploading or drawing.
         */
        if (blurRecord.isContentSame(renderParams)) {
            Logger2.info(TAG) { "[onProcess] hit cache" }
            return BlurResult(blurRecord.renderTarget, dstRenderTarget)
        }
        val renderTarget = prepareRenderTarget(renderParams)
        /**
         * The record is updated before the blur is checked, so a null or invalid blur caches the
         * plain upload and an identical later call hits the cache.
         */
        blurRecord.updateBlurRecord(renderParams, renderTarget)
        val blur = renderParams.blurArgs.value
        if (blur == null || !blur.isValid()) {
            Logger2.info(TAG) { "[onProcess] no blur" }
            return BlurResult(renderTarget, dstRenderTarget)
        }
        val blurStep = blur.step
        val blurRadius = blur.radius
        /**
         * The weight sum is computed first because calcBlurWeightFactor divides by it.
         */
        val totalWeightSum = calcBlurWeightSum(blurRadius)
        val blurSigmaFactor = calcBlurSigmaFactor(blurRadius)
        val blurWeightFactor = calcBlurWeightFactor(blurRadius, totalWeightSum)
        val width = renderParams.sourceImage.width
        val height = renderParams.sourceImage.height
        /**
         * Offsets are in UV units, step pixels divided by the size. Step 2 with height 400 gives
         * (0, 0.005) for the vertical pass.
         */
        val verticalOffset = calcBlurOffset(true, blurStep, width, height)
        val horizontalOffset = calcBlurOffset(false, blurStep, width, height)
        setMaterial(MATERIAL_BLUR_RADIUS, blurRadius.toFloat())
        setMaterial(MATERIAL_BLUR_SIGMA_FACTOR, blurSigmaFactor)
        setMaterial(MATERIAL_BLUR_WEIGHT_FACTOR, blurWeightFactor)
        // 垂直模糊，源图 -> 目标图
        setMaterial(MATERIAL_BLUR_OFFSET, verticalOffset)
        setMaterial(MATERIAL_DIFFUSE_TEX, TextureMaterial(TEXTURE_SOURCE_UNIT, renderTarget.textureId))
        dstRenderTarget.release()
        draw()
        dstRenderTarget.allocate()
        // 水平模糊，目标图（垂直模糊结果） -> 源图
        setMaterial(MATERIAL_BLUR_OFFSET, horizontalOffset)
        /**
         * The second pass samples the vertical result, so the two 1D passes together make the 2D
         * Gaussian.
         */
        setMaterial(MATERIAL_DIFFUSE_TEX, TextureMaterial(TEXTURE_SOURCE_UNIT, dstRenderTarget.textureId))
        renderTarget.release()
        draw()
        renderTarget.allocate()
        return BlurResult(renderTarget, dstRenderTarget)
    }

    /**
     * 准备模糊源 [RenderTarget]。
     *
     * 已缓存的 [RenderTarget] 与源图片的宽高和像素配置一致时，直接向其上传源图片数据；
     * 否则移除旧缓存，按源图片的宽高与像素配置重新创建并上传。
     *
     * @param renderParams 渲染参数，提供源图片。
     * @return 包含源图片数据的 [RenderTarget] 实例。
     */
    private fun prepareRenderTarget(renderParams: PatternGlassParams): RenderTarget {
        val sourceImage = renderParams.sourceImage
        val width = sourceImage.width
        val height = sourceImage.height
        // A bitmap with a null config throws here, before any resource is touched.
        val config: Bitmap.Config = sourceImage.config!!
        // 先尝试原地复用，如图片的宽高与像素配置不变
        var renderTarget: RenderTarget? = resManager.renderTargetLookup[RES_RENDER_TARGET]
        // On a match tryUploadContent has already uploaded the pixels. On a mismatch nothing was
        // uploaded, and the target is recreated below.
        if (renderTarget != null && !tryUploadContent(renderTarget, sourceImage)) {
            renderTarget = null
        }
        // 无法复用时，移除旧缓存并按源图片重新创建
        return renderTarget ?: run {
            // The old target is released first so that the same key can be created again with the
            // new size and config.
            resManager.releaseRenderTarget(RES_RENDER_TARGET)
            resManager.createRenderTarget(RES_RENDER_TARGET, RenderTarget.Parameters(width, height, config))
                .also { it.upload(sourceImage) }
        }
    }

    /**
     * 尝试上传内容到给定的渲染目标（[RenderTarget]）。
     *
     * @param renderTarget 其存储用于渲染目标，不能为 null。
     * @param image 需要上传的图片，不能为 null。
     * @return 渲染目标的宽高与像素配置与图片一致并已上传时返回 true，否则返回 false。
     */
    private fun tryUploadContent(renderTarget: RenderTarget, image: Bitmap): Boolean {
        val params = renderTarget.parameters
        // If any one of width, height or pixel config differs, the target is not reused.
        if (params.width != image.width || params.height != image.height || params.pixelConfig != image.config) {
            return false
        }
        renderTarget.upload(image)
        return true
    }

    private fun calcBlurOffset(vertical: Boolean, blurStep: Int, width: Int, height: Int): FloatArray {
        return floatArrayOf(
            if (vertical) 0f else blurStep.toFloat() / width, if (vertical) blurStep.toFloat() / height else 0f
        )
    }

    // calcBlurSigmaFactor and calcBlurWeightFactor are derived from the Gaussian function
    // with sigma = radius * BLUR_RADIUS_FACTOR:
    // f(i) = exp(-i^2 / (2 * sigma^2)) = exp(-sigmaFactor * i^2), where sigmaFactor = 1 / (2 * sigma^2).
    // The normalization weight0 = 1 / sqrt(PI / sigmaFactor) equals 1 / (sigma * sqrt(2 * PI)).
    // The weightSum for a symmetrical Gaussian within the radius is:
    // weightSum = weight0 * (f(0) + 2 * sum(f(i), i from 1 until radius))
    private fun calcBlurSigmaFactor(radius: Int): Float = 1.0f / (2.0f * (radius * BLUR_RADIUS_FACTOR).pow(2.0f))

    /**
     * The result is weight0 divided by the truncated sum, so the shader taps add up to 1. For
     * radius 3: sigma is 1 and sigmaFactor is 0.5. weight0 ≈ 0.3989 and the sum ≈ 0.9908, so the
     * factor ≈ 0.4026. The taps are then 0.4026, 2×0.2442 and 2×0.0545, which total 1.
     */
    private fun calcBlurWeightFactor(radius: Int, totalWeightSum: Float): Float {
        val sigmaFactor = calcBlurSigmaFactor(radius)
        return 1.0f / sqrt(Math.PI / sigmaFactor).toFloat() / totalWeightSum
    }

    private fun calcBlurWeightSum(radius: Int): Float {
        // For a radius of 1 or less, the shader returns the centre texel before any weight is
        // used, so this 0 never scales a sample.
        if (radius <= 1) return 0f
        val sigmaFactor = calcBlurSigmaFactor(radius)
        val weight0 = 1.0f / sqrt(Math.PI / sigmaFactor).toFloat()
        // only the samples within the radius are summed,
        // the others (radius -> +INFINITY) are ignored
        var totalWeightSum = weight0
        // The bound matches the shader's loop i < uBlurRadius, so the sum covers exactly the taps
        // that are drawn.
        for (i in 1 until radius) {
            totalWeightSum += weight0 * 2.0f * exp(-i.toFloat().pow(2.0f) * sigmaFactor)
        }
        return totalWeightSum
    }

    /**
     * The cached render target is freed together with this technology.
     */
    override fun close() {
        super.close()
        // 缓存跟随Technology生命周期释放。
        resManager.releaseRenderTarget(RES_RENDER_TARGET)
    }

    /**
     * Every uniform name passed to setMaterial in onProcess is listed here so that its location
     * gets loaded.
     */
    override fun onLoadMaterialLocations() = listOf(
        MATERIAL_DIFFUSE_TEX, MATERIAL_BLUR_OFFSET, MATERIAL_BLUR_RADIUS, MATERIAL_BLUR_SIGMA_FACTOR, MATERIAL_BLUR_WEIGHT_FACTOR
    )

    /**
     * 记录上一次模糊操作所使用的参数，用于判断当前渲染参数是否与缓存一致
     */
    private class BlurredRecord {
        lateinit var renderTarget: RenderTarget
            private set
        // Compared with ==, so two null blur arguments count as the same.
        private var blurArgs: PatternArgs.Blur? = null
        private var generationId = 0
        private var hashCode = 0
        fun updateBlurRecord(renderParams: PatternGlassParams, target: RenderTarget) {
            renderTarget = target
            blurArgs = renderParams.blurArgs.value
            // Bitmap.getGenerationId changes whenever the bitmap's pixels are modified, so
            // in-place edits to the same object still miss the cache.
            generationId = renderParams.sourceImage.generationId
            // The identity hash tells a different bitmap object apart from the last one, even when
            // its generation id happens to be equal.
            hashCode = System.identityHashCode(renderParams.sourceImage)
        }

        // The isInitialized check keeps the lateinit property from being read before the first
        // update.
        fun isContentSame(renderParams: PatternGlassParams): Boolean = this::renderTarget.isInitialized && blurArgs == renderParams.blurArgs.value && generationId == renderParams.sourceImage.generationId && hashCode == System.identityHashCode(
            renderParams.sourceImage
        )
    }

    private companion object {
        private const val TAG = "BlurUiPhyTechnology"

        private const val RES_NAME = "PatternGlass.Blur"
        private const val RES_RENDER_TARGET = "$RES_NAME.RenderTarget"

        // 模糊半径到sigma的比例系数，sigma = radius * BLUR_RADIUS_FACTOR。
        // 在高斯模糊中，sigma 控制高斯钟形曲线的扩散程度，radius 表示模糊核的有效范围。
        // 取 1/3 使模糊核边界（radius 对应的位置）处高斯权重衰减到接近 0（3σ 准则）。
        // 例如 radius = 30 时，sigma ≈ 10。
        private const val BLUR_RADIUS_FACTOR = 0.33333334f

        /**
         * These strings must match the uniform names in fragmentShader exactly.
         */
        private const val MATERIAL_DIFFUSE_TEX = "uDiffuseTex"
        private const val MATERIAL_BLUR_OFFSET = "uBlurOffset"
        private const val MATERIAL_BLUR_RADIUS = "uBlurRadius"
        private const val MATERIAL_BLUR_SIGMA_FACTOR = "uBlurSigmaFactor"
        private const val MATERIAL_BLUR_WEIGHT_FACTOR = "uBlurWeightFactor"

        /**
         * The source texture is bound to unit 0 in both passes.
         */
        private const val TEXTURE_SOURCE_UNIT = 0

    }
}
