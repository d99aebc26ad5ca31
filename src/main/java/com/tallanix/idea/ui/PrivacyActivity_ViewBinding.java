/*
 * Binds PrivacyActivity's web view and title through the aboutWV and titleTV ids of the about
 * layout. unbind nulls both fields again.
 */
package com.tallanix.idea.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallanix.idea.R;

/**
 * Binds the about layout's web view and title.
 */
public class PrivacyActivity_ViewBinding implements Unbinder {
  private PrivacyActivity target;

  @UiThread
  public PrivacyActivity_ViewBinding(PrivacyActivity target) {
    // The decor view covers the whole window, so the about layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PrivacyActivity_ViewBinding(PrivacyActivity target, View source) {
    this.target = target;

    // This throws if aboutWV is missing or is not a WebView; the quoted field name appears in the
    // error.
    target.m_webView = Utils.findRequiredViewAsType(source, R.id.aboutWV, "field 'm_webView'", WebView.class);
    target.m_titleTV = Utils.findRequiredViewAsType(source, R.id.titleTV, "field 'm_titleTV'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrivacyActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields, so unbind can run only once.
    this.target = null;

    target.m_webView = null;
    target.m_titleTV = null;
  }
}
