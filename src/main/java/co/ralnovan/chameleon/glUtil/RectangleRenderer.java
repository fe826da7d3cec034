/*
 * Builds a GL program once in the constructor and caches its uniform and attribute locations. Each
 * draw then binds an external texture to unit 0, uploads the texture transform and the caller's
 * position and texture-coordinate buffers, and draws a triangle strip. Afterwards it unbinds
 * everything it set. The vertex shader passes positions through unchanged and multiplies each
 * texture coordinate by uTexMatrix; the fragment shader samples the external texture at the
 * result.
 */
package co.ralnovan.chameleon.glUtil;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * GL program that draws an external OES texture (a camera or movie frame) onto a rectangle,
 * applying the SurfaceTexture's transform to the texture coordinates. Needs a current GL context.
 */
public class RectangleRenderer {
    /**
     * Texture coordinates arrive as 2 floats, and GL fills the vec4 attribute with z = 0 and w =
     * 1. The matrix's translation column therefore applies, and only .xy of the result is kept.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * The extension directive must come first. samplerExternalOES is what allows sampling an
     * external texture, which a plain sampler2D cannot do.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private int mProgram;
    private final int mTexMatrixLocation;
    private final int mPositionLocation;
    private final int mTextureCoordLocation;

    public RectangleRenderer() {
        // These locations are looked up by the variable names in the shader sources, so renaming a
        // shader variable means changing these strings too.
        mProgram = createProgram();
        mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * A new external texture with linear filtering, clamped at the edges.
     */
    public int createTextureObject() {
        // glGenTextures fills an array, so a one-slot array carries the single new texture name
        // out.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The texture must be bound first, because the parameters below apply to whatever is bound
        // to the external target.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures accept only clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Draws the texture over the rectangle as a triangle strip of 2D positions and texture
     * coordinates.
     */
    public void draw(int textureId, float[] texMatrix, FloatBuffer vertices, FloatBuffer textureCoords, int vertexCount) {
        GLES20.glUseProgram(mProgram);
        // Unit 0 matches the sampler uniform's default value of 0, so sTexture never needs to be
        // set.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        // Stride 0 means tightly packed pairs of floats, read from each buffer's current position.
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
        GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // The attribute arrays, texture binding and program are unset after the draw, so other
        // code sharing the context finds none of this renderer's state still bound.
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTextureCoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
        // -1 marks the program as deleted; no draw may follow.
        mProgram = -1;
    }
}
