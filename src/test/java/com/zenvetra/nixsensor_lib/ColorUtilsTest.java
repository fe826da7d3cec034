/*
 * Checks NixScannedColor's conversion of XYZ to Lab and sRGB under the D65 and D50 illuminants,
 * its clipping of XYZ to the white point, and ColorUtils.calibrateXYZ. A scan is built from XYZ
 * directly, with zero raw counts.
 */
package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scanned colours against standard CIE and sRGB values (D65 and D50, 2 degree observer). */
@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    private static NixScannedColor scanned(int illuminantId, double... xyz) {
        // The raw counts are all zero because these tests start from XYZ.
        return new NixScannedColor(new int[3], xyz, illuminantId);
    }

    @Test
    public void whiteOfTheScanIlluminantIsLab100AndSrgbWhite() {
        NixScannedColor d65 = scanned(Illuminant.ID_D65_2, 95.047, 100.0, 108.883);
        // Lab is relative to the illuminant's white, so that white itself gives L* 100, a* 0, b*
        // 0.
        assertArrayEquals(new double[] {100, 0, 0}, d65.toLabValue(), 1e-3);
        assertArrayEquals(new short[] {255, 255, 255}, d65.tosRgbValue());

        // D50 white is adapted to sRGB's D65 white.
        NixScannedColor d50 = scanned(Illuminant.ID_D50_2, 96.422, 100.0, 82.521);
        // The same result holds for the D50 white, because Lab is taken against D50 here.
        assertArrayEquals(new double[] {100, 0, 0}, d50.toLabValue(), 1e-3);
        assertArrayEquals(new short[] {255, 255, 255}, d50.tosRgbValue());
    }

    @Test
    public void knownColoursHaveTheirStandardLabAndSrgb() {
        NixScannedColor red = scanned(Illuminant.ID_D65_2, 41.2456, 21.2673, 1.9334);
        // The sRGB red primary's XYZ gives its published Lab, and it maps back to pure red.
        assertArrayEquals(new double[] {53.2408, 80.0925, 67.2032}, red.toLabValue(), 1e-3);
        assertArrayEquals(new short[] {255, 0, 0}, red.tosRgbValue());

        // 18.42 % luminance is L* 50, on the linear part of neither curve.
        NixScannedColor grey = scanned(Illuminant.ID_D65_2, 0.1842 * 95.047, 18.42, 0.1842 * 108.883);
        // 116 * cbrt(0.1842) - 16 ≈ 50.0016. For sRGB, 1.055 * 0.1842^(1/2.4) - 0.055 ≈ 0.466,
        // which times 255 is about 118.9 and rounds to 119.
        assertArrayEquals(new double[] {50.0016, 0, 0}, grey.toLabValue(), 1e-3);
        assertArrayEquals(new short[] {119, 119, 119}, grey.tosRgbValue());

        NixScannedColor black = scanned(Illuminant.ID_D65_2, 0, 0, 0);
        // Zero XYZ must give exactly zero Lab, with no NaN, hence the tight tolerance.
        assertArrayEquals(new double[] {0, 0, 0}, black.toLabValue(), 1e-9);
    }

    @Test
    public void xyzIsClippedBetweenZeroAndTheWhitePoint() {
        NixScannedColor color = scanned(Illuminant.ID_D65_2, 120.0, 40.0, -3.0);
        // X 120 is cut to the white's 95.047, Z -3 is raised to 0, and Y 40 stays as it is;
        // xyzColorData holds the clipped values.
        assertArrayEquals(new double[] {95.047, 40.0, 0.0}, color.xyzColorData, 1e-9);
    }

    @Test
    public void calibrationWeighsTheCountsWithLittleEndianFloatsAndAnOffset() {
        // The first matrix row is 0.5, 0.25, 0.125 plus an offset of 2.0, so X = 50 + 50 + 37.5 +
        // 2 = 139.5. The second row gives Y = 1 * 200 and the third gives Z = 0.5 * 300 = 150.
        double[] xyz = ColorUtils.calibrateXYZ(new int[] {100, 200, 300},
                floats(0.5f, 0.25f, 0.125f, 2.0f), floats(0, 1, 0), floats(0, 0, 0.5f));
        assertArrayEquals(new double[] {139.5, 200, 150}, xyz, 1e-9);
    }

    private static byte[] floats(float... values) {
        // Each float takes four bytes, least significant byte first.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }
}
