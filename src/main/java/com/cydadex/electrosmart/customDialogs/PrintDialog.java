package com.cydadex.electrosmart.customDialogs;

import android.app.DialogFragment;

/**
 * Asks whether to print with the QRS channel. Only its members are here yet; the dialog comes
 * with the printing issue.
 */
public class PrintDialog extends DialogFragment {

    public interface PrintDialogListener {
        void onAccept();

        void onRefuse();

        void onCancel();
    }

    private PrintDialogListener mListener = null;

    public static PrintDialog newInstance() {
        return new PrintDialog();
    }

    public void setPrintDialogListener(PrintDialogListener listener) {
        mListener = listener;
    }
}
