#version 300 es
// The overcast streaks and clouds (app.weather.overcast): one point each at position (pixels), sized attrib.x
// times attrib.w times u_pointSizeScale, turned by attrib.y, its shape attrib.z; color is premultiplied.
in vec2 position;
in vec4 color;
in vec4 attrib;
uniform mat4 u_projViewTrans;
uniform float u_pointSizeScale;
out vec4 v_color;
out vec2 v_rotate;
out float v_shape;

void main() {
    gl_Position = u_projViewTrans * vec4(position, 0.0, 1.0);
    gl_PointSize = attrib.x * attrib.w * u_pointSizeScale;
    v_color = color;
    v_rotate = vec2(cos(attrib.y), sin(attrib.y));
    v_shape = attrib.z;
}
