#version 300 es
// The sunny egg (app.sky.SunnyEggEffect): the sun, five circles and two rainbows, each its texture drawn at its
// position (0..1 of the screen) in its own pixel size over u_dpiScale, the rainbows turned by their
// (cos, sin); each weighs u_strength plus its own StrengthAdd, the whole at u_alpha, dimmed in dark mode.
precision mediump float;
uniform sampler2D u_texSun;
uniform sampler2D u_texCircle;
uniform sampler2D u_texHexagon1;
uniform sampler2D u_texHexagon2;
uniform sampler2D u_texRainbowA;
uniform sampler2D u_texRainbowB;
uniform vec2 u_resolution;
uniform vec2 u_sunWH;
uniform vec2 u_circleWH;
uniform vec2 u_hexagon1WH;
uniform vec2 u_hexagon2WH;
uniform vec2 u_rainbowAWH;
uniform vec2 u_rainbowBWH;
uniform vec2 u_sunPosition;
uniform vec2 u_circle1Position;
uniform vec2 u_circle2Position;
uniform vec2 u_circle3Position;
uniform vec2 u_circle4Position;
uniform vec2 u_circle5Position;
uniform vec2 u_rainbowAPosition;
uniform vec2 u_rainbowBPosition;
uniform vec2 u_rainbowARotate;
uniform vec2 u_rainbowBRotate;
uniform float u_alpha;
uniform float u_dpiScale;
uniform float u_particleScaleInverse;
uniform float u_strength;
uniform float u_isDarkMode;
uniform float u_circle1StrengthAdd;
uniform float u_circle2StrengthAdd;
uniform float u_circle3StrengthAdd;
uniform float u_circle4StrengthAdd;
uniform float u_circle5StrengthAdd;
uniform float u_rainbowStrengthAdd;
in vec2 v_texCoord0;
out vec4 fragColor;

// The sprite of pixel size size at position pos, turned by rot = (cos, sin); clear outside it.
vec4 sprite(sampler2D tex, vec2 size, vec2 pos, vec2 rot) {
    vec2 d = (v_texCoord0 - pos) * u_resolution;
    d = vec2(d.x * rot.x - d.y * rot.y, d.x * rot.y + d.y * rot.x);
    vec2 uv = d / (size / u_dpiScale * u_particleScaleInverse) + 0.5;
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
        return vec4(0.0);
    }
    return texture(tex, uv);
}

void main() {
    vec2 none = vec2(1.0, 0.0);
    vec4 c = sprite(u_texSun, u_sunWH, u_sunPosition, none) * u_strength;
    c += sprite(u_texCircle, u_circleWH, u_circle1Position, none) * (u_strength + u_circle1StrengthAdd);
    c += sprite(u_texHexagon1, u_hexagon1WH, u_circle2Position, none) * (u_strength + u_circle2StrengthAdd);
    c += sprite(u_texCircle, u_circleWH, u_circle3Position, none) * (u_strength + u_circle3StrengthAdd);
    c += sprite(u_texHexagon2, u_hexagon2WH, u_circle4Position, none) * (u_strength + u_circle4StrengthAdd);
    c += sprite(u_texCircle, u_circleWH, u_circle5Position, none) * (u_strength + u_circle5StrengthAdd);
    c += sprite(u_texRainbowA, u_rainbowAWH, u_rainbowAPosition, u_rainbowARotate) * (u_strength + u_rainbowStrengthAdd);
    c += sprite(u_texRainbowB, u_rainbowBWH, u_rainbowBPosition, u_rainbowBRotate) * (u_strength + u_rainbowStrengthAdd);
    // Drawn with screen blending (ONE_MINUS_DST_COLOR, ONE), so the colour is the light added.
    fragColor = vec4(c.rgb * c.a * u_alpha * mix(1.0, 0.5, u_isDarkMode), 1.0);
}
