/*
 * Gives ECGFilter mPoles {2, 1}, a two-entry mZeros and a gain; the no-argument constructor passes
 * null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP2 extends ECGFilter {

    public FilterLP2(double[] initialValues) {
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;

        mZeros = new double[2];
        mZeros[0] = 0.122741225;
        mZeros[1] = 0.1742373434;

        // Equals (1 + mZeros[0] + mZeros[1]) / 4 = (1 + 0.1227 + 0.1742) / 4 = 0.3242.
        mGain = 0.3242446421;
    }

    public FilterLP2() {
        this(null);
    }

}
