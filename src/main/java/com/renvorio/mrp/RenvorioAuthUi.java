package com.renvorio.mrp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

/// 账号对话框：找回密码（邮箱验证码 + 新密码）。
public final class RenvorioAuthUi {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private RenvorioAuthUi() {
    }

    /** 找回密码；重置成功后执行 afterReset（可为 null）。 */
    public static void showForgotPassword(final Activity activity, final Runnable afterReset) {
        if (activity == null || activity.isFinishing()) return;
        int pad = RenvorioBubbleUi.dp(activity, 20);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);
        final EditText email = edit(activity, box, "邮箱", false);
        email.setText(RenvorioAuth.getEmail(activity));
        LinearLayout codeRow = new LinearLayout(activity);
        final EditText code = new EditText(activity);
        code.setHint("验证码");
        code.setSingleLine(true);
        codeRow.addView(code, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        final Button send = new Button(activity);
        send.setText("获取验证码");
        codeRow.addView(send);
        box.addView(codeRow);
        final EditText pass = edit(activity, box, "新密码（至少 6 位）", true);
        final AlertDialog dlg = new AlertDialog.Builder(activity).setTitle("找回密码").setView(box)
                .setPositiveButton("重置密码", null).setNegativeButton("取消", null).show();
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String e = email.getText().toString().trim();
                if (e.indexOf('@') < 0) {
                    toast(activity, "请填写有效邮箱");
                    return;
                }
                send.setEnabled(false);
                run(new Work() {
                    @Override
                    public JSONObject call() throws Exception {
                        return RenvorioAuth.sendCode(e, "reset");
                    }

                    @Override
                    public void done(JSONObject res, Exception err) {
                        send.setEnabled(true);
                        if (err != null) {
                            toast(activity, err.getMessage() != null ? err.getMessage() : "发送失败");
                            return;
                        }
                        String msg = res.optString("message", "验证码已发送");
                        if (!res.optBoolean("emailSent", true) && res.optString("devCode", "").length() > 0) {
                            msg += "（开发码：" + res.optString("devCode") + "）";
                        }
                        toast(activity, msg);
                        code.requestFocus();
                    }
                });
            }
        });
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String e = email.getText().toString().trim();
                final String c = code.getText().toString().trim();
                final String p = pass.getText().toString();
                if (e.indexOf('@') < 0 || c.length() == 0) {
                    toast(activity, "请填写邮箱和验证码");
                    return;
                }
                if (p.length() < 6) {
                    toast(activity, "密码至少 6 位");
                    return;
                }
                final ProgressDialog pd = ProgressDialog.show(activity, "找回密码", "正在重置…", true, false);
                run(new Work() {
                    @Override
                    public JSONObject call() throws Exception {
                        return RenvorioAuth.resetPassword(e, p, c);
                    }

                    @Override
                    public void done(JSONObject res, Exception err) {
                        try {
                            pd.dismiss();
                        } catch (Throwable ignored) {
                        }
                        if (err != null) {
                            toast(activity, err.getMessage() != null ? err.getMessage() : "重置失败");
                            return;
                        }
                        toast(activity, "密码已重置，请用新密码登录");
                        dlg.dismiss();
                        if (afterReset != null) afterReset.run();
                    }
                });
            }
        });
    }

    private interface Work {
        JSONObject call() throws Exception;

        void done(JSONObject res, Exception err);
    }

    private static void run(final Work w) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject res = null;
                Exception err = null;
                try {
                    res = w.call();
                } catch (Exception e) {
                    err = e;
                }
                final JSONObject r = res;
                final Exception x = err;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        w.done(r, x);
                    }
                });
            }
        }, "renvorio-auth-ui").start();
    }

    private static EditText edit(Activity activity, LinearLayout box, String hint, boolean password) {
        EditText et = new EditText(activity);
        et.setHint(hint);
        et.setSingleLine(true);
        if (password) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(et);
        return et;
    }

    private static void toast(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
