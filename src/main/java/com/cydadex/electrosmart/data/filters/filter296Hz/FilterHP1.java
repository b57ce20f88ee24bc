/*
 * Gives ECGFilter four-entry mPoles repeating 2 and 1, four-entry mZeros and a gain; the
 * no-argument constructor passes null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter296Hz;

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
        mZeros[0] = -1.998039679;
        mZeros[1] = 0.9980408045;
        mZeros[2] = -1.999186883;
        mZeros[3] = 0.9991880087;

        // Equals (1 + mZeros[0] + mZeros[1]) × (1 + mZeros[2] + mZeros[3]) / 16, about 1.1255e-6 ×
        // 1.1257e-6 / 16 ≈ 7.92e-14.
        mGain = 7.919733768e-14;
    }

    public FilterHP1() {
        this(null);
    }

}
