package com.ralnorio.keyboard;

public interface OnKeyEventListener {
	/**
	 * keyCode is the MRP key code taken from the keyboard's keyMap.
	 */
	void onKeyEvent(int keyCode, boolean isDown);
}
