/*
 * Builds an ECGFilter whose four-entry mPoles match the other HP classes here, differing only in
 * mZeros and mGain; the no-argument constructor forwards null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter600Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP3 extends ECGFilter {

    public FilterHP3(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1, 2, 1};
        mZeros=new double[]{-1.990344492, 0.9903717759, -1.99597322, 0.9960005805};
        mGain=4.665598887e-11;
    }

    public FilterHP3() {
        this(null);
    }
}
