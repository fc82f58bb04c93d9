/*
 * Contract the keyboard manager uses to attach, detach and wire up each on-screen keypad.
 */
package com.ralnorio.keyboard;

import android.widget.FrameLayout;

public interface multiTouchKey {
	public void hide(FrameLayout frameLayout);

	public void setOnKeyEventListener(OnKeyEventListener l);

	void show(FrameLayout parent);
}
