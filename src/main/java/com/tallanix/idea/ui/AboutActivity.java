package com.tallanix.idea.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallanix.idea.R;

/**
 * Shows the bundled about page. Owns the about layout, which PrivacyActivity and HelpActivity
 * reuse.
 */
public class AboutActivity extends AppCompatActivity {
    /**
     * The title and the bundled page shown; HelpActivity gives its own.
     */
    protected int mTitleId = R.string.mine_about_title;
    protected String mPage = "about/about.html";

    private WebView m_webView;
    private TextView m_titleTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        m_webView = (WebView) findViewById(R.id.aboutWV);
        m_titleTV = (TextView) findViewById(R.id.titleTV);

        m_titleTV.setText(mTitleId);
        m_webView.loadUrl("file:///android_asset/" + mPage);
    }

    public void onAboutBackClicked(View v) {
        finish();
    }
}
