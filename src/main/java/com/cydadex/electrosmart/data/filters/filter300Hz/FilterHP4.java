/*
 * Gives ECGFilter four-entry mPoles repeating 2 and 1, four-entry mZeros and a gain; the
 * no-argument constructor passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter300Hz;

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
        mZeros[0] = -1.961607647;
        mZeros[1] = 0.9620379539;
        mZeros[2] = -1.983663657;
        mZeros[3] = 0.984098803;

        // Equals (1 + mZeros[0] + mZeros[1]) × (1 + mZeros[2] + mZeros[3]) / 16, about 4.3031e-4 ×
        // 4.3515e-4 / 16 ≈ 1.170e-8.
        mGain = 1.170289825e-08;
    }

    public FilterHP4() {
        this(null);
    }

}
