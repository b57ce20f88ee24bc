/*
 * Sets two-entry mPoles and mZeros and mGain on an ECGFilter after super(initialValues) returns;
 * the no-argument constructor forwards null as the initial values.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP2 extends ECGFilter {

    public FilterLP2(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1};
        mZeros=new double[]{-0.6710290908, 0.2523246263};
        mGain=1.453238839e-1;
    }

    public FilterLP2() {
        this(null);
    }
}
