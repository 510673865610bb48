/*
 * Generates GLSL ES 3.00 source from feature flags. The vertex builder emits inputs, uniforms and
 * varyings, then a main that applies u_model, u_view and u_project; the fragment builder picks a
 * sampler or a color input per Sprite.RenderType. Fragment inputs must match vertex outputs, so
 * flags go in pairs: SPINE with isTextured and hasVertexColor, COLOR with isTextured false, and
 * separateAlpha with hasAlphaCoord.
 */
package app.gl.shader

import fenlanex.Sprite

/**
 * 着色器源码构建：根据渲染类型和特性生成顶点/片段着色器 GLSL 源码。
 */
object ShaderSourceBuilder {

    /**
     * hasWave takes precedence over hasUvMatrix for texture coordinates, and hasAlphaCoord only
     * matters when isTextured is true.
     */
    fun buildVertexShader(
        isTextured: Boolean,
        hasModelMatrix: Boolean = true,
        hasWave: Boolean = false,
        hasUvMatrix: Boolean = false,
        hasVertexColor: Boolean = false,
        hasAlphaCoord: Boolean = false
    ): String {
        return StringBuilder().apply {
            appendLine("#version 300 es")
            if (isTextured) {
                appendLine("in vec2 a_texCoord;")
                appendLine("out vec2 v_texture_coord;")
                if (hasAlphaCoord) {
                    appendLine("out vec2 v_alpha_coord;")
                }
            } else {
                appendLine("uniform vec4 u_color_lt;")
                appendLine("uniform vec4 u_color_lb;")
                appendLine("uniform vec4 u_color_rt;")
                appendLine("uniform vec4 u_color_rb;")
                appendLine("uniform float u_width;")
                appendLine("uniform float u_height;")
                appendLine("out vec4 v_color;")
            }
            if (hasVertexColor) {
                appendLine("in vec4 a_color;")
                // The untextured branch has already declared v_color, so it is declared again only
                // for textured geometry, which avoids a duplicate output.
                if (isTextured) {
                    appendLine("out vec4 v_color;")
                }
            }
            appendLine("in vec3 a_position;")
            if (hasUvMatrix) {
                appendLine("uniform mat4 uv_matrix;")
            }
            if (hasModelMatrix) {
                appendLine("uniform mat4 u_model;")
            }
            // std140 fixes the block layout, so the same uniform buffer can be bound for every
            // program built here.
            appendLine("layout (std140) uniform Matrices {")
            appendLine("mat4 u_project;")
            appendLine("mat4 u_view;")
            appendLine("};")
            if (hasWave) {
                appendLine("uniform float u_ratio;")
                appendLine("uniform float u_move;")
            }
            appendLine("void main() {")
            if (hasModelMatrix) {
                if (hasVertexColor) {
                    appendLine("gl_Position = u_model * vec4(a_position.xy, 0.0, 1.0);")
                } else {
                    appendLine("gl_Position = u_model * vec4(a_position, 1.0);")
                }
            } else {
                if (hasVertexColor) {
                    appendLine("gl_Position = vec4(a_position.xy, 0.0, 1.0);")
                } else {
                    appendLine("gl_Position = vec4(a_position, 1.0);")
                }
            }
            // The final position is u_project * u_view * (u_model * position), with the model step
            // left out when hasModelMatrix is false.
            appendLine("gl_Position = u_project * u_view * gl_Position;")
            if (isTextured) {
                if (hasWave) {
                    // Scales u by u_ratio and shifts it by u_move; for example, ratio 0.5 and move
                    // 0.25 map u = 1.0 to 0.75.
                    appendLine("v_texture_coord = a_texCoord * vec2(u_ratio,1.0) + vec2(u_move,0.0);")
                } else if (hasUvMatrix) {
                    // The left half of the texture holds alpha and the right half holds color:
                    // a_texCoord.x 0.4 gives alpha x 0.2 and color x 0.7, and both then pass
                    // through uv_matrix.
                    if (hasAlphaCoord) {
                        appendLine("v_alpha_coord = (uv_matrix * vec4(a_texCoord.x * 0.5, a_texCoord.y, 0.0, 1.0)).xy;")
                        appendLine("v_texture_coord = (uv_matrix * vec4((a_texCoord.x + 1.0) * 0.5, a_texCoord.y, 0.0, 1.0)).xy;")
                    } else {
                        appendLine("v_texture_coord = (uv_matrix * vec4(a_texCoord, 0.0, 1.0)).xy;")
                    }
                } else {
                    if (hasAlphaCoord) {
                        appendLine("v_texture_coord = vec2((a_texCoord.x + 1.0) * 0.5, a_texCoord.y);")
                        appendLine("v_alpha_coord = vec2(a_texCoord.x * 0.5, a_texCoord.y);")
                    } else {
                        appendLine("v_texture_coord = a_texCoord;")
                    }
                }
            } else {
                // f runs from 0 to 1 across a quad centred on the origin; with u_width 200, x =
                // -100 gives 0 and x = 50 gives 0.75.
                appendLine("float f = (a_position.x + u_width / 2.0) / u_width;")
                appendLine("vec4 colorTop = mix(u_color_lt, u_color_rt, f);")
                appendLine("vec4 colorBottom = mix(u_color_lb, u_color_rb, f);")
                appendLine("f = (a_position.y + u_height / 2.0) / u_height;")
                // Using 1.0 - f gives the top edge (y = u_height / 2) colorTop and the bottom edge
                // colorBottom.
                appendLine("v_color = mix(colorTop, colorBottom, 1.0 - f);")
            }
            if (hasVertexColor) {
                // This line runs last, so per-vertex a_color overrides the corner gradient when
                // the geometry is also untextured.
                appendLine("v_color = a_color;")
            }
            appendLine("}")
        }.toString()
    }

