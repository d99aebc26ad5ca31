/*
 * Shows one idea as a card. setContent stores the type and content, then either hides the text and
 * loads the content string as an image with Glide, or shows the text on a background picked by its
 * length. The getters read the stored values back.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;

/**
 * Card showing either an image loaded from its content or a text. It keeps type and content for
 * later reads.
 */
public class IDeaCardView extends RelativeLayout {

    private ImageView imageView;
    private TextView textView;
    private String content;
    private int type;

    /**
     * Inflates the card layout into this view itself, so imageIV and textTV are found among its
     * own children.
     */
    public IDeaCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_idea_card, this);
        imageView = (ImageView) findViewById(R.id.imageIV);
        textView = (TextView) findViewById(R.id.textTV);
    }

    public void setContent(int type, String content) {
        this.type = type;
        this.content = content;
        // Anything but text content is loaded as an image.
        if (type != IdeaItem.IdeaType.TEXT) {
            // Non-text content gets the large background whatever its length.
            this.setBackgroundResource(R.mipmap.icon_card_large);
            textView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            Glide.with(getContext()).load(content).into(imageView);
        } else {
            // Length picks the background: more than 30 characters is large, 16 to 30 is middle,
            // 15 or fewer is small. For example, a 20-character text gets the middle card. content
            // must be non-null here because length() is called on it.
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
