#version 300 es
// An overcast cloud: as overcast.frag, its wobble read from the noise channel noiseIndex, and shaded darker
// towards its foot (less by day, u_daytime 1).
precision mediump float;
uniform sampler2D overcastMap[2];
uniform sampler2D noiseMap;
uniform float time;
uniform float maximum;
uniform float timeFactor;
uniform int noiseIndex;
uniform int u_daytime;
in vec4 v_color;
in vec2 v_rotate;
in float v_shape;
out vec4 fragColor;

void main() {
    vec2 p = gl_PointCoord - 0.5;
    vec2 uv = vec2(p.x * v_rotate.x - p.y * v_rotate.y, p.x * v_rotate.y + p.y * v_rotate.x) + 0.5;
    uv += (texture(noiseMap, uv + vec2(time * timeFactor, 0.0))[noiseIndex] - 0.5) * maximum;
    float mask = mod(v_shape, 2.0) < 0.5 ? texture(overcastMap[0], uv).r : texture(overcastMap[1], uv).r;
    mask *= 1.0 - smoothstep(0.3, 0.5, length(p));
    float shade = mix(1.0, u_daytime == 1 ? 0.85 : 0.6, gl_PointCoord.y);
    fragColor = vec4(v_color.rgb * shade, v_color.a) * mask;
}
