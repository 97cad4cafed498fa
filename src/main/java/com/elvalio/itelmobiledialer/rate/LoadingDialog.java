package com.elvalio.itelmobiledialer.rate;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {

    /**
     * Not cancelable, so the caller must dismiss it when the work ends.
     */
    public LoadingDialog(Context context, String message) {
        super(context, THEME_HOLO_LIGHT);
        this.setCancelable(false);
        this.setMessage(message);
    }
}
