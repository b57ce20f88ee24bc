/*
 * Configures an ECGFilter with two-entry mPoles {2, 1}, two mZeros values and mGain, assigned
 * after the superclass constructor; the no-argument form passes null.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP1 extends ECGFilter {

    public FilterLP1(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1};
        mZeros=new double[]{-0.3695273774, 0.1958157127};
        mGain=2.065720838e-1;
    }

    public FilterLP1() {
        this(null);
    }
}
