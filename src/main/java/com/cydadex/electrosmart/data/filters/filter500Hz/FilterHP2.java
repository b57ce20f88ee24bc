/*
 * Assigns four-entry mPoles {2, 1, 2, 1}, four mZeros values and a small mGain to an ECGFilter
 * once its constructor has run; the no-argument form passes null.
 */
package com.cydadex.electrosmart.data.filters.filter500Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterHP2 extends ECGFilter {

    public FilterHP2(double[] initialValues) {
        super(initialValues);

        mPoles=new double[]{2, 1, 2, 1};
        mZeros=new double[]{-1.997679153, 0.9976807307, -1.999037096, 0.9990386742};
        mGain=1.555989437e-13;
    }

    public FilterHP2() {
        this(null);
    }
}
