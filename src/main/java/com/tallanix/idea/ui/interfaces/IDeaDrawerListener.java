/*
 * Reduces DrawerLayout's four callbacks to one: subclasses implement onDrawerTriggered, which gets
 * true once the drawer is fully open and false once fully closed, while slide offsets and state
 * changes are ignored.
 */
package com.tallanix.idea.ui.interfaces;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

public abstract class IDeaDrawerListener implements DrawerLayout.DrawerListener {
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        onDrawerTriggered(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        onDrawerTriggered(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    public abstract void onDrawerTriggered(boolean opened);
}
