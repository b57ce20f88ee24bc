/*
 * Picks LP, HP and IIR filter objects by filter number and sampling frequency (296, 300, 500 or
 * 600), taking the choice from preferences or from a FiltersSettings object, and runs each sample
 * through them. Each stage is one shared ECGFilter, so apply loads that channel's saved state
 * before filtering and stores it back afterwards, which keeps up to 8 channels independent. The
 * output is IIR(LP(x)) - HP(x), with any missing stage skipped. Installing a filter through the
 * per-rate setters replaces its stage's saved state with the array passed in.
 */
package com.cydadex.electrosmart.data.filters;

import android.content.SharedPreferences;

import com.cydadex.electrosmart.data.filters.filter296Hz.Filter50Hz;
import com.cydadex.electrosmart.data.filters.filter296Hz.Filter60Hz;
import com.cydadex.electrosmart.data.filters.filter296Hz.FilterHP1;
import com.cydadex.electrosmart.data.filters.filter296Hz.FilterHP2;
import com.cydadex.electrosmart.data.filters.filter296Hz.FilterHP3;
import com.cydadex.electrosmart.data.filters.filter296Hz.FilterHP4;
import com.cydadex.electrosmart.data.filters.filter296Hz.FilterLP1;
import com.cydadex.electrosmart.data.filters.filter296Hz.FilterLP2;
import com.cydadex.electrosmart.data.filters.filter296Hz.FilterLP3;
import com.cydadex.electrosmart.data.filters.filter296Hz.FilterLP4;

public class FiltersCascadeType1 extends ECGFiltersCascade {

    /**
     * One shared filter object per stage; null means the stage is off.
     */
    protected ECGFilter mLpFilter = null;
    protected ECGFilter mHpFilter = null;
    protected ECGFilter mIirFilter = null;
    /**
     * Per-channel state indexed [channel][state value], allocated lazily with 8 rows; a null row
     * means that channel starts from zero state on its next sample.
     */
    protected double[][] mLpInitialValues = null;
    protected double[][] mHpInitialValues = null;
    protected double[][] mIirInitialValues = null;


    /**
     * Reads filter numbers stored as strings under default_hp_filter, default_lp_filter and
     * default_iir_filter, each defaulting to "0". Integer.valueOf throws NumberFormatException on
     * non-numeric text. A value of 0 matches no filter number, so that stage stays off.
     */
    public static FiltersCascadeType1 getFiltersCascadeFromPreferences(
            SharedPreferences sharedPreferences, int samplingFrequency) {

        FiltersCascadeType1 filters = new FiltersCascadeType1();

        String HPdefaultValue = sharedPreferences.getString("default_hp_filter",
                "0");

        filters.setHpFilter(Integer.valueOf(HPdefaultValue), samplingFrequency);

        String LPdefaultValue = sharedPreferences.getString("default_lp_filter",
                "0");

        filters.setLpFilter(Integer.valueOf(LPdefaultValue), samplingFrequency);

        String iirDefaultValue = sharedPreferences.getString("default_iir_filter",
                "0");

        // Only a positive value adds an IIR stage: 60 picks a Filter60Hz, and any other positive
        // value, 50 included, picks a Filter50Hz.
        int iir = Integer.valueOf(iirDefaultValue);

        if (iir > 0) {
            filters.setIirFilter(iir, samplingFrequency);
        }

        return filters;
    }

    /**
     * Builds the same kind of cascade from FiltersSettings. When both IIR flags are set,
     * Iir50Checked wins; when neither is set, the IIR stage stays off.
     */
    public static FiltersCascadeType1 getFiltersCascadeFromSettings(FiltersSettings settings, int samplingFrequency) {
        FiltersCascadeType1 filters = new FiltersCascadeType1();

        filters.setHpFilter(settings.HpValue, samplingFrequency);
        filters.setLpFilter(settings.LpValue, samplingFrequency);

        if(settings.Iir50Checked)
        {
            filters.setIirFilter(50, samplingFrequency);
        }
        else if(settings.Iir60Checked)
        {
            filters.setIirFilter(60, samplingFrequency);
        }

        return filters;
    }

