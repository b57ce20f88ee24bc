/*
 * Gives ECGFilter mPoles {2, 1}, a two-entry mZeros and a gain; the no-argument constructor passes
 * null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter296Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP1 extends ECGFilter {

    public FilterLP1(double[] initialValues) {

        // The coefficient fields are assigned only after super(initialValues) returns, so the
        // superclass constructor runs before they are set.
        super(initialValues);

        mPoles = new double[2];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;

        mZeros = new double[2];
        mZeros[0] = 0.6545160412;
        mZeros[1] = 0.2483443617;

        // mGain = (1 + mZeros[0] + mZeros[1]) / 4, here (1 + 0.6545 + 0.2483) / 4 = 0.4757.
        mGain = 0.4757151007;

    }

    public FilterLP1() {
        this(null);
    }

}
