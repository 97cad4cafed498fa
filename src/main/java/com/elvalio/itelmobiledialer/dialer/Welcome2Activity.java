/*
 * Walks the user through a five-page introduction in a ViewPager and leads on to signup. Every
 * page is a plain WelcomePageFragment, so pages differ only by the caption below the pager and by
 * which of the five indicator buttons is selected, both set in onPageSelected. Done opens
 * SignupActivity and back opens WelcomeActivity; both finish this activity. Dialog id 3 asks
 * whether to exit and, on yes, broadcasts the exit request on "splash_intent".
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ivoipe.tikki.R;

public class Welcome2Activity extends FragmentActivity {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private TextView introductionText;
    ImageButton page1Button;
    ImageButton page2Button;
    ImageButton page3Button;
    ImageButton page4Button;
    ImageButton page5Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome2);

        pager = (ViewPager) findViewById(R.id.pager);
        // The fragment-state adapter destroys off-screen pages and keeps only their saved state,
        // so at most a few fragments are alive at once.
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        introductionText = (TextView) findViewById(R.id.indroductionText);
        ImageButton doneButton = (ImageButton) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing after starting signup keeps this intro off the back stack.
                Intent intent = new Intent(Welcome2Activity.this, SignupActivity.class);

                startActivity(intent);
                finish();
            }
        });
        page1Button = (ImageButton) findViewById(R.id.page1);
        page2Button = (ImageButton) findViewById(R.id.page2);
        page3Button = (ImageButton) findViewById(R.id.page3);
        page4Button = (ImageButton) findViewById(R.id.page4);
        page5Button = (ImageButton) findViewById(R.id.page5);

        // The pager starts on page 0 and onPageSelected is not called for that first page, so the
        // first indicator is selected by hand here.
        page1Button.setSelected(true);
        page2Button.setSelected(false);
        page3Button.setSelected(false);
        page4Button.setSelected(false);
        page5Button.setSelected(false);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case sets that page's caption and selects exactly one of the five
                // indicators. There is no default branch, which is enough because getCount limits
                // positions to 0 through 4.
                switch (position) {
                    case 0:
                        introductionText.setText(R.string.welcome_text4_1);

                        page1Button.setSelected(true);
                        page2Button.setSelected(false);
                        page3Button.setSelected(false);
                        page4Button.setSelected(false);
                        page5Button.setSelected(false);
                        break;

                    case 1:
                        introductionText.setText(R.string.welcome_text4_2);
                        page1Button.setSelected(false);
                        page2Button.setSelected(true);
                        page3Button.setSelected(false);
                        page4Button.setSelected(false);
                        page5Button.setSelected(false);
                        break;

                    case 2:
                        introductionText.setText(R.string.welcome_text4_3);
                        page1Button.setSelected(false);
                        page2Button.setSelected(false);
                        page3Button.setSelected(true);
                        page4Button.setSelected(false);
                        page5Button.setSelected(false);
                        break;

                    case 3:
                        introductionText.setText(R.string.welcome_text4_4);
                        page1Button.setSelected(false);
                        page2Button.setSelected(false);
                        page3Button.setSelected(false);
                        page4Button.setSelected(true);
                        page5Button.setSelected(false);
                        break;

                    case 4:
                        introductionText.setText(R.string.welcome_text4_5);
                        page1Button.setSelected(false);
                        page2Button.setSelected(false);
                        page3Button.setSelected(false);
                        page4Button.setSelected(false);
                        page5Button.setSelected(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back goes to WelcomeActivity explicitly and finishes this activity, instead of returning
        // to whatever was underneath it.
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Builds the managed dialog for id 3, an exit confirmation whose yes button calls exitApp; any
     * other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                AlertDialog alertDialog = new AlertDialog.Builder(Welcome2Activity.this).setIcon(R.drawable.icon)
                        .setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitApp();
                            }
                        }).setNegativeButton(R.string.no_button, null).create();
                return alertDialog;
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Asks any local receiver of "splash_intent" to exit, using the key "exit" with an empty
     * value, and then closes this activity.
     */
    private void exitApp() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(Welcome2Activity.this).sendBroadcast(intent);

        finish();
    }

    private class IntroPagerAdapter extends FragmentStatePagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position gets a new WelcomePageFragment with no arguments, so all pages are
            // built the same way.
            switch (position) {
                default:
                    return new WelcomePageFragment();

            }
        }

        @Override
        public int getCount() {
            // Five pages, to match the five cases in onPageSelected and the five indicator
            // buttons; changing this count means changing both.
            return 5;
        }
    }
}
