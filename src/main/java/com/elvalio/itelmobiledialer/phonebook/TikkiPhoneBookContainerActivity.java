package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;
import com.elvalio.itelmobiledialer.util.ContactPhotoUtil;

/**
 * The "All Contacts" tab: the phone book (ContactViewFragment). Opened to dial from a contact
 * (dialFromContact), a tap on a contact puts its number on the dial pad.
 */
public class TikkiPhoneBookContainerActivity extends FragmentActivity implements OnContactSelectedListener,
        ReferralInviteManager.ReferralListener {

    /**
     * Static: whoever opens this tab sets it, and it keeps its value across screens. When it is
     * off, a tap does nothing here.
     */
    public static boolean dialFromContact;

    private ContactViewFragment contactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_contact);
        // After a rotation the fragment manager restores the fragment, and adding another would
        // stack two.
        contactFragment = (ContactViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (contactFragment == null) {
            contactFragment = new ContactViewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, contactFragment).commit();
        }
    }

    @Override
    public void onContactSelected(Bundle data) {
        if (dialFromContact) {
            Intent intent = new Intent(this, ITelMobileDialerGUI.class);
            intent.putExtra("dialnumber", ContactPhotoUtil.getPhoneNumber(this, data.getLong("_id")));
            startActivity(intent);
        }
    }

    /** The SMS invite's referral link arrives here and goes into the invite SMS. */
    @Override
    public void onReferralValue(String url, String channel) {
        // contactFragment is set in onCreate, so this needs the screen to be created first.
        contactFragment.inviteBySms(url);
    }
}
