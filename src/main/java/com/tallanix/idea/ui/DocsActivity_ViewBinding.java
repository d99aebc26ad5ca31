/*
 * Binds DocsActivity's four view fields to the views with matching ids and clears them again on
 * unbind. The one-argument constructor searches the activity's decor view. Each lookup fails if
 * the id is missing or the view has a different type. unbind may run only once per binding.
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
import com.tallanix.idea.widgets.IDeaMainTopView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

public class DocsActivity_ViewBinding implements Unbinder
{
    private DocsActivity target;

    @UiThread
    public DocsActivity_ViewBinding(DocsActivity target)
    {
        // The decor view is the root of the window, so every view in the inflated layout can be
        // reached from it.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DocsActivity_ViewBinding(DocsActivity target, View source)
    {
        this.target = target;

        target.m_rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'm_rootView'", LinearLayout.class);
        target.m_topView = Utils.findRequiredViewAsType(source, R.id.ideaTopbar, "field 'm_topView'", IDeaMainTopView.class);
        target.m_docLV = Utils.findRequiredViewAsType(source, R.id.ideaDocLV, "field 'm_docLV'", SwipeMenuRecyclerView.class);
        target.m_ideaDocTV = Utils.findRequiredViewAsType(source, R.id.ideaDocTV, "field 'm_ideaDocTV'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind()
    {
        DocsActivity target = this.target;
        if (target == null)
        {
            // A second unbind throws instead of silently doing nothing.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Setting the fields to null releases the views, so the activity no longer holds
        // references to them after unbind.
        target.m_rootView = null;
        target.m_topView = null;
        target.m_docLV = null;
        target.m_ideaDocTV = null;
    }
}
