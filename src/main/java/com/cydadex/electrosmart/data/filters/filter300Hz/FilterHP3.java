/*
 * Gives ECGFilter four-entry mPoles repeating 2 and 1, four-entry mZeros and a gain; the
 * no-argument constructor passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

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
        mZeros[0] = -1.98072746;
        mZeros[1] = 0.9808360706;
        mZeros[2] = -1.99190801;
        mZeros[3] = 0.9920172334;

        // Equals (1 + mZeros[0] + mZeros[1]) × (1 + mZeros[2] + mZeros[3]) / 16, about 1.0861e-4 ×
        // 1.0922e-4 / 16 ≈ 7.41e-10.
        mGain = 7.414266415e-10;
    }

    public FilterHP3() {
        this(null);
    }

}
