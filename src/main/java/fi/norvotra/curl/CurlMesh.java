package fi.norvotra.curl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A page as a grid of vertices that can be curled around a cylinder: the part of the page before
 * the curl line stays flat, the next πr of it wraps around a cylinder of radius r, and the rest lies
 * flipped over on top. The grid has (quality + 1)² vertices; the front face shows the page's front,
 * the back face its back (mirrored where the back is reversed).
 */
public class CurlMesh {
    /**
     * Cells per side of the grid; at least 1, so the divisions below never divide by zero.
     */
    private final int splits;
    private final float[] flat;
    private final float[] vertices;
    private final float[] texCoords;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texBuffer;
    private final CurlPage page = new CurlPage();
    private final RectF rect = new RectF();
    private final int[] textureIds = { -1, -1 };
    private boolean texturesLoaded = false;
    private int backReverse = 0;

    public CurlMesh(int quality) {
        splits = Math.max(1, quality);
        // Two triangles per cell: quality 10 gives 200 triangles, 600 vertices.
        final int triangles = splits * splits * 2;
        flat = new float[(splits + 1) * (splits + 1) * 2];
        // Three floats per corner, three corners per triangle; shared corners are repeated, as no
        // index buffer is used.
        vertices = new float[triangles * 3 * 3];
        texCoords = new float[triangles * 3 * 2];
        // Direct buffers in native order, as glVertexAttribPointer needs; 4 bytes per float.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public CurlPage getPage() {
        return page;
    }

    /** The page's rectangle in the renderer's coordinates (top above bottom); the mesh lies flat in it. */
    public void setRect(RectF pageRect) {
        rect.set(pageRect);
        for (int j = 0; j <= splits; j++) {
            for (int i = 0; i <= splits; i++) {
                // Row-major: vertex (i, j) lies at index j * (splits + 1) + i, two floats each.
                final int k = (j * (splits + 1) + i) * 2;
                flat[k] = rect.left + (rect.right - rect.left) * i / splits;
                flat[k + 1] = rect.top + (rect.bottom - rect.top) * j / splits;
            }
        }
    }

    /** 1: the back shows the page's back mirrored (two facing pages), 0: as it is. */
    public void setBackReverse(int reverse) {
        backReverse = reverse;
    }

    /** Lays the page flat again. */
    public void reset() {
        build(null, null, 0);
    }

    /**
     * Curls the page: the curl line goes through pos, across the direction dir (a unit vector, the
     * way the page is pulled back), around a cylinder of the given radius.
     */
    public void curl(PointF pos, PointF dir, double radius) {
        build(pos, dir, radius);
    }

    private void build(PointF pos, PointF dir, double radius) {
        // Rebuilt from the flat grid every time, so a curl never builds on the one before.
        final float[] grid = new float[(splits + 1) * (splits + 1) * 3];
        for (int v = 0; v < (splits + 1) * (splits + 1); v++) {
            float x = flat[v * 2];
            float y = flat[v * 2 + 1];
            float z = 0f;
            if (pos != null) {
                // distance of the point past the curl line, against the pull
                final double d = -((x - pos.x) * dir.x + (y - pos.y) * dir.y);
                // Points on the pulled side of the line (d <= 0) stay flat.
                if (d > 0) {
                    final double along;
                    // Within πr of the line the point wraps the cylinder: along is its new
                    // distance past the line, z its height. With r = 1, d = π/2: along 1, z 1.
                    if (radius > 0 && d < Math.PI * radius) {
                        along = radius * Math.sin(d / radius);
                        z = (float) (radius * (1 - Math.cos(d / radius)));
                    } else {
                        // Past half a turn the point lies flipped on top at height 2r, heading
                        // back: d = πr + 1 gives along -1. With radius 0 every point past the line
                        // lands here and folds flat, z 0.
                        along = -(d - Math.PI * radius);
                        z = (float) (2 * radius);
                    }
                    // Shifts the point along dir so it lies along past the line instead of d.
                    x += dir.x * (float) (d - along);
                    y += dir.y * (float) (d - along);
                }
            }
            grid[v * 3] = x;
            grid[v * 3 + 1] = y;
            grid[v * 3 + 2] = z;
        }
        int vi = 0;
        int ti = 0;
        for (int j = 0; j < splits; j++) {
            for (int i = 0; i < splits; i++) {
                final int a = j * (splits + 1) + i;
                // Corners top-left, below, right, then right, below, below-right: both triangles
                // share one winding, which face culling uses to tell front from back.
                final int[] corners = { a, a + splits + 1, a + 1, a + 1, a + splits + 1, a + splits + 2 };
                for (int c : corners) {
                    vertices[vi++] = grid[c * 3];
                    vertices[vi++] = grid[c * 3 + 1];
                    vertices[vi++] = grid[c * 3 + 2];
                    // Texture coordinates follow the grid position, not the curled one, so the
                    // image moves with the paper.
                    texCoords[ti++] = (float) (c % (splits + 1)) / splits;
                    texCoords[ti++] = (float) (c / (splits + 1)) / splits;
                }
            }
        }
        // Rewound before and after the put, so GL reads from the start.
        vertexBuffer.position(0);
        vertexBuffer.put(vertices).position(0);
        texBuffer.position(0);
        texBuffer.put(texCoords).position(0);
    }

    /** The textures are to be loaded from the page's bitmaps at the next frame. */
    public void setTexture() {
        texturesLoaded = false;
    }

    /** A new surface lost the textures: they are made again at the next frame. */
    public void resetTextures() {
        // The old ids belong to the lost context, so they are forgotten rather than deleted.
        textureIds[0] = textureIds[1] = -1;
        texturesLoaded = false;
    }

    /** Draws the mesh with the renderer's program: the front face, then the back face. */
    void onDrawFrame(int positionHandle, int texHandle, int colorHandle, int reverseHandle) {
        // Textures load here, on the GL thread, when marked or when the page's bitmaps changed.
        if (!texturesLoaded || page.takeChanged()) {
            loadTextures();
        }
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texHandle);
        GLES20.glVertexAttribPointer(texHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glUniform3fv(colorHandle, 1, page.getColorScale(), 0);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // Face 0 culls back-facing triangles to draw the front; face 1 culls front-facing ones to
        // draw the back. A face without texture is skipped.
        for (int face = 0; face < 2; face++) {
            if (textureIds[face] < 0) {
                continue;
            }
            GLES20.glCullFace(face == 0 ? GLES20.GL_BACK : GLES20.GL_FRONT);
            GLES20.glUniform1i(reverseHandle, face == 1 && backReverse == 1 ? 1 : 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[face]);
            // Vertex count: three floats per vertex.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertices.length / 3);
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    private void loadTextures() {
        final Bitmap[] bitmaps = { page.getFront(), page.getBack() };
        for (int face = 0; face < 2; face++) {
            // An id is kept across loads; only a face without one gets a new texture.
            if (textureIds[face] < 0) {
                final int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                textureIds[face] = ids[0];
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[face]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // A missing or recycled bitmap cannot be uploaded: the texture is freed and the face
            // marked -1, so the draw skips it.
            if (bitmaps[face] != null && !bitmaps[face].isRecycled()) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmaps[face], 0);
            } else {
                GLES20.glDeleteTextures(1, textureIds, face);
                textureIds[face] = -1;
            }
        }
        texturesLoaded = true;
    }
}
