/*
 * Loads one URL from the intent into a WebView with JavaScript on and keeps navigation inside it.
 * Back walks the page history before it closes the screen. The screen title comes from the extra
 * or, failing that, from each page.
 */
package com.brasavel.capsule.ui;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.StringUtil;

/**
 * Shows the web page at "url" (http(s) or file:///android_asset). The title is "title" when
 * given, else the page's own title.
 */
public class WebViewActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_view, R.string.app_name, true);
        mWebView = (WebView) findViewById(R.id.web_view);
        String title = getIntent().getStringExtra("title");
        // This is final so the anonymous chrome client below can read it. A given title always
        // wins over page titles.
        final boolean hasTitle = !StringUtil.isEmpty(title);
        if (hasTitle) {
            setTitle(title);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open here rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Empty page titles are skipped, which keeps the app name set at layout time.
                if (!hasTitle && !StringUtil.isEmpty(pageTitle)) {
                    setTitle(pageTitle);
                }
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity tears down.
        mWebView.destroy();
        super.onDestroy();
    }
}
