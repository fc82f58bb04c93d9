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

	Paint paint;

	Rect rect = new Rect();
	char[] txt = new char[4];

	private int sw;

	private int kw;
	private int kh;
	private int vw;
	private int vh;

	FrameLayout.LayoutParams lp;
	OnKeyEventListener listener;
	
	Finger[] fingers = new Finger[5];

	final class Finger{
		int dk = -1; // 可以是 0， 所以 -1 表示未按下
		boolean down;
		int lkx, lky;
		
		void down(int x, int y){
			int kx = kx(x) ,ky = ky(y);
			
			dk = keyMap[ky][kx];

			keyPressMap[ky][kx] = true;
			// The cell is remembered so that move can tell when the finger enters another cell.
			lkx = kx; lky = ky;
			CenterKey.this.invalidate();
			
			sendEvnet(true, dk);
		}
		
		void move(int x, int y){
			int kx = kx(x) ,ky = ky(y);
			
			// A released finger (dk -1) sends nothing.
			if(dk != -1 && (lkx != kx || lky != ky)){
				sendEvnet(false, dk);
				keyPressMap[lky][lkx] = false;
				keyPressMap[ky][kx] = true;
				
				dk = keyMap[ky][kx];
				
				sendEvnet(true, dk);
				CenterKey.this.invalidate();
				
				lkx = kx; lky = ky;
			}
		}
		
		void up(){
			// When dk is -1 no key is held, so calling up twice sends only one release.
			if(dk != -1){
				keyPressMap[lky][lkx] = false;
				
				sendEvnet(false, dk);
				CenterKey.this.invalidate();

				dk = -1;
			}
		}

	}
	
	/**
	 * Columns past the right edge clamp to the last column, so a touch at x=780 with kw=154 gives
	 * 5 and maps to column 4.
	 */
	int kx(int x){
		return Math.min(x / kw, keyPressMap[0].length - 1);
	}
	
	/**
	 * Rows past the bottom edge clamp to the last row, as in kx.
	 */
	int ky(int y){
		return  Math.min(y / kh, keyPressMap.length - 1);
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
		sw = context.getResources().getDisplayMetrics().widthPixels;
		// Each key is a square one seventh of the screen width wide. With a width of 1080 this
		// gives 154 px, and the 5x3 grid is 770x462.
		kw = Math.round(sw / 7.f);
		kh = kw;

		paint = new Paint();
		paint.setTextSize(48);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(false);
		paint.setTypeface(RenvorioMrpPlugin.typeface(context, "fonts/emu_key.ttf"));
		
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Backgrounds are drawn before the labels so the fills don't cover the text.
		for(int i = 0; i < keyPressMap.length; i ++){
			for(int j = 0; j < keyPressMap[i].length; j ++){
				drawBg(canvas, j, i);
			}
		}

		paint.setTextSize(48);
		paint.setStyle(Style.FILL);

		// : 左移，上移，下移，右移，软左、软右、中间、一星、井号。
		txt[0] = 'S'; txt[1] = 'L';
		// The label cells use the same column and row as keyMap. txt is reused, and count limits
		// which characters are drawn.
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

	void drawTxtInCell(int index, int y, char[] txt, int count, Canvas canvas){
		boolean down = keyPressMap[y][index];

		float x = kw * index;
		float ky = kh * y;
		
		paint.setStyle(Style.FILL);

		paint.getTextBounds(txt, 0, count, rect);
		float left = (kw - rect.width()) / 2.0f;
		float top = (kh - rect.height()) / 2.0f;

		paint.setColor(0x88000000);
		// 文字在格子内居中
		canvas.drawText(txt, 0, count, x + left, ky + (kh - top) , paint);
	}
	
	void drawBg(Canvas canvas, int index, int y){
		boolean down = keyPressMap[y][index];

		float x = kw * index;
		float ky = kh * y;
		
		paint.setStyle(Style.FILL);
		// A held key gets a darker fill.
		paint.setColor(down ? 0x48000000 : 0x08000000);
		canvas.drawRect(x, ky, x + kw - 0, ky + kh - 0, paint);
		

		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(0x98000000);
		canvas.drawRect(x, ky, x + kw - 0, ky + kh - 0, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The grid size comes from the key size alone, and the measure specs are ignored.
		setMeasuredDimension(kw * 5, kh * 3);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		vw = w;
		vh = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		int mask = event.getActionMasked();
		// This is the pointer index of the action. Slots are kept by pointer id, which stays with
		// its finger when another lifts. Only ids 0..4 have a Finger slot, and higher ones return
		// false so the event is not consumed.
		int fingerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int fingerId = event.getPointerId(fingerIndex);

		if (fingerId >= fingers.length) {
			return false;
		}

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

		return ret;
	}

	void sendEvnet(boolean down, int evnet){
		// With no listener set, key events are dropped.
		if(listener != null)
			listener.onKeyEvent(evnet, down);
	}

	public void show(FrameLayout layout){
		layout.addView(this, lp);
	}

	public void hide(FrameLayout layout){
		layout.removeView(this);
	}
	
	public void setKeyOpacity(int opacity){
		// Opacity 0..255 maps to alpha 0..1, so 128 gives about 0.5.
		setAlpha(opacity / 255.f);
	}

	@Override
	public void setOnKeyEventListener(OnKeyEventListener lsner){
		this.listener = lsner;
	}
}
