package com.tallanix.idea.ui;

import com.tallanix.idea.R;

/**
 * The about screen with the help title and page.
 */
public class HelpActivity extends AboutActivity {

    public HelpActivity() {
        mTitleId = R.string.mine_help_title;
        mPage = "help/help.html";
    }
}
