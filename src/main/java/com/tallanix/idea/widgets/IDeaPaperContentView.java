/*
 * A layout holding one text view whose text is set through setText.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallanix.idea.R;

public class IDeaPaperContentView extends LinearLayout {


    private TextView m_contentTV;

    public IDeaPaperContentView(Context context) {
        super(context);
        // The layout is inflated into this view, so contentTV is found among its children.
        LayoutInflater.from(context).inflate(R.layout.view_paper_content,this);
        m_contentTV=(TextView)findViewById(R.id.contentTV);
    }



    public void setText(String content){
        m_contentTV.setText(content);
    }
}
