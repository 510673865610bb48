#version 300 es
// Bloom blur step: the average of four diagonal texels of CC_Texture0 (u_resolution in pixels).
precision mediump float;
uniform sampler2D CC_Texture0;
uniform ivec2 u_resolution;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    vec2 d = 1.0 / vec2(u_resolution);
    fragColor = 0.25 * (texture(CC_Texture0, v_texCoord0 + vec2(-d.x, -d.y))
                      + texture(CC_Texture0, v_texCoord0 + vec2(d.x, -d.y))
                      + texture(CC_Texture0, v_texCoord0 + vec2(-d.x, d.y))
                      + texture(CC_Texture0, v_texCoord0 + vec2(d.x, d.y)));
}
