#version 300 es
// A light ray: the cloud texture of texIndex (even the first overcastMap, odd the second), wobbled by the
// drifting noise up to maximum, times the ray's premultiplied color, fading out along v.
precision mediump float;
uniform sampler2D overcastMap[2];
uniform sampler2D noiseMap;
uniform int texIndex;
uniform float time;
uniform float maximum;
uniform float timeFactor;
uniform vec4 color;
in vec2 v_texCoord;
out vec4 fragColor;

void main() {
    vec2 uv = v_texCoord + (texture(noiseMap, v_texCoord + vec2(time * timeFactor, 0.0)).rg - 0.5) * maximum;
    float mask = texIndex % 2 == 0 ? texture(overcastMap[0], uv).r : texture(overcastMap[1], uv).r;
    fragColor = color * mask * (1.0 - v_texCoord.y);
}
