/*
 * Record of one plus button's bounds, angle and slot index, filled by CircleHelper.addPlus.
 */
package com.tallanix.idea.utils.circle;

import android.graphics.Rect;

public class PlusItem {
    /**
     * rect     当前plus item的显示区域，对应的角度信息和index
     */
    public  Rect rect;
    public  double degree;
    public  int index;
}
