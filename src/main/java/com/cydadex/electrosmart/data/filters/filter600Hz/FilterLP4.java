/*
 * Assigns two-entry mPoles {2, 1}, two mZeros values and mGain to an ECGFilter once its
 * constructor has run; the no-argument form passes null.
 */
package com.cydadex.electrosmart.data.filters.filter600Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP4 extends ECGFilter {

    public FilterLP4(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1};
        mZeros=new double[]{-1.489671524, 0.5956541946};
        mGain=2.649566777e-2;
    }

    public FilterLP4() {
        this(null);
    }
}
