/*
 * Inflates view_idea_header into this LinearLayout; it holds no other state or logic.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tallanix.idea.R;

public class IDeaHeaderView extends LinearLayout {

    public IDeaHeaderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_idea_header, this);
    }
}
