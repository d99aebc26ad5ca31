/*
 * Connects IDeaMindView's m_centerView field to the centerView child found in a source view, and
 * clears the field again on unbind.
 */
package com.tallanix.idea.widgets;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;

public class IDeaMindView_ViewBinding implements Unbinder {
  private IDeaMindView target;

  @UiThread
  public IDeaMindView_ViewBinding(IDeaMindView target) {
    // Uses the view itself as the place in which to look up the child.
    this(target, target);
  }

  @UiThread
  public IDeaMindView_ViewBinding(IDeaMindView target, View source) {
    this.target = target;

    target.m_centerView = Utils.findRequiredView(source, R.id.centerView, "field 'm_centerView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    IDeaMindView target = this.target;
    // A second unbind throws, because the target is dropped on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_centerView = null;
  }
}
