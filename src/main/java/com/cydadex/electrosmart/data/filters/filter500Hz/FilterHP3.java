/*
 * Builds an ECGFilter whose four-entry mPoles match the other HP classes here, differing only in
 * mZeros and mGain; the no-argument constructor forwards null initial values.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP3 extends ECGFilter {

    public FilterHP3(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1, 2, 1};
        mZeros=new double[]{-1.988418017, 0.9884572678, -1.995163241, 0.9952026249};
        mGain=9.661396634e-11;
    }

    public FilterHP3() {
        this(null);
    }
}
