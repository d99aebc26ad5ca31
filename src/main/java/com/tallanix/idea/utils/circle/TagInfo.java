package com.tallanix.idea.utils.circle;

/**
 * 标记的简单类，记录了当前CHILD是否PLUS，ID值和degree以及index角标
 */
public class TagInfo {
    /**
     * isPlus    当前标识是否PLUS节点
     * id        当前ID，对应结构中的ID
     * degree    当前所在象限中对应的角度
     * index     当前的序号
     */
    public boolean isPlus;
    public long id;
    /**
     * Only callers fill degree and index, since the create methods set just id and isPlus.
     */
    public double degree;
    public int index;
}
