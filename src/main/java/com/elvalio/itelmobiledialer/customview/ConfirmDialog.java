package com.elvalio.itelmobiledialer.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ivoipe.tikki.R;

/**
 * A dialog with a title bar (the title over a rule), the text and two buttons: yes (also the
 * single "ok" button) and no (the "cancel" button). The callers set the buttons' listeners. The
 * text always shows; the title and the rule under it can be hidden for a compact dialog.
 */
public class ConfirmDialog extends Dialog {

    private final TextView titleView;
    private final View ruleView;
    private final Button yesButton;
    private final Button noButton;

    public ConfirmDialog(Context context, String title, String message) {
        super(context);
        // This must come before setContentView, or the window throws because content has already
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        titleView = (TextView) findViewById(R.id.confirm_dialog_title);
        ruleView = findViewById(R.id.confirm_dialog_rule);
        TextView messageView = (TextView) findViewById(R.id.confirm_dialog_message);
        yesButton = (Button) findViewById(R.id.confirm_dialog_yes);
        noButton = (Button) findViewById(R.id.confirm_dialog_no);
        // A null title shows as empty text.
        titleView.setText(title);
        messageView.setText(message);
    }

    public void setButtonTexts(String yesText, String noText) {
        yesButton.setText(yesText);
        noButton.setText(noText);
    }

    public View getYesButton() {
        return yesButton;
    }

    public View getNoButton() {
        return noButton;
    }

    /**
     * The ok button is the yes button, so a single-button dialog uses this and hides no with
     * setCancelVisibility.
     */
    public View getOkButton() {
        return yesButton;
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setMessageVisibility(int visibility) {
        // Despite the name, this shows or hides only the rule under the title; the message text
        // stays visible.
        ruleView.setVisibility(visibility);
    }

    public void setOkVisibility(int visibility) {
        // This hides the yes button, which is also the ok button.
        yesButton.setVisibility(visibility);
    }

    public void setCancelVisibility(int visibility) {
        noButton.setVisibility(visibility);
    }
}
