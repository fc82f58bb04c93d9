/*
 * Shows a full-screen dialog with a transparent background that does not close on outside touches.
 * Setup happens in onCreate, which runs when the dialog is first shown. The cached window exists
 * only from then until dismiss, so setDialogView works only in that span. The dialog is centred
 * and then raised by a sixteenth of the display height.
 */
package com.ralnorio.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 全屏透明背景对话框，点击外部不关闭
 */
public class DialogTool extends Dialog
{

    /**
     * Assigned in onCreate and cleared in dismiss; null before the dialog is shown and after it is
     * dismissed.
     */
    private Window window = null;
    private int screenHeight = 0;
    private boolean noDimBehind = false;//注意：是否禁止背景变暗效果

    public DialogTool(Context context)
    {
        super(context);
    }

    public DialogTool(Context context, boolean dialogNoDim)
    {
        super(context);
        noDimBehind = dialogNoDim;
    }


    /**
     * 将对话框上移屏幕高度的1/16
     */
    private void setDialogXY() {
        WindowManager.LayoutParams params = window.getAttributes();
        // On a 1920-pixel-high display the y offset drops by 120 pixels, moving the dialog upward.
        params.y -= (screenHeight / 16);
        window.setAttributes(params);
    }

    @Override
    public void dismiss()
    {
        window = null;
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setCanceledOnTouchOutside(false);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        window = getWindow();
        window.setWindowAnimations(0);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //设置透明窗口背景
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // screenHeight must be read before setDialogXY divides it. Left at 0, the dialog would not move.
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        setDialogXY();

        window.setGravity(Gravity.CENTER);

        // A dim amount of zero keeps the content behind the dialog at full brightness.
        if(noDimBehind)
        {
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.0f;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Does nothing before the dialog is shown or after dismiss, because window is null then.
     */
    public void setDialogView(int resId)
    {
        if(window != null)
            window.setContentView(resId);
    }
}
