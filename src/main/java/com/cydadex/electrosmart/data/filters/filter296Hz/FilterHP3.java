/*
 * Gives ECGFilter four-entry mPoles repeating 2 and 1, four-entry mZeros and a gain; the
 * no-argument constructor passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter296Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP3 extends ECGFilter {

    public FilterHP3(double[] initialValues) {
        super(initialValues);

        this.mPoles = new double[4];
        mPoles[0] = 2.0;
        mPoles[1] = 1.0;
        mPoles[2] = 2.0;
        mPoles[3] = 1.0;

        mZeros = new double[4];
        mZeros[0] = -1.988261884;
        mZeros[1] = 0.9883021994;
        mZeros[2] = -1.9950975;
        mZeros[3] = 0.995137954;

        // Equals (1 + mZeros[0] + mZeros[1]) × (1 + mZeros[2] + mZeros[3]) / 16, about 4.0315e-5 ×
        // 4.0454e-5 / 16 ≈ 1.019e-10.
        mGain = 1.019318865e-10;
    }

    public FilterHP3() {
        this(null);
    }

}
