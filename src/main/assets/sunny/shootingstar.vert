#version 300 es
// A shooting star's trail (app.sky.ShootingStarTail): a two-point line in clip space, moved along u_dir at
// u_speed for the time since u_start; a_alpha fades it from head to tail.
in vec3 a_position;
in float a_alpha;
uniform float u_start;
uniform float u_time;
uniform vec3 u_dir;
uniform float u_speed;
out float v_alpha;

void main() {
    gl_Position = vec4(a_position + u_dir * u_speed * (u_time - u_start), 1.0);
    v_alpha = a_alpha;
}
