/*
 * Gives ECGFilter four-entry mPoles repeating 2 and 1, four-entry mZeros and a gain; the
 * no-argument constructor passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter296Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP4 extends ECGFilter {

    public FilterHP4(double[] initialValues) {
        super(initialValues);

        this.mPoles = new double[4];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;
        mPoles[2] = 2.0;
        mPoles[3] = 1.0;

        mZeros = new double[4];
        mZeros[0] = -1.980468072;
        mZeros[1] = 0.9805796228;
        mZeros[2] = -1.991797609;
        mZeros[3] = 0.9919097985;

        // Equals (1 + mZeros[0] + mZeros[1]) × (1 + mZeros[2] + mZeros[3]) / 16, about 1.1155e-4 ×
        // 1.1219e-4 / 16 ≈ 7.82e-10.
        mGain = 7.821796153e-10;
    }

    public FilterHP4() {
        this(null);
    }

}
