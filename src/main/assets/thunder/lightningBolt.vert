#version 300 es
// Lightning bolt segment quads of LightningBolt: a_position in screen pixels through u_projViewTrans, with the
// segment sprite's a_texCoord and the segment's a_color.
uniform mat4 u_projViewTrans;
in vec2 a_position;
in vec2 a_texCoord;
in vec4 a_color;
out vec2 v_texCoord;
out vec4 v_color;

void main() {
    gl_Position = u_projViewTrans * vec4(a_position, 0.0, 1.0);
    v_texCoord = a_texCoord;
    v_color = a_color;
}
