package com.tallanix.idea.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallanix.idea.R;

/**
 * The about screen with the help title and page.
 */
public class HelpActivity extends AboutActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.titleTV)).setText(R.string.mine_help_title);
        ((WebView) findViewById(R.id.aboutWV)).loadUrl("file:///android_asset/help/help.html");
    }
}
