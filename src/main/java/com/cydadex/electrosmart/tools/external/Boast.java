package com.cydadex.electrosmart.tools.external;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that replaces the one shown before it instead of queueing behind it.
 */
public class Boast {

    /**
     * The last Boast shown, cancelled when the next one shows.
     */
    private static volatile Boast sShown = null;

    private final Toast mToast;

    public Boast(Toast toast) {
        mToast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public void show() {
        Boast shown = sShown;
        if (shown != null)
            shown.cancel();
        mToast.show();
        sShown = this;
    }

    public void cancel() {
        mToast.cancel();
    }
}
