#version 300 es
// The breeze band: the two wind lines of the field (u_tex0, red and green) as white at u_strength and
// u_alpha, dithered by the repeating dithering pattern (u_texDither) so the faint lines don't band.
precision mediump float;
uniform sampler2D u_tex0;
uniform sampler2D u_texDither;
uniform float u_strength;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    vec2 wind = texture(u_tex0, v_texCoord0).rg;
    float dither = texture(u_texDither, gl_FragCoord.xy / vec2(textureSize(u_texDither, 0))).r - 0.5;
    float a = clamp((wind.r + wind.g) * u_strength * u_alpha + dither / 64.0, 0.0, 1.0);
    fragColor = vec4(1.0, 1.0, 1.0, a);
}
