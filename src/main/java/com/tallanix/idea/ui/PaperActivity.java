/*
 * Shows a project's ideas as an indented outline and lets the user share the same outline as a
 * text file. onCreate reads the project from the launch intent, and buildChilds walks the idea
 * tree depth-first from the database. For each node, drawChild both adds a view to the content
 * layout and appends a line to m_builder. The share button writes that builder's text through
 * writeToFile and passes the file to shareTextFile, so the builder is complete once onCreate
 * returns.
 */
package com.tallanix.idea.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.WindowUtils;
import com.tallanix.idea.widgets.IDeaPaperContentView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

public class PaperActivity extends Activity {
    @BindView(R.id.titleTV)
    TextView m_titleTV;
    @BindView(R.id.contentLL)
    LinearLayout m_contentLL;

    private IDeaSingleDBController m_singleController;
    /**
     * Plain-text copy of the outline, starting with the project name, then one line per idea in
     * the order drawChild is called.
     */
    private StringBuilder m_builder;
    /**
     * Base name of the exported file, set once in onCreate.
     */
    private String mPaperName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper);
        ButterKnife.bind(this);

        long projectId = getIntent().getLongExtra(Constants.MINDMAP_LAUNCH_EXTRA, -1);
        boolean isMeeting = getIntent().getBooleanExtra(Constants.MINDMAP_LAUNCH_EXTRA_IS_MEETING, false);
        String projectName = getIntent().getStringExtra(Constants.MINDMAP_LAUNCH_EXTRA_NAME);
        String createDate = getIntent().getStringExtra(Constants.MINDMAP_LAUNCH_EXTRA_DATE);

        // Slashes, spaces and colons are stripped so the result is a single file name; for example
        // "Plan A" and "v1/v2" give "PlanA_v1v2".
        mPaperName = projectName + "_" + createDate;
        mPaperName = mPaperName.replaceAll("/", "");
        mPaperName = mPaperName.replaceAll(" ", "");
        mPaperName = mPaperName.replaceAll(":", "");

        m_builder = new StringBuilder();
        m_builder.append(projectName);

        m_singleController = IDeaSingleDBController.instance(this, Constants.DB_NAME);
        // For a meeting, the top-level ideas are those whose parent is the project id itself;
        // otherwise they are looked up with parent -1. Depth 0 is drawn without indent or bullet.
        buildChilds(projectId, isMeeting ? projectId : -1, 0);

        m_titleTV.setText(projectName);
    }

    public void onPaperBackClicked(View v) {
        finish();
    }

    public void onPaperShareClicked(View v) {
        File file = writeToFile(m_builder.toString());
        if (file == null)
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        else
            shareTextFile(Uri.fromFile(file));
    }

    public void shareTextFile(Uri shareUri) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        // The MIME type comes from the URI's extension, so the .txt file from writeToFile maps to
        // a text type; an unknown extension falls back to the wildcard type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(shareUri.toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null)
            mime = "*/*";
        sendIntent.setType(mime);

        sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    public File writeToFile(String content) {
        if (content == null)
            return null;

        // The export folder sits under external storage and is created on first use. An existing
        // file with the same paper name is overwritten, because the stream is opened without
        // append.
        String sdCardPath = Environment.getExternalStorageDirectory() + File.separator + "NMIDea";
        File dir = new File(sdCardPath);

        if (!dir.exists())
            dir.mkdirs();

        File file = new File(dir, String.format("%s.txt", mPaperName));

        try {
            file.createNewFile();

            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, Charset.forName("utf-8"));

            myOutWriter.append(content);
            myOutWriter.close();

            fOut.flush();
            fOut.close();

        } catch (IOException e) {
            // On a write error no file is returned, so an empty or partial one is not shared.
            Log.e("Exception", "File write failed: " + e.toString());
            return null;
        }

        return file;
    }

    /**
     * Pre-order traversal: each idea is emitted before its children, which are fetched with the
     * idea's id as parent, one level deeper. A null list ends that branch.
     */
    private void buildChilds(long projectId, long parentId, int paddingLeft) {
        List<IdeaItem> ideaItems = m_singleController.db_getIdeas(projectId, parentId);
        if (null == ideaItems)
            return;

        for (int i = 0; i < ideaItems.size(); ++i) {
            IdeaItem item = ideaItems.get(i);
            drawChild(item.type, item.content, paddingLeft);

            buildChilds(item.localProjectId, item.id, paddingLeft + 1);
        }
    }

    private void drawChild(int type, String content, int paddingLeft) {
        m_builder.append("\n");

        IDeaPaperContentView view = new IDeaPaperContentView(this);
        view.setText(content);

        // Each depth level adds two spaces to the text and 15 dp of left margin to the view. An
        // idea at depth 2 becomes "    • content" with a 30 dp margin.
        int left = 0;
        if (paddingLeft > 0) {
            for (int i = 0; i != paddingLeft; ++i) {
                m_builder.append("  ");
                left += WindowUtils.dip2px(this, 15);
            }

            m_builder.append("• ");
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = left;
        lp.topMargin = WindowUtils.dip2px(this, 5);

        m_contentLL.addView(view, lp);
        // The view always shows the raw content, but non-text ideas go into the text copy as a
        // fixed placeholder string.
        m_builder.append(type == IdeaItem.IdeaType.TEXT ? content : "图片暂时无法显示");
    }

}
