// Left of uLinePos (0..1 across the view) shows the left texture, right of it the right one.
precision mediump float;
uniform sampler2D sLeftTexture;
uniform sampler2D sRightTexture;
uniform float uLinePos;
varying vec2 vTexCoord;

void main() {
    if (vTexCoord.x < uLinePos) {
        gl_FragColor = texture2D(sLeftTexture, vTexCoord);
    } else {
        gl_FragColor = texture2D(sRightTexture, vTexCoord);
    }
}
