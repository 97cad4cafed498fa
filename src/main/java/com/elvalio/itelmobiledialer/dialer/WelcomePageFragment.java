package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ivoipe.tikki.R;

/**
 * One page of the intro; its caption is shown by Welcome2Activity.
 */
public class WelcomePageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false leaves adding the view to the fragment manager; true would attach the page twice.
        return inflater.inflate(R.layout.welcome_page, container, false);
    }
}
