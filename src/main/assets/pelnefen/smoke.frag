#version 300 es
// Dust storm haze: sand coloured value noise (tan when u_daytime is 1, brown otherwise) blown along x at
// u_speed, stretched by u_x_scale/u_y_scale; its alpha is the dust density.
precision mediump float;
uniform float u_speed;
uniform float u_time;
uniform float u_aspect;
uniform int u_daytime;
uniform float u_x_scale;
uniform float u_y_scale;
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
    vec2 p = v_texCoord0 * vec2(u_aspect * u_x_scale, u_y_scale) - vec2(u_time * u_speed, 0.0);
    float d = 0.65 * noise(p) + 0.35 * noise(p * 2.0 + u_time * 0.1);
    vec3 sand = u_daytime == 1 ? vec3(0.85, 0.68, 0.45) : vec3(0.45, 0.33, 0.22);
    fragColor = vec4(sand, d);
}
