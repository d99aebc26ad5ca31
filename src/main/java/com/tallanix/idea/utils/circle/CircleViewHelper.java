/*
 * Builds and removes the views placed around the circle. Each card is an IDeaCardView tagged with
 * a TagInfo holding its id, and each is paired with a plus ImageView tagged as a plus. CardSize
 * and PlusSize are static and shared, so they need setting before any add call, since 0 gives
 * zero-size layout params. The add overloads differ only in where the pair lands among the
 * parent's children.
 */
package com.tallanix.idea.utils.circle;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallanix.idea.R;
import com.tallanix.idea.widgets.IDeaCardView;

/**
 * 转圈时用到的View定义
 */
public class CircleViewHelper {


    public static int CardSize = 0;
    public static int PlusSize = 0;

    public static final int PERCENT_CHILD_CARD = 5;
    public static final int PERCENT_CHILD_PLUS = 12;


    public static View createContentView(Context context, long id, int color, String content) {
        IDeaCardView child = new IDeaCardView(context);
        TagInfo info = new TagInfo();
        info.id = id;
        info.isPlus = false;
        child.setTag(info);
        child.setContent(color, content);
        return child;
    }


    public static View createPlusView(Context context) {
        ImageView child = new ImageView(context);
        TagInfo info = new TagInfo();
        info.isPlus = true;
        child.setTag(info);
        child.setScaleType(ImageView.ScaleType.FIT_XY);
        child.setImageResource(R.mipmap.icon_card_add);
        return child;
    }


    public static void addChildAndPlusViews(ViewGroup parentView, long id, int color, String content) {
        View child = createContentView(parentView.getContext(), id, color, content);
        // Appends the card and then its plus, so the pair ends the child list as card, plus.
        parentView.addView(child, new ViewGroup.LayoutParams(CardSize, CardSize));

        View add = createPlusView(parentView.getContext());
        parentView.addView(add, new ViewGroup.LayoutParams(PlusSize, PlusSize));
    }


    public static void addChildAndPlusViews(ViewGroup parentView, int plusIndex, long id, int color,
                                            String content) {
        // The plus goes to the end first. The card is then inserted at plusIndex, shifting later
        // children right by one.
        View add = createPlusView(parentView.getContext());
        parentView.addView(add, new ViewGroup.LayoutParams(PlusSize, PlusSize));
        View child = createContentView(parentView.getContext(), id, color, content);
        parentView.addView(child, plusIndex, new ViewGroup.LayoutParams(CardSize, CardSize));
    }



    public static void addChildAndPlusViews(ViewGroup parentView, int contentPosition, int plusPosition, long id,
                                            int color, String content) {
        View child = createContentView(parentView.getContext(), id, color, content);
        // The card is inserted first, so plusPosition counts positions after the card has shifted
        // the children.
        parentView.addView(child, contentPosition, new ViewGroup.LayoutParams(CardSize, CardSize));

        View add = createPlusView(parentView.getContext());
        parentView.addView(add, plusPosition, new ViewGroup.LayoutParams(PlusSize, PlusSize));
    }

    public static void removeChildAndPlusViews(ViewGroup parentView, int index) {
        // Removes the higher index first so that index still points at the card. The view right
        // after the card is removed along with it.
        parentView.removeViewAt(index + 1);
        parentView.removeViewAt(index);
    }
}
