/*
 * Central view that shows either a heading text or one idea's content. setHead shows text on the
 * large background and leaves the stored type and content alone. setContent stores both and shows
 * an image or text by type. Images are decoded at 100 by 100 and center-cropped.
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

public class IDeaCenterView extends RelativeLayout {
    private ImageView imageView;
    private TextView textView;
    private String content;
    private int type;

    public IDeaCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_idea_center, this);
        imageView = (ImageView) findViewById(R.id.imageIV);
        textView = (TextView) findViewById(R.id.textTV);
    }

    /**
     * Touches neither type nor content, so the getters still return whatever the last setContent
     * stored, or null and 0 before any call.
     */
    public void setHead(String content) {
        this.setBackgroundResource(R.mipmap.icon_card_large);
        imageView.setVisibility(GONE);
        textView.setVisibility(VISIBLE);
        textView.setText(content);
    }

    public void setContent(int type, String content) {
        this.type = type;
        this.content = content;

        // Anything but text content is loaded as an image.
        if (type != IdeaItem.IdeaType.TEXT) {
            // The image branch sets no background, so the background left by an earlier setHead or
            // text setContent stays.
            textView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            // override(100, 100) asks Glide for a 100x100 pixel target, and centerCrop fills it by
            // cropping whatever overflows.
            Glide.with(getContext()).load(content).override(100, 100).centerCrop().into(imageView);
        } else {
            // Same thresholds as the text branch elsewhere: above 30 characters is large, 16 to 30
            // is middle, otherwise small. content must be non-null.
            if (content.length() > 30) {
                this.setBackgroundResource(R.mipmap.icon_card_large);
            } else if (content.length() > 15) {
                this.setBackgroundResource(R.mipmap.icon_card_middle);
            } else {
                this.setBackgroundResource(R.mipmap.icon_card_small);
            }

            imageView.setVisibility(GONE);
            textView.setVisibility(VISIBLE);
            textView.setText(content);
        }
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
