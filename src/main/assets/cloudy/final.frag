#version 300 es
// The cloudy scene (sky and clouds, drawn small in u_tex0) scaled up to the screen at u_alpha.
precision mediump float;
uniform sampler2D u_tex0;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    vec4 c = texture(u_tex0, v_texCoord0);
    fragColor = vec4(c.rgb, c.a * u_alpha);
}
