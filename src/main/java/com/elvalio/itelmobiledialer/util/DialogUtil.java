package com.elvalio.itelmobiledialer.util;

import android.app.Dialog;

/**
 * Dialog helpers the screens share.
 */
public class DialogUtil {

    /** Closes the dialog if it is still showing. */
    public static void dismissDialog(Dialog dialog) {
        // A null dialog or one already closed is ignored, so calling twice does no harm.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
