/*
 * Builds a mind map of a project's ideas inside a ScrollingLayout and can share it as a PNG. After
 * the first layout pass, generateMap calls buildChilds, which walks the idea tree depth-first from
 * the database, places each item and grows the shared topY, maxWidth and maxHeight. generateMap
 * then draws the header and scales the map to fit the view. Sharing redraws the map at scale 1
 * onto a bitmap sized from maxWidth and maxHeight, writes it on a worker thread, and posts the
 * result to mUiHandler, which opens a share chooser or shows a failure toast.
 */
package com.tallanix.idea.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.common.Constants;
import com.tallanix.idea.database.IDeaSingleDBController;
import com.tallanix.idea.utils.WindowUtils;
import com.tallanix.idea.widgets.scroll.ScrollingLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MindMapActivity extends PhotoAbilityActivity
{

    @BindView(R.id.scrollLayout)
    ScrollingLayout m_scrollView;
    /**
     * Database access used by buildChilds at every level of the tree.
     */
    private IDeaSingleDBController m_singleController;

    /**
     * Next free Y for a leaf; buildChilds advances it by ChildHeight plus VertialMargin per leaf,
     * so after a build it sits below the last row.
     */
    private int topY = 0;
    /**
     * Rightmost column edge seen while building; it feeds the fit-to-view scale and the width of
     * the shared bitmap.
     */
    private int maxWidth = 0;
    /**
     * Map height, set by generateMap only when a root item exists; while it is zero, sharing
     * reports failure.
     */
    private int maxHeight = 0;

    /**
     * PNG file name for sharing, made from the project name and date.
     */
    private String mPaperName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mind_map);
        ButterKnife.bind(this);

        m_singleController = IDeaSingleDBController.instance(this, Constants.DB_NAME);

        final boolean isMeeting = getIntent().getBooleanExtra(Constants.MINDMAP_LAUNCH_EXTRA_IS_MEETING, false);
        final long projectId = getIntent().getLongExtra(Constants.MINDMAP_LAUNCH_EXTRA, -1);
        final String projectName = getIntent().getStringExtra(Constants.MINDMAP_LAUNCH_EXTRA_NAME);
        String date = getIntent().getStringExtra(Constants.MINDMAP_LAUNCH_EXTRA_DATE);
        // Concatenation turns a missing name or date into "null". Stripping slashes, spaces and
        // colons keeps the result a single file name: name "A B" with date "c/d:e" gives "AB_cde".
        mPaperName = projectName+ "_" +date;
        mPaperName = mPaperName.replaceAll("/", "");
        mPaperName = mPaperName.replaceAll(" ", "");
        mPaperName = mPaperName.replaceAll(":", "");

        // Building waits for the first layout so the view's width and height are known for
        // scaling; the listener removes itself so the map is built once.
        m_scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                                                                     {
                                                                         @Override
                                                                         public void onGlobalLayout()
                                                                         {
                                                                             m_scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(
                                                                                     this);
                                                                             // For a meeting, the project id is also the parent
                                                                             // id of the top-level ideas; otherwise -1 is passed
                                                                             // as the parent.
                                                                             generateMap(projectId, isMeeting?projectId:-1, projectName);
                                                                         }
                                                                     }
                                                                    );

    }

    @Override
    protected void loadFromPath(String path)
    {

    }


    public void onMapBackClicked(View view)
    {
        finish();
    }

    private void generateMap(long projectId, long parentId, String projectName)
    {
        // Stays -1 when there is no project id or the database returns no list, which skips both
        // the header and the scaling.
        int rootY = -1;
        int minWidth = ScrollingLayout.ChildWidth;
        if(-1 != projectId)
        {
            rootY = buildChilds(projectId, parentId, 0, 0);
            if(-1 != rootY)
            {
                // widen the header until its text fits into one child height
                int height = WindowUtils.getTextHeight(this, projectName, 50, minWidth, 4);
                while(height > ScrollingLayout.ChildHeight)
                {
                    minWidth += 50;
                    height = WindowUtils.getTextHeight(this, projectName, 50, minWidth, 4);
                }

                // topY already points past the last leaf, so one more child height covers that
                // leaf's row.
                maxHeight = topY + ScrollingLayout.ChildHeight;
                // The header sits at x 0, level with the centre of the top-level items, which is
                // why level 0 columns start one ChildWidth to the right.
                m_scrollView.drawHeader(projectName, 0, rootY, minWidth);
            }
        }

        if(-1 != rootY)
        {
            // Subtracting 20 and 40 leaves a 10-pixel side margin and a 20-pixel top and bottom
            // margin, matching the default posX and posY.
            int height = m_scrollView.getHeight() - 40;
            int width = m_scrollView.getWidth() - 20;
            int mh = maxHeight;
            int mw = maxWidth;
            float scaleX = width*1.0f/mw;
            float scaleY = height*1.0f/mh;
            float setScale = 1.0f;
            int posX = 10;
            int posY = 20;
            // The smaller scale is used so the whole map fits, and the map is centred along the
            // other axis. Example: width 1000, height 800, maxWidth 2000 and maxHeight 400 give
            // scaleX 0.5 and scaleY 2, so the scale is 0.5, the scaled height is 200, posY is (800
            // - 200) / 2 = 300 and posX stays 10.
            if(scaleX > scaleY)
            {
                setScale = scaleY;
                // The compound assignment truncates the scaled size back to an int.
                mw *= setScale;
                posX = (width - mw)/2;
            }
            else
            {
                setScale = scaleX;
                mh *= setScale;
                posY = (height - mh)/2;
            }

            m_scrollView.setPosition(posX, posY);
            m_scrollView.setScale(setScale);
        }

        m_scrollView.requestLayout();
    }

    /**
     * Lays out the ideas under parentId at one level and, recursively, all their descendants,
     * returning the Y of the group's centre, or -1 when the database returns null. parentX is the
     * right edge of the parent's column. Each item's Y is the centre of its own children or, for a
     * leaf, the current topY, so leaves stack top to bottom in depth-first order and each parent
     * lines up with the middle of its subtree.
     */
    private int buildChilds(long projectId, long parentId, int level, int parentX)
    {
        int lastY = -1;
        List<IdeaItem> items = m_singleController.db_getIdeas(projectId, parentId);
        if(null != items)
        {
            ArrayList<Integer> centerList = new ArrayList<>();
            int i = 0;

            int posX = 0;
            int startMargin = 0;
            // Only the top level is shifted one ChildWidth to the right, leaving room for the
            // header drawn at x 0.
            if(0 == level)
                startMargin = ScrollingLayout.ChildWidth;

            // Shared by all siblings and never reset, so the column only widens: once one text
            // item needs more width, later siblings keep it.
            int width = ScrollingLayout.ChildWidth;
            while(i < items.size())
            {
                IdeaItem item = items.get(i);

                // text items widen the column until the text fits into one child height
                if(IdeaItem.IdeaType.TEXT == item.type)
                {
                    int height = WindowUtils.getTextHeight(this, item.content, 50, width, 4);
                    while(height > ScrollingLayout.ChildHeight)
                    {
                        width += 50;
                        height = WindowUtils.getTextHeight(this, item.content, 50, width, 4);
                    }
                }

                // posX is the column's right edge; the left edge, posX - width, stays parentX +
                // HorizontalPadding + startMargin for every sibling.
                posX = width + parentX + ScrollingLayout.HorizontalPadding + startMargin;
                if(maxWidth < posX)
                    maxWidth = posX;

                // Children are placed before their parent is drawn, because the parent's Y depends
                // on theirs; this item's posX becomes their parentX.
                int posY = buildChilds(item.localProjectId, item.id, level + 1, posX);
                if(-1 != posY)
                {
                    lastY = posY;
                }
                else
                {
                    // A leaf takes the next row. Example: with ChildHeight + VertialMargin of 120
                    // and topY at 0, three leaf siblings get Y 0, 120 and 240, and topY ends at
                    // 360.
                    lastY = topY;
                    topY += ScrollingLayout.ChildHeight + ScrollingLayout.VertialMargin;
                }

                centerList.add(lastY);
                m_scrollView.drawChild(item, level, width, posX - width, lastY);
                i++;
            }

            // With several siblings, the group centre is the midpoint of the first and last, so
            // the three leaves above return (0 + 240) / 2 = 120, and a connector spans them from
            // the column's left edge. A single child returns its own Y.
            if(centerList.size() > 1)
            {
                int firstY = centerList.get(0);
                lastY = centerList.get(centerList.size() - 1);
                lastY = (firstY + lastY)/2;

                m_scrollView.addLine(posX - width, centerList.get(0), centerList.get(centerList.size() - 1));
            }
            else
            {
                lastY = centerList.get(0);
                m_scrollView.addLine(posX - width, lastY);
            }
        }

        return lastY;
    }

    /**
     * Writing the image goes ahead at once below Android M, where storage needs no runtime grant,
     * or when startStoragePermission returns true.
     */
    public void onMapShareClicked(View view)
    {
        // 判断是否拥有权限
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M|| startStoragePermission())
        {
            createBitmapFile();
        }
    }

    /**
     * Created on the main thread with its Looper, so results posted from the writer thread are
     * handled on the UI thread. A what of 0 carries the written file in obj and opens a share
     * chooser for it as a PNG; any other value shows a failure toast.
     */
    private Handler mUiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    File photoFile = (File) msg.obj;
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/png");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
                    startActivity(Intent.createChooser(sharingIntent,"分享图片"));
                    break;
                default:
                    Toast.makeText(MindMapActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        };
    };

   /**
    * Writes the map to NMIDea/<mPaperName>.png on external storage. A map with no ideas has
    * nothing to draw, and sharing it fails.
    */
   private void createBitmapFile(){
        String path = Environment.getExternalStorageDirectory() + File.separator + "NMIDea";
        File dir = new File(path);
        if(!dir.exists())
        {
            dir.mkdirs();
        }

        final File photoFile = new File(dir, String.format("%s.png",mPaperName));
        // maxHeight is still zero when generateMap found no root, so failure is posted without
        // drawing.
        if (maxHeight == 0)
        {
            mUiHandler.sendEmptyMessage(1);
        } else {
            // Resetting to offset 50 and scale 1 draws the map at full size; the extra 100 pixels
            // of bitmap width cover the 50-pixel left offset plus an equal margin on the right.
            m_scrollView.setPosition(50, 50);
            m_scrollView.setScale(1.0f);
            m_scrollView.requestLayout();
            //创建画布
            Bitmap bitmap = Bitmap.createBitmap(maxWidth + 100, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            m_scrollView.draw(canvas);

            if (bitmap != null) {
                showLoading();
                // Drawing stays on the UI thread; only PNG compression and the file write run on
                // this worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Set only when the whole picture was written; a failed write makes
                        // compress return false.
                        boolean written = false;
                        try {
                            // createNewFile returns false when the file already exists, and the
                            // stream below then replaces its contents.
                            photoFile.createNewFile();
                            if (photoFile != null)
                            {
                                OutputStream fout = new FileOutputStream(photoFile.getAbsolutePath());
                                try {
                                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                                    fout.flush();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    fout.close();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs whether or not writing threw, so the loading
                            // indicator is hidden and one result message is posted in both cases.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                }
                            });

                            Message msg = Message.obtain();
                            if (written) {
                                msg.what =0;
                                msg.obj =photoFile;
                                mUiHandler.sendMessage(msg);
                            }else{
                                msg.what =1;
                                mUiHandler.sendMessage(msg);
                            }
                        }
                    }
                }).start();
            }else{
                Message msg = Message.obtain();
                msg.what =1;
                mUiHandler.sendMessage(msg);
            }
        }
    }

}
