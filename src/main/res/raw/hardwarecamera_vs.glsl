// The camera preview, its texture coordinates through the SurfaceTexture's matrix
uniform mat4 u_transform;
uniform mat4 u_texMatrix;
attribute vec4 a_position;
attribute vec2 a_uv;
varying vec2 v_uv;

void main() {
    v_uv = (u_texMatrix * vec4(a_uv, 0.0, 1.0)).xy;
    gl_Position = u_transform * a_position;
}
