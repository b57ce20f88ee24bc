/*
 * Configures an ECGFilter with four-entry mPoles and mZeros arrays plus mGain, assigned after
 * super(initialValues) returns; the no-argument constructor supplies null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter600Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP1 extends ECGFilter {

    public FilterHP1(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1, 2, 1};
        mZeros=new double[]{-1.999032709, 0.9990329834, -1.999599061, 0.9995993351};
        mGain=4.694371321e-15;
    }

    public FilterHP1() {
        this(null);
    }
}
