// Stand-in for the device's GPU driver and audio visualizer where Robolectric's own shadows leave
// them unanswered: GLES glGetString (null there) and Visualizer's capture-size range and maximum
// capture rate (null and 0 there). Each nested shadow extends Robolectric's, so everything else
// keeps its behaviour. Registered for every Robolectric run in robolectric.properties.
package com.tencent.mps.stubs;

import android.media.audiofx.Visualizer;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowVisualizer;

public class ShadowGLAndVisualizer {

    /**
     * Answers GL_VERSION, the only name the app asks for, as an OpenGL ES 3.2 driver would (GLES30
     * inherits glGetString from GLES20).
     */
    @Implements(GLES20.class)
    public static class GLES20Strings extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_VERSION ? "OpenGL ES 3.2 Robolectric" : null;
        }
    }

    /**
     * The capture sizes and rate of a typical device: 128 to 1024 samples, at most 20 Hz.
     */
    @Implements(Visualizer.class)
    public static class VisualizerCaptureRange extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }
}
