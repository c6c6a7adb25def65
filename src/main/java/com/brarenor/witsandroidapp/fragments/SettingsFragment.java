/*
 * Shows the user's profile summary and the app settings: language, four on/off preferences and
 * logout. init binds the views and loads profile data once, and setSpinner wires the language
 * choice. onResume and setUserVisibleHint both repeat the profile refresh and rebind the
 * checkboxes from preferences, so values changed elsewhere show when the screen comes back or
 * becomes visible. Every setting is stored as a string in preferences through StorageUtils, and
 * the music and language changes call into the host, which the casts require to be MainActivity.
 */
package com.brarenor.witsandroidapp.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; setUserVisibleHint checks it for null because that method can be called
     * before the fragment is attached.
     */
    Context context;
    Spinner languageSpinner;
    ImageLoader imageLoader;
    /**
     * Bound once in init; handleCheckBoxListener sets their state and listeners again on each
     * resume or visibility change.
     */
    CheckBox musicCb, soundCb, pushCb, newCb;
    DisplayImageOptions options;
    ImageView userImage;
    TextView tvName, tvGemsCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        // Logged each time the view is built, not only on the first visit.
        FlurryAgent.logEvent(getResources().getString(R.string.Settings_Screen));
        userImage = (ImageView) view.findViewById(R.id.userImage);
        TextView tvUserRank = (TextView) view.findViewById(R.id.userRank);
        tvGemsCount = (TextView) view.findViewById(R.id.tvCurrencyCount);
        tvName = (TextView) view.findViewById(R.id.tvName);
        RelativeLayout musicLayout = (RelativeLayout) view.findViewById(R.id.checkboxMusic);
        RelativeLayout soundLayout = (RelativeLayout) view.findViewById(R.id.checkboxSound);
        RelativeLayout pushLayout = (RelativeLayout) view.findViewById(R.id.checkboxPushNotifications);
        RelativeLayout newLayout = (RelativeLayout) view.findViewById(R.id.checkboxNewGames);
        // All four rows reuse the same checkbox id, so each lookup is scoped to its own row
        // layout; searching the whole view would find only one box.
        musicCb = (CheckBox) musicLayout.findViewById(R.id.checkbox);
        soundCb = (CheckBox) soundLayout.findViewById(R.id.checkbox);
        pushCb = (CheckBox) pushLayout.findViewById(R.id.checkbox);
        newCb = (CheckBox) newLayout.findViewById(R.id.checkbox);
        languageSpinner = (Spinner) view.findViewById(R.id.select_langue_spinner);
        ImageView iconCurrency = (ImageView) view.findViewById(R.id.iconCurrency);
        Button btnLogout = (Button) view.findViewById(R.id.btnLogout);

        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic)
                .showImageForEmptyUri(R.drawable.pic).showImageOnFail(R.drawable.pic)
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (userModel != null) {
            imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
            tvUserRank.setText(GeneralUtils.getLevelString(context, userModel.getLevel()));
            tvName.setText(userModel.getDisplayName());
            // Premium users see gems with the gem icon, all others see points with the star icon.
            if (GeneralUtils.isPremiumUser(context)) {
                tvGemsCount.setText(userModel.getGems());
                iconCurrency.setImageResource(R.drawable.gem);
            } else {
                tvGemsCount.setText(userModel.getPoints());
                iconCurrency.setImageResource(R.drawable.star);
            }
        }
        setSpinner();
        btnLogout.setOnClickListener(this);
    }

    private void setSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.languagesArray, R.layout.layout_spinner_item);
        languageSpinner.setAdapter(adapter);
        // The stored value is the spinner position as text; with nothing stored, the default 0
        // selects the first entry.
        int index = Integer.parseInt(StorageUtils.getDataFromPreferences("user_language","0" ,context));
        // Set before the listener is attached, with animation turned off.
        languageSpinner.setSelection(index, false);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection equal to the stored position, such as the one set when the spinner
                // first reports its current item, ends here, so only a real change is logged and
                // applied.
                if(StorageUtils.getDataFromPreferences("user_language","0" ,context).equals(String.valueOf(position)))
                {
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                // Position 0 is logged as English and any other position as Arabic.
                params.put("Language", (position == 0 ? "English" : "Arabic"));
                FlurryAgent.logEvent(getResources().getString(R.string.Settings_Change_Language), params);
                // Saved before the locale is set and the host is told to update, so later reads of
                // user_language already return the new position.
                StorageUtils.saveDataInPreferences("user_language", String.valueOf(position), context);
                GeneralUtils.setLocale(context, GeneralUtils.getLocaleString(position));
                ((MainActivity) context).updateContent(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Reads the stored flag for key, defaulting to true, so a setting that was never saved shows
     * as on. A click listener is used rather than a checked-change listener, so the setChecked
     * call here neither writes the value back nor logs an event. Each call replaces the previous
     * listener, so repeated calls do not stack.
     */
    private void handleCheckBoxListener(final CheckBox checkBox, final String key) {
        boolean value = Boolean.parseBoolean(StorageUtils.getDataFromPreferences(key, "true", context));
        checkBox.setChecked(value);
        Log.i("WITS", "key  : " + key + ", state  : " + value + ", checkBox  :" + checkBox.isChecked());

        checkBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setPreferences((CheckBox) v, key);
            }
        });
    }

    /**
     * Runs after the click has toggled the box, so isChecked is already the new state. The value
     * is saved first for every key. Music then pauses or starts the host's background sound,
     * music, sound and push each log their own event, and cb_new is only saved.
     */
    private void setPreferences(CheckBox checkBox, String key) {
        StorageUtils.saveDataInPreferences(key, String.valueOf(checkBox.isChecked()), context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("switch", checkBox.isChecked() + "");
        if (key.equals("cb_music") && !checkBox.isChecked()) {
            ((MainActivity) context).pauseBackgroundSounds();
            FlurryAgent.logEvent(getResources().getString(R.string.Settings_Music), params);
        } else if (key.equals("cb_music") && checkBox.isChecked()) {
            ((MainActivity) context).startBackgroundSound();
            FlurryAgent.logEvent(getResources().getString(R.string.Settings_Music), params);
        } else if (key.equals("cb_sound")) {
            FlurryAgent.logEvent(getResources().getString(R.string.Settings_Sound), params);
        }
        else if (key.equals("cb_push"))
        {
            FlurryAgent.logEvent(getResources().getString(R.string.Settings_Notifications), params);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLogout) {
            // The stored id and session_id are sent, or empty strings when absent; both callbacks
            // dismiss this loading dialog before logging out.
            GeneralUtils.showLoading(context);
            // Local logout happens whether or not the server call succeeds
            WitsAPIController.logout(StorageUtils.getDataFromPreferences("id", "", context),
                    StorageUtils.getDataFromPreferences("session_id", "", context), new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            GeneralUtils.dismissDialog();
                            logout();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            GeneralUtils.dismissDialog();
                            logout();
                        }
                    });
        }
    }

    private void logout(){
        GeneralUtils.logout(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the counter, avatar and name from stored data, which may have changed while
        // the screen was away, then reloads the four checkboxes from preferences.
        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
        if (userModel != null) {
            if (GeneralUtils.isPremiumUser(context))
                tvGemsCount.setText(userModel.getGems());
            else
                tvGemsCount.setText(userModel.getPoints());
            imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
            tvName.setText(userModel.getDisplayName());
        }

        handleCheckBoxListener(musicCb, "cb_music");
        handleCheckBoxListener(soundCb, "cb_sound");
        handleCheckBoxListener(pushCb, "cb_push");
        handleCheckBoxListener(newCb, "cb_new");
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Repeats the onResume refresh when the fragment is marked visible to the user; the
        // context check skips calls made before onAttach.
        if (isVisibleToUser && context != null) {
            UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();
            if (userModel != null) {
                if (GeneralUtils.isPremiumUser(context))
                    tvGemsCount.setText(userModel.getGems());
                else
                    tvGemsCount.setText(userModel.getPoints());
                imageLoader.displayImage(userModel.getProfileImage(), userImage, options);
                tvName.setText(userModel.getDisplayName());
            }
            handleCheckBoxListener(musicCb, "cb_music");
            handleCheckBoxListener(soundCb, "cb_sound");
            handleCheckBoxListener(pushCb, "cb_push");
            handleCheckBoxListener(newCb, "cb_new");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
