/*
 * Collects sign-up details in a form, checks them locally, and sends them through
 * WitsAPIController.signUp. A successful reply goes to handleLoginResponse in the parent class.
 * Clicks on the date label, Facebook container, back link and submit button all go through
 * onClick. Submit and the keyboard's done action both reach signup, which runs isDataValid first
 * and only then shows a loading dialog and sends the request. The date of birth is picked in a
 * DatePickerDialog whose listener writes the year, month and day fields and the tvDob text, and
 * that text is what validation checks and the request sends.
 */
package com.brarenor.witsandroidapp.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.response.LoginRegisterResponse;
import com.brarenor.witsandroidapp.utils.Constants;
import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.TextUtils;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends LoginSignUpActivity implements View.OnClickListener {

    EditText etName, etUsername, etEmail, etPassword, etReEnterPassword;
    TextView tvDob;
    /**
     * Shared by createDOBDialog and the date listener. month is 0-based after createDOBDialog but
     * 1-based after a pick, and later code reads only tvDob's text.
     */
    int year, month, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // callbackmanager is not declared here, so it is an inherited field; it is created in
        // onCreate, before init registers any click handler.
        callbackmanager = CallbackManager.Factory.create();
        WitsAPIController.getApiInstance();
        setContentView(R.layout.activity_sign_up);
        this.getWindow().setBackgroundDrawableResource(R.drawable.background);
        init();
    }

    private void init() {
        TextView tvBackToLogin = findViewById(R.id.lblBackToLogin);
        Button btnSignup = findViewById(R.id.btnSubmit);
        etName = findViewById(R.id.etName);
        etUsername = findViewById(R.id.etUsername);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etReEnterPassword = findViewById(R.id.etRePassword);
        tvDob = findViewById(R.id.tvDob);
        View fbLoginContainer = findViewById(R.id.fbLoginContainer);
        // ORs in the underline flag so the paint flags the view already has are kept.
        tvBackToLogin.setPaintFlags(tvBackToLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvDob.setOnClickListener(this);
        fbLoginContainer.setOnClickListener(this);
        tvBackToLogin.setOnClickListener(this);
        btnSignup.setOnClickListener(this);

        // Submit the form from the keyboard's enter / done action
        etReEnterPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for soft-keyboard actions, so the null check guards the key-code
                // test while IME_ACTION_DONE covers that case. Returning true consumes the action,
                // and false lets default handling run.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    signup();
                    return true;
                }
                return false;
            }
        });

        getLocationPermission();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard on every click, even for an id the switch does not handle.
        GeneralUtils.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.fbLoginContainer:
                loginToFB();
                break;

            case R.id.lblBackToLogin:
                startLoginActivity();
                break;

            case R.id.btnSubmit:
                signup();
                break;

            case R.id.tvDob:
                createDOBDialog();
                break;
        }
    }

    private void signup() {
        GeneralUtils.hideKeyboard(SignUpActivity.this);
        // Nothing is sent and no loading dialog appears unless every check in isDataValid passes.
        if (isDataValid()) {
            GeneralUtils.showLoading(SignUpActivity.this);
            final String deviceId = GeneralUtils.getDeviceId(SignUpActivity.this);
            // Values are passed in the order signUp takes them. The empty string and "false" are
            // fixed positional arguments, the country comes from the inherited getCountryName, and
            // the date is the dd/MM/yyyy text in tvDob.
            WitsAPIController.signUp(etName.getText().toString(), etEmail.getText().toString(), etUsername.getText().toString(), getCountryName(), "",
                    "false", tvDob.getText().toString(), StorageUtils.getLanguage(this), etPassword.getText().toString(), deviceId, new Callback<LoginRegisterResponse>() {
                        @Override
                        public void onResponse(Call<LoginRegisterResponse> call, Response<LoginRegisterResponse> response) {
                            // The loading dialog shown before the call is dismissed first in both
                            // callbacks, so neither outcome leaves it open.
                            GeneralUtils.dismissDialog();
                            // Retrofit sets errorBody only for a non-2xx HTTP status, so a server
                            // error shows the generic failure message; otherwise the body's flag
                            // decides.
                            if (response.errorBody() != null) {
                                GeneralUtils.handleFlag(SignUpActivity.this, Constants.FLAGS.FAIL, getResources().getString(R.string.call_fail_error));
                            } else {
                                // The server's flag is mapped to Constants.FLAGS. Only SUCCESS
                                // logs the Flurry sign-up event with the email and passes the body
                                // on, while any other flag shows the server's own message.
                                Constants.FLAGS flag = GeneralUtils.returnFlag(response.body().getFlag());

                                if (flag == Constants.FLAGS.SUCCESS) {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("email", etEmail.getText().toString());
                                    FlurryAgent.logEvent(getResources().getString(R.string.Sign_Up), params);

                                    handleLoginResponse(response.body());
                                } else {
                                    GeneralUtils.handleFlag(SignUpActivity.this, flag, response.body().getMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<LoginRegisterResponse> call, Throwable t) {
                            GeneralUtils.dismissDialog();
                            // onFailure runs when no HTTP response arrived at all; the
                            // connectivity check chooses between the no-internet alert and the
                            // generic failure alert.
                            if (!GeneralUtils.isNetworkAvailable(SignUpActivity.this)) {
                                GeneralUtils.showAlert(SignUpActivity.this, getResources().getString(R.string.internet_not_connected));
                            } else {
                                GeneralUtils.showAlert(SignUpActivity.this, getResources().getString(R.string.call_fail_error));
                            }
                        }
                    });
        }
    }

    private void startLoginActivity() {
        // Goes back instead of starting a login screen, so this activity closes and whatever
        // screen opened it shows again.
        onBackPressed();
    }

    private boolean isDataValid() {
        // The else-if chain stops at the first failing check and shows one alert for it. For
        // example, with an empty name and a bad email only the name error appears. Connectivity is
        // checked before any field.
        boolean flag = true;
        if (!GeneralUtils.isNetworkAvailable(SignUpActivity.this)) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.internet_not_connected));
            flag = false;
        } else if (etName.getText().toString().isEmpty()) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.error_name));
            flag = false;
        } else if (tvDob.getText().toString().isEmpty()) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.error_dob));
            flag = false;
        } else if (etUsername.getText().toString().isEmpty()) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.error_username));
            flag = false;
        } else if (etEmail.getText().toString().isEmpty() || !TextUtils.isValidEmail(etEmail.getText().toString())) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.error_email));
            flag = false;
        } else if (etPassword.getText().toString().isEmpty()) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.error_password));
            flag = false;
        } else if (etReEnterPassword.getText().toString().isEmpty()) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.error_re_enter_password));
            flag = false;
        } else if (!etPassword.getText().toString().equals(etReEnterPassword.getText().toString())) {
            GeneralUtils.showAlert(this, getResources().getString(R.string.password_dont_match));
            flag = false;
        }
        return flag;
    }

    // Shows the picked date as dd/MM/yyyy
    DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {
            year = pickedYear;
            // DatePicker months are 0-based. For 5 March 2001, pickedMonth is 2 and the text
            // becomes "05/03/2001".
            month = pickedMonth + 1;
            day = pickedDay;

            // The year also goes through %02d, which pads only values below 10, so a four-digit
            // year prints unchanged.
            tvDob.setText(String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + String.format("%02d", year));
        }
    };

    private void createDOBDialog() {

        // The fields are reset from the current Calendar each time, so the dialog always opens on
        // today and not on an earlier pick. Calendar.MONTH is 0-based, as DatePickerDialog
        // expects, so unlike the listener no +1 is applied.
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, myDateSetListener, year, month, day);
        // Caps the picker at the current moment, so a birth date in the future cannot be chosen.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());

        datePickerDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
