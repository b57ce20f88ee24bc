/*
 * Sets fixed two-entry mPoles and mZeros arrays and mGain on an ECGFilter after its constructor
 * has taken initialValues; the no-argument constructor passes null instead.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class Filter50Hz extends ECGFilter {

    public Filter50Hz(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{-1.618137476, 1};
        mZeros=new double[]{-1.60004067, 0.9776325491};
        mGain=9.888162746e-1;
    }

    public Filter50Hz() {
        this(null);
    }
}
