/*
 * Gives ECGFilter mPoles {2, 1}, a two-entry mZeros and a gain; the no-argument constructor passes
 * null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP4 extends ECGFilter {

    public FilterLP4(double[] initialValues) {
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;

        mZeros = new double[2];
        mZeros[0] = -1.008921624;
        mZeros[1] = 0.3576379588;

        // Equals (1 + mZeros[0] + mZeros[1]) / 4 = (1 − 1.0089 + 0.3576) / 4 = 0.0872.
        mGain = 0.08717908371;
    }

    public FilterLP4() {
        this(null);
    }

}
