/** Part of the stand-in for the native MediaPainter library: the interface GestureRecordPlaybackInterface.Register returns. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.GestureRecordPlaybackInterface;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed file names; getRecordedGestures answers what a run put in recordedGestures ("" until then).
 * Initialise is counted.
 */
public class GestureRecordPlaybackStandIn extends GestureRecordPlaybackInterface {
    public static final String PLAYBACK_FILENAME = "gestures_playback.txt";
    public static final String RECORD_FILENAME = "gestures_record.txt";

    public volatile String recordedGestures = "";
    private final AtomicInteger initialiseCalls = new AtomicInteger();

    @Override
    public void Initialise() {
        initialiseCalls.incrementAndGet();
    }

    @Override
    public String getPlaybackFilename() {
        return PLAYBACK_FILENAME;
    }

    @Override
    public String getRecordFilename() {
        return RECORD_FILENAME;
    }

    @Override
    public String getRecordedGestures() {
        return recordedGestures;
    }

    public int getInitialiseCount() {
        return initialiseCalls.get();
    }
}
