/** Part of the stand-in for the native MediaPainter library: MediaPainter's native method. */
package co.ralnovan.engine;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registering this shadow also instruments MediaPainter, so its System.loadLibrary("MediaPainter")
 * is a no-op. InitailiseAssets keeps the asset manager it was given (read it back through
 * Shadow.extract(mediaPainter)); the stand-ins need nothing from it.
 */
@Implements(className = "co.ralnovan.chameleon.MediaPainter")
public class ShadowMediaPainter {
    public AssetManager assetManager;

    @Implementation
    protected void InitailiseAssets(AssetManager assetManager) {
        this.assetManager = assetManager;
    }
}
