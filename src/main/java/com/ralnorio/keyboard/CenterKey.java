/*
 * Draws a 5-by-3 grid of square on-screen keys and turns touches on it into key press and release
 * events for one listener. onTouchEvent routes each pointer, by its id, to a Finger slot. The
 * Finger maps the touch point to a cell with columnAt and rowAt, reads the code from keyMap, flags
 * the cell in keyPressMap, redraws and calls sendEvent. onDraw reads keyPressMap to shade held
 * cells, then draws the labels. init must run before measuring or touching, because keyWidth and
 * keyHeight are used as divisors and sizes.
 */
package com.ralnorio.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renvorio.mrp.RenvorioMrpPlugin;

public class CenterKey extends View implements multiTouchKey {

	/**
	 * Shared by drawBg and drawTxtInCell, which set style and colour before each draw, so one
	 * cell's settings never carry into the next.
	 */
	Paint paint;

	Rect rect = new Rect();
	/**
	 * Reused label buffer; only the first count chars are drawn, so chars left over from a longer
	 * label are ignored.
	 */
	char[] txt = new char[4];

	private int screenWidth;

	private int keyWidth;
	private int keyHeight;
	private int viewWidth;
	private int viewHeight;

	FrameLayout.LayoutParams layoutParams;
	OnKeyEventListener listener;
	
	/**
	 * Indexed by pointer id; a slot is created on that id's first down and reused after that.
	 */
	Finger[] fingers = new Finger[5];

	final class Finger{
		int currentKey = -1; // 可以是 0， 所以 -1 表示未按下
		/**
		 * Cell of the held key, kept so its press flag can be cleared on move or lift.
		 */
		int lastColumn, lastRow;
		
		/**
		 * Example: with keyWidth 154, a touch at (200,170) gives column 1 and row 1, so key 14 is
		 * flagged and a press is sent.
		 */
		void down(int x, int y){
			int col = columnAt(x) ,row = rowAt(y);
			
			currentKey = keyMap[row][col];

			keyPressMap[row][col] = true;
			lastColumn = col; lastRow = row;
			CenterKey.this.invalidate();
			
			sendEvent(true, currentKey);
		}
		
		void move(int x, int y){
			int col = columnAt(x) ,row = rowAt(y);
			
			// A released finger (currentKey -1) sends nothing.
			if(currentKey != -1 && (lastColumn != col || lastRow != row)){
				// The old key is released before the new one is pressed, and only when the cell
				// changes; sliding inside one cell sends nothing.
				sendEvent(false, currentKey);
				keyPressMap[lastRow][lastColumn] = false;
				keyPressMap[row][col] = true;
				
				currentKey = keyMap[row][col];
				
				sendEvent(true, currentKey);
				CenterKey.this.invalidate();
				
				lastColumn = col; lastRow = row;
			}
		}
		
		void up(){
			// When currentKey is -1 no key is held, so calling up twice sends only one release.
			if(currentKey != -1){
				keyPressMap[lastRow][lastColumn] = false;
				
				sendEvent(false, currentKey);
				CenterKey.this.invalidate();

				currentKey = -1;
			}
		}

	}
	
	/**
	 * Columns past the right edge clamp to the last column, so a touch at x=780 with keyWidth=154 gives
	 * 5 and maps to column 4.
	 */
	int columnAt(int x){
		return Math.min(x / keyWidth, keyPressMap[0].length - 1);
	}
	
	/**
	 * Rows past the bottom edge clamp to the last row, as in columnAt.
	 */
	int rowAt(int y){
		return  Math.min(y / keyHeight, keyPressMap.length - 1);
	}
	
	// mrp 按键扫描码
	static int[][] keyMap = {
			// : 左移，上移，下移，右移，软左、软右、中间、一星、井号。
			{ 17, 1, 12, 3, 18 },
			{ 5,  14, 20, 15, 0 },
			{ 10, 7, 13, 9, 11 },
	};

	// 按键状态
	boolean[][] keyPressMap = {
			{ false, false, false, false, false },
			{ false, false, false, false, false },
			{ false, false, false, false, false },
	};

	public CenterKey(Context context) {
		super(context);

		init(context);
	}

