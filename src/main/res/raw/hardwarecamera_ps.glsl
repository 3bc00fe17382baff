#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_cameraTexture;
varying vec2 v_uv;

void main() {
    gl_FragColor = texture2D(u_cameraTexture, v_uv);
}
