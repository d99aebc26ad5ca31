/*
 * Connects MindMapActivity's m_scrollView field to the ScrollingLayout with id scrollLayout,
 * looked up in the given view or, by default, in the window's decor view, and clears the field
 * again on unbind.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.scroll.ScrollingLayout;

public class MindMapActivity_ViewBinding implements Unbinder {
  private MindMapActivity target;

  @UiThread
  public MindMapActivity_ViewBinding(MindMapActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MindMapActivity_ViewBinding(MindMapActivity target, View source) {
    this.target = target;

    target.m_scrollView = Utils.findRequiredViewAsType(source, R.id.scrollLayout, "field 'm_scrollView'", ScrollingLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MindMapActivity target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_scrollView = null;
  }
}
