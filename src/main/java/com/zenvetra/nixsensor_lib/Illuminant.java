/*
 * Maps the integer illuminant ids used in this library to XYZ white-point triples, which
 * NixScannedColor uses for clipping and for Lab and sRGB conversion. Each triple has Y = 1.0, so X
 * and Z are given relative to unit luminance. getIlluminantForId returns the shared static arrays
 * themselves rather than copies, so a caller that writes into one changes it for every later
 * lookup.
 */
package com.zenvetra.nixsensor_lib;

public class Illuminant {

    public static final int ID_A_2      = 0x00;
    public static final int ID_A_10     = 0x01;
    public static final int ID_C_2      = 0x02;
    public static final int ID_C_10     = 0x03;
    public static final int ID_D50_2    = 0x04;
    public static final int ID_D50_10   = 0x05;
    public static final int ID_D55_2    = 0x06;
    public static final int ID_D55_10   = 0x07;
    public static final int ID_D65_2    = 0x08;
    public static final int ID_D65_10   = 0x09;
    public static final int ID_D75_2    = 0x0A;
    public static final int ID_D75_10   = 0x0B;
    /**
     * Has no white point; getIlluminantForId gives the zero triple for it, as for any unlisted id.
     */
    public static final int ID_EMPTY    = 0xFFFF;

    // XYZ reference white points
    public static final double A_2[]      = { 1.0985,	    1.0000,	    0.35585 };
    /**
     * Index 0 is X, 1 is Y and 2 is Z, the same order in every array here.
     */
    public static final double A_10[]     = { 1.11144,    1.00000,    0.35200 };
    public static final double C_2[]      = { 0.98074,    1.00000,    1.18232 };
    public static final double C_10[]     = { 0.97285,    1.00000,    1.16145 };
    public static final double D50_2[]    = { 0.96422,    1.00000,    0.82521 };
    public static final double D50_10[]   = { 0.96720,    1.00000,    0.81427 };
    public static final double D55_2[]    = { 0.95682,    1.00000,    0.92149 };
    public static final double D55_10[]   = { 0.95799,    1.00000,    0.90926 };
    public static final double D65_2[]    = { 0.95047,    1.00000,    1.08883 };
    public static final double D65_10[]   = { 0.94811,    1.00000,    1.07304 };
    public static final double D75_2[]    = { 0.94972,    1.00000,    1.22638 };
    public static final double D75_10[]   = { 0.94416,    1.00000,    1.20641 };
    private static final double ZERO_XYZ[] = { 0.0, 0.0, 0.0 };

    /**
     * Ids 0x00 to 0x0B each map to exactly one array below.
     */
    public static double[] getIlluminantForId(int id)
    {
        switch (id)
        {
            case ID_A_2:    return A_2;
            case ID_A_10:   return A_10;
            case ID_C_2:    return C_2;
            case ID_C_10:   return C_10;
            case ID_D50_2:  return D50_2;
            case ID_D50_10: return D50_10;
            case ID_D55_2:  return D55_2;
            case ID_D55_10: return D55_10;
            case ID_D65_2:  return D65_2;
            case ID_D65_10: return D65_10;
            case ID_D75_2:  return D75_2;
            case ID_D75_10: return D75_10;
        }
        // Fallback for ID_EMPTY and every id outside 0x00 to 0x0B.
        return ZERO_XYZ;
    }
}
