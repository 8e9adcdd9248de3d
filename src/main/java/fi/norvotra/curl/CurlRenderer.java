/*
 * Renders the curl meshes on the GL thread while the view's thread adds, removes and queries
 * meshes and page rectangles; that shared state is guarded by the renderer's lock.
 * onSurfaceCreated links the shader program, onSurfaceChanged sets the view rectangle, page
 * rectangles and projection from the surface size, and onDrawFrame lets the observer move the
 * meshes before drawing a snapshot of the mesh list. Until the first onSurfaceChanged the view
 * size is zero, so translate leaves points unchanged.
 */
package fi.norvotra.curl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the curl view's meshes. Its coordinates are those of the curl: the view is 2 high (top 1,
 * bottom -1) and as wide as its aspect gives, centred on 0. One page fills the view (the page
 * beside it lies just outside); two pages share it, left and right of the middle.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {
    /** Hears the renderer on its thread. */
    public interface Observer {
        /**
         * Called first in each frame, before the screen is cleared, so the observer can curl or
         * move meshes for the frame being drawn.
         */
        void onDrawFrame();

        void afterDrawFrame();

        /**
         * Gets the surface size in pixels, after the page rectangles for it are set and before
         * onSurfaceChanged.
         */
        void onPageSizeChanged(int width, int height);

        void onSurfaceChanged();

        void onSurfaceCreated();
    }

    /** 0: one page, shown as the left page (right to left); 1: one page, the right page; 2: two pages. */
    public static final int SHOW_ONE_PAGE_LEFT = 0;
    public static final int SHOW_ONE_PAGE_RIGHT = 1;
    public static final int SHOW_TWO_PAGES = 2;
    public static final int PAGE_LEFT = 1;
    public static final int PAGE_RIGHT = 2;

    /**
     * The vertex shader turns the curl height z into depth -0.1·z for the orthographic matrix,
     * whose depth range is -10 to 10.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMatrix;attribute vec3 aPosition;attribute vec2 aTex;"
            + "varying vec2 vTex;void main(){vTex=aTex;gl_Position=uMatrix*vec4(aPosition.xy,-aPosition.z*0.1,1.0);}";
    /**
     * Where uReverse is 1 the texture is read mirrored left to right (x becomes 1 - x); the colour
     * is scaled by uColor and the alpha kept.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;uniform sampler2D uTexture;uniform vec3 uColor;"
            + "uniform int uReverse;varying vec2 vTex;void main(){vec2 t=uReverse==1?vec2(1.0-vTex.x,vTex.y):vTex;"
            + "vec4 c=texture2D(uTexture,t);gl_FragColor=vec4(c.rgb*uColor,c.a);}";

    private final Observer observer;
    private final ArrayList<CurlMesh> meshes = new ArrayList<>();
    private final RectF viewRect = new RectF();
    private final RectF leftRect = new RectF();
    private final RectF rightRect = new RectF();
    private int viewMode = SHOW_ONE_PAGE_RIGHT;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int program = 0;
    private final float[] matrix = new float[16];

    public CurlRenderer(Observer observer) {
        this.observer = observer;
    }

    public synchronized void addCurlMesh(CurlMesh mesh) {
        if (mesh != null && !meshes.contains(mesh)) {
            meshes.add(mesh);
        }
    }

    public synchronized void removeCurlMesh(CurlMesh mesh) {
        meshes.remove(mesh);
    }

    /** Takes a mesh out for good (its quality changes). */
    public synchronized void destroyCurlMesh(CurlMesh mesh) {
        if (mesh != null) {
            meshes.remove(mesh);
            // Forgetting the texture ids makes the mesh generate new textures on its next draw if
            // it is added again.
            mesh.resetTextures();
        }
    }

    /** The rectangle of the left (PAGE_LEFT) or right (PAGE_RIGHT) page. */
    public synchronized RectF getPageRect(int page) {
        return new RectF(page == PAGE_LEFT ? leftRect : rightRect);
    }

    public synchronized void setViewMode(int mode) {
        viewMode = mode;
        updatePageRects();
    }

    /** Turns a point of the view (pixels) into the renderer's coordinates, in place. */
    public synchronized void translate(PointF point) {
        // Before the first surface size the point is left unchanged rather than divided by zero.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Example: an 800×400 surface gives viewRect (-2, 1, 2, -1); pixel (400, 100) becomes x =
        // -2 + 4·400/800 = 0 and y = 1 - 2·100/400 = 0.5, y growing upward.
        point.x = viewRect.left + viewRect.width() * point.x / viewWidth;
        point.y = viewRect.top - (viewRect.top - viewRect.bottom) * point.y / viewHeight;
    }

    private void updatePageRects() {
        final float width = viewRect.width();
        // Any view mode other than SHOW_TWO_PAGES or SHOW_ONE_PAGE_LEFT is laid out as one right
        // page.
        if (viewMode == SHOW_TWO_PAGES) {
            leftRect.set(viewRect.left, viewRect.top, viewRect.centerX(), viewRect.bottom);
            rightRect.set(viewRect.centerX(), viewRect.top, viewRect.right, viewRect.bottom);
        } else if (viewMode == SHOW_ONE_PAGE_LEFT) {
            leftRect.set(viewRect);
            // The other page lies one view width beside the shown one, off screen: with viewRect
            // -2..2, the right page spans 2..6.
            rightRect.set(viewRect.left + width, viewRect.top, viewRect.right + width, viewRect.bottom);
        } else {
            rightRect.set(viewRect);
            leftRect.set(viewRect.left - width, viewRect.top, viewRect.right - width, viewRect.bottom);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        observer.onSurfaceCreated();
    }

    private static int compile(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        synchronized (this) {
            viewWidth = width;
            viewHeight = height;
            // A zero height takes ratio 1 so the division can't fail; width 800 and height 400
            // give ratio 2 and a view from -2 to 2.
            final float ratio = height == 0 ? 1f : (float) width / height;
            viewRect.set(-ratio, 1f, ratio, -1f);
            updatePageRects();
            android.opengl.Matrix.orthoM(matrix, 0, -ratio, ratio, -1f, 1f, -10f, 10f);
        }
        observer.onPageSizeChanged(width, height);
        observer.onSurfaceChanged();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        observer.onDrawFrame();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        final int position = GLES20.glGetAttribLocation(program, "aPosition");
        final int tex = GLES20.glGetAttribLocation(program, "aTex");
        final int color = GLES20.glGetUniformLocation(program, "uColor");
        final int reverse = GLES20.glGetUniformLocation(program, "uReverse");
        final ArrayList<CurlMesh> drawn;
        // The list is copied under the lock so meshes added or removed on another thread during
        // the frame don't disturb the loop; such changes show from the next frame.
        synchronized (this) {
            drawn = new ArrayList<>(meshes);
        }
        for (CurlMesh mesh : drawn) {
            mesh.onDrawFrame(position, tex, color, reverse);
        }
        observer.afterDrawFrame();
    }
}
