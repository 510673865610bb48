/*
 * Builds GLSL ES 3.00 vertex and fragment shader source as strings, line by line, from a shader
 * type and a set of feature flags. The two builders only work as a pair when their flags agree. A
 * vertex shader made with texture coordinates writes v_texture_coord, which the texture, IC, OES
 * and LOTTIE fragment shaders read. One made without them writes v_color, which only the COLOR
 * fragment shader reads. Each optional flag adds uniforms the caller must then set by name, such
 * as u_alpha, u_model, u_project, u_view, u_ratio, u_move and uv_matrix.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.glsl

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement

object ShaderBuilder {

    private const val TAG = "ShaderBuilder"
    /**
     * Shared varying declaration, so both texture branches of the fragment shader use the same
     * name that the vertex shader writes.
     */
    private const val V_TEXTURE_COORD = "in vec2 v_texture_coord;\n"

    /**
     *  生成默认的片段着色器方法
     */
    fun generateFragmentShader(colorType: BaseElement.ShaderType, hasAlpha: Boolean): String {
        val stringBuilder = StringBuilder()
        // The version directive has to be the first line of the source, so it is appended before
        // anything else.
        stringBuilder.append("#version 300 es\n")
        //OES纹理和lottie需要扩展
        if (colorType == BaseElement.ShaderType.OES || colorType == BaseElement.ShaderType.LOTTIE) {
            // In ESSL 3.00, samplerExternalOES can only be declared after this extension is
            // required, so it must come before the sampler declaration below.
            stringBuilder.append("#extension GL_OES_EGL_image_external_essl3 : require\n")
        }
        //标准浮点精度
        stringBuilder.append("precision mediump float;\n")

        when (colorType) {
            BaseElement.ShaderType.TEXTURE,
            BaseElement.ShaderType.IC -> {
                stringBuilder.append("uniform sampler2D u_texture_2D;\n").append(V_TEXTURE_COORD)
            }
            BaseElement.ShaderType.COLOR -> {
                stringBuilder.append("in vec4 v_color;\n")
            }
            BaseElement.ShaderType.OES, BaseElement.ShaderType.LOTTIE -> {
                // Both OES and LOTTIE sample an external image, but under the same uniform name as
                // a 2D texture, so main() below is the same for every textured type.
                stringBuilder.append("uniform samplerExternalOES u_texture_2D;\n")
                    .append(V_TEXTURE_COORD)
            }
            else -> {
                //other type
            }
        }
        //是否设置透明度
        if (hasAlpha) {
            stringBuilder.append("uniform float u_alpha;\n")
        }

        stringBuilder.append("out vec4 fragColor;\n")

        stringBuilder.append("void main() {\n")
        if (colorType == BaseElement.ShaderType.COLOR) {
            stringBuilder.append("fragColor = v_color;\n")
        } else {
            // Every type other than COLOR takes this texture lookup.
            stringBuilder.append("fragColor = texture(u_texture_2D, v_texture_coord);\n")
        }

        if (hasAlpha) {
            //透明度操作
            stringBuilder.append("fragColor.a *= u_alpha;\n")
        }

        stringBuilder.append("}\n")
        return stringBuilder.toString()
    }

    /**
     * 生成顶点着色器GLSL代码
     *
     * @param hasTexCoord      是否包含纹理坐标参数
     * @param hasProjection    是否包含投影矩阵操作
     * @param hasModel         是否包含模型矩阵操作
     * @param hasRatioMove     是否包含比例和移动
     * @param hasUvMatrix      是否包含矩阵操作
     */
    fun generateVertexShader(
        hasTexCoord: Boolean, hasProjection: Boolean = true, hasModel: Boolean = true,
        hasRatioMove: Boolean = false, hasUvMatrix: Boolean = false
    ): String {

        val stringBuilder = StringBuilder()
        stringBuilder.append("#version 300 es\n")
        //坐标位置参数
        stringBuilder.append("in vec3 a_position;\n")
        //纹理参数
        if (hasTexCoord) {
            stringBuilder.append("in vec2 a_texCoord0;\n")
                .append("out vec2 v_texture_coord;\n")
        } else {
            // Without texture coordinates, the quad is filled with a four-corner gradient, defined
            // by corner colors and the quad size in the same units as a_position.
            stringBuilder.append("uniform vec4 u_color_lt;\n")
                .append("uniform vec4 u_color_lb;\n")
                .append("uniform vec4 u_color_rt;\n")
                .append("uniform vec4 u_color_rb;\n")
                .append("uniform float u_width;\n")
                .append("uniform float u_height;\n")
                .append("out vec4 v_color;\n")
        }

        if (hasUvMatrix) {
            stringBuilder.append("uniform mat4 uv_matrix;\n")
        }
        //模型矩阵操作
        if (hasModel) {
            stringBuilder.append("uniform mat4 u_model;\n")
        }
        //投影矩阵
        if (hasProjection) {
            stringBuilder.append("uniform mat4 u_project;\n").append("uniform mat4 u_view;\n")
        }

        //比例和移动
        if (hasRatioMove) {
            stringBuilder.append("uniform float u_ratio;\n").append("uniform float u_move;\n")
        }

        stringBuilder.append("void main() {\n")

        if (hasModel) {
            // Without a model matrix, a_position is passed on unchanged as the model-space
            // position.
            stringBuilder.append("gl_Position = u_model * vec4(a_position, 1.0);\n")
        } else {
            stringBuilder.append("gl_Position = vec4(a_position, 1.0);\n")
        }

        if (hasProjection) {
            // The projection is applied after the model step, so the full transform is u_project *
            // u_view * u_model * position.
            stringBuilder.append("gl_Position = u_project * u_view * gl_Position;\n")
        }

        if (hasTexCoord) {
            // If both hasRatioMove and hasUvMatrix are set, the ratio and move branch wins;
            // uv_matrix is still declared but never used.
            if (hasRatioMove) {
                //纹理坐标按比例缩放并平移
                stringBuilder.append("v_texture_coord = a_texCoord0 * vec2(u_ratio,1.0) + vec2(u_move,0.0);\n")
            } else if (hasUvMatrix) {
                stringBuilder.append("v_texture_coord = (uv_matrix * vec4(a_texCoord0, 0.0, 1.0)).xy;\n")
            } else {
                stringBuilder.append("v_texture_coord = a_texCoord0;\n")
            }
        } else {
            //如果没有纹理参数，则通过插值的方式计算color
            stringBuilder.append("float f = (a_position.x + u_width / 2.0) / u_width;\n")
                .append("vec4 colorTop = mix(u_color_lt, u_color_rt, f);\n")
                .append("vec4 colorBottom = mix(u_color_lb, u_color_rb, f);\n")
                .append("f = (a_position.y + u_height / 2.0) / u_height;\n")
                .append("v_color = mix(colorTop, colorBottom, 1.0 - f);\n")
        }
        stringBuilder.append("}\n")
        return stringBuilder.toString()
    }
}
