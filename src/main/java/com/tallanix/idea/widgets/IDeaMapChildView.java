/*
 * A cell that shows either a text or an image, switching visibility so that one of its two
 * children is shown after each call.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;

public class IDeaMapChildView extends RelativeLayout {


    private TextView mContentTV;
    private ImageView mContentIV;


    public IDeaMapChildView(Context context) {
        super(context);
        init();
    }

    public IDeaMapChildView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_idea_map_child,this);
        mContentTV=(TextView)findViewById(R.id.mapTV);
        mContentIV=(ImageView)findViewById(R.id.mapIV);
    }

    /**
     * Shows a plain heading string in the text child and hides the image child.
     */
    public void setHead(String headName){
        mContentIV.setVisibility(GONE);
        mContentTV.setVisibility(VISIBLE);
        mContentTV.setText(headName);
    }

    public void setIDeaItem(IdeaItem item){
        // anything but a text item holds an image path
        if(item.type==IdeaItem.IdeaType.TEXT){
            mContentIV.setVisibility(GONE);
            mContentTV.setVisibility(VISIBLE);
            mContentTV.setText(item.content);
        }else{
            mContentTV.setVisibility(GONE);
            mContentIV.setVisibility(VISIBLE);
            // The image is loaded by Glide from the item's content path and sized to 400 by 350
            // pixels. Both visibilities are set on every call, so a cell that showed text before
            // now shows the image.
            Glide.with(getContext()).load(item.content).override(400,350)
                    .into(mContentIV);
        }
    }
}
