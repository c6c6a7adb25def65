/*
 * Collects an email and asks the server to send a password reset. The button and Enter or Done on
 * the email field both lead to forgotPassword. That method hides the keyboard, validates the
 * input, shows a loading dialog and sends the email, language and device id. The flag in the reply
 * JSON picks between a fixed success alert, which also logs a Flurry event with the email, and the
 * server's own message. Both the back key and the back-to-login link start LoginActivity and
 * finish this screen.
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

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in init and cleared in onDestroy; the success branch of the reply reads it again.
     */
    EditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getWindow().setBackgroundDrawableResource(R.drawable.background);
        init();
    }

    private void init() {
        TextView lblBackToLogin = (TextView) findViewById(R.id.lblBackToLogin);
        etEmail = (EditText) findViewById(R.id.etEmail);
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        lblBackToLogin.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        lblBackToLogin.setPaintFlags(lblBackToLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Submits on the hardware Enter key (on key down) or the keyboard Done action. The event
        // is null for soft-keyboard actions, so actionId is checked separately.
        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    forgotPassword();
                    return true;
                }
                return false;
            }
        });
    }

    private void forgotPassword() {
        GeneralUtils.hideKeyboard(ForgotPasswordActivity.this);
        if (isDataValid()) {
            GeneralUtils.showLoading(ForgotPasswordActivity.this);
            String deviceId = GeneralUtils.getDeviceId(ForgotPasswordActivity.this);
            WitsAPIController.forgotPassword(etEmail.getText().toString(), StorageUtils.getLanguage(ForgotPasswordActivity.this), deviceId, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Dismissed first in every branch, so the loading dialog never stays open
                    // after a reply.
                    GeneralUtils.dismissDialog();
                    // A non-null error body means a non-success HTTP status, shown as a failure
                    // with the generic call-failed text.
                    if (response.errorBody() != null) {
                        GeneralUtils.handleFlag(ForgotPasswordActivity.this, Constants.FLAGS.FAIL, getResources().getString(R.string.call_fail_error));
                    } else {
                        try {
                            String respString = response.body().string();
                            JSONObject respObj = new JSONObject(respString);
                            // A reply without "message" or "flag" makes getString or getInt throw
                            // JSONException, which the catch below turns into the general error.
                            String message = respObj.getString("message");
                            int flag = respObj.getInt("flag");
                            // GeneralUtils.returnFlag maps the number; only SUCCESS shows the
                            // fixed reset-sent text, and any other result shows the server's
                            // message as it is.
                            if (GeneralUtils.returnFlag(flag) == Constants.FLAGS.SUCCESS) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("email", etEmail.getText().toString());
                                FlurryAgent.logEvent(getResources().getString(R.string.Forgot_Password), map);
                                GeneralUtils.showAlert(ForgotPasswordActivity.this, getResources().getString(R.string.pwd_reset_sent));
                            } else {
                                GeneralUtils.showAlert(ForgotPasswordActivity.this, message);
                            }
                        } catch (Exception e) {
                            // JSON or read errors show the general error.
                            e.printStackTrace();
                            GeneralUtils.handleError(ForgotPasswordActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    GeneralUtils.dismissDialog();
                    // The connection is checked at failure time to choose between the no-internet
                    // alert and the generic call-failed alert.
                    if (!GeneralUtils.isNetworkAvailable(ForgotPasswordActivity.this)) {
                        GeneralUtils.showAlert(ForgotPasswordActivity.this, getResources().getString(R.string.internet_not_connected));
                    } else {
                        GeneralUtils.showAlert(ForgotPasswordActivity.this, getResources().getString(R.string.call_fail_error));
                    }
                }
            });

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        GeneralUtils.hideKeyboard(this);
        // Only the two views registered in init reach this switch; the keyboard is hidden for
        // both.
        switch (v.getId()) {
            case R.id.lblBackToLogin:
                startLoginActivity();
                break;
            case R.id.btnSubmit:
                forgotPassword();
                break;
        }
    }

    private boolean isDataValid() {
        // Checks run in order and the first failure shows its alert and returns false. For
        // example, with no network and an empty email, only the no-internet alert appears.
        boolean isDataValidFlag = false;
        if (!GeneralUtils.isNetworkAvailable(ForgotPasswordActivity.this)) {
            GeneralUtils.showAlert(ForgotPasswordActivity.this, getResources().getString(R.string.internet_not_connected));
        } else if (etEmail.getText().toString().isEmpty() || !TextUtils.isValidEmail(etEmail.getText().toString())) {
            GeneralUtils.showAlert(ForgotPasswordActivity.this, getResources().getString(R.string.error_email));
        } else {
            isDataValidFlag = true;
        }
        return isDataValidFlag;
    }

    private void startLoginActivity() {
        // The screen finishes after starting login, so it is not left on the back stack behind the
        // new LoginActivity.
        startActivity(new Intent(ForgotPasswordActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never just pops this screen; it always goes through
        // startLoginActivity.
        startLoginActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        etEmail = null;
    }
}
