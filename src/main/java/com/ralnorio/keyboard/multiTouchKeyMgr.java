/*
 * Singleton that keeps at most one on-screen keypad attached to the emulator's container and
 * forwards its key events to the emulator. Prefer.dpadAtLeft chooses the left or right family of
 * keypads, and Prefer.multiTouchKeyMode chooses which one is shown. Each mode setter hides the
 * current keypad, builds the requested one on first use, shows it and stores the mode. init must
 * run before the mode, alpha and event methods, since they use the activity and container it
 * stores.
 */
package com.ralnorio.keyboard;

import android.widget.FrameLayout;

import com.ralnorio.app.EmulatorActivity;
import com.ralnorio.core.Emulator;
import com.ralnorio.core.Prefer;

public class multiTouchKeyMgr implements OnKeyEventListener {
	private static multiTouchKeyMgr instance;

	public static multiTouchKeyMgr getInstance() {
		if (instance == null)
			instance = new multiTouchKeyMgr();
		return instance;
	}

	/**
	 * The keypad currently attached to container, or null when none is shown.
	 */
	private multiTouchKey cur;
	private EmulatorActivity activity;
	private FrameLayout container;

	private MiniLeftKey miniLeftKey;
	private MiniRightKey miniRightKey;
	private FullLeftKey fullLeftKey;
	private FullRightKey fullRightKey;
	private CenterKey centerKey;

	public void init(EmulatorActivity activity, FrameLayout container) {
		this.container = container;
		this.activity = activity;

		int mode = Prefer.multiTouchKeyMode;

		if (!Prefer.dpadAtLeft)
			setRightKeyMode(mode);
		else
			setLeftKeyMode(mode);
	}

	@Override
	public void onKeyEvent(final int key, final boolean down) {
		// Vibration accompanies presses only; releases are forwarded without it.
		if (down && Prefer.enableKeyVirb)
			activity.vibratorOn(36);

		// 1 = 抬起, 0 = 按下
		Emulator.getInstance().postMrpEvent(down ? 0 : 1, key, 0);
	}

	/**
	 * 释放当前的多点按键
	 */
	public void releaseMultiTouchKey() {
		if (cur != null) {
			cur.hide(container);
			cur = null;
		}
	}

	/**
	 * 设置左手边按键的透明度
	 * 
	 * @param opacity
	 */

	public void setLeftKeyAlpha(int opacity) {
		int mode = Prefer.multiTouchKeyMode;

		// Acts on the keypad of the stored mode, which setLeftKeyMode must already have built; for
		// other modes nothing changes.
		if (mode == 0) {
			miniLeftKey.setKeyOpacity(opacity);
		} else if (mode == 1) {
			centerKey.setKeyOpacity(opacity);
		} else if (mode == 2) {
			fullLeftKey.setKeyOpacity(opacity);
		}

	}

	/**
	 * 设置左手边按键的键盘模式
	 * 
	 * @param mode
	 */

	public void setLeftKeyMode(int mode) {
		if (cur != null)
			cur.hide(container);

		// Mode 1 is CenterKey, shared with the right family, 0 the mini and 2 the full keypad; any
		// other value shows nothing. Each keypad is built once and reused.
		if (mode == 1) {
			if (centerKey == null) {
				centerKey = new CenterKey(activity);
				centerKey.setOnKeyEventListener(this);
			}

			cur = centerKey;
		} else if (mode == 0) {
			if (miniLeftKey == null) {
				miniLeftKey = new MiniLeftKey(activity);
				miniLeftKey.setOnKeyEventListener(this);
			}

			cur = miniLeftKey;
		} else if (mode == 2) {
			if (fullLeftKey == null) {
				fullLeftKey = new FullLeftKey(activity);
				fullLeftKey.setOnKeyEventListener(this);
			}

			cur = fullLeftKey;
		} else
			cur = null;

		if (cur != null)
			cur.show(container);

		// Stored even when nothing is shown, so the alpha setters and switchKeyMode read it.
		Prefer.multiTouchKeyMode = mode;
	}

	/**
	 * 设置按键透明度
	 * 
	 * @param opacity
	 */
	public void setMultiTouchKeyAlpha(int opacity) {

		if (!Prefer.dpadAtLeft)
			setRightKeyAlpha(opacity);
		else
			setLeftKeyAlpha(opacity);
	}

	/**
	 * 设置按键模式
	 * 
	 * @param mode
	 */
	public void setMultiTouchKeyMode(int mode) {

		if (!Prefer.dpadAtLeft)
			setRightKeyMode(mode);
		else
			setLeftKeyMode(mode);
	}

	/**
	 * 设置右手边按键的透明度
	 * 
	 * @param opacity
	 */

	public void setRightKeyAlpha(int opacity) {
		int mode = Prefer.multiTouchKeyMode;

		if (mode == 0) {
			miniRightKey.setKeyOpacity(opacity);
		} else if (mode == 1) {
			centerKey.setKeyOpacity(opacity);
		} else if (mode == 2) {
			fullRightKey.setKeyOpacity(opacity);
		}

	}

	/**
	 * 设置右手边按键的键盘模式
	 * 
	 * @param mode
	 */

	public void setRightKeyMode(int mode) {
		if (cur != null)
			cur.hide(container);

		if (mode == 1) {
			if (centerKey == null) {
				centerKey = new CenterKey(activity);
				centerKey.setOnKeyEventListener(this);
			}

			cur = centerKey;
		} else if (mode == 0) {
			if (miniRightKey == null) {
				miniRightKey = new MiniRightKey(activity);
				miniRightKey.setOnKeyEventListener(this);
			}

			cur = miniRightKey;
		} else if (mode == 2) {
			if (fullRightKey == null) {
				fullRightKey = new FullRightKey(activity);
				fullRightKey.setOnKeyEventListener(this);
			}

			cur = fullRightKey;
		} else
			cur = null;

		if (cur != null)
			cur.show(container);

		Prefer.multiTouchKeyMode = mode;
	}

	public void switchKeyMode() {
		// Cycles 0, 1, 2, 3 and back to 0; from mode 2 the next step, 3, hides the keypad.
		if (!Prefer.dpadAtLeft)
			setRightKeyMode((Prefer.multiTouchKeyMode + 1) % 4);
		else
			setLeftKeyMode((Prefer.multiTouchKeyMode + 1) % 4);
	}
}
