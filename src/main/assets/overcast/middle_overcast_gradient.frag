#version 300 es
// A light band: as middle_overcast.frag, its noise stretched to the band's height in pixels (resolutionY), the
// band fading out along v.
precision mediump float;
uniform sampler2D overcastMap[2];
uniform sampler2D noiseMap;
uniform int texIndex;
uniform float time;
uniform float maximum;
uniform float timeFactor;
uniform vec4 color;
uniform float resolutionY;
in vec2 v_texCoord;
out vec4 fragColor;

void main() {
    vec2 noiseUv = vec2(v_texCoord.x, v_texCoord.y * resolutionY / 1024.0) + vec2(time * timeFactor, 0.0);
    vec2 uv = v_texCoord + (texture(noiseMap, noiseUv).rg - 0.5) * maximum;
    float mask = texIndex % 2 == 0 ? texture(overcastMap[0], uv).r : texture(overcastMap[1], uv).r;
    fragColor = color * mask * (1.0 - v_texCoord.y);
}
