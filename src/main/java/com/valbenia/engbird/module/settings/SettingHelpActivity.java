/*
 * Shows a support web page inside a WebView, with a spinner shown while it loads. A header button
 * opens any mail app through a chooser, with the recipient and subject already filled in. onCreate
 * inflates the layout and then initViews wires the header buttons, loads the page and sets up the
 * WebView.
 */
package com.valbenia.engbird.module.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.valbenia.engbird.R;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;

public class SettingHelpActivity extends BaseActivity{
    private static final String TAG = "SettingHelpActivity";

    private WebView webView;
    private SpinKitView spinKitView;
    private ImageView action_button_back,action_button_mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_help);
        initViews();

    }

    /**
     * Controls the spinner: it becomes visible when a page starts loading and is removed from the
     * layout once that page has finished.
     */
    private WebViewClient webViewClient = new WebViewClient(){
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            spinKitView.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            spinKitView.setVisibility(View.GONE);
        }
    };

    public void initViews(){
        ViewHeaderBar viewHeaderBar= findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        viewHeaderBar.rightButtonMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: Open Mail");
                // ACTION_SEND with type text/plain limits the chooser to apps that accept shared
                // text. EXTRA_EMAIL takes an array of recipient addresses.
                Intent data = new Intent(Intent.ACTION_SEND);
                data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                data.setType("text/plain");
                data.putExtra(Intent.EXTRA_EMAIL, new String[]{"cs@mail.example"});
                data.putExtra(Intent.EXTRA_SUBJECT, "Feedback:Engbird");
                startActivity(Intent.createChooser(data,"Mail"));

            }
        });

        spinKitView = findViewById(R.id.spin_kit);
        webView = findViewById(R.id.webview);  webView.loadUrl("https://www.support.example/pages/support");
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches the page from the network on every load, so changes to the page
        // appear at once but nothing loads offline.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
    }
}
