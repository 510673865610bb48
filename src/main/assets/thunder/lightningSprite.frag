#version 300 es
// The finished lightning buffer (u_tex0) over the screen.
precision mediump float;
uniform sampler2D u_tex0;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    fragColor = texture(u_tex0, v_texCoord0);
}
