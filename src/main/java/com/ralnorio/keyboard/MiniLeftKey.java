/*
 * Draws a three-row, seven-column keypad at the bottom centre of a FrameLayout and turns
 * multi-touch input into key press and release events for one listener. onTouchEvent routes each
 * pointer to a Finger slot kept by pointer id. A Finger maps its point to a cell through columnAt
 * and rowAt, takes the code from keyMap, marks keyPressMap and calls sendEvent. onDraw reads
 * keyPressMap to shade held cells, so each change is followed by invalidate. init sets the key
 * size from the screen width and must run before measuring or touch handling.
 */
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

public class MiniLeftKey extends View implements multiTouchKey {
	Rect rect = new Rect();
	Paint paint;

	private int viewWidth, viewHeight, keyWidth, keyHeight, screenWidth;
	/**
	 * Key code for each cell, indexed [row][column], passed to the listener. Its shape must match
	 * keyPressMap, whose bounds columnAt and rowAt clamp against.
	 */
	static int[][] keyMap = { 
		{ 17, 12, 18, 1, 2, 3, 24 },
		{ 14, 20, 15, 4, 5, 6, 25 },
		{ 10, 13, 11, 7, 8, 9, 0 } };

	/**
	 * One slot per pointer id from MotionEvent. A slot is created on its first down and reused
	 * afterwards.
	 */
	Finger[] fingers = new Finger[7];

	/**
	 * Pressed flag per cell, indexed [row][column], written by Finger and read by drawBg; its
	 * dimensions also set the draw loop and the clamps.
	 */
	boolean[][] keyPressMap = { { false, false, false, false, false, false, false },
								{ false, false, false, false, false, false, false },
								{ false, false, false, false, false, false, false }, };

	/**
	 * Integer division gives the cell under x, clamped to the last column; with keyWidth 154, x =
	 * 500 gives 3 and x = 1100 gives 7, clamped to 6.
	 */
	int columnAt(int x) {
		return Math.min(x / keyWidth, keyPressMap[0].length - 1);
	}

	int rowAt(int y) {
		return Math.min(y / keyHeight, keyPressMap.length - 1);
	}

	public MiniLeftKey(Context context) {
		super(context);

		init(context);
	}

	void init(Context context) {
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Seven square keys span the screen width: 1080 pixels gives round(154.29) = 154, so the
		// keypad measures 1078 by 462.
		keyWidth = Math.round(screenWidth / 7.0f);
		keyHeight = keyWidth;

		paint = new Paint();
		paint.setTextSize(48);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(false);
		
		paint.setTypeface(RenvorioMrpPlugin.typeface(context, "fonts/emu_key.ttf"));

		// Read by show; wrap-content lets the fixed size from onMeasure apply, and the gravity
		// pins the keypad to the parent's bottom centre.
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	}

