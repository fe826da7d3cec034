/*
 * Registers a photo delegate with the generated interface on construction. Photo selection is
 * handed to the current activity through a weak reference, and resizing is done only for JPEG
 * files through CameraUtils.
 */
package co.ralnovan.chameleon.delegates;

import android.util.Log;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.video.CameraUtils;
import co.ralnovan.generated.mediaPainter.PhotoDelegate;
import co.ralnovan.generated.mediaPainter.PhotoHandler;
import co.ralnovan.generated.mediaPainter.PhotoInterface;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

public class Photo extends PhotoDelegate {
  private static final String TAG = "++ PhotoDelegate";

  private WeakReference<MainActivity> activity;

  private static PhotoHandler savedHandler;

  public Photo(IMediaPainterActivity ctx) {
    activity = new WeakReference<>(ctx.getActivity());
    PhotoInterface.Register(this);
  }

  public void terminate() {
    PhotoInterface.Release();
  }

  public void updateActivity(IMediaPainterActivity ctx) {
    Crashlytics.log(Log.DEBUG, TAG, "updateActivity : updateActivity called");
    activity = new WeakReference<>(ctx.getActivity());
  }

  @Override
  public void selectPhoto(PhotoHandler handler) {
    Crashlytics.log(Log.DEBUG, TAG, "selectPhoto : selectPhoto called");
    // The activity behind the weak reference must still exist here; updateActivity keeps it
    // pointing at the current one.
    activity.get().selectPhoto(handler);
  }

  @Override
  public boolean resizePhoto(String inputPath, String targetPath) {
    // The extension is everything after the last dot and is compared case-sensitively; for
    // example, "a.JPG" gives "JPG" and returns false, and a path with no dot uses the whole path.
    String extension = inputPath.substring(inputPath.lastIndexOf(".") + 1, inputPath.length());

    if (extension.equals("jpg") || extension.equals("jpeg")) {
      return CameraUtils.resizeJpegWithExif(inputPath, targetPath);
    }

    return false;
  }
}
