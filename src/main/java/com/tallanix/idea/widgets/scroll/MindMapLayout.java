/*
 * Draws a fixed mind-map out of child views placed at absolute pixel positions chosen by the
 * caller. drawHeader adds the root card. drawChild adds a card coloured by level, with a short
 * connector to its left. The two addLine overloads draw the connectors on the parent side. Every
 * position is computed from the shared static sizes, so the bars from drawChild and addLine meet
 * end to end.
 */
package com.tallanix.idea.widgets.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tallanix.idea.R;
import com.tallanix.idea.bean.IdeaItem;
import com.tallanix.idea.widgets.IDeaMapChildView;

public class MindMapLayout extends FrameLayout {

    /**
     * These are pixel sizes, public static and non-final, so changing one affects every instance
     * and every later placement.
     */
    public static int ChildWidth = 400;
    public static int ChildHeight = 200;
    public static int VertialMargin = 160;
    public static int HorizontalPadding = 400;
    private static int LINE_SIZE = 12;
    /**
     * Card backgrounds are indexed by level; drawChild clamps any level above 4 to the last entry.
     */
    private static final int[] CARD_RES = new int[]{R.drawable.map_second_bg, R.drawable.map_third_bg, R.drawable.map_fourth_bg, R.drawable.map_fifth_bg, R.drawable.map_six_bg};


    public MindMapLayout(Context context) {
        super(context);
    }

    public MindMapLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MindMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawHeader(String projectName, int x, int y, int width) {
        IDeaMapChildView childView = new IDeaMapChildView(getContext());
        childView.setHead(projectName);
        childView.setBackgroundResource(R.drawable.map_item_bg);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ChildHeight);
        lp.leftMargin = x;
        lp.topMargin = y;
        addView(childView, lp);
    }

    /**
     * The level must be zero or more. The connector is HorizontalPadding / 2 wide and ends at the
     * card's left edge, with its top at the card's vertical centre. For example, with x = 800 and
     * y = 0 it spans 600 to 800 at height 100.
     */
    public void drawChild(IdeaItem item, int level, int width, int x, int y) {
        int index = level;
        if (index > 4) {
            index = 4;
        }
        IDeaMapChildView childView = new IDeaMapChildView(getContext());
        childView.setIDeaItem(item);
        childView.setBackgroundResource(CARD_RES[index]);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ChildHeight);
        lp.leftMargin = x;
        lp.topMargin = y;
        addView(childView, lp);

        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.level_header_color));
        LayoutParams lineLP = new LayoutParams(HorizontalPadding / 2, LINE_SIZE);
        lineLP.leftMargin = x - HorizontalPadding / 2;
        lineLP.topMargin = ChildHeight / 2 + y;
        addView(line, lineLP);
    }

    /**
     * Draws a vertical bar at x - HorizontalPadding / 2 joining the centres of the cards at topY
     * and bottomY, which needs bottomY >= topY. It also draws a stub from the parent that meets
     * the bar halfway. With topY = 0 and bottomY = 400, the bar spans 100 to 500 and the stub sits
     * at 300.
     */
    public void addLine(int x, int topY, int bottomY) {
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.level_header_color));
        LayoutParams lineLP = new LayoutParams(LINE_SIZE, bottomY - topY);
        lineLP.leftMargin = x - HorizontalPadding / 2;
        lineLP.topMargin = ChildHeight / 2 + topY;
        addView(line, lineLP);

        View hline = new View(getContext());
        hline.setBackgroundColor(getResources().getColor(R.color.level_header_color));
        LayoutParams hlineLP = new LayoutParams(HorizontalPadding / 2, LINE_SIZE);
        hlineLP.leftMargin = x - HorizontalPadding;
        hlineLP.topMargin = (topY + bottomY + ChildHeight) / 2;
        addView(hline, hlineLP);
    }

    /**
     * Handles the single-child case: this stub and drawChild's connector together make one
     * straight line at the card's centre height.
     */
    public void addLine(int x, int y) {
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.level_header_color));
        LayoutParams lineLP = new LayoutParams(HorizontalPadding / 2, LINE_SIZE);
        lineLP.leftMargin = x - HorizontalPadding;
        lineLP.topMargin = ChildHeight / 2 + y;
        addView(line, lineLP);
    }
}
