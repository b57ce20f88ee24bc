/*
 * Runs samples through a chain of two-coefficient sections that share one state array. mZeros,
 * mPoles and mGain are never assigned here, so a subclass must fill them before apply is called.
 */
package com.cydadex.electrosmart.data.filters;

import java.io.Serializable;

public abstract class ECGFilter implements Serializable {


    protected double[] mZeros;
    protected double[] mPoles;
    protected double mGain;

    protected double[] mInitialValues = null;


    public ECGFilter(double[] initialValues) {
        mInitialValues = initialValues;
    }

    public ECGFilter() {
        this(null);
    }

    public double apply(double x1) {
        return apply(x1,null);
    }

    /**
     * Section i uses state s[i] and s[i+1]: y = x - mZeros[i]*s[i] - mZeros[i+1]*s[i+1], and its
     * output is y + mPoles[i]*s[i] + mPoles[i+1]*s[i+1]. The state then shifts and the output
     * feeds the next section. From zero state with input 1, the first section outputs 1. mZeros
     * needs an even length.
     */
    public double apply(double x1, double[] initialValues) {
        double x0 = 0.0f;
        int i = 0;
        double y = 0.0f;


        double[] iniVals = initialValues;


        // A passed array is adopted rather than copied, so later samples keep updating the
        // caller's array.
        if (iniVals != null) {
            mInitialValues = iniVals;
        }

        if (mInitialValues == null) {
            mInitialValues = new double[mZeros.length];
        }

        while (i < mZeros.length){
            y = x1 - mZeros[i] * mInitialValues[i]
                    - mZeros[i + 1] * mInitialValues[i + 1];
            x0 = y + mPoles[i] * mInitialValues[i]
                    + mPoles[i + 1] * mInitialValues[i + 1];
            mInitialValues[i+1] = mInitialValues[i];
            mInitialValues[i] = y;
            x1 = x0;
            i += 2;
        }

        return x0 * mGain;
    }

    public double[] getInitialValues() {
        return mInitialValues;
    }

    public void setInitialValues(double[] values) {
        if (values != null) {
            mInitialValues = values;
        } else {
            mInitialValues = new double[mZeros.length];
        }
    }
}
