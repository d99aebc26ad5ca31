/*
 * Share menu that takes a project's id, name and creation date from its launch intent and passes
 * the same three extras on, to PaperActivity for text sharing or to MindMapActivity for image
 * sharing.
 */
package com.tallanix.idea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.common.Constants;

public class ShareActivity extends Activity {

    /**
     * Filled once in onCreate and only read by the two share handlers.
     */
    private long projectId;
    private String createDate;
    private String projectName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ButterKnife.bind(this);

        // A missing id becomes -1L, and a missing name or date becomes null; the values are passed
        // on unchanged either way.
        projectId = getIntent().getLongExtra(Constants.MINDMAP_LAUNCH_EXTRA, -1L);
        projectName = getIntent().getStringExtra(Constants.MINDMAP_LAUNCH_EXTRA_NAME);
        createDate = getIntent().getStringExtra(Constants.MINDMAP_LAUNCH_EXTRA_DATE);
    }

    public void onShareBackClicked(View view) {
        finish();
    }

    public void onShareTextClicked(View view) {
        Intent intent = new Intent(this, PaperActivity.class);
        intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA, projectId);
        intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_NAME, projectName);
        intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_DATE, createDate);
        startActivity(intent);
    }

    public void onShareImageClicked(View view) {
        Intent intent = new Intent(this, MindMapActivity.class);
        intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA, projectId);
        intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_NAME, projectName);
        intent.putExtra(Constants.MINDMAP_LAUNCH_EXTRA_DATE, createDate);
        startActivity(intent);
    }
}
