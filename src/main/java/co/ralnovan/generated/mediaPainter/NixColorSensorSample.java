package co.ralnovan.generated.mediaPainter;

import java.util.ArrayList;

/**
 * One scanned colour, handed to NixColorSensorScan.onColourSample.
 */
public abstract class NixColorSensorSample {
    public abstract ArrayList<Float> getRgb();

    public abstract ArrayList<Double> getLab();
}
