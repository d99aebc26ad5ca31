/*
 * Builds a horizontal, vertically centred row from view_action_view and keeps its icon, title and
 * brief views. The init methods set their contents after construction.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallanix.idea.R;

/**
 * A menu row: an icon, a title and a one-line brief. The row itself takes the clicks.
 */
public class IDeaActionView extends LinearLayout {

    private ImageView m_iconIV;
    private TextView m_titleTV;
    private TextView m_briefTV;

    public IDeaActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Passing this as the root puts the inflated views inside this row, so the orientation and
        // gravity set above lay them out.
        LayoutInflater.from(context).inflate(R.layout.view_action_view, this);
        m_iconIV = (ImageView) findViewById(R.id.actionIconIV);
        m_titleTV = (TextView) findViewById(R.id.actionTitleTV);
        m_briefTV = (TextView) findViewById(R.id.actionBriefTV);
    }

    /**
     * Takes resource ids; the two text ids must name string resources, since setText(int) looks
     * them up.
     */
    public void init(int iconRes, int titleRes, int briefRes) {
        m_iconIV.setImageResource(iconRes);
        m_titleTV.setText(titleRes);
        m_briefTV.setText(briefRes);
    }

    /**
     * Changes the texts only; the icon stays.
     */
    public void init(String title, String brief) {
        m_titleTV.setText(title);
        m_briefTV.setText(brief);
    }
}
