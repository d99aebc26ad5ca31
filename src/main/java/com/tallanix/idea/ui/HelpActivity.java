package com.tallanix.idea.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallanix.idea.R;

/**
 * Reuses the about layout; only the title and the loaded page differ.
 */
public class HelpActivity extends AppCompatActivity {
    private WebView m_webView;
    private TextView m_titleTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        m_webView = (WebView) findViewById(R.id.aboutWV);
        m_titleTV = (TextView) findViewById(R.id.titleTV);

        m_titleTV.setText(R.string.mine_help_title);
        m_webView.loadUrl("file:///android_asset/help/help.html");
    }

    public void onAboutBackClicked(View v) {
        finish();
    }
}
