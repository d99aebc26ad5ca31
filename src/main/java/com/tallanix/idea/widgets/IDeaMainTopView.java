/*
 * A header bar with an optional left icon, right icon and title, each set up from a resource id
 * where -1 hides that part.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallanix.idea.R;

public class IDeaMainTopView extends RelativeLayout {

    private ImageView leftIV;
    private ImageView rightIV;
    private TextView titleTV;

    public IDeaMainTopView(Context context, AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater.from(context).inflate(R.layout.view_main_topview,this);
        leftIV=(ImageView)findViewById(R.id.leftIV);
        rightIV=(ImageView)findViewById(R.id.rightIV);
        titleTV=(TextView)findViewById(R.id.titleTV);
    }



    public View getRightView(){
        return rightIV;
    }

    /**
     * Pass -1 for any part to hide it; e.g. init(R.drawable.x, -1, R.string.y) shows the left icon
     * and the title and hides the right icon. A title given here is set but not made visible, so a
     * title hidden by an earlier -1 stays hidden until setTitle is called.
     */
    public void init(int leftRes,int rightRes,int titleRes){
        if(-1!=leftRes){
            leftIV.setVisibility(VISIBLE);
            leftIV.setImageResource(leftRes);
        }else{
            leftIV.setVisibility(GONE);
        }


        if(-1!=rightRes){
            rightIV.setVisibility(VISIBLE);
            rightIV.setImageResource(rightRes);
        }else{
            rightIV.setVisibility(GONE);
        }

        if(-1!=titleRes){
            titleTV.setText(titleRes);
        }else{
            titleTV.setVisibility(GONE);
        }
    }


    public void setTitle(String title){
        titleTV.setVisibility(VISIBLE);
        titleTV.setText(title);
    }


    /**
     * Both icons share one listener, which has to tell them apart by the clicked view.
     */
    public void setClickListener(OnClickListener clickListener){
        leftIV.setOnClickListener(clickListener);
        rightIV.setOnClickListener(clickListener);
    }
}
