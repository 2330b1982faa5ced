// Samples a 2D texture with the texture's own (bilinear) filtering, scaling it to the output.
precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = texture2D(sTexture, vTexCoord);
}
