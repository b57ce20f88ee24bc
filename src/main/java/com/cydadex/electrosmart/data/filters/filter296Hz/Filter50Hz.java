/*
 * Sets two-entry mPoles and mZeros and a gain on ECGFilter; the no-argument constructor passes
 * null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter296Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class Filter50Hz extends ECGFilter {

    public Filter50Hz(double[] initialValues) {
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = -0.9755679104;
        mPoles[1] = 1.0;
        mZeros = new double[2];
        mZeros[0] = -0.9572775865;
        mZeros[1] = 0.9625032276;
        // Equals (1 + mZeros[1]) / 2 = (1 + 0.9625) / 2 = 0.98125, and mZeros[0] is mPoles[0]
        // times this gain.
        mGain = 0.9812516138;

    }

    public Filter50Hz() {
        this(null);
    }


}
