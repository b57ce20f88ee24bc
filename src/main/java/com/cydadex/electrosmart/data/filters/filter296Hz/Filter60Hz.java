/*
 * Same layout as Filter50Hz in this package: mZeros[1] and mGain are shared, and only the first
 * entry of each array differs.
 */
package com.cydadex.electrosmart.data.filters.filter296Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class Filter60Hz extends ECGFilter {

    public Filter60Hz(double[] initialValues) {
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = -0.5857524314;
        mPoles[1] = 1.0;
        mZeros = new double[2];
        mZeros[0] = -0.5747705186;
        mZeros[1] = 0.9625032276;
        // mZeros[0] is mPoles[0] times this gain: -0.58575 × 0.98125 ≈ -0.57477.
        mGain = 0.9812516138;
    }

    public Filter60Hz() {
        this(null);
    }


}
