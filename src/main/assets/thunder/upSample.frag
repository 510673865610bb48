#version 300 es
// Bloom blur step: the texel of CC_Texture0 averaged with its four neighbours two pixels out (u_resolution in
// pixels).
precision mediump float;
uniform sampler2D CC_Texture0;
uniform ivec2 u_resolution;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    vec2 d = 2.0 / vec2(u_resolution);
    fragColor = 0.2 * (texture(CC_Texture0, v_texCoord0)
                     + texture(CC_Texture0, v_texCoord0 + vec2(d.x, 0.0))
                     + texture(CC_Texture0, v_texCoord0 - vec2(d.x, 0.0))
                     + texture(CC_Texture0, v_texCoord0 + vec2(0.0, d.y))
                     + texture(CC_Texture0, v_texCoord0 - vec2(0.0, d.y)));
}
