/** Stand-in for the device's GL surface (there is no GPU or EGL under Robolectric): runs a GLSurfaceView's renderer on the main looper. */
package co.ralnovan.engine;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the GL thread of a GLSurfaceView: no thread or EGL context is made. The surface counts as
 * created as soon as the renderer is set (onSurfaceCreated is posted), it gets its size when the
 * view is laid out (onSurfaceChanged), and queued events and requested frames run on the main
 * looper, in order, the events before a pending frame. The GL10 handed to the renderer draws
 * nothing and names itself in glGetString.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewStandIn extends ShadowSurfaceView {
    /** What glGetString answers for the vendor, renderer and version; there are no extensions. */
    public static final String GL_NAME = "GL surface stand-in";

    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                if (method.getName().equals("glGetString")) {
                    return ((Integer) args[0]) == GL10.GL_EXTENSIONS ? "" : GL_NAME;
                }
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
            });

    @RealObject
    private GLSurfaceView view;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private volatile boolean framePending;
    private final Runnable frame = () -> {
        framePending = false;
        renderer.onDrawFrame(GL);
    };
    private int width;
    private int height;

    /** The surface is created at once; its size follows the view's. */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        mainHandler.post(() -> renderer.onSurfaceCreated(GL, null));
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (v.getWidth() != width || v.getHeight() != height) {
                width = v.getWidth();
                height = v.getHeight();
                mainHandler.post(() -> {
                    renderer.onSurfaceChanged(GL, width, height);
                    requestRender();
                });
            }
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    /** As on the GL thread, queued events run before the pending frame. */
    @Implementation
    protected void queueEvent(Runnable event) {
        mainHandler.post(event);
        if (framePending) {
            mainHandler.removeCallbacks(frame);
            mainHandler.post(frame);
        }
    }

    /** Requests made while a frame is pending are served by that frame. */
    @Implementation
    protected void requestRender() {
        if (renderer != null && !framePending) {
            framePending = true;
            mainHandler.post(frame);
        }
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
