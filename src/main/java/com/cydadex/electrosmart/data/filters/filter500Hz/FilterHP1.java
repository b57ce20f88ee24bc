/*
 * Configures an ECGFilter with four-entry mPoles and mZeros arrays plus mGain, assigned after
 * super(initialValues) returns; the no-argument constructor supplies null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP1 extends ECGFilter {

    public FilterHP1(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1, 2, 1};
        mZeros=new double[]{-1.998839298, 0.9988396924, -1.999518827, 0.9995192214};
        mGain=9.732916986e-15;
    }

    public FilterHP1() {
        this(null);
    }
}
