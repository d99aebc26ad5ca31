/*
 * Shows one image, given by the Image_URL extra, at full size, and can copy it into a folder under
 * the public Pictures directory. A background thread loads the bitmap through Glide and posts the
 * outcome to mUiHandler, which either displays the image or shows an error toast. Saving writes
 * the bitmap on a second thread, then posts a message that dismisses the progress dialog. If the
 * file was kept, that same message asks the media scanner to index the file and hides the save
 * button. mBitmap and mImageFile are written on those threads and read on the main thread when
 * their messages arrive.
 */
package com.tallanix.idea.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.tallanix.idea.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ImageShowActivity extends AppCompatActivity {

    @BindView(R.id.imageIV)
    ImageView m_imageIV;
    @BindView(R.id.saveIV)
    ImageView m_saveIV;

    private String mPath;
    private Bitmap mBitmap;
    private File mImageFile;

    private ProgressDialog mDialog;

    /**
     * what 0 means the bitmap loaded, 1 means loading failed, and any other value means a save
     * finished; mImageFile is null then if it failed.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                m_imageIV.setImageBitmap(mBitmap);
            } else if (msg.what == 1) {
                Toast.makeText(ImageShowActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
            } else {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (mImageFile != null) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mImageFile.getPath()))));
                    Toast.makeText(ImageShowActivity.this, "图片已成功保存至内存卡", Toast.LENGTH_SHORT).show();
                    m_saveIV.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        ButterKnife.bind(this);
        // Without the extra, the screen stays open with no image and no progress dialog is
        // created.
        mPath = getIntent().getStringExtra("Image_URL");
        if (mPath == null) {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
        } else {
            mDialog = new ProgressDialog(this);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setMessage("Loading....");
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);

            // Paths containing DCIM, or containing storage but not the given package fragment,
            // hide the save button from the start.
            if (mPath.contains("DCIM") || (mPath.contains("storage") && !mPath.contains("com.nimoo.idea"))) {
                m_saveIV.setVisibility(View.GONE);
            }

            // Glide's get() blocks, so the load runs off the main thread. SIZE_ORIGINAL requests
            // the image at its own dimensions.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBitmap = Glide.with(ImageShowActivity.this).load(mPath)
                                .asBitmap()
                                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }

                    // Either caught exception leaves mBitmap null, and that is reported as a load
                    // failure.
                    if (mBitmap != null) {
                        mUiHandler.sendEmptyMessage(0);
                    } else {
                        mUiHandler.sendEmptyMessage(1);
                    }
                }
            }).start();
        }
    }

    public void onBackClicked(View view) {
        finish();
    }

    /**
     * Taps are ignored until the bitmap has loaded.
     */
    public void onSaveClicked(View view) {
        if (mBitmap != null) {
            savePhoto();
        }
    }

    private void savePhoto() {
        // The file name is the text after the last slash. With no slash, lastIndexOf returns -1
        // and the whole path is used. Example: a path ending in /a/b/pic.png is saved as pic.png.
        int index = mPath.lastIndexOf("/");
        String fileName = mPath.substring(index + 1, mPath.length());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile();
        File saveDir = new File(dir, "NMIDea");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        mImageFile = new File(saveDir, fileName);
        // An existing file with that name counts as already saved, so nothing is written.
        if (mImageFile.exists()) {
            Toast.makeText(this, "图片已成功保存至内存卡", Toast.LENGTH_SHORT).show();
            m_saveIV.setVisibility(View.GONE);
        } else {
            // mDialog is non-null here: savePhoto needs a loaded bitmap, and loading only starts
            // when the path is non-null, which is also when the dialog is created.
            mDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream fos = null;
                    boolean saved = false;
                    try {
                        fos = new FileOutputStream(mImageFile);
                        // Always written as JPEG at quality 85, whatever extension the name
                        // carries. A failed write makes compress return false.
                        saved = mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        fos.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // A failed save leaves no file that a later tap would take as saved.
                        if (!saved) {
                            mImageFile.delete();
                            mImageFile = null;
                        }
                        // Sent whether or not the write succeeded. The handler tells the two cases
                        // apart by whether mImageFile is null.
                        mUiHandler.sendEmptyMessage(2);
                    }
                }
            }).start();
        }
    }
}
