/*
 * Gives an ECGFilter the same mPoles as the other LP classes, with its own mZeros and mGain; the
 * no-argument constructor passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP3 extends ECGFilter {

    public FilterLP3(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1};
        mZeros=new double[]{-1.142980503, 0.4128015981};
        mGain=6.745527389e-2;
    }

    public FilterLP3() {
        this(null);
    }
}