    @Override
    protected float apply(float sampleValue, int channel) {
        // With no stage set, the sample passes through unchanged.
        if (mLpFilter != null || mHpFilter != null || mIirFilter != null) {
            double value = 0.0d;

            double hpOutput = 0.0d;
            double lpBranch = 0.0d;

            // HP runs on the raw sample, not on the LP output; its result is subtracted at the
            // end.
            if (mHpFilter != null) {

                // Rows are created on demand; channel must be below 8, or indexing throws
                // ArrayIndexOutOfBoundsException.
                if (mHpInitialValues == null) {
                    mHpInitialValues = new double[8][];
                }

                // setInitialValues turns a null row into a fresh zero array, and apply mutates
                // that array; storing it back keeps this channel's state apart from the other
                // channels sharing the filter.
                mHpFilter.setInitialValues(mHpInitialValues[channel]);
                hpOutput = mHpFilter.apply(sampleValue);
                mHpInitialValues[channel] = mHpFilter.getInitialValues();

            }

            if (mLpFilter != null) {

                if (mLpInitialValues == null) {
                    mLpInitialValues = new double[8][];
                }

                mLpFilter.setInitialValues(mLpInitialValues[channel]);
                lpBranch = mLpFilter.apply(sampleValue);
                mLpInitialValues[channel] = mLpFilter.getInitialValues();
            } else {
                // Without LP, the raw sample feeds the IIR stage directly.
                lpBranch = sampleValue;
            }

            if (mIirFilter != null) {

                if (mIirInitialValues == null) {
                    mIirInitialValues = new double[8][];
                }

                mIirFilter.setInitialValues(mIirInitialValues[channel]);
                lpBranch = mIirFilter.apply(lpBranch);
                mIirInitialValues[channel] = mIirFilter.getInitialValues();
            }

            // Example: with only HP set, x = 2.0 and an HP output of 0.5 give 1.5. With LP and IIR
            // also set, the IIR output of LP(x) takes the place of x.
            value = lpBranch - hpOutput;

            return (float) value;
        } else {
            return sampleValue;
        }

    }


    /**
     * True when an LP or HP stage is set; the IIR stage is not checked here.
     */
    public boolean hasFiltersSet() {
        return mLpFilter != null || mHpFilter != null;
    }

    /**
     * Numbers 1 to 4 pick the filter296Hz LP filters; any other number keeps the current filter.
     * The state array is replaced in every case, so passing null restarts all channels from zero.
     */
    public void setLpFilter296(int filterNumber, double[][] initialValues) {
        switch (filterNumber) {
            case 1:
                mLpFilter = new FilterLP1();
                break;
            case 2:
                mLpFilter = new FilterLP2();
                break;
            case 3:
                mLpFilter = new FilterLP3();
                break;
            case 4:
                mLpFilter = new FilterLP4();
                break;

        }

        mLpInitialValues = initialValues;
    }

    /**
     * Same as setLpFilter296, using the filter300Hz classes.
     */
    public void setLpFilter300(int filterNumber, double[][] initialValues) {
        switch (filterNumber) {
            case 1:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter300Hz.FilterLP1();
                break;
            case 2:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter300Hz.FilterLP2();
                break;
            case 3:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter300Hz.FilterLP3();
                break;
            case 4:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter300Hz.FilterLP4();
                break;

        }

        mLpInitialValues = initialValues;
    }

    /**
     * Same as setLpFilter296, using the filter500Hz classes.
     */
    public void setLpFilter500(int filterNumber, double[][] initialValues) {
        switch (filterNumber) {
            case 1:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter500Hz.FilterLP1();
                break;
            case 2:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter500Hz.FilterLP2();
                break;
            case 3:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter500Hz.FilterLP3();
                break;
            case 4:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter500Hz.FilterLP4();
                break;

        }

        mLpInitialValues = initialValues;
    }

    /**
     * Same as setLpFilter296, using the filter600Hz classes.
     */
    public void setLpFilter600(int filterNumber, double[][] initialValues) {
        switch (filterNumber) {
            case 1:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter600Hz.FilterLP1();
                break;
            case 2:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter600Hz.FilterLP2();
                break;
            case 3:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter600Hz.FilterLP3();
                break;
            case 4:
                mLpFilter = new com.cydadex.electrosmart.data.filters.filter600Hz.FilterLP4();
                break;

        }

        mLpInitialValues = initialValues;
    }

    /**
     * Numbers 1 to 4 pick the filter296Hz HP filters; any other number keeps the current filter,
     * but the state array is still replaced.
     */
    public void setHpFilter296(int filterNumber, double[][] initialValues) {
        switch (filterNumber) {
            case 1:
                mHpFilter = new FilterHP1();
                break;
            case 2:
                mHpFilter = new FilterHP2();
                break;
            case 3:
                mHpFilter = new FilterHP3();
                break;
            case 4:
                mHpFilter = new FilterHP4();
                break;
        }

        mHpInitialValues = initialValues;
    }

    /**
     * Same as setHpFilter296, using the filter300Hz classes.
     */
    public void setHpFilter300(int filterNumber, double[][] initialValues) {
        switch (filterNumber) {
            case 1:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter300Hz.FilterHP1();
                break;
            case 2:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter300Hz.FilterHP2();
                break;
            case 3:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter300Hz.FilterHP3();
                break;
            case 4:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter300Hz.FilterHP4();
                break;
        }

        mHpInitialValues = initialValues;
    }

