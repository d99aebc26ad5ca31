/*
 * Callback pair reporting when a slide gesture takes over and which side its animation settled on.
 */
package com.tallanix.idea.ui.interfaces;

public interface IDeaSlideListener {
	void onSlideStart();
	void onSlideEnd(boolean isOut);
}
