package com.zenvetra.nixsensor_lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Colour conversions for scanned colours. XYZ values are on the 0..100 scale, and a white point is
 * an Illuminant array normalised to Y = 1, so the reference white of a conversion is 100 times it.
 */
public class ColorUtils {

    /**
     * D65 (2 degree observer), the white point of sRGB.
     */
    private static final double[] SRGB_WHITE = Illuminant.D65_2;

    /**
     * Turns raw sensor counts (R, G, B) into XYZ with a calibration: each coefficient array holds
     * little-endian 32-bit floats, the weights of R, G and B for that XYZ component, and an
     * optional fourth float added as an offset. The result is 100 times the 0..100 scale.
     */
    public static double[] calibrateXYZ(int[] rgb, byte[] coefficientsX, byte[] coefficientsY, byte[] coefficientsZ) {
        return new double[] {
                applyCoefficients(rgb, coefficientsX),
                applyCoefficients(rgb, coefficientsY),
                applyCoefficients(rgb, coefficientsZ)
        };
    }

    private static double applyCoefficients(int[] rgb, byte[] coefficients) {
        ByteBuffer buffer = ByteBuffer.wrap(coefficients).order(ByteOrder.LITTLE_ENDIAN);
        double value = 0.0;
        for (int channel = 0; channel < 3; channel++) {
            value += buffer.getFloat() * rgb[channel];
        }
        if (buffer.remaining() >= 4) {
            value += buffer.getFloat();
        }
        return value;
    }

    /**
     * Keeps each component between 0 and the reference white's component, as no reflecting
     * surface is brighter than the white.
     */
    public static double[] clipXyz(double[] xyz, double[] whitePoint) {
        double[] clipped = new double[3];
        for (int i = 0; i < 3; i++) {
            clipped[i] = Math.max(0.0, Math.min(xyz[i], 100.0 * whitePoint[i]));
        }
        return clipped;
    }

    /**
     * CIE 1976 L*a*b* relative to the white point.
     */
    public static double[] xyzToLab(double[] xyz, double[] whitePoint) {
        double fx = labF(xyz[0] / (100.0 * whitePoint[0]));
        double fy = labF(xyz[1] / (100.0 * whitePoint[1]));
        double fz = labF(xyz[2] / (100.0 * whitePoint[2]));
        return new double[] { 116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz) };
    }

    private static double labF(double t) {
        final double delta = 6.0 / 29.0;
        return t > delta * delta * delta ? Math.cbrt(t) : t / (3.0 * delta * delta) + 4.0 / 29.0;
    }

    /**
     * sRGB, 0..255 per channel. The colour is first moved from the white point to sRGB's D65 by
     * scaling each component (von Kries in XYZ), then converted with the IEC 61966-2-1 matrix and
     * transfer curve; out-of-gamut channels are clamped.
     */
    public static short[] xyzTosRGB(double[] xyz, double[] whitePoint) {
        double x = xyz[0] / 100.0 * SRGB_WHITE[0] / whitePoint[0];
        double y = xyz[1] / 100.0 * SRGB_WHITE[1] / whitePoint[1];
        double z = xyz[2] / 100.0 * SRGB_WHITE[2] / whitePoint[2];
        double[] linear = {
                3.2404542 * x - 1.5371385 * y - 0.4985314 * z,
                -0.9692660 * x + 1.8760108 * y + 0.0415560 * z,
                0.0556434 * x - 0.2040259 * y + 1.0572252 * z
        };
        short[] srgb = new short[3];
        for (int i = 0; i < 3; i++) {
            double c = Math.max(0.0, Math.min(1.0, linear[i]));
            c = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
            srgb[i] = (short) Math.round(c * 255.0);
        }
        return srgb;
    }
}
