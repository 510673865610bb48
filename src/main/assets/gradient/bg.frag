#version 300 es
// The background moving from one picture (u_texSrc) to the next (u_texDst) by u_ratio, at u_alpha.
precision mediump float;
uniform sampler2D u_texSrc;
uniform sampler2D u_texDst;
uniform float u_ratio;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    vec4 c = mix(texture(u_texSrc, v_texCoord0), texture(u_texDst, v_texCoord0), clamp(u_ratio, 0.0, 1.0));
    fragColor = vec4(c.rgb, c.a * u_alpha);
}
