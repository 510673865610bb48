#version 300 es
// Full-screen quad of RippleGLRenderer: attribute 0 holds each vertex as (x, y, u, v).
layout(location = 0) in vec4 aVertex;
out vec2 vTexCoord;

void main() {
    gl_Position = vec4(aVertex.xy, 0.0, 1.0);
    vTexCoord = aVertex.zw;
}
