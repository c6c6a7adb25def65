/*
 * Base activity for the login and sign-up screens. Facebook login runs in three steps: loginToFB
 * registers a callback and opens the Facebook dialog, onActivityResult routes the dialog's result
 * back, and a Graph "me" request fetches the profile. socialLogin then sends that profile, the
 * resolved country and the session flag to the game server. On a SUCCESS flag, handleLoginResponse
 * writes the user into preferences and into the shared MainStorageUtil instance, then replaces the
 * task with the next screen. Subclasses share the callbackmanager and hasSession fields.
 */
package com.brarenor.witsandroidapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.MainStorageUtil;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What the login and sign-up screens share: Facebook login, the user's country, and storing a
 * signed-in user before routing on.
 */
public class LoginSignUpActivity extends AppCompatActivity {
    /**
     * Must be created by the subclass before loginToFB runs or any activity result arrives,
     * because both registerCallback and onActivityResult use it.
     */
    protected CallbackManager callbackmanager;
    // Whether this device has held a session before, sent with every login.
    protected boolean hasSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed once per creation from whether a non-empty session_id is stored. socialLogin
        // sends it as the string "true" or "false".
        hasSession = !StorageUtils.getDataFromPreferences("session_id", "", this).isEmpty();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded, so the Facebook login dialog's answer reaches the
        // callback registered in loginToFB.
        callbackmanager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The country is looked up from the last known location once the user allows it.
     */
    protected void getLocationPermission() {
        // Asks only when the permission is not yet granted. getCountryName checks the permission
        // again on its own, so it works whether or not the request is answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 253);
        }
    }

    /**
     * The country of the last known location, else the one of the device's locale.
     */
    protected String getCountryName() {
        // Without the permission, the location lookup is skipped and the locale fallback at the
        // end is used.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // The cached network-provider fix can be null when none exists, which also falls
                // through to the locale.
                Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    // Locale.ENGLISH makes the geocoder return English country names, and at most
                    // one address is requested.
                    List<Address> addresses = new Geocoder(this, Locale.ENGLISH).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryName() != null) {
                        return addresses.get(0).getCountryName();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Example: a device locale of en_US gives "United States" here.
        return Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * Signs in with Facebook, then logs in to the game server with the Facebook profile.
     */
    protected void loginToFB() {
        // A fresh callback is registered on each call, and onActivityResult delivers the dialog's
        // result to it through callbackmanager.
        LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Graph "me" request runs asynchronously and hands the returned profile JSON
                // to socialLogin.
                GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject profile, GraphResponse response) {
                        socialLogin(profile);
                    }
                }).executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                GeneralUtils.showAlert(LoginSignUpActivity.this, getString(R.string.call_fail_error));
            }
        });
        // Requests the public_profile and email read permissions. The result comes back through
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void socialLogin(JSONObject profile) {
        // The loading dialog shown here is dismissed in both Retrofit callbacks before any alert
        // or navigation.
        GeneralUtils.showLoading(this);
        JSONObject picture = profile.optJSONObject("picture");
        // Reads picture.data.url from the profile and falls back to an empty string when either
        // object is missing. Example: {"picture":{"data":{"url":"u"}}} yields "u".
        String image = picture != null && picture.optJSONObject("data") != null ? picture.optJSONObject("data").optString("url") : "";
        // optString returns an empty string for a missing name, email or id. The country is
        // resolved here, at the moment of the login call.
        WitsAPIController.socialLogin(image, profile.optString("name"), profile.optString("email"), profile.optString("id"),
                getCountryName(), "", "", StorageUtils.getLanguage(this), String.valueOf(hasSession),
                GeneralUtils.getDeviceId(this), new Callback<LoginRegisterResponse>() {
                    @Override
                    public void onResponse(Call<LoginRegisterResponse> call, Response<LoginRegisterResponse> response) {
                        GeneralUtils.dismissDialog();
                        // Retrofit leaves body() null for a non-2xx response or an empty body, so
                        // that case is reported as a FAIL flag with the generic error text.
                        if (response.body() == null) {
                            GeneralUtils.handleFlag(LoginSignUpActivity.this, Constants.FLAGS.FAIL, getString(R.string.call_fail_error));
                            return;
                        }
                        // Only SUCCESS continues to storage and navigation. Any other flag is
                        // handed to handleFlag with the server's message.
                        Constants.FLAGS flag = GeneralUtils.returnFlag(response.body().getFlag());
                        if (flag == Constants.FLAGS.SUCCESS) {
                            handleLoginResponse(response.body());
                        } else {
                            GeneralUtils.handleFlag(LoginSignUpActivity.this, flag, response.body().getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginRegisterResponse> call, Throwable t) {
                        GeneralUtils.dismissDialog();
                        GeneralUtils.showAlert(LoginSignUpActivity.this, getString(R.string.call_fail_error));
                    }
                });
    }

    /**
     * Stores the signed-in user and what came with it, then opens the main screen, or first the
     * topic picker when the user has no favourite topics yet.
     */
    protected void handleLoginResponse(LoginRegisterResponse response) {
        // The user model goes both into preferences and into the in-memory MainStorageUtil below.
        StorageUtils.saveLoginObject(response.getUserModel(), this);
        StorageUtils.saveDataInPreferences("already_logged_in", "y", this);
        MainStorageUtil util = MainStorageUtil.getInstance(this);
        util.setUserModel(response.getUserModel());
        util.setCategoriesList(response.getCategoryModelList());
        util.setFriendModelArrayList(response.getFriendModelList());
        // The two encounter lists are replaced only when present, so null keeps whatever was
        // stored before. Categories, friends and the global ranking are set even when null.
        if (response.getMyPendingEncounters() != null)
            util.setMyEncountersList(response.getMyPendingEncounters());
        if (response.getPendingEncountersList() != null)
            util.setPendingEncountersList(response.getPendingEncountersList());
        util.setGlobalRankingList(response.getRankingByGlobalList());
        // Only the first active tournament is kept, and only when the list is non-empty.
        if (response.getActiveTournamentsList() != null && !response.getActiveTournamentsList().isEmpty()) {
            util.setActiveTournamentModel(this, response.getActiveTournamentsList().get(0));
        }

        boolean hasFavourites = false;
        if (response.getCategoryModelList() != null) {
            for (CategoryModel category : response.getCategoryModelList()) {
                for (TopicsModel topic : category.getTopicsModelArrayList()) {
                    // The |= keeps scanning, and any single topic whose isUserFavorite() equals 1
                    // flips the result. Example: with two categories and one topic flagged 1, the
                    // user goes to MainActivity.
                    hasFavourites |= topic.isUserFavorite() == 1;
                }
            }
        }
        Intent intent;
        if (hasFavourites) {
            // The is_user_fav_saved flag is written only on this path. The topic-picker path
            // leaves it unset.
            StorageUtils.saveDataInPreferences("is_user_fav_saved", "y", this);
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, SelectTopicActivity.class);
            // SelectTopicActivity receives the extra is_from set to "at_launch".
            intent.putExtra("is_from", "at_launch");
        }
        // NEW_TASK with CLEAR_TASK drops the whole back stack, and finish ends this screen, so
        // Back cannot return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
