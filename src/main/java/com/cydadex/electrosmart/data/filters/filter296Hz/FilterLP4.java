/*
 * Gives ECGFilter mPoles {2, 1}, a two-entry mZeros and a gain; the no-argument constructor passes
 * null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter296Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP4 extends ECGFilter {

    public FilterLP4(double[] initialValues) {
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;

        mZeros = new double[2];
        mZeros[0] = -0.9963684345;
        mZeros[1] = 0.3528789331;

        // Equals (1 + mZeros[0] + mZeros[1]) / 4 = (1 − 0.9964 + 0.3529) / 4 = 0.0891.
        mGain = 0.08912762466;
    }

    public FilterLP4() {
        this(null);
    }

}