	void init(Context context) {
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// A 1080-pixel-wide screen gives round(154.28) = 154, so the five columns span 770 pixels.
		keyWidth = Math.round(screenWidth / 7.f);
		keyHeight = keyWidth;

		paint = new Paint();
		// A fixed pixel size, not scaled by display density.
		paint.setTextSize(48);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(false);
		paint.setTypeface(RenvorioMrpPlugin.typeface(context, "fonts/emu_key.ttf"));
		
		// WRAP_CONTENT lets the size fixed in onMeasure decide the view's bounds.
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The outer loop runs over rows and the inner over columns, while drawBg takes column
		// first.
		for(int i = 0; i < keyPressMap.length; i ++){
			for(int j = 0; j < keyPressMap[i].length; j ++){
				drawBg(canvas, j, i);
			}
		}

		// drawBg leaves the paint in STROKE style, so fill is restored before any text is drawn.
		paint.setTextSize(48);
		paint.setStyle(Style.FILL);

		// : 左移，上移，下移，右移，软左、软右、中间、一星、井号。
		txt[0] = 'S'; txt[1] = 'L';
		// Arguments are column then row; count 2 draws a two-letter label.
		drawTxtInCell(0, 0, txt, 2, canvas);
		txt[0] = '1';
		drawTxtInCell(1, 0, txt, 1, canvas);
		txt[0] = '上';
		drawTxtInCell(2, 0, txt, 1, canvas);
		txt[0] = '3';
		drawTxtInCell(3, 0, txt, 1, canvas);
		txt[0] = 'S'; txt[1] = 'R';
		drawTxtInCell(4, 0, txt, 2, canvas);
		
		
		txt[0] = '5';
		drawTxtInCell(0, 1, txt, 1, canvas);
		txt[0] = '左';
		drawTxtInCell(1, 1, txt, 1, canvas);
		txt[0] = '〇';
		drawTxtInCell(2, 1, txt, 1, canvas);
		txt[0] = '右';
		drawTxtInCell(3, 1, txt, 1, canvas);
		txt[0] = '0';
		drawTxtInCell(4, 1, txt, 1, canvas);
		
		
		txt[0] = (char)0xff0a;
		drawTxtInCell(0, 2, txt, 1, canvas);
		txt[0] = '7';
		drawTxtInCell(1, 2, txt, 1, canvas);
		txt[0] = '下';
		drawTxtInCell(2, 2, txt, 1, canvas);
		txt[0] = '9';
		drawTxtInCell(3, 2, txt, 1, canvas);
		txt[0] = (char)0xff03;
		drawTxtInCell(4, 2, txt, 1, canvas);
	}

	void drawTxtInCell(int col, int row, char[] txt, int count, Canvas canvas){
		float l = keyWidth * col;
		float t = keyHeight * row;
		
		paint.setStyle(Style.FILL);

		// Example: keyHeight 154 and a text height of 34 give dy 60, so the baseline sits at t +
		// 94, the lower edge of the centred box.
		paint.getTextBounds(txt, 0, count, rect);
		float dx = (keyWidth - rect.width()) / 2.0f;
		float dy = (keyHeight - rect.height()) / 2.0f;

		paint.setColor(0x88000000);
		// 文字在格子内居中
		canvas.drawText(txt, 0, count, l + dx, t + (keyHeight - dy) , paint);
	}
	
	void drawBg(Canvas canvas, int col, int row){
		boolean down = keyPressMap[row][col];

		float l = keyWidth * col;
		float t = keyHeight * row;
		
		paint.setStyle(Style.FILL);
		// Held cells get a darker fill than idle ones.
		paint.setColor(down ? 0x48000000 : 0x08000000);
		canvas.drawRect(l, t, l + keyWidth, t + keyHeight, paint);
		

		// The outline is drawn after the fill so that the border stays on top.
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(0x98000000);
		canvas.drawRect(l, t, l + keyWidth, t + keyHeight, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; at keyWidth 154 the view is always 770 by 462.
		setMeasuredDimension(keyWidth * 5, keyHeight * 3);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int mask = event.getActionMasked();
		// This is the pointer index of the action. Slots are kept by pointer id, which stays with
		// its finger when another lifts. Only ids 0..4 have a Finger slot, and higher ones return
		// false so the event is not consumed.
		int fingerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int fingerId = event.getPointerId(fingerIndex);

		if (fingerId >= fingers.length) {
			return false;
		}

		// Coordinates of the action's own pointer; for a move they are read again for each
		// pointer.
		int x = Math.round(event.getX(fingerIndex));
		int y = Math.round(event.getY(fingerIndex));
		
		switch (mask) {
		case MotionEvent.ACTION_DOWN: // 第一个手指按下
		case MotionEvent.ACTION_POINTER_DOWN: // 第二ge以上多点触控时按下
			if(fingers[fingerId] == null)
				fingers[fingerId] = new Finger();
			
			fingers[fingerId].down(x, y);
			break;
		// The last finger lifting, or the gesture being cancelled, releases every tracked finger.
		case MotionEvent.ACTION_UP: // 最后一个手指松开，释放全部
		case MotionEvent.ACTION_CANCEL:
			// Fingers that are already up send nothing, thanks to the guard in up.
			for(int i = 0; i < fingers.length; i ++){
				if(fingers[i] != null){
					fingers[i].up();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE: // 手指移动
			for(int i = 0; i < fingers.length; i ++){
				// A slot whose finger has lifted has no pointer in the event.
				int pointer = event.findPointerIndex(i);
				if(fingers[i] != null && pointer != -1){
					try{
						x = Math.round(event.getX(pointer));
						y = Math.round(event.getY(pointer));
						
						fingers[i].move(x, y);
					}catch(Exception e){
						
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: // 第二个以上手指松开
			if(fingers[fingerId] != null)
				fingers[fingerId].up();
			
			break;
		}

		// Returning true claims the gesture, so the later move and up events reach this view.
		return true;
	}

	void sendEvent(boolean down, int key){
		// With no listener set, events are dropped.
		if(listener != null)
			listener.onKeyEvent(key, down);
	}

	public void show(FrameLayout layout){
		layout.addView(this, layoutParams);
	}

	public void hide(FrameLayout layout){
		layout.removeView(this);
	}
	
	public void setKeyOpacity(int opacity){
		// Maps 0..255 onto alpha 0..1; for example, 128 gives about 0.502.
		setAlpha(opacity / 255.f);
	}

	@Override
	public void setOnKeyEventListener(OnKeyEventListener l){
		this.listener = l;
	}
}
