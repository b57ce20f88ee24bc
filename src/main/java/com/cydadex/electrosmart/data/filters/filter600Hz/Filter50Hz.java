/*
 * Sets two-entry mPoles and mZeros arrays and mGain on an ECGFilter after its constructor takes
 * initialValues; the no-argument constructor passes null instead.
 */
package com.cydadex.electrosmart.data.filters.filter600Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class Filter50Hz extends ECGFilter {

    public Filter50Hz(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{-1.732127736, 1};
        mZeros=new double[]{-1.715954765, 0.9813258905};
        mGain=9.906629452e-1;
    }

    public Filter50Hz() {
        this(null);
    }
}
