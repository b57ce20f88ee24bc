/*
 * Holds ECG filter choices: a 50/60 flag pair, HpValue, LpValue and an unset cascade. One
 * constructor fixes defaults; the other reads three stored ints from SharedPreferences under keys
 * from string resources.
 */
package com.cydadex.electrosmart.data.filters;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydadex.electrosmart.R;

import java.io.Serializable;

public class FiltersSettings implements Serializable {
    public boolean Iir50Checked;
    public boolean Iir60Checked;

    public int HpValue;
    public int LpValue;
    /**
     * Both constructors leave this null; nothing in this class builds it.
     */
    public ECGFiltersCascade FiltersCascade;


    public FiltersSettings() {
        Iir50Checked = true;
        Iir60Checked = false;

        HpValue = 1;
        LpValue = 1;

        FiltersCascade = null;
    }

    public FiltersSettings(Context context, SharedPreferences sharedPreferences) {
        Iir50Checked = true;
        Iir60Checked = false;

        HpValue = 1;
        LpValue = 1;

        FiltersCascade = null;

        // A missing key yields 3 for HpValue and LpValue, unlike the no-argument default of 1.
        int defaultHPFValue = 3;
        HpValue = sharedPreferences.getInt(context.getString(R.string.default_hp_filter), defaultHPFValue);
        int defaultLPFValue = 3;
        LpValue = sharedPreferences.getInt(context.getString(R.string.default_lp_filter), defaultLPFValue);

        int defaultIIRValue = 50;
        int iirFilterValue = sharedPreferences.getInt(context.getString(R.string.default_iir_filter), defaultIIRValue);
        // Any stored value other than 60 keeps the 50 selection, so 55 gives Iir50Checked true and
        // Iir60Checked false.
        if (iirFilterValue == 50)
            Iir50Checked = true;
        else if (iirFilterValue == 60) {
            Iir50Checked = false;
            Iir60Checked = true;
        }
        else
            Iir50Checked = true;
    }

    @Override
    public String toString() {

        String texto = "";
        // Only Iir50Checked is consulted, so the defaults print "50hz - BL=1 - MU=1".
        if (Iir50Checked)
            texto += "50hz";
        else
            texto += "60hz";

        texto += " - BL=" + HpValue + " - MU=" + LpValue;

        return texto;
    }

}
