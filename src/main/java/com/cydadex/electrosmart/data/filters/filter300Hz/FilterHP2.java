/*
 * Gives ECGFilter four-entry mPoles repeating 2 and 1, four-entry mZeros and a gain; the
 * no-argument constructor passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP2 extends ECGFilter {

    public FilterHP2(double[] initialValues) {
        super(initialValues);

        this.mPoles = new double[4];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;
        mPoles[2] = 2.0;
        mPoles[3] = 1.0;

        mZeros = new double[4];
        mZeros[0] = -1.996133161;
        mZeros[1] = 0.996137539;
        mZeros[2] = -1.998393921;
        mZeros[3] = 0.9983983043;

        // Equals (1 + mZeros[0] + mZeros[1]) × (1 + mZeros[2] + mZeros[3]) / 16, about 4.378e-6 ×
        // 4.3833e-6 / 16 ≈ 1.199e-12.
        mGain = 1.199296807e-12;
    }

    public FilterHP2() {
        this(null);
    }

}
