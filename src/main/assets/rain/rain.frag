#version 300 es
// A rain drop: its sprite (u_tex[0] drop, u_tex[1] blurred drop, u_tex[2] splash circle) as premultiplied white.
precision mediump float;
uniform sampler2D u_tex[3];
uniform float u_finalAlpha;
in float v_type;
in float v_alpha;
out vec4 fragColor;

void main() {
    vec4 drop = mix(texture(u_tex[0], gl_PointCoord), texture(u_tex[1], gl_PointCoord), clamp(v_type, 0.0, 1.0));
    vec4 sprite = v_type > 1.5 ? texture(u_tex[2], gl_PointCoord) : drop;
    float a = sprite.a * v_alpha * u_finalAlpha;
    fragColor = vec4(sprite.rgb * a, a);
}
