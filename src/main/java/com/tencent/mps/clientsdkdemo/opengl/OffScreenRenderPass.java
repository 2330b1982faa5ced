package com.tencent.mps.clientsdkdemo.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.tencent.mps.clientsdkdemo.utils.AppContext;
import com.tencent.mps.clientsdkdemo.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Draws an input texture through a fragment shader into a texture of its own, by way of a
 * framebuffer. Used to turn decoder OES frames into 2D textures and to scale 2D textures. All
 * calls must run on the GL thread.
 */
public class OffScreenRenderPass {
    private static final String TAG = "OffScreenRenderPass";
    static final String VERTEX_SHADER = "shaders/videoTex.vert";

    /**
     * Two triangles covering the viewport: x, y, s, t per vertex.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private final FloatBuffer mQuad = createQuad();
    private Texture mOutputTexture;
    private int mFramebuffer;
    private int mProgram;

    /**
     * Sets up an output texture of the given target and size and the program for the given
     * fragment shader asset. Calling it again replaces what an earlier call made.
     */
    public void init(int target, int width, int height, String fragmentShaderAsset) {
        release();
        try {
            mProgram = createProgram(AppContext.getInstance().getContext(), VERTEX_SHADER, fragmentShaderAsset);
        } catch (IOException e) {
            Log.e(TAG, "init() load " + fragmentShaderAsset + " failed: " + e.getMessage());
            return;
        }
        mOutputTexture = new Texture(true, target, 0, width, height);

        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        mFramebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                target, mOutputTexture.getTextureId(), 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws texture tex of the given type, with texture coordinates multiplied by texMatrix (such
     * as a SurfaceTexture's transform), and returns the output texture id.
     */
    public int render(int tex, int type, float[] texMatrix) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glViewport(0, 0, mOutputTexture.getWidth(), mOutputTexture.getHeight());
        drawTexture(mProgram, mQuad, tex, type, texMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mOutputTexture.getTextureId();
    }

    /**
     * As render(tex, type, texMatrix) with the identity matrix.
     */
    public int render(int tex, int type) {
        return render(tex, type, IDENTITY);
    }

    public void release() {
        if (mOutputTexture != null) {
            mOutputTexture.release();
            mOutputTexture = null;
        }
        if (mFramebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
            mFramebuffer = 0;
        }
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    private static String readAsset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a program from two shader assets. Compile and link errors are logged.
     */
    static int createProgram(Context context, String vertexAsset, String fragmentAsset) throws IOException {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, readAsset(context, vertexAsset));
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, readAsset(context, fragmentAsset));
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it was linked from.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link " + fragmentAsset + " failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    static FloatBuffer createQuad() {
        FloatBuffer buffer = ByteBuffer.allocateDirect(QUAD.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(QUAD).position(0);
        return buffer;
    }

    /**
     * Draws texture tex of the given type into the bound framebuffer and viewport, through a
     * program built from VERTEX_SHADER (sTexture, uTexMatrix).
     */
    static void drawTexture(int program, FloatBuffer quad, int tex, int type, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(type, tex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);

        drawQuad(program, quad);

        GLES20.glBindTexture(type, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Feeds the quad to the program's aPosition and aTexCoord and draws it.
     */
    static void drawQuad(int program, FloatBuffer quad) {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
