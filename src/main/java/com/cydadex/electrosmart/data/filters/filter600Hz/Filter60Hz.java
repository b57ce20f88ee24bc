/*
 * Configures an ECGFilter with two-entry mPoles and mZeros and an mGain equal to Filter50Hz's in
 * this package; the no-argument form passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter600Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class Filter60Hz extends ECGFilter {

    public Filter60Hz(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{-1.618105854, 1};
        mZeros=new double[]{-1.602997511, 0.9813258905};
        mGain=9.906629452e-1;
    }

    public Filter60Hz() {
        this(null);
    }
}
