#version 300 es
// The background, refracted where the water ripples: the ripple algorithm's output (texture unit 1) holds each
// pixel's refraction offset in its red and green channels. While hasRipple is 0 no output is bound and the
// background shows as it is.
precision mediump float;
uniform sampler2D bgTexture;
uniform sampler2D rippleTexture;
uniform int hasRipple;
in vec2 vTexCoord;
out vec4 fragColor;

void main() {
    vec2 texCoord = vTexCoord;
    if (hasRipple != 0) {
        texCoord += texture(rippleTexture, vTexCoord).rg;
    }
    fragColor = texture(bgTexture, texCoord);
}
