#version 300 es
// The cloud particles of app.wind.CloudyEffect: one point each at position.xyz (position.w: variant), sized
// attrib.x times u_pointSizeScale; attrib.y turns it, attrib.w (wind factor) speeds its drift.
in vec4 position;
in vec4 attrib;
uniform mat4 u_projViewTrans;
uniform float u_pointSizeScale;
out vec2 v_rotate;
out float v_drift;
out float v_depth;

void main() {
    gl_Position = u_projViewTrans * vec4(position.xyz, 1.0);
    gl_PointSize = attrib.x * u_pointSizeScale;
    v_rotate = vec2(cos(attrib.y), sin(attrib.y));
    v_drift = attrib.w;
    // 0 at the far depth -60, 1 at the camera.
    v_depth = clamp(position.z / 60.0 + 1.0, 0.0, 1.0);
}
