package com.torvirex.taximan;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help pages at BuildConfig.HELP_URL.
 */
public class HelpActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(R.string.scr_title_help);
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(BuildConfig.HELP_URL);
    }
}
