#version 300 es
// The breeze field of app.weather2.BreezeSprite: two wind lines, sine waves across the band (red: the u_*
// set, green: the u_*1 set), each u_scale waves per aspect width running at u_speed, its height swinging
// between u_base_amp and u_base_amp + u_amp at u_amp_change_speed, shifted by u_shift, at u_alpha.
precision mediump float;
uniform float u_time;
uniform float u_aspect;
uniform float u_scale;
uniform float u_speed;
uniform float u_amp_change_speed;
uniform float u_alpha;
uniform float u_base_amp;
uniform float u_amp;
uniform float u_shift;
uniform float u_scale1;
uniform float u_speed1;
uniform float u_amp_change_speed1;
uniform float u_alpha1;
uniform float u_base_amp1;
uniform float u_amp1;
uniform float u_shift1;
in vec2 v_texCoord0;
out vec4 fragColor;

float windLine(float scale, float speed, float ampChangeSpeed, float alpha, float baseAmp, float amp, float shift) {
    float phase = (v_texCoord0.x * u_aspect * scale + shift) * 6.2831853 - u_time * speed;
    float height = baseAmp + amp * (0.5 + 0.5 * sin(u_time * ampChangeSpeed + shift * 6.2831853));
    float d = abs(v_texCoord0.y - 0.5 - height * sin(phase));
    return alpha * (1.0 - smoothstep(0.0, 0.03, d));
}

void main() {
    fragColor = vec4(windLine(u_scale, u_speed, u_amp_change_speed, u_alpha, u_base_amp, u_amp, u_shift),
            windLine(u_scale1, u_speed1, u_amp_change_speed1, u_alpha1, u_base_amp1, u_amp1, u_shift1), 0.0, 1.0);
}