    /**
     * Same as setHpFilter296, using the filter500Hz classes.
     */
    public void setHpFilter500(int filterNumber, double[][] initialValues) {
        switch (filterNumber) {
            case 1:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter500Hz.FilterHP1();
                break;
            case 2:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter500Hz.FilterHP2();
                break;
            case 3:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter500Hz.FilterHP3();
                break;
            case 4:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter500Hz.FilterHP4();
                break;
        }

        mHpInitialValues = initialValues;
    }

    /**
     * Same as setHpFilter296, using the filter600Hz classes.
     */
    public void setHpFilter600(int filterNumber, double[][] initialValues) {
        switch (filterNumber) {
            case 1:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter600Hz.FilterHP1();
                break;
            case 2:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter600Hz.FilterHP2();
                break;
            case 3:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter600Hz.FilterHP3();
                break;
            case 4:
                mHpFilter = new com.cydadex.electrosmart.data.filters.filter600Hz.FilterHP4();
                break;
        }

        mHpInitialValues = initialValues;
    }

    /**
     * Installs any filter as the IIR stage; passing null values restarts every channel from zero
     * state on its next sample.
     */
    public void setIirFilter(ECGFilter filter, double[][] initialValues) {
        mIirFilter = filter;
        mIirInitialValues = initialValues;
    }

    public ECGFilter getLpFilter() {
        return mLpFilter;
    }

    /**
     * Dispatches on sampling frequency. Any rate other than 296, 300, 500 or 600 changes nothing,
     * not even the saved state. The variants receive null, so a newly picked filter starts every
     * channel from zero.
     */
    public void setLpFilter(int filterNumber, int samplingFrequency) {
        switch (samplingFrequency) {
            case 296:
                setLpFilter296(filterNumber, null);
                break;
            case 300:
                setLpFilter300(filterNumber, null);
                break;
            case 500:
                setLpFilter500(filterNumber, null);
                break;
            case 600:
                setLpFilter600(filterNumber, null);
                break;
        }
    }

    public ECGFilter getHpFilter() {
        return mHpFilter;
    }

    /**
     * Same dispatch for the HP stage, with the same handling of unsupported rates.
     */
    public void setHpFilter(int filterNumber, int samplingFrequency) {
        switch (samplingFrequency) {
            case 296:
                setHpFilter296(filterNumber, null);
                break;
            case 300:
                setHpFilter300(filterNumber, null);
                break;
            case 500:
                setHpFilter500(filterNumber, null);
                break;
            case 600:
                setHpFilter600(filterNumber, null);
                break;
        }
    }

    public ECGFilter getIirFilter() {
        return mIirFilter;
    }

    /**
     * 60 selects the Filter60Hz for the rate and any other value the Filter50Hz; an unsupported
     * rate leaves the stage and its state unchanged.
     */
    public void setIirFilter(int filter, int samplingFrequency) {
        if (filter == 60) {
            switch (samplingFrequency) {
                case 296:
                    setIirFilter(new Filter60Hz(), null);
                    break;
                case 300:
                    setIirFilter(new com.cydadex.electrosmart.data.filters.filter300Hz.Filter60Hz(), null);
                    break;
                case 500:
                    setIirFilter(new com.cydadex.electrosmart.data.filters.filter500Hz.Filter60Hz(), null);
                    break;
                case 600:
                    setIirFilter(new com.cydadex.electrosmart.data.filters.filter600Hz.Filter60Hz(), null);
                    break;
            }
        } else {
            switch (samplingFrequency) {
                case 296:
                    setIirFilter(new Filter50Hz(), null);
                    break;
                case 300:
                    setIirFilter(new com.cydadex.electrosmart.data.filters.filter300Hz.Filter50Hz(), null);
                    break;
                case 500:
                    setIirFilter(new com.cydadex.electrosmart.data.filters.filter500Hz.Filter50Hz(), null);
                    break;
                case 600:
                    setIirFilter(new com.cydadex.electrosmart.data.filters.filter600Hz.Filter50Hz(), null);
                    break;
            }
        }
    }

    /**
     * Turns the LP stage off and drops its per-channel state.
     */
    public void removeLpFilter() {
        mLpFilter = null;
        mLpInitialValues = null;
    }

    public void removeHpFilter() {
        mHpFilter = null;
        mHpInitialValues = null;
    }

    /**
     * Returns the filter that was installed, or null if there was none, and turns the IIR stage
     * off.
     */
    public ECGFilter removeIirFilter() {
        ECGFilter filter = mIirFilter;

        mIirFilter = null;
        return filter;
    }

    /**
     * Turns all three stages off, so apply then passes samples through unchanged.
     */
    public void clear() {
        mLpFilter = null;
        mLpInitialValues = null;

        mHpFilter = null;
        mHpInitialValues = null;

        mIirFilter = null;
    }

    /**
     * Keeps the filters but drops the LP and HP per-channel state, so each channel's next sample
     * starts those stages from zeros.
     */
    public void resetInitialValues() {
        mLpInitialValues = null;
        mHpInitialValues = null;
    }
}
