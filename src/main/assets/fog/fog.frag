#version 300 es
// Daytime fog: the generated sky gradient (u_tex0) where the smoke density (u_tex1, red) is, at u_alpha.
precision mediump float;
uniform sampler2D u_tex0;
uniform sampler2D u_tex1;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    fragColor = vec4(texture(u_tex0, v_texCoord0).rgb, texture(u_tex1, v_texCoord0).r * u_alpha);
}
