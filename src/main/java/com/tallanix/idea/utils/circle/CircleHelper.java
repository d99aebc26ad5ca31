/*
 * Tracks where cards and plus buttons sit around a circle and turns angles and touch points into
 * slot indexes. A layout pass calls resetCardsAndPlus, then addCard and addPlus for each child.
 * Touch handling then asks getDestCard or getDestPlus which record's rectangle holds a point, and
 * calculateRotateResetDegree which card lies nearest 270 degrees. The static helpers work in
 * 60-degree slots offset from 120 or 150 degrees, and in quadrants around the view's centre.
 */
package com.tallanix.idea.utils.circle;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * 转圈相关的辅助方法和常量
 */
public class CircleHelper {
    private ArrayList<CardItem> mCards = new ArrayList<>();
    private ArrayList<PlusItem> mPluses = new ArrayList<>();


    /**
     * addCard     添加卡片信息
     *
     * @param degree 位置
     * @param index  序号
     * @param id     对应的ID值
     * @param rect   显示区域
     */
    public void addCard(double degree, int index, long id, Rect rect) {
        CardItem item = new CardItem();
        item.id = id;
        item.degree = degree;
        item.index = index;
        item.rect = rect;
        mCards.add(item);
    }


    /**
     * addPlus     添加Plus信息
     *
     * @param degree 位置
     * @param index  序号
     * @param rect   可视区域
     */
    public void addPlus(double degree, int index, Rect rect) {
        PlusItem item = new PlusItem();
        item.degree = degree;
        item.index = index;
        item.rect = rect;
        mPluses.add(item);
    }


    /**
     * resetCardsAndPlus，清空所有卡片和Plus列表
     */
    public void resetCardsAndPlus() {
        mCards.clear();
        mPluses.clear();
    }


    /**
     * getDestPlus            通过位置得到对应的Plus item
     *
     * @param x x轴坐标
     * @param y y轴坐标
     * @return 包含该位置的Plus item，没有则为null
     */
    public PlusItem getDestPlus(int x, int y) {
        // When rectangles overlap, the first match in insertion order wins.
        for (PlusItem item : mPluses) {
            if (item.rect.contains(x, y))
                return item;
        }
        return null;
    }


    /**
     * getDestPlus    通过序号找到对应的Plus item
     *
     * @param index 对应的序号
     * @return 对应的Plus item，没有则为null
     */
    public PlusItem getDestPlus(int index) {
        for (PlusItem item : mPluses) {
            if (item.index == index)
                return item;
        }
        return null;
    }


    /**
     * getDestCard            得到位置对应的CARD item
     *
     * @param x x轴坐标
     * @param y y轴坐标
     * @return 包含该位置的CARD item；超过六个且该卡片位于90度时为null
     */
    public CardItem getDestCard(boolean isBiggerSix, int x, int y) {
        CardItem result = null;
        for (CardItem item : mCards) {
            if (!item.rect.contains(x, y))
                continue;
            // With more than six children, a hit on a card at 90 degrees (within 1) returns null
            // at once, even if a later card also contains the point.
            if (isBiggerSix && isDegreeEqual(item.degree, 90)) {
                return null;
            }
            result = item;
            break;
        }
        return result;
    }


    /**
     * calculateRotateResetDegree              顺逆时针旋转，根据当前的degree，计算重置的距离
     *
     * @param isClockwise
     * @param childCount
     * @return 返回的重置degree
     */
    public double calculateRotateResetDegree(boolean isClockwise, int childCount) {
        // At most six slots count, so the snap window is 360 divided by min(childCount, 6): 60
        // degrees for seven or more children, 90 for four. childCount must be at least 1, because
        // 0 makes the integer division throw.
        int slotCount = (childCount > 6) ? 6 : childCount;
        int threshold = 360 / slotCount;
        double result = 0;
        double tmp = 0;
        for (CardItem item : mCards) {
            // Clockwise picks the first card just below 270 and counterclockwise the first card
            // just above, within the window. For example, clockwise with a window of 60, a card at
            // 250 gives -20. With no such card the result stays 0.
            tmp = item.degree - 270;
            if (isClockwise && (tmp < 0) && Math.abs(tmp) < threshold) {
                result = item.degree - 270;
                break;
            } else if (!isClockwise && (tmp > 0) && Math.abs(tmp) < threshold) {
                result = item.degree - 270;
                break;
            }
        }
        return result;
    }


    /*************************************************
     * 辅助计算的函数
     *************************************************/

