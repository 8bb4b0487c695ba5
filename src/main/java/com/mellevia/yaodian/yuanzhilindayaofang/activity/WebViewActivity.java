/*
 * Loads one server page into a WebView with JavaScript on, taking the address from the intent's
 * extras. It exposes this activity to the page's scripts under the name "app", so the page can end
 * the screen with a result.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellevia.yaodian.yuanzhilindayaofang.R;
import com.mellevia.yaodian.yuanzhilindayaofang.utils.Constant;
import com.zhy.autolayout.AutoLayoutActivity;

/**
 * Shows a page of the server: the page in the "url" extra, or by "prePage" 1 the about page, 2
 * the record page, 3 the record page of the "member_id" extra. With neither it opens nothing. The
 * record page's way back to measuring ends this screen with result code 8.
 */
public class WebViewActivity extends AutoLayoutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Scripts on the page reach only the @JavascriptInterface methods of this activity, as
        // app.backToMeasure().
        webView.addJavascriptInterface(this, "app");
        String url = getIntent().getStringExtra("url");
        String memberId = getIntent().getStringExtra("member_id");
        // prePage replaces the "url" extra when it is 1 to 3; any other value, including the
        // default 0, keeps that extra.
        switch (getIntent().getIntExtra("prePage", 0)) {
            case 1:
                url = Constant.ABOUT_URL;
                break;
            case 2:
                url = Constant.RECORD_URL;
                break;
            case 3:
                // With member_id "7" this loads RECORD_URL + "?member_id=7"; without it, the plain
                // record page as in case 2.
                url = memberId == null ? Constant.RECORD_URL : Constant.RECORD_URL + "?member_id=" + memberId;
                break;
        }
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /** Called by the record page's button that goes back to measuring. */
    @JavascriptInterface
    public void backToMeasure() {
        // The caller receives 8 in onActivityResult once finish has run.
        setResult(8);
        finish();
    }
}
