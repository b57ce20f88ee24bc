package com.cydadex.electrosmart.data.filters.filter600Hz;

import com.cydadex.electrosmart.data.filters.ECGFilter;

public class FilterLP1 extends ECGFilter {

    public FilterLP1(double[] initialValues) {
        super(initialValues);

        // mPoles matches every LP class in all four packages; only mZeros and mGain vary.
        mPoles=new double[]{2, 1};
        mZeros=new double[]{-0.6202041029, 0.2404082058};
        mGain=1.550510257e-1;
    }

    public FilterLP1() {
        this(null);
    }
}
