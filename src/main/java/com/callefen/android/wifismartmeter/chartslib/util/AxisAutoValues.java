package com.callefen.android.wifismartmeter.chartslib.util;

/**
 * Class representing the generated axis values and the number of decimals to be
 * displayed.
 *
 */
public class AxisAutoValues {

    /**
     * Starts as an empty array rather than null, so its length is zero before any values are set.
     */
    public float[] values = new float[]{};

    public int valuesNumber;

    public int decimals;

}
