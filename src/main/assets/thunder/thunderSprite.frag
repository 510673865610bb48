#version 300 es
// Thunder: the lightning picture (u_texLight) across the top of the screen at u_lightStrength, and frame
// u_flashIndex of the three-frame flash strip (u_texFlash) at u_flashStrength, each as tall as its aspect
// (u_lightTexAspect, u_flashTexAspect) gives; both added in.
precision mediump float;
uniform sampler2D u_texLight;
uniform sampler2D u_texFlash;
uniform float u_lightStrength;
uniform float u_flashStrength;
uniform vec2 u_resolution;
uniform float u_lightTexAspect;
uniform float u_flashTexAspect;
uniform int u_flashIndex;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    float down = 1.0 - v_texCoord0.y;
    vec2 lightUv = vec2(v_texCoord0.x, down * u_lightTexAspect);
    vec2 flashUv = vec2(v_texCoord0.x, down * u_flashTexAspect / 3.0);
    vec4 light = lightUv.y <= 1.0 ? texture(u_texLight, lightUv) : vec4(0.0);
    vec4 flash = flashUv.y <= 1.0 ? texture(u_texFlash, vec2((float(u_flashIndex) + flashUv.x) / 3.0, flashUv.y)) : vec4(0.0);
    vec3 c = light.rgb * light.a * u_lightStrength + flash.rgb * flash.a * u_flashStrength;
    fragColor = vec4(c, 0.0);
}
