/*
 * An image-and-text control set up from XML attributes. When attributes are given, it reads the
 * text, text colour, text size, text top padding, image, image width and image height. It falls
 * back to black, 16sp, 5dp, 50dp and 55dp, and leaves the text and image as they are when those
 * two are absent. The values are applied to the inflated image and text children.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallanix.idea.R;

public class ImageTextView extends LinearLayout {

    private ImageView imageView;
    private TextView textView;

    public ImageTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_image_text,this);
        imageView=(ImageView)findViewById(R.id.topIV);
        textView= (TextView) findViewById(R.id.bottomTV);
        // Without attributes nothing is read, and the children keep what the layout file gives
        // them.
        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.ImageTextView);
            CharSequence text = ta.getText(R.styleable.ImageTextView_itv1_text);
            if(null!=text){
                textView.setText(text);
            }
            int textColor = ta.getColor(R.styleable.ImageTextView_itv2_textColor, Color.BLACK);
            textView.setTextColor(textColor);
            // Defaults are converted to pixels for the current display; e.g. at a density of 2
            // with normal font scale, 16sp becomes 32 pixels and 5dp becomes 10.
            int defaultTextSize=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,16,getResources().getDisplayMetrics());
            int textSize=ta.getDimensionPixelSize(R.styleable.ImageTextView_itv3_textSize,defaultTextSize);
            int defaultTopPadding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
            int topPadding=ta.getDimensionPixelSize(R.styleable.ImageTextView_itv4_textPaddingTop,defaultTopPadding);
            // The size is already in pixels, so it is set with the pixel unit rather than as sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
            textView.setPadding(0,topPadding,0,0);
            Drawable d=ta.getDrawable(R.styleable.ImageTextView_itv5_image);
            if(null!=d){
                imageView.setImageDrawable(d);
            }
            int defaultWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics());
            int width=ta.getDimensionPixelSize(R.styleable.ImageTextView_itv6_imageWidth,defaultWidth);
            // The image's layout params exist because the layout was inflated into this view.
            // Changing them in place here, in the constructor, takes effect at the first layout
            // without any further call.
            imageView.getLayoutParams().width=width;
            int defaultHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,55,getResources().getDisplayMetrics());
            int height=ta.getDimensionPixelSize(R.styleable.ImageTextView_itv7_imageHeight,defaultHeight);
            imageView.getLayoutParams().height=height;
            // The typed array is handed back to the system once all of its values have been read.
            ta.recycle();
        }
    }
}
