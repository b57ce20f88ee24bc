/*
 * Gives ECGFilter four-entry mPoles repeating 2 and 1, four-entry mZeros and a gain; the
 * no-argument constructor passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP1 extends ECGFilter {

    public FilterHP1(double[] initialValues) {
        super(initialValues);

        this.mPoles = new double[4];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;
        mPoles[2] = 2.0;
        mPoles[3] = 1.0;

        mZeros = new double[4];
        mZeros[0] = -1.998065806;
        mZeros[1] = 0.9980669018;
        mZeros[2] = -1.999197735;
        mZeros[3] = 0.9991988309;

        // Equals (1 + mZeros[0] + mZeros[1]) × (1 + mZeros[2] + mZeros[3]) / 16, about 1.0958e-6 ×
        // 1.0959e-6 / 16 ≈ 7.51e-14.
        mGain = 7.505859547e-14;
    }

    public FilterHP1() {
        this(null);
    }

}
