package com.ralnorio.keyboard;

public interface OnKeyEventListener {
	/**
	 * type is the key code taken from the keyboard's keyMap.
	 */
	void onKeyEvent(int type, boolean isDown);
}
