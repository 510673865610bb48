#version 300 es
// Fog density (red channel): two octaves of value noise stretched by u_x_scale/u_y_scale, drifting with
// u_move_speed and changing with u_change_speed over u_time.
precision mediump float;
uniform float u_time;
uniform float u_aspect;
uniform int u_period;
uniform float u_x_scale;
uniform float u_y_scale;
uniform float u_move_speed;
uniform float u_change_speed;
in vec2 v_texCoord0;
out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}

void main() {
    vec2 p = v_texCoord0 * vec2(u_aspect * u_x_scale, u_y_scale) + vec2(u_time * u_move_speed, 0.0);
    float change = u_time * u_change_speed;
    float d = 0.65 * noise(p + change) + 0.35 * noise(p * 2.0 - change);
    fragColor = vec4(d, 0.0, 0.0, 1.0);
}
