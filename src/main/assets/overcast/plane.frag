#version 300 es
// The overcast sky: the generated gradient texture (planeMap) as it is.
precision mediump float;
uniform sampler2D planeMap;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    fragColor = texture(planeMap, v_texCoord0);
}
