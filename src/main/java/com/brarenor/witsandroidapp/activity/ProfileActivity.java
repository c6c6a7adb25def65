/*
 * Shows the signed-in user's profile, lets the user edit name, username, country, birth date and
 * picture, and sends the edits to the server through WitsAPIController.updateProfile. Fields are
 * filled in init from a UserModel; the gallery result and the date dialog write into shared fields
 * (profileImage, isFile, year, month, day) that the submit path reads later. On a success flag the
 * new values go into preferences and into the in-memory user model from MainStorageUtil, and the
 * screen closes once the confirmation alert is dismissed. A looping background track is started in
 * init and onResume, paused in onPause and released in onDestroy.
 */
package com.brarenor.witsandroidapp.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.CustomApplication;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Calendar;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One onClick handler serves the four views registered in init and tells them apart by view id.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    EditText etName, etUsername, etEmail;
    TextView tvDob, tvCountry;
    ImageView iconFlag;
    /**
     * Holds either the current image URL, copied from userModel at submit when nothing was picked,
     * or a local file path from the gallery; isFile tells the server which of the two it gets.
     */
    String profileImage = "";
    boolean isFile = false;

    /**
     * Read at submit for the user and session ids, the current image and the country shown before
     * editing.
     */
    UserModel userModel;

    ImageView userImage;
    /**
     * Created lazily by startBackgroundSound and set back to null in onDestroy.
     */
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // The window background is set before init so the screen has it while the views are filled
        // in.
        getWindow().setBackgroundDrawableResource(R.drawable.background);
        init();
    }

    private void init() {
        startBackgroundSound();

        Button btnSubmit = findViewById(R.id.btnSubmit);
        etName = findViewById(R.id.etName);
        etUsername = findViewById(R.id.etUsername);
        etEmail = findViewById(R.id.etEmail);

        tvDob = findViewById(R.id.tvDob);
        tvCountry = findViewById(R.id.tvCountryName);
        userImage = findViewById(R.id.userImage);

        TextView tvRank = findViewById(R.id.userLevel);
        TextView tvCurCount = findViewById(R.id.tvCurrencyCount);

        iconFlag = findViewById(R.id.iconFlag);
        ImageView iconCurrency = findViewById(R.id.iconCurrency);

        tvDob.setOnClickListener(this);
        tvCountry.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        userImage.setOnClickListener(this);

        // With no user in memory (e.g. after the app was restarted) the stored login is used and
        // kept in memory, where a saved change is written.
        userModel = MainStorageUtil.getInstance(this).getUserModelOrStoredLogin(this);
        // Get the imageLoader
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // All three placeholder cases use the same drawable; RGB_565 stores 2 bytes per pixel
        // instead of 4, halving bitmap memory.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic)    // show this image while loading
                .showImageForEmptyUri(R.drawable.pic)    // show this image if uri is empty
                .showImageOnFail(R.drawable.pic) // show this image if load process is failed
                .cacheInMemory(true)                        // Cache in memory
                .cacheOnDisc(true)                // Cache on disc
                .bitmapConfig(Bitmap.Config.RGB_565)        // low image quality
                .build();

        if (userModel != null) {

            etName.setText(userModel.getDisplayName());
            etUsername.setText(userModel.getUserName());
            // Every dash becomes a slash, so a stored "12-05-1990" is shown as "12/05/1990".
            tvDob.setText(userModel.getBirthday().replaceAll("-", "/"));
            tvCountry.setText(userModel.getCountryName());
            etEmail.setText(userModel.getEmail());

            // Load the profile image through the imageLoader
            imageLoader.displayImage(userModel.getProfileImage(), userImage, defaultOptions);

            // Premium users see their gem count and a gem icon, others their points and a star;
            // the rank is computed from whichever count is shown.
            if(GeneralUtils.isPremiumUser(this)) {
                tvCurCount.setText(userModel.getGems());
                iconCurrency.setImageResource(R.drawable.gem);
                tvRank.setText(GeneralUtils.getRankFromPoints(this,userModel.getGems()));
            } else {
                tvCurCount.setText(userModel.getPoints());
                iconCurrency.setImageResource(R.drawable.star);
                tvRank.setText(GeneralUtils.getRankFromPoints(this,userModel.getPoints()));
            }

            iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(userModel.getCountryName()));
        }
    }

    private void getProfile() {


        // Both values default to an empty string when the key has never been saved.
        String userID = StorageUtils.getDataFromPreferences("id", "", this);
        String sessionId = StorageUtils.getDataFromPreferences("session_id", "", this);

        WitsAPIController.getProfile(userID, sessionId, StorageUtils.getLanguage(this), new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                UserModel userModel = response.body();

            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {

                // A transport failure goes to the shared error handler.
                GeneralUtils.handleError(ProfileActivity.this);
            }
        });
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation for this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * DatePicker months are zero-based, so one is added before display; picking 5 March 2001 gives
     * month index 2, stored as 3, and shows "05/03/2001".
     */
    DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            ProfileActivity.this.year = year;
            ProfileActivity.this.month = month + 1;
            ProfileActivity.this.day = day;

            tvDob.setText(String.format("%02d", ProfileActivity.this.day) + "/" +
                    String.format("%02d", ProfileActivity.this.month) + "/" +
                    String.format("%02d", ProfileActivity.this.year));
        }
    };

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click, before the id is checked.
        GeneralUtils.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.btnSubmit:
                GeneralUtils.hideKeyboard(this);
                // The network check comes before the fields are read, so an offline submit only
                // shows an alert and changes no state.
                if (!GeneralUtils.isNetworkAvailable(this)) {
                    GeneralUtils.showAlert(this, getString(R.string.internet_not_connected));
                    return;
                }
                // Only the name is trimmed; the other values are sent exactly as shown.
                String name = etName.getText().toString().trim();
                String country = tvCountry.getText().toString();
                String username = etUsername.getText().toString();
                String birthDate = tvDob.getText().toString();

                // With no gallery pick, the existing image URL is sent back with isFile false.
                if (profileImage.equals("") && !isFile) {
                    profileImage = userModel.getProfileImage();
                }

                String validationError = validateInputs(name, country, username, birthDate);
                if (validationError == null) {
                    submitUpdatedInfo(name, country, username, birthDate);
                } else {
                    GeneralUtils.showAlert(this, validationError);
                }
                break;
            case R.id.tvCountryName:
                // Choosing a country only changes the text; the flag icon is updated after a
                // successful save.
                final CountryPicker picker = CountryPicker.newInstance(getString(R.string.select_country));
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code, String dialCode,
                                                int flagDrawableResID) {
                        tvCountry.setText(name);
                        picker.dismiss();
                    }
                });
                break;

            case R.id.userImage:
                // Opening the gallery goes through the storage-permission check first.
                getReadStoragePermission();
                break;

            case R.id.tvDob:
                createDOBDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Sends the edited values; the loading dialog shown here is dismissed first in both callback
     * paths.
     */
    private void submitUpdatedInfo(String name, String country, String username, String birthDate) {

        GeneralUtils.showLoading(ProfileActivity.this);

        // isFile is sent as the string "true" or "false".
        WitsAPIController.updateProfile(userModel.getUserId(), userModel.getSessionId(),
                profileImage, name, country, StorageUtils.getLanguage(this), username,
                String.valueOf(isFile), birthDate, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        GeneralUtils.dismissDialog();
                        try {
                            // A null body, invalid JSON or a missing "flag" key throws here and
                            // ends in the catch below.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Constants.FLAGS flag = GeneralUtils.returnFlag(jsonObject.getInt("flag"));

                            if (flag == Constants.FLAGS.SUCCESS) {
                                // A success reply without a "data" object does nothing more, and
                                // the activity stays open.
                                if (jsonObject.has("data")) {
                                    JSONObject dataObject = jsonObject.getJSONObject("data");

                                    FlurryAgent.logEvent(ProfileActivity.this.getResources().getString(R.string.Update_Profile));

                                    MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(ProfileActivity.this);
                                    // Only update the stored profile image if the response contains one
                                    if (dataObject.has("profile_image")) {
                                        String profile = dataObject.getString("profile_image");
                                        StorageUtils.saveDataInPreferences("profile_image", profile, ProfileActivity.this);
                                        // also update the profile image in the cached user model
                                        mainStorageUtil.getUserModel().setProfileImage(profile);
                                    }

                                    // update the flag icon if the country was changed
                                    if (!country.equals(userModel.getCountryName())) {
                                        iconFlag.setImageResource(GeneralUtils.getFlagFromCountryName(country));
                                    }
                                    // Country, display name and username go to both preferences
                                    // and the cached model; the birth date goes only to the model.
                                    StorageUtils.saveDataInPreferences("cur_country_name", country, ProfileActivity.this);
                                    mainStorageUtil.getUserModel().setCountryName(country);

                                    StorageUtils.saveDataInPreferences("display_name", name, ProfileActivity.this);
                                    mainStorageUtil.getUserModel().setDisplayName(name);
                                    StorageUtils.saveDataInPreferences("user_name", username, ProfileActivity.this);
                                    mainStorageUtil.getUserModel().setUserName(username);
                                    mainStorageUtil.getUserModel().setBirthday(birthDate);
                                    // Both pressing the button and cancelling the alert finish the
                                    // activity, so a successful save always leaves the screen.
                                    GeneralUtils.showAlertWithListenerWithoutSound(ProfileActivity.this, getString(R.string.profileUpdated), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ProfileActivity.this.finish();
                                        }
                                    }, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            ProfileActivity.this.finish();
                                        }
                                    });
                                }

                            } else {
                                // Non-success flags pass the server's message to the shared flag
                                // handler.
                                GeneralUtils.handleFlag(ProfileActivity.this, flag, jsonObject.getString("message"));

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while reading the reply is shown as a general error.
                            GeneralUtils.handleError(ProfileActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        GeneralUtils.dismissDialog();
                        // A network-level failure dismisses the loading dialog and shows a general
                        // error.
                        GeneralUtils.handleError(ProfileActivity.this);
                    }
                });
    }

    /**
     * Checks run in a fixed order and the first failure's message is returned; null means all
     * passed. A name of "  " is trimmed to "" and fails, but a username of spaces passes. Email is
     * not checked.
     */
    private String validateInputs(String name, String country, String username, String birthDate) {
        if (name.equals("")) {
            return getString(R.string.validation_name);
        }
        if (country.equals("")) {
            return getString(R.string.validation_country);
        }
        if (username.equals("")) {
            return getString(R.string.validation_username);
        }

        if (birthDate.equals("")) {
            return getString(R.string.validation_dob);
        }

        return null;
    }


    /**
     * If access is already granted the gallery opens at once; otherwise the request goes out with
     * code 251 and its answer arrives in onRequestPermissionsResult.
     */
    private void getReadStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    251);
        } else {
            GeneralUtils.startGalleryByIntent(ProfileActivity.this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 251 is handled; a denial does nothing, and the user must tap the
            // image again.
            case 251: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    GeneralUtils.startGalleryByIntent(ProfileActivity.this);

                }
            }
        }
    }


    /**
     * These hold a zero-based month after createDOBDialog but a one-based month after the date
     * listener runs.
     */
    int year;
    int month;
    int day;

    /**
     * The dialog always opens on today's date, not on the birth date already shown.
     */
    private void createDOBDialog() {


        // Create a new DatePickerDialog instance and show it
        // Get the current date
        Calendar rightNow = Calendar.getInstance();
        // per javadoc, january's value is 0
        year = rightNow.get(Calendar.YEAR);
        month = rightNow.get(Calendar.MONTH);
        day = rightNow.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                R.style.DialogTheme, myDateSetListener, year, month, day);

        // dates after today cannot be picked
        Date now = new Date();
        // Setting the maximum to now makes later dates unselectable.
        datePickerDialog.getDatePicker().setMaxDate(now.getTime());
        datePickerDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent is ignored, leaving the current image choice as it was.
        if (data == null) {
            return;
        }
        // Only request code 252 is treated as a picked image.
        if (requestCode == 252) {
            Uri selectedImageUri = data.getData();
            // To convert uri to original path here
            String selectedImagePath = GeneralUtils.getPath(this, selectedImageUri);
            // The chosen file is decoded at full size and shown right away, before the path is
            // checked.
            Bitmap b = BitmapFactory.decodeFile(selectedImagePath);
            userImage.setImageBitmap(b);

            // Only a non-empty path replaces profileImage and marks it as a file; otherwise the
            // previous value and isFile stay.
            if (selectedImagePath != null && !selectedImagePath.equals("")) {
                profileImage = selectedImagePath;
                isFile = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static context is set on every resume so it points at whichever activity is in
        // front.
        CustomApplication.currentActivityContext = this;
        // If the track was only paused, start continues from the paused position.
        startBackgroundSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseBackgroundSounds();
    }

    public void startBackgroundSound() {
        // Music is on unless the stored value is exactly "false"; a missing key defaults to
        // "true".
        boolean isMusic = !StorageUtils.getDataFromPreferences("cb_music", "true", this).equals("false");
        if (!isMusic)
            return;

        try {
            // Calling this again while the track plays, as onResume does after init, changes
            // nothing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return;
            }
            if (mediaPlayer == null)
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.background);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.background);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    /**
     * Stop, reset and release run in that order; the reference is kept here and cleared in
     * onDestroy.
     */
    public void stopMusic() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void pauseBackgroundSounds() {
        try {
            if (mediaPlayer != null) {
                // Pausing keeps the position, so the next start resumes from it.
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Music is released first, then the view and data fields are cleared, the container's
        // drawables are unbound and a collection is requested.
        stopMusic();
        mediaPlayer = null;
        etName = null;
        etEmail = null;
        etUsername = null;
        tvDob = null;
        tvCountry = null;
        userImage = null;
        profileImage = null;
        iconFlag = null;
        GeneralUtils.unbindDrawables(findViewById(R.id.container));
        System.gc();
    }
}
