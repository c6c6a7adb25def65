/*
 * Fragment that only inflates the accept-challenge layout; it holds no state and sets up no
 * listeners.
 */
package com.brarenor.witsandroidapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brarenor.witsandroidapp.R;

public class AcceptChallengeFragment extends Fragment {

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_accept_challenge, container, false);
    }
}
