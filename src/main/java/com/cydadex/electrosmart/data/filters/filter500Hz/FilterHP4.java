/*
 * Gives an ECGFilter four-entry mPoles and mZeros plus mGain, all set after super(initialValues)
 * so the superclass constructor never sees them; the no-argument form passes null.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP4 extends ECGFilter {

    public FilterHP4(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1, 2, 1};
        mZeros=new double[]{-1.976891354, 0.9770474536, -1.990271242, 0.9904283975};
        mGain=1.533245521e-09;
    }

    public FilterHP4() {
        this(null);
    }
}
