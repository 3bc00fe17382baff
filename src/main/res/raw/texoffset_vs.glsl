// Places a cropped image on the sphere: (uv + offset) * scale
uniform mat4 u_transform;
uniform vec3 u_texOffset;
uniform vec3 u_scale;
attribute vec4 a_position;
attribute vec2 a_uv;
varying vec2 v_uv;

void main() {
    v_uv = (a_uv + u_texOffset.xy) * u_scale.xy;
    gl_Position = u_transform * a_position;
}
