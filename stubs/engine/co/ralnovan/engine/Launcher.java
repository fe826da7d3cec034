/** Part of the stand-in for the native MediaPainter library: starts the app as Android does (mvn test -Dtest=Launcher). */
package co.ralnovan.engine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.MainApplication;
import co.ralnovan.chameleon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A run, not a test (its name is outside surefire's default pattern). Robolectric creates
 * MainApplication from the manifest and takes MainActivity through create, start and resume; the
 * main looper is then idled so the stand-in's boot finishes. Prints the boot, whether
 * mediaPainterInitComplete ran and the registered delegates, and saves the window to
 * target/screenshot.png (Robolectric's default graphics mode, which runs on Arm and x86 alike).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws IOException {
        NativeEngine.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        for (NativeCall call : NativeEngine.standIn(MediaPainterStandIn.class).sent) {
            System.out.println("boot: " + call);
        }

        ProgressBar progress = activity.findViewById(R.id.splashProgressBar);
        View splash = (View) progress.getParent();
        System.out.println("mediaPainterInitComplete ran: " + MainApplication.getInstance().startupComplete
                + " (splash progress " + progress.getProgress() + ", splash "
                + (splash.getVisibility() == View.VISIBLE ? "visible" : "hidden") + ")");

        for (Map.Entry<Class<?>, Object> entry : NativeEngine.delegates().entrySet()) {
            System.out.println("delegate: " + entry.getKey().getSimpleName() + " -> "
                    + entry.getValue().getClass().getName());
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
