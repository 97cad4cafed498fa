package com.elvalio.itelmobiledialer.rate;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;

public class LoadingDialog extends ProgressDialog {

    /**
     * Not cancelable, so the caller must dismiss it when the work ends.
     */
    public LoadingDialog(Context context, String message) {
        super(context, THEME_HOLO_LIGHT);
        this.setCancelable(false);
        this.setMessage(message);
    }

    /**
     * The form the signup screens use; they pass the display size, which the dialog does not need.
     */
    public LoadingDialog(Context context, String message, Point displaySize) {
        this(context, message);
    }
}
