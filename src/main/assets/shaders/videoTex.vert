// Full-screen quad for every program (offscreen passes, compare drawer, recorder). uTexMatrix maps
// texture coordinates, e.g. a SurfaceTexture's transform; identity for plain 2D input.
attribute vec4 aPosition;
attribute vec4 aTexCoord;
uniform mat4 uTexMatrix;
varying vec2 vTexCoord;

void main() {
    gl_Position = aPosition;
    vTexCoord = (uTexMatrix * aTexCoord).xy;
}
