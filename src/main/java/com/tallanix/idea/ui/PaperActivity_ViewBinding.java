/*
 * Binds PaperActivity's title TextView and the LinearLayout that holds its rows, and clears both
 * in unbind. The binding requires both ids to be present in the window's layout.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;

/**
 * Binds the outline's title and the layout its rows go into.
 */
public class PaperActivity_ViewBinding implements Unbinder {
  private PaperActivity target;

  @UiThread
  public PaperActivity_ViewBinding(PaperActivity target) {
    // The search starts at the decor view, which needs the content view to be set already.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PaperActivity_ViewBinding(PaperActivity target, View source) {
    this.target = target;

    target.m_titleTV = Utils.findRequiredViewAsType(source, R.id.titleTV, "field 'm_titleTV'", TextView.class);
    // This throws when contentLL is absent or is not a LinearLayout.
    target.m_contentLL = Utils.findRequiredViewAsType(source, R.id.contentLL, "field 'm_contentLL'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PaperActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A second call throws, because target is null after the first.
    this.target = null;

    target.m_titleTV = null;
    target.m_contentLL = null;
  }
}
