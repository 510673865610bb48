#version 300 es
// An overcast streak: its shape's cloud texture (overcastMap, even shapes the first, odd the second), turned
// and wobbled by the drifting noise (noiseMap) up to maximum, times its premultiplied colour.
precision mediump float;
uniform sampler2D overcastMap[2];
uniform sampler2D noiseMap;
uniform float time;
uniform float maximum;
uniform float timeFactor;
in vec4 v_color;
in vec2 v_rotate;
in float v_shape;
out vec4 fragColor;

void main() {
    vec2 p = gl_PointCoord - 0.5;
    vec2 uv = vec2(p.x * v_rotate.x - p.y * v_rotate.y, p.x * v_rotate.y + p.y * v_rotate.x) + 0.5;
    uv += (texture(noiseMap, uv + vec2(time * timeFactor, 0.0)).rg - 0.5) * maximum;
    float mask = mod(v_shape, 2.0) < 0.5 ? texture(overcastMap[0], uv).r : texture(overcastMap[1], uv).r;
    mask *= 1.0 - smoothstep(0.3, 0.5, length(p));
    fragColor = v_color * mask;
}
