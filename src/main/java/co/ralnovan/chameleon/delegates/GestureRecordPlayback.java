/*
 * Backs the generated gesture record-and-playback layer with files in external storage. The
 * constructor registers with GestureRecordPlaybackInterface and initialises it. If read permission
 * is granted, it enables playback or recording according to whether the interface's playback or
 * record file already exists there. Reads return the whole file as text, or an empty string when
 * the file is missing or the read fails. saveRecordedGestures writes the interface's recorded
 * gestures to a new time-stamped file when recording is on.
 */
package co.ralnovan.chameleon.delegates;

import android.os.Environment;
import android.util.Log;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.generated.mediaPainter.GestureRecordPlaybackDelegate;
import co.ralnovan.generated.mediaPainter.GestureRecordPlaybackInterface;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class GestureRecordPlayback extends GestureRecordPlaybackDelegate {
    public static final String TAG = "GestureRecordPlayback";

    private GestureRecordPlaybackInterface mGestureRecordPlaybackInterface;
    /**
     * Both flags are set only in the constructor, so a file created later does not switch playback
     * or recording on for this object.
     */
    private boolean mPlaybackEnabled;
    private boolean mRecordingEnabled;

    WeakReference<IMediaPainterActivity> mMainActivity;

    public GestureRecordPlayback(IMediaPainterActivity mainActivity) {
        mMainActivity = new WeakReference<>(mainActivity);
        mGestureRecordPlaybackInterface  = GestureRecordPlaybackInterface.Register(this);
        mGestureRecordPlaybackInterface.Initialise();
        mPlaybackEnabled = false;
        mRecordingEnabled = false;
        // Check whether gesture record & playback files exist
        if (mMainActivity.get().getActivity().checkExternalStorageReadPermission()) {
            try {
                File playbackFile = new File(Environment.getExternalStorageDirectory(), mGestureRecordPlaybackInterface.getPlaybackFilename());
                if (playbackFile.exists()) {
                    mPlaybackEnabled = true;
                }
                File recordedFile = new File(Environment.getExternalStorageDirectory(), mGestureRecordPlaybackInterface.getRecordFilename());
                if (recordedFile.exists()) {
                    mRecordingEnabled = true;
                }
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG,"GestureRecordPlayback : error checking for gesture files");
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }
    public String getRecordedGestures() {
        return mGestureRecordPlaybackInterface.getRecordedGestures();

    }
    @Override
    public String getTimeToRecord() {
        // Any failure to open or read the file is logged, and the result stays an empty string.
        String timeToRecord = "";
        File recordedFile = new File(Environment.getExternalStorageDirectory(), this.mGestureRecordPlaybackInterface.getRecordFilename());
        if (recordedFile.exists()) {
            try (FileInputStream stream = new FileInputStream(recordedFile)) {
                timeToRecord = convertStreamToString(stream);
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG,"getTimeToRecord : failed to read file");
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return timeToRecord;
    }
    /**
     * Reads line by line in the platform default charset and appends "\n" after each line, so
     * "a\nb" with no final newline comes back as "a\nb\n" and "\r\n" endings become "\n".
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        // Closing the reader also closes the stream; the callers' try-with-resources then closes
        // it again, which has no further effect.
        reader.close();
        return sb.toString();
    }

    @Override
    public String getPlaybackGestures() {
        String playbackGestures = "";
        if (mMainActivity.get().getActivity().checkExternalStorageReadPermission() ) {
            try {
                File playbackFile = new File(
                        Environment.getExternalStorageDirectory(),
                        this.mGestureRecordPlaybackInterface.getPlaybackFilename());
                if (playbackFile.exists()) {
                    try (FileInputStream stream = new FileInputStream(playbackFile)) {
                        playbackGestures = convertStreamToString(stream);
                    }
                }
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG,"getPlaybackGestures : failed to read file");
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return playbackGestures;
    }
    @Override
    public String getRecordFilename(){
        return this.mGestureRecordPlaybackInterface.getRecordFilename();
    }
    @Override
    public String getPlaybackFilename() {
        return this.mGestureRecordPlaybackInterface.getPlaybackFilename();
    }

    @Override
    public boolean getPlaybackEnabled() {
        return mPlaybackEnabled;
    }

    @Override
    public boolean getRecordingEnabled() {
        return mRecordingEnabled;
    }

    /***
     * Save those gestures to external storage if the file for recording exists.
     */
    @Override
    public void saveRecordedGestures()
    {
        if(this.mRecordingEnabled)
        {
            String recorded = getRecordedGestures();
            // Empty recordings are skipped, so no empty files are written.
            if(!recorded.isEmpty())
            {
                Log.d(TAG,"************* saveRecordedGestures: Saving to External Storage");
                try {
                    // Prefixing the current time in milliseconds makes each save a fresh file
                    // rather than overwriting the record file; two saves in the same millisecond
                    // share a name, and the second overwrites the first.
                    File recordingFile = new File(Environment.getExternalStorageDirectory(),Long.toString(System.currentTimeMillis())+ getRecordFilename());
                    if (!recordingFile.exists()) {
                        recordingFile.createNewFile();
                    }
                    try (FileOutputStream stream = new FileOutputStream(recordingFile)) {
                        // getBytes encodes with the platform default charset, the same one
                        // convertStreamToString reads with.
                        stream.write(recorded.getBytes());
                    }
                } catch (Exception e) {
                    Crashlytics.log(Log.DEBUG, TAG,"saveRecordedGestures : Retrieve recorded gestures : Exception ");
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
    }
}
