/*
 * Hands a RectangleRenderer the four corners of a quad spanning the whole viewport and their
 * texture coordinates, kept in direct native-order buffers, together with a texture id and its
 * transform. It forwards texture creation and release to that same renderer.
 */
package co.ralnovan.chameleon.glUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A rectangle covering the whole viewport, drawn with a RectangleRenderer.
 */
public class FullFrameRect {
    // Triangle strip corners in clip space, and the matching texture coordinates.
    private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
    private static final float[] TEXTURE_COORDS = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };

    private final FloatBuffer mVertices = floatBuffer(VERTICES);
    private final FloatBuffer mTextureCoords = floatBuffer(TEXTURE_COORDS);
    private RectangleRenderer mRenderer;

    public FullFrameRect(RectangleRenderer renderer) {
        mRenderer = renderer;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float. The buffer is direct and native-order so GL can read it, and its
        // position is reset to 0 so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTextureObject() {
        return mRenderer.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        // Two floats per vertex, so 8 values give 4 vertices, which form the two triangles of the
        // strip.
        mRenderer.draw(textureId, texMatrix, mVertices, mTextureCoords, VERTICES.length / 2);
    }

    /**
     * A second call does nothing, since the renderer is dropped after the first.
     */
    public void release() {
        if (mRenderer != null) {
            mRenderer.release();
            mRenderer = null;
        }
    }
}
