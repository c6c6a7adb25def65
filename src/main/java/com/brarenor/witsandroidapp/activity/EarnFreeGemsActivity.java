/*
 * Shows the earn-free-gems layout, with its base context wrapped by ViewPump so the app-wide font
 * setup applies to its views.
 */
package com.brarenor.witsandroidapp.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brarenor.witsandroidapp.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class EarnFreeGemsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_free_gems);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
