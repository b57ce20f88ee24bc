package com.cydadex.electrosmart.customDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cydadex.electrosmart.R;

/**
 * Asks whether to print with the QRS channel strip: yes prints with it (onAccept), no prints
 * without it (onRefuse), cancel prints nothing (onCancel).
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.print_title)
                .setMessage(R.string.print_qrs_channel)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener is set by the screen that shows the dialog; a dialog
                        // recreated by the system has none.
                        if (mListener != null) {
                            mListener.onAccept();
                        }
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onRefuse();
                        }
                    }
                })
                .setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onCancel();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel();
        }
    }
}
