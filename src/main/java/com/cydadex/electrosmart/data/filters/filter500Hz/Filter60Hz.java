/*
 * Configures an ECGFilter with two-entry mPoles and mZeros and an mGain equal to Filter50Hz's in
 * this package; the no-argument form passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class Filter60Hz extends ECGFilter {

    public Filter60Hz(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{-1.458030502, 1};
        mZeros=new double[]{-1.441724289, 0.9776325491};
        mGain=9.888162746e-1;
    }

    public Filter60Hz() {
        this(null);
    }
}
