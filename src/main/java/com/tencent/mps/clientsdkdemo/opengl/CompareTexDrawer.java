package com.tencent.mps.clientsdkdemo.opengl;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * Draws two 2D textures to the current surface, split at a vertical line: left of the line comes
 * from the left texture and right of it from the right one. GL calls run on the GL thread;
 * setLinePos may be called from any thread.
 */
public class CompareTexDrawer {
    private static final String FRAGMENT_SHADER = "shaders/compare.frag";

    private int mProgram;
    private FloatBuffer mQuad;
    private int mWidth;
    private int mHeight;

    /**
     * Divider position in view pixels. Half way until the first setLinePos.
     */
    private volatile float mLineX = -1;

    public void createOnGLThread(Context context) throws IOException {
        mProgram = OffScreenRenderPass.createProgram(context, OffScreenRenderPass.VERTEX_SHADER,
                FRAGMENT_SHADER);
        mQuad = OffScreenRenderPass.createQuad();
    }

    public void onSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Moves the divider to view x. Only x matters, since the divider is vertical.
     */
    public void setLinePos(float x, float y) {
        mLineX = x;
    }

    public void draw(int leftTex, int rightTex) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, leftTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sLeftTexture"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rightTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sRightTexture"), 1);

        float line = mLineX < 0 ? 0.5f : mLineX / mWidth;
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uLinePos"), line);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false,
                OffScreenRenderPass.IDENTITY, 0);

        OffScreenRenderPass.drawQuad(mProgram, mQuad);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
    }
}
