package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

/**
 * The host of a contact list: told which contact was tapped ("name", "_id", "profile_number").
 */
public interface OnContactSelectedListener {
    /**
     * Each host decides what a tap does and reads only the keys it needs.
     */
    void onContactSelected(Bundle data);
}
