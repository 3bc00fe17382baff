// A particle: the mesh scaled, turned by u_angle degrees about z, and moved to u_offset
uniform mat4 u_transform;
uniform vec3 u_offset;
uniform vec3 u_scale;
uniform float u_angle;
attribute vec4 a_position;
attribute vec2 a_uv;
varying vec2 v_uv;

void main() {
    float a = radians(u_angle);
    vec3 p = a_position.xyz * u_scale;
    p.xy = vec2(p.x * cos(a) - p.y * sin(a), p.x * sin(a) + p.y * cos(a));
    v_uv = a_uv;
    gl_Position = u_transform * vec4(p + u_offset, 1.0);
}
