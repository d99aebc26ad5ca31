/*
 * Shows a text idea as a swipeable row: an icon chosen by content length, the first character, the
 * full text and the date, with edit and delete buttons behind the front panel. A checkbox shown
 * only in edit mode keeps the item's isChecked flag and the IDeaItemUtils selection in step.
 */
package com.tallanix.idea.widgets.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.utils.IDeaItemUtils;
import com.tallanix.idea.utils.WindowUtils;

public class IDeaSwipeTextView extends SwipeHorizontalView {

    private ImageView mImageView;
    private TextView mLetterTV;
    private TextView mContentTV;
    private TextView mDateTV;
    private CheckBox mCheckBox;

    private View mDeleteView;
    private View mEditView;

    public IDeaSwipeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = (ImageView) findViewById(R.id.ideaImageView);
        mLetterTV = (TextView) findViewById(R.id.ideaContentHeadTV);
        mContentTV = (TextView) findViewById(R.id.ideaContentTV);
        mDateTV = (TextView) findViewById(R.id.dateTV);
        mCheckBox = (CheckBox) findViewById(R.id.ideaCB);
        // Runs for user taps and for setChecked calls that change the state, pushing the item's id
        // into the shared IDeaItemUtils instance when checked and popping it when cleared.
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


        mDeleteView = findViewById(R.id.iv_delete);
        mEditView = findViewById(R.id.iv_edit);
    }


    public void setChecked(boolean isChecked){
        mCheckBox.setChecked(isChecked);
    }

    public void triggerEdit(boolean isEdit){
        setIsIntercept(isEdit);
        mCheckBox.setVisibility(isEdit ? VISIBLE : GONE);
    }


    @Override
    public int rightMargin() {
        // 120 dp, converted to pixels for the current density, twice the image row's strip.
        return WindowUtils.dip2px(getContext(),120);
    }

    @Override
    public int layoutResouceId() {
        return R.layout.view_idea_text;
    }

    @Override
    public void setContent(IdeaItem item){
        super.setContent(item);

        // Over 30 characters picks the large icon, 16 to 30 the middle one, 15 or fewer the small;
        // e.g. 20 characters picks middle.
        if(item.content.length() > 30){
            mImageView.setImageResource(R.mipmap.icon_large);
        }else if(item.content.length() > 15){
            mImageView.setImageResource(R.mipmap.icon_middle);
        }else{
            mImageView.setImageResource(R.mipmap.icon_small);
        }
        mDateTV.setText(item.createDate);
        // content must be non-null and non-empty, since substring(0,1) throws on an empty string.
        mLetterTV.setText(item.content.substring(0,1));
        mContentTV.setText(item.content);
    }

    @Override
    public boolean canTriggerEdit(float x){
        // Same padded test as delete; e.g. with padding 30, an x up to 30 pixels outside either
        // edge of the edit view still counts.
        int left = mEditView.getLeft() - mLeftPadding;
        int right = mEditView.getRight() + mLeftPadding;
        return x >= left && x <= right;
    }

    @Override
    public boolean canTriggerDelete(float x){
        int left = mDeleteView.getLeft() - mLeftPadding;
        int right = mDeleteView.getRight() + mLeftPadding;
        return x >= left && x <= right;
    }

}
