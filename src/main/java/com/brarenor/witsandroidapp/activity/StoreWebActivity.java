/*
 * Shows the store page full-screen in a WebView built in code, with no layout resource. The page
 * loads once, in onCreate.
 */
package com.brarenor.witsandroidapp.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.brarenor.witsandroidapp.web.WitsAPIController;

/**
 * The store's web page, opened from the store tab.
 */
public class StoreWebActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(WitsAPIController.serverUrl("http://game-server.example/store"));
    }
}
