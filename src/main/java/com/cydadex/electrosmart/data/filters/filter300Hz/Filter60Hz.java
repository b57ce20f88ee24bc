/*
 * Same layout as Filter50Hz in this package: mZeros[1] and mGain are shared, and only the first
 * entry of each array differs.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class Filter60Hz extends ECGFilter {

    public Filter60Hz(double[] initialValues) {
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = -0.6181438005;
        mPoles[1] = 1.0;
        mZeros = new double[2];
        mZeros[0] = -0.6067063015;
        mZeros[1] = 0.962994051;
        // mZeros[0] is mPoles[0] times this gain: -0.61814 × 0.98150 ≈ -0.60671.
        mGain = 0.9814970255;
    }

    public Filter60Hz() {
        this(null);
    }


}
