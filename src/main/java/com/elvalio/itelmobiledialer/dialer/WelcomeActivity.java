/*
 * Shows the welcome screen: a line of text whose "Terms & Conditions" part is a tappable link to a
 * web terms page, a continue button that moves on to Welcome2Activity, and a Back handler that
 * asks for confirmation before leaving. Confirming the exit sends a local broadcast on the
 * "splash_intent" action with an "exit" extra, then finishes this activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ConfirmDialog;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        String termsMsg = "By choosing to continue, you are accepting our Terms & Conditions";
        SpannableString termsText = makeClickableTerms(termsMsg);
        TextView termsLink = (TextView) findViewById(R.id.termsLink);
        termsLink.setText(termsText);
        // The tap on the span only reaches its onClick because of LinkMovementMethod; without it
        // the text would show but ignore touches.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void openTermsPage() {
        // Hands the terms URL to any app that handles ACTION_VIEW for it.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dialer-app.example/terms"));
        startActivity(myIntent);
    }


    /**
     * Attaches one click span starting at the first "Terms" and running for the 18 characters of
     * "Terms & Conditions". For the message built in onCreate, "Terms" sits at index 47, so the
     * span covers 47 to 65, the end of the 65-character string. The text must contain "Terms" with
     * at least 18 characters from there, or setSpan rejects the range.
     */
    public SpannableString makeClickableTerms(String completeText) {
        SpannableString termsText = new SpannableString(completeText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View v) {
                Log.e("click", "click MobileDialer");
                openTermsPage();
            }
        };

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            public void onClick(View v) {
            }
        };

        String linkText = "Terms & Conditions";

        int startIndexOfLink = completeText.indexOf("Terms");
        termsText.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return termsText;
    }

    /**
     * Dispatches by view id: the continue button starts Welcome2Activity and finishes this one, so
     * Back from there does not return here; the termsLink id opens TermsConditionsActivity inside
     * the app.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_continue:
                Intent intent = new Intent(this, Welcome2Activity.class);
                startActivity(intent);
                this.finish();

                break;
            case R.id.termsLink:
                startActivity(new Intent(this, TermsConditionsActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        {
            // Back opens the exit confirmation instead of closing the screen directly; every key,
            // Back included, returns false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showExitDialog();
                return false;
            }
        }

        return false;
    }

    private void showExitDialog(){
        // Yes dismisses the dialog, then sends the exit broadcast, which also finishes this
        // activity; No only dismisses.
        final ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.exit_title), getString(R.string.exit_confirmation));
        dialog.setButtonTexts(getString(R.string.yes_button), getString(R.string.no_button));

        dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendExitBroadcast();
            }
        });

        dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void sendExitBroadcast() {
        // LocalBroadcastManager delivers this only to receivers registered for "splash_intent"
        // inside this app's process; the "exit" extra has an empty string as its value.
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
