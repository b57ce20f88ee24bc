/*
 * Assigns four-entry mPoles {2, 1, 2, 1}, four mZeros values and a small mGain to an ECGFilter
 * once its constructor has run; the no-argument form passes null.
 */
package com.cydadex.electrosmart.data.filters.filter600Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP2 extends ECGFilter {

    public FilterHP2(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1, 2, 1};
        mZeros=new double[]{-1.998065806, 0.9980669018, -1.999197735, 0.9991988309};
        mGain=7.505859547e-14;
    }

    public FilterHP2() {
        this(null);
    }
}