	/**
	 * x is the column and y the row, hence keyPressMap[y][x]. A translucent black fill, with
	 * higher alpha when pressed, goes down before the 2-pixel outline.
	 */
	void drawBg(Canvas canvas, int x, int y) {
		boolean pressed = keyPressMap[y][x];
		
		float l = x * keyWidth;
		float t = y * keyHeight;
		
		paint.setStyle(Paint.Style.FILL);
		
		paint.setColor(pressed? 0x48000000 : 0x08000000);
		canvas.drawRect(l, t, l + keyWidth, t + keyHeight, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		paint.setColor(0x98000000);
		canvas.drawRect(l, t, l + keyWidth, t + keyHeight, paint);
	}

	/**
	 * 在指定cell画文字
	 * @param col 列
	 * @param row 横
	 * @param txt 文字
	 * @param txtLen 文字长度
	 * @param canvas 画布
	 */
	void drawTxtInCell(int col, int row, char[] txt, int txtLen, Canvas canvas) {
		float l = col * keyWidth;
		float t = row * keyHeight;

		paint.setStyle(Paint.Style.FILL);

		paint.getTextBounds(txt, 0, txtLen, rect);
		float dx = (keyWidth - rect.width()) / 2.0f;
		float dy = (keyHeight - rect.height()) / 2.0f;

		paint.setColor(0x88000000);

		// The baseline sits at t + (keyHeight + text height) / 2, centring the bounds; with
		// keyHeight 154 and bounds 34 high, dy is 60 and the baseline is t + 94.
		canvas.drawText(txt, 0, txtLen, l + dx, t + (keyHeight - dy), paint);
	}

	/**
	 * Shared label buffer; only the first txtLen chars are drawn, so a char left from a two-letter
	 * label is ignored by a one-letter one.
	 */
	char[] txt = new char[4]; // control txt with this

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int row, col;

		for (row = 0; row < keyPressMap.length; row++) {
			for (col = 0; col < keyPressMap[row].length; col++)
				drawBg(canvas, col, row);
		}

		paint.setTextSize(48);
		paint.setStyle(Paint.Style.FILL);
		
		// Each label sits in the cell whose keyMap entry it sends: column 3, row 0 shows '1' and
		// sends keyMap[0][3], which is 1.
		txt[0] = 'S'; txt[1] = 'L';
		drawTxtInCell(0, 0, txt, 2, canvas);
		
		txt[0] = '\u4e0a';
		drawTxtInCell(1, 0, txt, 1, canvas);
		
		txt[0] = 'S'; txt[1] = 'R';
		drawTxtInCell(2, 0, txt, 2, canvas);
		
		txt[0] = '1';
		drawTxtInCell(3, 0, txt, 1, canvas);

		txt[0] = '2';
		drawTxtInCell(4, 0, txt, 1, canvas);

		txt[0] = '3';
		drawTxtInCell(5, 0, txt, 1, canvas);

		txt[0] = 'A';
		drawTxtInCell(6, 0, txt, 1, canvas);
		
		txt[0] = '\u5de6';
		drawTxtInCell(0, 1, txt, 1, canvas);

		txt[0] = '\u3007';
		drawTxtInCell(1, 1, txt, 1, canvas);
		
		txt[0] = '\u53f3';
		drawTxtInCell(2, 1, txt, 1, canvas);

		txt[0] = '4';
		drawTxtInCell(3, 1, txt, 1, canvas);

		txt[0] = '5';
		drawTxtInCell(4, 1, txt, 1, canvas);

		txt[0] = '6';
		drawTxtInCell(5, 1, txt, 1, canvas);

		txt[0] = 'B';
		drawTxtInCell(6, 1, txt, 1, canvas);
		
		txt[0] = '\uff0a';
		drawTxtInCell(0, 2, txt, 1, canvas);

		txt[0] = '\u4e0b';
		drawTxtInCell(1, 2, txt, 1, canvas);
		
		txt[0] = '\uff03';
		drawTxtInCell(2, 2, txt, 1, canvas);

		txt[0] = '7';
		drawTxtInCell(3, 2, txt, 1, canvas);

		txt[0] = '8';
		drawTxtInCell(4, 2, txt, 1, canvas);

		txt[0] = '9';
		drawTxtInCell(5, 2, txt, 1, canvas);

		txt[0] = '0';
		drawTxtInCell(6, 2, txt, 1, canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the view is always seven keys wide and three high.
		setMeasuredDimension(keyWidth * 7, keyHeight * 3);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;
	}

	void sendEvent(boolean down, int key) {
		if (listener != null)
			listener.onKeyEvent(key, down);
	}

	/**
	 * One pointer's state: currentKey is the held code or -1 for none, and lastColumn and lastRow
	 * name the cell to clear.
	 */
	final class Finger {
		int currentKey = -1;
		int lastColumn, lastRow;

		void down(int x, int y) {
			int col = columnAt(x);
			int row = rowAt(y);

			currentKey = keyMap[row][col];

			keyPressMap[row][col] = true;
			lastColumn = col;
			lastRow = row;

			invalidate();

			sendEvent(true, currentKey);
		}

		void move(int x, int y) {
			int col = columnAt(x);
			int row = rowAt(y);

			// Only a held finger's change of cell causes events. The old key's release is sent
			// before the new key's press, so the listener never sees two keys held by one finger.
			if (currentKey != -1 && (lastColumn != col || lastRow != row)) {
				// up old
				sendEvent(false, currentKey);
				keyPressMap[lastRow][lastColumn] = false;

				// down new
				keyPressMap[row][col] = true;
				currentKey = keyMap[row][col];
				sendEvent(true, currentKey);

				invalidate();

				lastColumn = col;
				lastRow = row;
			}
		}

		/**
		 * Does nothing when no key is held, so the release-all loop sends a release only for
		 * fingers still holding a key, never twice per press.
		 */
		void up() {
			if (currentKey != -1) {
				keyPressMap[lastRow][lastColumn] = false;
				sendEvent(false, currentKey);

				invalidate();

				currentKey = -1;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean ret = false;

		int action = e.getActionMasked();
		// The pointer index is packed into the action; it is meaningful for pointer down and up,
		// and 0 for the other actions.
		int index = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Slots are kept by pointer id, which stays with its finger when another lifts.
		int id = e.getPointerId(index);
		// Pointer ids of 7 or more have no slot; their events are not handled and false is
		// returned.
		if (id < fingers.length) {
			int x = Math.round(e.getX(index));
			int y = Math.round(e.getY(index));

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (fingers[id] == null)
					fingers[id] = new Finger();
				fingers[id].down(x, y);
				break;
			// The last pointer has left, or the gesture was cancelled, so every held key is
			// released.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < fingers.length; i++)
					if (fingers[i] != null)
						fingers[i].up();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (fingers[id] != null)
					fingers[id].up();
				break;

			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < fingers.length; i++) {
					int pointer = e.findPointerIndex(i);
					if (fingers[i] != null && pointer != -1) {
						try {
							// The finger slot number is the pointer id. A slot whose finger has
							// lifted has no pointer in the event, and it is skipped.
							x = Math.round(e.getX(pointer));
							y = Math.round(e.getY(pointer));
							fingers[i].move(x, y);
						} catch (Exception ignored) {
						}
					}
				}
				break;
			}
			// Returning true consumes the event, so the view keeps receiving the rest of the
			// gesture.
			ret = true;
		}

		return ret;
	}

	OnKeyEventListener listener;
	@Override
	public void setOnKeyEventListener(OnKeyEventListener l) {
		listener = l;
	}

	FrameLayout.LayoutParams layoutParams;
	@Override
	public void show(FrameLayout parent) {
		// The view must have no parent here; the manager hides the current keypad before showing
		// another.
		parent.addView(this, layoutParams);
	}

	@Override
	public void hide(FrameLayout parent) {
		parent.removeView(this);
	}
	

	public void setKeyOpacity(int opacity) {
		// Maps 0 to 255 onto view alpha 0 to 1; 128 gives about 0.50.
		setAlpha(opacity / 255.0f);
	}
}
