/*
 * Change-status codes 0 to 3; NEW is the default for new items.
 */
package com.tallanix.idea.bean;

public interface IDeaStatus {
    int NO_CHANGE = 0;
    int DELETE = 1;
    int MODIFY = 2;
    int NEW = 3;
}
