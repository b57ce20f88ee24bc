/*
 * Gives ECGFilter mPoles {2, 1}, a two-entry mZeros and a gain; the no-argument constructor passes
 * null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP1 extends ECGFilter {

    public FilterLP1(double[] initialValues) {
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;

        mZeros = new double[2];
        mZeros[0] = 0.6202041029;
        mZeros[1] = 0.2404082058;

        // Equals (1 + mZeros[0] + mZeros[1]) / 4 = (1 + 0.6202 + 0.2404) / 4 = 0.4652.
        mGain = 0.4651530772;
    }

    public FilterLP1() {
        this(null);
    }

}
