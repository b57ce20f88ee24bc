/*
 * Gives an ECGFilter four-entry mPoles and mZeros plus mGain, all set after super(initialValues)
 * so the superclass constructor never sees them; the no-argument form passes null.
 */
package com.cydadex.electrosmart.data.filters.filter600Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP4 extends ECGFilter {

    public FilterHP4(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1, 2, 1};
        mZeros=new double[]{-1.98072746, 0.9808360706, -1.99190801, 0.9920172334};
        mGain=7.414266415e-10;
    }

    public FilterHP4() {
        this(null);
    }
}
