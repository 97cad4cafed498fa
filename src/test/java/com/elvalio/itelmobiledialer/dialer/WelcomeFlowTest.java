/*
 * Follows the first start with no saved account: RootActivity sends the user to WelcomeActivity.
 * That screen offers a terms link, a continue button that leads to a five-page introduction and
 * then to signup, and a back key that asks before closing the app. Each screen is built from the
 * intent the previous one started.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ivoipe.tikki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2, job 1: the start without an account. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {

    @Test
    public void startWithoutAccountShowsWelcomeAndItsWaysOn() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        TextView terms = (TextView) welcome.findViewById(R.id.termsLink);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The clickable span covers exactly the words Terms & Conditions; invoking it opens a web
        // address, while a click on the TextView itself opens TermsConditionsActivity.
        assertEquals("Terms & Conditions", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        spans[0].onClick(terms);
        assertEquals(Uri.parse("http://www.dialer-app.example/terms"), shadowOf(welcome).getNextStartedActivity().getData());
        terms.performClick();
        assertEquals(TermsConditionsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        welcome.findViewById(R.id.button_continue).performClick();
        // Continue finishes the welcome screen as it starts the introduction.
        assertTrue(welcome.isFinishing());
        Intent intro = shadowOf(welcome).getNextStartedActivity();
        Welcome2Activity pages = Robolectric.buildActivity(Welcome2Activity.class, intro).setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Item 3 is the fourth page, so its text is welcome_text4_4 and its page4 indicator is
        // selected, not page1.
        pager.setCurrentItem(3);
        assertEquals(pages.getString(R.string.welcome_text4_4), ((TextView) pages.findViewById(R.id.indroductionText)).getText().toString());
        assertTrue(pages.findViewById(R.id.page4).isSelected());
        assertFalse(pages.findViewById(R.id.page1).isSelected());
        pages.findViewById(R.id.done).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnWelcomeAsksAndYesClosesTheApp() {
        // The root controller is kept so the root activity can be checked once the app closes.
        ActivityController<RootActivity> rootController = Robolectric.buildActivity(RootActivity.class).setup();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The back key alone must not finish the screen; it opens a confirmation dialog instead.
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(welcome.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_yes).performClick();
        // Runs the work posted by the yes click, after which both the welcome screen and the root
        // activity must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        assertTrue(rootController.get().isFinishing());
    }
}
