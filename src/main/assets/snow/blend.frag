#version 300 es
// Motion trail: the new snow frame (u_texNew) over the fading last one (u_texLast).
precision mediump float;
uniform sampler2D u_texLast;
uniform sampler2D u_texNew;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    float last = texture(u_texLast, v_texCoord0).r;
    float next = texture(u_texNew, v_texCoord0).r;
    float a = max(next, last * 0.5);
    fragColor = vec4(a, a, 0.0, 1.0);
}
