#version 300 es
// Thunder flash: frame u_flashIndex of the three-frame flash strip (u_texFlash) across the top of the screen,
// its height set by u_flashTexAspect (one frame's share of it), added in at u_flashStrength, plus an even
// glow of u_lightStrength.
precision mediump float;
uniform sampler2D u_texFlash;
uniform float u_lightStrength;
uniform float u_flashStrength;
uniform vec2 u_resolution;
uniform float u_flashTexAspect;
uniform int u_flashIndex;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    vec2 uv = vec2(v_texCoord0.x, (1.0 - v_texCoord0.y) * u_flashTexAspect / 3.0);
    vec4 flash = vec4(0.0);
    if (uv.y <= 1.0) {
        flash = texture(u_texFlash, vec2((float(u_flashIndex) + uv.x) / 3.0, uv.y));
    }
    vec3 light = flash.rgb * flash.a * u_flashStrength + vec3(0.15, 0.16, 0.2) * u_lightStrength;
    fragColor = vec4(light, 0.0);
}
