#version 300 es
// A lightning segment: the segment sprite (CC_Texture0) tinted by the segment colour, its alpha sharpened by
// u_pow and scaled by u_opacity.
precision mediump float;
uniform sampler2D CC_Texture0;
uniform float u_opacity;
uniform float u_pow;
in vec2 v_texCoord;
in vec4 v_color;
out vec4 fragColor;

void main() {
    vec4 tex = texture(CC_Texture0, v_texCoord);
    fragColor = vec4(tex.rgb * v_color.rgb, pow(tex.a, u_pow) * v_color.a * u_opacity);
}
