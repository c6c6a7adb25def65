/*
 * Stand-in for the country picker library (not served): a dialog listing the countries that
 * java.util.Locale knows, by English name; picking one tells the listener (no dial codes or flags
 * here).
 */
package com.mukesh.countrypicker.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.mukesh.countrypicker.interfaces.CountryPickerListener;

import java.util.Arrays;
import java.util.Locale;

public class CountryPicker extends DialogFragment {
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] codes = Locale.getISOCountries();
        final String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            names[i] = new Locale("", codes[i]).getDisplayCountry(Locale.ENGLISH) + "\u0000" + codes[i];
        }
        Arrays.sort(names);
        final String[] shown = new String[names.length];
        for (int i = 0; i < names.length; i++) shown[i] = names[i].substring(0, names[i].indexOf('\u0000'));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(shown, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = names[which].substring(names[which].indexOf('\u0000') + 1);
                        if (listener != null) listener.onSelectCountry(shown[which], code, "", 0);
                    }
                })
                .create();
    }
}
