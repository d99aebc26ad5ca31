/*
 * A layout that the user spins with one finger around its own centre. The centre is measured once
 * after the first layout. Each move then turns the view by the change in the finger's angle about
 * that centre, multiplied by four. The running angle is kept in m_currentAngle and applied with
 * setRotation.
 */
package com.tallanix.idea.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.tallanix.idea.R;

/**
 * 脑图中间的view
 */

public class IDeaMindView extends RelativeLayout implements View.OnTouchListener{

    @BindView(R.id.centerView)
    View m_centerView;
    private int m_childCount=0;
    private float m_centerX=0,m_centerY=0;
    /**
     * Last raw touch point, and the rotation built up so far in degrees.
     */
    private float m_lastMoveX=0,m_lastMoveY=0,m_currentAngle=0;

    public IDeaMindView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_idea_mind,this);
        // The centre is taken once, after the first layout, in screen coordinates, as the raw
        // touch coordinates are; rotation turns about the centre, so it stays there. The listener
        // then removes itself, so later layout changes do not update it.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location=new int[2];
                getLocationOnScreen(location);
                m_centerX=location[0]+getWidth()/2;
                m_centerY=location[1]+getHeight()/2;
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        setOnTouchListener(this);
    }


    public void addChild(String content){


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            // The start point is recorded so that the first move is measured from where the finger
            // went down.
            case MotionEvent.ACTION_DOWN:
                m_lastMoveX=event.getRawX();
                m_lastMoveY=event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates do not turn with the view, as its own local ones do.
                float x=event.getRawX();
                float y=event.getRawY();
                // Angles of the new and previous points about the centre. Their difference in
                // radians is turned into degrees and multiplied by four. E.g. centre (500,500),
                // previous (600,500) at angle 0, now (500,600) at angle π/2: 90 degrees, times
                // four, adds 360.
                double firstRad = Math.atan2(y - m_centerY, x - m_centerX);
                double preRad = Math.atan2(m_lastMoveY - m_centerY, m_lastMoveX - m_centerX);
                double rotate = firstRad - preRad;
                double angled = 360 * rotate / (2 * Math.PI);
                float newAngle=(float) (m_currentAngle+4 * angled);
                // One full turn is added or removed when the sum goes outside 0..360.
                if(newAngle>360){
                    newAngle=newAngle-360;
                }else if(newAngle<0){
                    newAngle=newAngle+360;
                }
                m_currentAngle=newAngle;
                setRotation(m_currentAngle);
                m_lastMoveX=x;
                m_lastMoveY=y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(m_currentAngle>360){
                    m_currentAngle=m_currentAngle-360;
                }
                setRotation(m_currentAngle);
                break;
        }
        // Returning true for every event, ACTION_DOWN included, keeps the later move and up events
        // of the gesture coming to this listener.
        return true;
    }
}
