/*
 * Email and password login screen, built on LoginSignUpActivity, from which it uses
 * callbackmanager, hasSession, loginToFB, getLocationPermission and handleLoginResponse. onCreate
 * sets up the Facebook SDK and a CallbackManager before the layout, then wires the views. The
 * button and Enter or Done on the password field both lead to login, which validates the input and
 * sends the email, password, language, hasSession as text and the device id. A SUCCESS flag logs a
 * Flurry event and passes the body to handleLoginResponse; any other flag goes to handleFlag with
 * the server's message.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends LoginSignUpActivity implements View.OnClickListener {

    /**
     * Set in init and nulled in onDestroy, so code that runs after the reply must not read them.
     */
    EditText etEmail, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created after the SDK call above, and before loginToFB can be triggered from the
        // Facebook container.
        callbackmanager = CallbackManager.Factory.create();
        // Called only for its effect; the returned instance is not kept.
        WitsAPIController.getApiInstance();
        setContentView(R.layout.activity_login);
        getWindow().setBackgroundDrawableResource(R.drawable.background);
        init();
        GeneralUtils.getHashKey(this);
    }

    private void init() {
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        TextView txtSignUp = (TextView) findViewById(R.id.txtSignUp);
        TextView txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        // Enter (on key down) or Done on the password field submits. The event is null for
        // soft-keyboard actions, so actionId is checked separately.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                    return true;
                }
                return false;
            }
        });
        View fbLoginContainer = findViewById(R.id.fbLoginContainer);
        txtForgotPassword.setPaintFlags(txtForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtSignUp.setPaintFlags(txtSignUp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        fbLoginContainer.setOnClickListener(this);
        txtForgotPassword.setOnClickListener(this);
        txtSignUp.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // Asked at the end of every init, so each time this activity is created.
        getLocationPermission();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        GeneralUtils.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.fbLoginContainer:
                loginToFB();
                break;
            case R.id.txtForgotPassword:
                // This screen finishes; ForgotPasswordActivity comes back by starting a new
                // LoginActivity.
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
                finish();
                break;
            case R.id.txtSignUp:
                startSignUpActivity();
                break;
            case R.id.btnSubmit:
                login();
                break;
        }
    }

    private void login() {
        GeneralUtils.hideKeyboard(this);
        if (isDataValid()) {
            GeneralUtils.showLoading(this);
            String deviceId = GeneralUtils.getDeviceId(this);
            // Read now: the reply may come after onDestroy has dropped the fields.
            final String email = etEmail.getText().toString();
            // hasSession is sent in its String.valueOf form. A reply reaching onResponse may
            // arrive after the screen is gone, which is why email was copied above.
            WitsAPIController.login(email, etPassword.getText().toString(), StorageUtils.getLanguage(this), String.valueOf(hasSession), deviceId, new Callback<LoginRegisterResponse>() {
                @Override
                public void onResponse(Call<LoginRegisterResponse> call, Response<LoginRegisterResponse> response) {
                    GeneralUtils.dismissDialog();
                    // A non-success HTTP status is shown as FAIL with the generic text; otherwise
                    // the body is read as a LoginRegisterResponse.
                    if (response.errorBody() != null) {
                        GeneralUtils.handleFlag(LoginActivity.this, Constants.FLAGS.FAIL, getResources().getString(R.string.call_fail_error));
                    } else {
                        Constants.FLAGS result = GeneralUtils.returnFlag(response.body().getFlag());
                        if (result == Constants.FLAGS.SUCCESS) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("email", email);
                            FlurryAgent.logEvent(getResources().getString(R.string.Sign_In), map);
                            handleLoginResponse(response.body());
                        } else {
                            GeneralUtils.handleFlag(LoginActivity.this, result, response.body().getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoginRegisterResponse> call, Throwable t) {
                    GeneralUtils.dismissDialog();
                    // The connection is checked at failure time to choose the no-internet alert
                    // over the generic one.
                    if (!GeneralUtils.isNetworkAvailable(LoginActivity.this)) {
                        GeneralUtils.showAlert(LoginActivity.this, getResources().getString(R.string.internet_not_connected));
                    } else {
                        GeneralUtils.showAlert(LoginActivity.this, getResources().getString(R.string.call_fail_error));
                    }
                }
            });
        }
    }

    private void startSignUpActivity() {
        // No finish here, so pressing back from sign-up returns to this screen.
        startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
    }

    private boolean isDataValid() {
        // Checks run in order and stop at the first failure, e.g. a valid email with an empty
        // password shows only error_password. The password content is not checked here beyond
        // being non-empty.
        boolean isDataValidFlag = false;
        if (!GeneralUtils.isNetworkAvailable(LoginActivity.this)) {
            GeneralUtils.showAlert(LoginActivity.this, getResources().getString(R.string.internet_not_connected));
        } else if (etEmail.getText().toString().isEmpty() || !TextUtils.isValidEmail(etEmail.getText().toString())) {
            GeneralUtils.showAlert(LoginActivity.this, getResources().getString(R.string.error_email));
        } else if (etPassword.getText().toString().isEmpty()) {
            GeneralUtils.showAlert(LoginActivity.this, getResources().getString(R.string.error_password));
        } else {
            isDataValidFlag = true;
        }
        return isDataValidFlag;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are dropped here; the pending login callback uses the copied email instead of the
        // field.
        etEmail = null;
        etPassword = null;
    }

}