    fun buildFragmentShader(
        colorType: Sprite.RenderType,
        hasAlpha: Boolean,
        separateAlpha: Boolean = false
    ): String {
        return StringBuilder().apply {
            appendLine("#version 300 es")

            // samplerExternalOES needs this extension, and the #extension directive must precede
            // other statements.
            if (colorType == Sprite.RenderType.OES || colorType == Sprite.RenderType.LOTTIE) {
                appendLine("#extension GL_OES_EGL_image_external_essl3 : require")
            }

            appendLine("precision mediump float;")
            when (colorType) {
                Sprite.RenderType.TEXTURE -> {
                    appendLine("uniform sampler2D u_texture_2D;")
                    appendLine("in vec2 v_texture_coord;")
                }
                Sprite.RenderType.SPINE -> {
                    appendLine("uniform sampler2D u_texture_2D;")
                    appendLine("in vec2 v_texture_coord;")
                    appendLine("in vec4 v_color;")
                }
                Sprite.RenderType.COLOR -> {
                    appendLine("in vec4 v_color;")
                }
                Sprite.RenderType.OES, Sprite.RenderType.LOTTIE  -> {
                    // The sampler keeps the name u_texture_2D in every textured case, so callers
                    // set the same uniform for any sampler type.
                    appendLine("uniform samplerExternalOES u_texture_2D;")
                    appendLine("in vec2 v_texture_coord;")
                    if (separateAlpha) {
                        appendLine("in vec2 v_alpha_coord;")
                    }
                }
                else -> {}
            }
            if (hasAlpha) {
                appendLine("uniform float u_alpha;")
            }
            appendLine("out vec4 fragColor;")
            appendLine("void main() {")
            val line = if (colorType == Sprite.RenderType.COLOR) {
                "fragColor = v_color;"
            } else if (colorType == Sprite.RenderType.SPINE) {
                "fragColor = v_color * texture(u_texture_2D, v_texture_coord);"
            } else {
                // These appendLine calls run while the if-expression is evaluated, so both texture
                // reads are written before appendLine(line); alpha comes from the red channel of
                // the alpha sample.
                if (separateAlpha) {
                    appendLine("vec4 color = texture(u_texture_2D, v_texture_coord);")
                    appendLine("vec4 alpha_color = texture(u_texture_2D, v_alpha_coord);")
                    "fragColor = vec4(color.rgb, alpha_color.r);"
                } else {
                    "fragColor = texture(u_texture_2D, v_texture_coord);"
                }
            }
            appendLine(line)

            if (hasAlpha) {
                // u_alpha scales the alpha from the chosen line; for example, texel alpha 0.8 with
                // u_alpha 0.5 gives 0.4.
                appendLine("fragColor.a *= u_alpha;")
            }
            appendLine("}")
        }.toString()
    }
}
