/*
 * Shows the privacy page, an HTML file bundled in the app's assets, in a WebView, reusing the
 * about-screen layout with its title replaced.
 */
package com.tallanix.idea.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;

public class PrivacyActivity extends AppCompatActivity {
    @BindView(R.id.aboutWV)
    WebView m_webView;
    @BindView(R.id.titleTV)
    TextView m_titleTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);

        m_titleTV.setText(R.string.title_privacy);
        m_webView.loadUrl("file:///android_asset/privacy/privacy.html");
    }

    /**
     * Back handler; finishing returns to the activity that opened this screen, such as
     * RegisterActivity.
     */
    public void onAboutBackClicked(View v) {
        finish();
    }
}
