/*
 * Shows an idea item as a swipeable row holding an image loaded from the item's content and its
 * creation date, on top of the inherited SwipeHorizontalView. A checkbox, visible only in edit
 * mode, keeps the item's isChecked flag and the shared IDeaItemUtils selection in step.
 */
package com.tallanix.idea.widgets.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.utils.IDeaItemUtils;
import com.tallanix.idea.utils.WindowUtils;

public class IDeaSwipeImageView extends SwipeHorizontalView {

    private ImageView mContentIV;
    private View mDeleteView;
    private TextView mDateTV;
    private CheckBox mCheckBox;

    public IDeaSwipeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContentIV = (ImageView) findViewById(R.id.ideaContentIV);
        mDeleteView = findViewById(R.id.iv_delete);
        mDateTV = (TextView) findViewById(R.id.dateTV);
        mCheckBox = (CheckBox) findViewById(R.id.ideaCB);
        // Fires on user taps and also on setChecked when the state actually changes, so each
        // change updates the item and pushes or pops its id in the IDeaItemUtils singleton.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mItem.isChecked = isChecked;
                if(isChecked){
                    IDeaItemUtils.getInstance().pushIDea(mItem.id);
                }else{
                    IDeaItemUtils.getInstance().popIDea(mItem.id);
                }
            }
        });
    }

    public void setChecked(boolean isChecked){
        mCheckBox.setChecked(isChecked);
    }

    /**
     * Edit mode goes through setIsIntercept and shows the checkbox; leaving it hides the checkbox
     * with GONE so it takes no space.
     */
    public void triggerEdit(boolean isEdit){
        setIsIntercept(isEdit);
        mCheckBox.setVisibility(isEdit ? View.VISIBLE : View.GONE);
    }


    @Override
    public int rightMargin() {
        return WindowUtils.dip2px(getContext(),60);
    }

    @Override
    public  int layoutResouceId() {
        return R.layout.view_idea_image;
    }

    @Override
    public void setContent(IdeaItem item){
        super.setContent(item);
        mDateTV.setText(item.createDate);
        // Glide treats item.content as the image source and scales it to 600 by 480 pixels.
        Glide.with(getContext()).load(item.content).override(600,480).into(mContentIV);
    }

    @Override
    public boolean canTriggerEdit(float x){
        return false;
    }

    @Override
    public boolean canTriggerDelete(float x){
        // The delete view's bounds are widened by mLeftPadding on each side; e.g. a view spanning
        // 400 to 460 with padding 30 accepts any x from 370 to 490.
        int left = mDeleteView.getLeft() - mLeftPadding;
        int right = mDeleteView.getRight() + mLeftPadding;
        return x >= left && x <= right;
    }

}
