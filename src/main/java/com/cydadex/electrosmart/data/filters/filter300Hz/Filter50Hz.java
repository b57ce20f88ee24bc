/*
 * Sets two-entry mPoles and mZeros and a gain on ECGFilter; the no-argument constructor passes
 * null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class Filter50Hz extends ECGFilter {

    public Filter50Hz(double[] initialValues) {
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = -1.000177679;
        mPoles[1] = 1.0;
        mZeros = new double[2];
        mZeros[0] = -0.9816714171;
        mZeros[1] = 0.962994051;
        // Equals (1 + mZeros[1]) / 2 = (1 + 0.9630) / 2 = 0.9815, and mZeros[0] is mPoles[0] times
        // this gain.
        mGain = 0.9814970255;

    }

    public Filter50Hz() {
        this(null);
    }


}
