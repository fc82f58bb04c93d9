package com.ralnorio.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renvorio.mrp.RenvorioMrpPlugin;

/**
 * The full phone keypad, 6x4 keys spanning the screen width: soft keys and a diamond d-pad with
 * A/B on the left, the twelve number keys on the right. Cells coded -1 are empty: not drawn, and
 * a finger on them sends nothing. FullRightKey mirrors the blocks.
 */
public class FullLeftKey extends View implements multiTouchKey {
	static final int[][] LEFT_MAP = {
		{ 17, -1, 18, 1, 2, 3 },
		{ -1, 12, -1, 4, 5, 6 },
		{ 14, 20, 15, 7, 8, 9 },
		{ 24, 13, 25, 10, 0, 11 } };
	static final String[][] LEFT_LABELS = {
		{ "SL", "", "SR", "1", "2", "3" },
		{ "", "\u4e0a", "", "4", "5", "6" },
		{ "\u5de6", "\u3007", "\u53f3", "7", "8", "9" },
		{ "A", "\u4e0b", "B", "\uff0a", "0", "\uff03" } };

	private final int[][] keyMap;
	private final String[][] labels;
	private final boolean[][] keyPressMap;
	private final Rect rect = new Rect();
	private final Paint paint = new Paint();
	private int keyWidth, keyHeight;
	private final Finger[] fingers = new Finger[7];
	private OnKeyEventListener listener;
	private FrameLayout.LayoutParams layoutParams;

	public FullLeftKey(Context context) {
		this(context, LEFT_MAP, LEFT_LABELS);
	}

	FullLeftKey(Context context, int[][] keyMap, String[][] labels) {
		super(context);
		this.keyMap = keyMap;
		this.labels = labels;
		keyPressMap = new boolean[keyMap.length][keyMap[0].length];
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		keyWidth = Math.round(screenWidth / (float) keyMap[0].length);
		keyHeight = keyWidth * 3 / 4;

		paint.setTextSize(48);
		paint.setAntiAlias(true);
		paint.setTypeface(RenvorioMrpPlugin.typeface(context, "fonts/emu_key.ttf"));

		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	}

	int columnAt(int x) {
		return Math.max(0, Math.min(x / keyWidth, keyMap[0].length - 1));
	}

	int rowAt(int y) {
		return Math.max(0, Math.min(y / keyHeight, keyMap.length - 1));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int row = 0; row < keyMap.length; row++) {
			for (int col = 0; col < keyMap[row].length; col++) {
				if (keyMap[row][col] < 0)
					continue;
				float l = col * keyWidth, t = row * keyHeight;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(keyPressMap[row][col] ? 0x48000000 : 0x08000000);
				canvas.drawRect(l, t, l + keyWidth, t + keyHeight, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2f);
				paint.setColor(0x98000000);
				canvas.drawRect(l, t, l + keyWidth, t + keyHeight, paint);

				String txt = labels[row][col];
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0x88000000);
				paint.getTextBounds(txt, 0, txt.length(), rect);
				canvas.drawText(txt, l + (keyWidth - rect.width()) / 2.0f - rect.left,
						t + (keyHeight + rect.height()) / 2.0f - rect.bottom, paint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(keyWidth * keyMap[0].length, keyHeight * keyMap.length);
	}

	/** Empty cells carry -1 and are never reported. */
	void sendEvent(boolean down, int key) {
		if (listener != null && key >= 0)
			listener.onKeyEvent(key, down);
	}

	final class Finger {
		int currentKey = -1;
		int lastColumn, lastRow;

		void down(int x, int y) {
			lastColumn = columnAt(x);
			lastRow = rowAt(y);
			currentKey = keyMap[lastRow][lastColumn];
			keyPressMap[lastRow][lastColumn] = true;
			invalidate();
			sendEvent(true, currentKey);
		}

		void move(int x, int y) {
			int col = columnAt(x), row = rowAt(y);
			if (lastColumn == col && lastRow == row)
				return;
			sendEvent(false, currentKey);
			keyPressMap[lastRow][lastColumn] = false;
			keyPressMap[row][col] = true;
			currentKey = keyMap[row][col];
			sendEvent(true, currentKey);
			invalidate();
			lastColumn = col;
			lastRow = row;
		}

		void up() {
			keyPressMap[lastRow][lastColumn] = false;
			if (currentKey != -1) {
				sendEvent(false, currentKey);
				invalidate();
				currentKey = -1;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		int index = e.getActionIndex();
		// Slots are kept by pointer id, which stays with its finger when another lifts.
		int id = e.getPointerId(index);
		if (id >= fingers.length)
			return false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (fingers[id] == null)
				fingers[id] = new Finger();
			fingers[id].down(Math.round(e.getX(index)), Math.round(e.getY(index)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (Finger f : fingers)
				if (f != null)
					f.up();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (fingers[id] != null)
				fingers[id].up();
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0, p; i < fingers.length; i++)
				if (fingers[i] != null && (p = e.findPointerIndex(i)) != -1)
					fingers[i].move(Math.round(e.getX(p)), Math.round(e.getY(p)));
			break;
		}
		return true;
	}

	@Override
	public void setOnKeyEventListener(OnKeyEventListener l) {
		listener = l;
	}

	@Override
	public void show(FrameLayout parent) {
		parent.addView(this, layoutParams);
	}

	@Override
	public void hide(FrameLayout parent) {
		parent.removeView(this);
	}

	public void setKeyOpacity(int opacity) {
		setAlpha(opacity / 255.0f);
	}
}
