#version 300 es
// A cloud: the cloud texture (cloudyMap) masked by the drifting noise (noiseMap), tinted from u_bottomColor at
// its foot to u_topColor at its top, fading in as it comes near.
precision mediump float;
uniform sampler2D cloudyMap;
uniform sampler2D noiseMap;
uniform vec3 u_topColor;
uniform vec3 u_bottomColor;
uniform float u_time;
uniform float u_timeFactor;
in vec2 v_rotate;
in float v_drift;
in float v_depth;
out vec4 fragColor;

void main() {
    vec2 p = gl_PointCoord - 0.5;
    vec2 uv = vec2(p.x * v_rotate.x - p.y * v_rotate.y, p.x * v_rotate.y + p.y * v_rotate.x) + 0.5;
    float cloud = texture(cloudyMap, uv).r;
    float noise = texture(noiseMap, uv + vec2(u_time * u_timeFactor * v_drift, 0.0)).r;
    float edge = 1.0 - smoothstep(0.3, 0.5, length(p));
    vec3 color = mix(u_topColor, u_bottomColor, gl_PointCoord.y);
    fragColor = vec4(color, cloud * noise * edge * v_depth);
}
