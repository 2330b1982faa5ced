// Copies an external (decoder) texture into a 2D texture.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES sTexture;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = texture2D(sTexture, vTexCoord);
}