    public static int getInsertIndex(double result) {
        // Makes 120 degrees slot 0 and rounds to 60-degree slots. Values up to 10 below 120 snap
        // to 0, and lower ones wrap by 360. For example, 245 gives 125/60 ≈ 2.08 → 2, and 100
        // gives 340/60 ≈ 5.67 → 6.
        result -= 120;
        if (result < 0) {
            if (result > -10) result = 0;
            else result += 360;
        }
        return (int) Math.round(result / 60);
    }

    public static int getIndexBaseOnLeftCorner(double degree) {
        // Same slotting measured from 150. Java's % keeps the sign, so -30 stays -30 and becomes
        // -180, then 180, giving slot 3. Likewise 100 gives 310/60 ≈ 5.17 → 5.
        degree = degree % 360;
        degree = degree - 150;

        if (degree < 0) {
            if (degree > -10) degree = 0;
            else degree += 360;
        }
        return (int) Math.round(degree / 60);
    }


    public static float getAngle(int width, int length, float x, float y) {
        // Angle from the centre in degrees, from -90 to 90, taken from asin of the vertical share
        // of the distance. Points mirrored left and right give the same value, so the side must
        // come from getQuadrant. The exact centre gives NaN (0/0).
        double xDiff = x - (width / 2d);
        double yDiff = y - (length / 2d);
        return (float) (Math.asin(yDiff / Math.hypot(xDiff, yDiff)) * 180 / Math.PI);
    }

    public static int getQuadrant(int width, int length, float x, float y) {
        // width/2 and length/2 use integer division. With y growing downward, quadrant 1 is upper
        // right, and points on an axis fall into the quadrant on the non-negative side.
        int tmpX = (int) (x - width / 2);
        int tmpY = (int) (y - length / 2);
        // 通过正负值来判断象限
        if (tmpX >= 0) {
            return tmpY >= 0 ? 4 : 1;
        } else {
            return tmpY >= 0 ? 3 : 2;
        }
    }

    public static boolean isFirstOrFouthQuadrant(int width, int length, float x, float y) {
        // getQuadrant returns only 1 to 4, so this is true exactly when x lies at or right of the
        // centre.
        if ((getQuadrant(width, length, x, y) == 1 || getQuadrant(width, length, x, y) == 4)) {
            return true;
        } else if (getQuadrant(width, length, x, y) == 2 || getQuadrant(width, length, x, y) == 3) {
            return false;
        }
        return false;
    }


    public static boolean isDegreeEqual(double degree, int destDegree) {
        // A tolerance of 1 degree, so 89.2 counts as 90.
        return Math.abs(degree - destDegree) <= 1;
    }


    /**
     * calculateCurrentIndex       旋转完毕之后得到的当前对应的position index值，防止出现负数值
     *
     * @param startAngle  旋转角度
     * @param currentIndex
     * @param itemSize
     * @return
     */
    public static int calculateCurrentIndex(double startAngle, int currentIndex, int itemSize) {
        // The passed currentIndex is ignored. The result is the negated count of 60-degree steps
        // from 150, wrapped up by adding itemSize. For example, 30 gives 2, and 330 gives -3,
        // which becomes 2 with itemSize 5. itemSize must be positive when the count is negative,
        // or the loop never ends.
        currentIndex = 0;
        currentIndex -= (int) Math.round((startAngle - 150) / 60);
        while (currentIndex < 0) {
            currentIndex += itemSize;
        }
        return currentIndex;
    }

    /**
     * calculateCurrentDelta          得到当前对应的偏移角度向量
     *
     * @param angle
     * @return
     */
    public static int calculateCurrentDelta(double angle) {
        // Angles within 1.5 below 90 snap to 90, and other angles below 90 are raised by 360. The
        // offset from 150 is then rounded to 60-degree steps. For example, 60 becomes 420, and
        // 270/60 = 4.5 rounds half up to 5; 89 becomes 90 and gives -1.
        if (angle < 90) {
            //偏移范围在1.5度之内，就认为是90。
            if ((angle - 90) > 0 && (angle - 90) < 1.5 || ((angle - 90) < 0 && (angle - 90) > -1.5)) {
                angle = 90;
            }
            else angle += 360;
        }

        angle -= 150;
        if ((angle < 0 && (angle > -1.5)) || (angle > 0 && (angle < 1.5))) {
            angle = 0;
        }

        return (int) Math.round(angle / 60);
    }
}
