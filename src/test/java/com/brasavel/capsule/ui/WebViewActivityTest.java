package com.brasavel.capsule.ui;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.brasavel.capsule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheUrlUnderTheGivenTitle() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", "file:///android_asset/FAQ_EN.htm")
                        .putExtra("title", "FAQ")).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/FAQ_EN.htm", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Questions");
        assertEquals("FAQ", activity.getTitle().toString());
    }

    @Test
    public void withoutATitleThePagesOwnIsShown() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", "https://example.com/notice"))
                .setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        assertEquals("https://example.com/notice", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "School notice");
        assertEquals("School notice", activity.getTitle().toString());
    }
}
