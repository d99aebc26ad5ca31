/*
 * Finds the image and save ImageViews in ImageShowActivity's window and writes them into its
 * fields; unbind nulls them. The fields stay null until this runs.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;

/**
 * Binds the image and its save button.
 */
public class ImageShowActivity_ViewBinding implements Unbinder {
  private ImageShowActivity target;

  @UiThread
  public ImageShowActivity_ViewBinding(ImageShowActivity target) {
    // The one-argument form searches the decor view, so setContentView must come first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ImageShowActivity_ViewBinding(ImageShowActivity target, View source) {
    this.target = target;

    target.m_imageIV = Utils.findRequiredViewAsType(source, R.id.imageIV, "field 'm_imageIV'", ImageView.class);
    target.m_saveIV = Utils.findRequiredViewAsType(source, R.id.saveIV, "field 'm_saveIV'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageShowActivity target = this.target;
    // A repeated unbind throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_imageIV = null;
    target.m_saveIV = null;
  }
}
