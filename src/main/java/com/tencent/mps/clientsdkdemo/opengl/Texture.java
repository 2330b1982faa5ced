package com.tencent.mps.clientsdkdemo.opengl;

import android.opengl.GLES20;

/**
 * A GL texture and its size. Must be created and released on the GL thread.
 */
public class Texture {
    private final int mType;
    private final int mWidth;
    private final int mHeight;
    private final int mTextureId;

    /**
     * @param allocate  whether to allocate RGBA storage of width x height (2D textures only;
     *                  external OES textures get their images from a SurfaceTexture)
     * @param type      texture target, such as GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES
     * @param textureId 0, as every caller passes: a new texture is generated
     */
    public Texture(boolean allocate, int type, int textureId, int width, int height) {
        mType = type;
        mWidth = width;
        mHeight = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTextureId = ids[0];
        GLES20.glBindTexture(type, mTextureId);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (allocate) {
            GLES20.glTexImage2D(type, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        GLES20.glBindTexture(type, 0);
    }

    public int getTextureId() {
        return mTextureId;
    }

    public int getType() {
        return mType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }
}
