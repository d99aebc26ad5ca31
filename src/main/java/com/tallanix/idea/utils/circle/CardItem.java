/*
 * Record of one circle card: its bounds, id, angle and slot index, filled by CircleHelper.addCard.
 */
package com.tallanix.idea.utils.circle;

import android.graphics.Rect;

/**
 * 对应每个Idea小卡片的item类
 */
public class CardItem {
    /**
     * rect 当前小卡片的显示区域，ID，对应的degree，index
     */
    public Rect rect;
    public long id;
    public double degree;
    public int index;

    public boolean hasChild = false;
}
