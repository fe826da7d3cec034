package com.zenvetra.nixsensor_lib;

/**
 * A scanned color: raw sensor data and XYZ values relative to an illuminant.
 */
public class NixScannedColor
{
    public int[] rawColorData;

    /**
     * XYZ color values, clipped to the reference illuminant.
     */
    public double[] xyzColorData;
    public int illuminantId;

    public NixScannedColor(int[] rawData, double[] xyzColor, int illuminantId)
    {
        this.rawColorData = rawData;
        // Clipping happens once, here, against the white point of illuminantId, and the Lab and
        // sRGB conversions use that same white point.
        this.xyzColorData = ColorUtils.clipXyz(xyzColor, Illuminant.getIlluminantForId(illuminantId));

        this.illuminantId = illuminantId;
    }

    /**
     * @return Xyz reference values of currently used illuminant.
     */
    public double[] getReferenceIlluminantValues()
    {
        // Returns the shared array from Illuminant; do not modify it.
        return Illuminant.getIlluminantForId(this.illuminantId);
    }

    /**
     * Converts XYZ values to the L*a*b color values, relative to the reference illuminant.
     *
     * @return The LAB color values.
     */
    public double[] toLabValue()
    {
        return ColorUtils.xyzToLab(this.xyzColorData, getReferenceIlluminantValues() );
    }

    /**
     * @return The sRGB color values.
     */
    public short[] tosRgbValue()
    {
        return ColorUtils.xyzTosRGB(this.xyzColorData, getReferenceIlluminantValues() );
    }
}
