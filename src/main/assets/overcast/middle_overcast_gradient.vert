#version 300 es
// A light band of app.weather.overcast.OvercastDayEffect: a quad whose attribute 0 holds each vertex as (x, y,
// u, v), x and y in pixels through u_projViewTrans.
layout(location = 0) in vec4 a_vertex;
uniform mat4 u_projViewTrans;
out vec2 v_texCoord;

void main() {
    gl_Position = u_projViewTrans * vec4(a_vertex.xy, 0.0, 1.0);
    v_texCoord = a_vertex.zw;
}
