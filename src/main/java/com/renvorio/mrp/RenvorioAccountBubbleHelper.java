/*
 * Builds and shows an account popup for a hall screen and runs the account actions offered in it.
 * showFromHall checks login first. It then anchors the popup under a view read by reflection from
 * the activity, falling back to the window's decor view. show builds a card with the name, an
 * assets summary, the email and four menu rows. Each row dismisses the popup through a one-slot
 * holder and starts its action. Network actions run on named background threads and post their
 * toast, and a reflective refresh of the hall's account bar, back to the main looper.
 */
package com.renvorio.mrp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class RenvorioAccountBubbleHelper {
    private RenvorioAccountBubbleHelper() {
    }

    public static void showFromHall(final Activity activity) {
        if (activity == null) {
            return;
        }
        // When the user is not logged in, no popup is shown: the login dialog is invoked with a
        // null callback. If that method is absent or throws, a short toast asks the user to sign
        // in instead.
        if (!RenvorioAuth.isLoggedIn(activity)) {
            // The hall activity exposes its login dialog only as a private method.
            try {
                final Method m = activity.getClass().getDeclaredMethod("showLoginDialog", Runnable.class);
                m.setAccessible(true);
                m.invoke(activity, new Object[] { null });
            } catch (Throwable t) {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // findLogo returns null when the activity has no such field, so any other activity still
        // gets a popup, anchored to its whole decor view.
        View anchor = findLogo(activity);
        if (anchor == null) {
            anchor = activity.getWindow().getDecorView();
        }
        show(activity, anchor);
    }

    /**
     * Returns silently on null inputs or a finishing or destroyed activity; any Throwable from
     * these two checks is ignored and the popup is still built.
     */
    public static void show(final Activity activity, final View anchor) {
        if (activity == null || anchor == null) {
            return;
        }
        try {
            if (activity.isFinishing()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        RenvorioAuth.refreshAssetsAsync(activity);
        String nickname = RenvorioAuth.getNickname(activity);
        String email = RenvorioAuth.getEmail(activity);
        // An empty or missing nickname falls back to a fixed display name, so the title row is
        // never blank.
        if (nickname == null || nickname.length() == 0) {
            nickname = "乐匣用户";
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.START);
        // The tail view sits above the card, sized 16 by 8 dp and pushed 18 dp from the start
        // edge, so it lines up near the anchor's start.
        View tail = RenvorioBubbleUi.tailUp(activity);
        LinearLayout.LayoutParams tailLp = new LinearLayout.LayoutParams(RenvorioBubbleUi.dp(activity, 16f), RenvorioBubbleUi.dp(activity, 8f));
        tailLp.leftMargin = RenvorioBubbleUi.dp(activity, 18f);
        root.addView(tail, tailLp);

        LinearLayout stack = RenvorioBubbleUi.newCard(activity);
        View name = RenvorioBubbleUi.title(activity, nickname);
        stack.addView(name);
        // The subtitle is the assets summary, with the email appended on a second line only when
        // one is stored.
        String sub = RenvorioAuth.assetsSummary(activity);
        if (email != null && email.length() > 0) {
            sub += "\n" + email;
        }
        View subtitle = RenvorioBubbleUi.subtitle(activity, sub);
        stack.addView(subtitle);

        // The popup does not exist yet when the row callbacks are created, so they capture this
        // one-element array, which is filled at the end of the method.
        final PopupWindow[] boxHolder = new PopupWindow[1];
        stack.addView(RenvorioBubbleUi.menuRow(activity, "每日签到", false, new Runnable() {
            @Override
            public void run() {
                RenvorioBubbleUi.dismiss(boxHolder);
                doCheckin(activity);
            }
        }));
        stack.addView(RenvorioBubbleUi.divider(activity));
        stack.addView(RenvorioBubbleUi.menuRow(activity, "乐币兑换 VIP", false, new Runnable() {
            @Override
            public void run() {
                RenvorioBubbleUi.dismiss(boxHolder);
                showRedeem(activity);
            }
        }));
        stack.addView(RenvorioBubbleUi.divider(activity));
        stack.addView(RenvorioBubbleUi.menuRow(activity, "修改昵称", false, new Runnable() {
            @Override
            public void run() {
                RenvorioBubbleUi.dismiss(boxHolder);
                showRename(activity);
            }
        }));
        stack.addView(RenvorioBubbleUi.divider(activity));
        stack.addView(RenvorioBubbleUi.menuRow(activity, "退出登录", true, new Runnable() {
            @Override
            public void run() {
                RenvorioBubbleUi.dismiss(boxHolder);
                // After logout the hall's account bar is refreshed by reflection; a missing method
                // is ignored, and the toast shows either way.
                RenvorioAuth.logout(activity);
                try {
                    final Method m = activity.getClass().getDeclaredMethod("refreshAccountBar");
                    m.setAccessible(true);
                    m.invoke(activity);
                } catch (Throwable ignored) {
                }
                Toast.makeText(activity, "已退出登录", Toast.LENGTH_SHORT).show();
            }
        }));

        // The card has a fixed width of 230 dp and content height. The returned popup is stored in
        // the holder so the row callbacks can dismiss it.
        LinearLayout.LayoutParams stackLp = new LinearLayout.LayoutParams(RenvorioBubbleUi.dp(activity, 230f), LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(stack, stackLp);
        boxHolder[0] = RenvorioBubbleUi.showBelowStart(activity, anchor, root, 4);
    }

    /**
     * Runs the check-in call on a thread named renvorio-checkin. Both outcomes are posted to a
     * main-looper handler, since toasts and the bar refresh touch UI.
     */
    private static void doCheckin(final Activity activity) {
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject result = RenvorioAuth.checkin(activity);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null result, or one without a message field, shows a default
                            // success text; the account bar is refreshed only on this success
                            // path.
                            String msg = result != null ? result.optString("message", "签到成功") : "签到成功";
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            refreshHallBar(activity);
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any Exception is turned into user-facing text by the shared helper;
                            // the bar is not refreshed on failure.
                            Toast.makeText(activity, RenvorioUiHelper.userMessage(e), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, "renvorio-checkin").start();
    }

    private static void showRedeem(final Activity activity) {
        // plans and labels share indices, so the tapped row's position picks the plan key. Point
        // costs and the current balance in the title are read once, when the dialog opens.
        final String[] plans = { "month", "quarter", "year" };
        final String[] labels = new String[3];
        labels[0] = "月卡（30天） · " + RenvorioAuth.redeemPoints(activity, "month") + " 乐币";
        labels[1] = "季卡（90天） · " + RenvorioAuth.redeemPoints(activity, "quarter") + " 乐币";
        labels[2] = "年卡（365天） · " + RenvorioAuth.redeemPoints(activity, "year") + " 乐币";
        int pts = RenvorioAuth.getPoints(activity);
        new AlertDialog.Builder(activity).setTitle("乐币兑换 VIP（当前 " + pts + " 乐币）").setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String plan = plans[which];
                final Handler ui = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Handled like check-in, except that failures use a long toast.
                            final JSONObject result = RenvorioAuth.redeemVip(activity, plan);
                            ui.post(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = result != null ? result.optString("message", "兑换成功") : "兑换成功";
                                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                    refreshHallBar(activity);
                                }
                            });
                        } catch (final Exception e) {
                            ui.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, RenvorioUiHelper.userMessage(e), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }, "renvorio-redeem").start();
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Called after check-in, redeem and rename succeed. It looks up a private no-argument
     * refreshAccountBar declared on the activity's own class and ignores any failure, so hosts
     * without it skip the refresh.
     */
    private static void refreshHallBar(Activity activity) {
        try {
            final Method m = activity.getClass().getDeclaredMethod("refreshAccountBar");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    private static View findLogo(Activity activity) {
        try {
            // getDeclaredField sees only fields declared on the activity's exact class, not
            // inherited ones. A missing field, a null value or a non-View value all end in null,
            // which makes the caller fall back.
            final Field f = activity.getClass().getDeclaredField("logoTv");
            f.setAccessible(true);
            return (View) f.get(activity);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void showRename(final Activity activity) {
        final EditText input = new EditText(activity);
        input.setHint("新昵称");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field is prefilled with the current nickname, so the user edits it rather than
        // retyping it.
        String cur = RenvorioAuth.getNickname(activity);
        if (cur != null && cur.length() > 0) {
            input.setText(cur);
        }
        int padding = RenvorioBubbleUi.dp(activity, 20f);
        input.setPadding(padding, padding / 2, padding, padding / 2);
        new AlertDialog.Builder(activity).setTitle("修改昵称").setView(input).setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Text is trimmed. An empty result shows a toast and returns without a request,
                // and the dialog has already closed because this is a standard button listener.
                String text = input.getText() != null ? input.getText().toString().trim() : "";
                if (text.length() == 0) {
                    Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String nick = text;
                final Handler ui = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The stored session is rewritten with the user object from the
                            // response, keeping the current session value. Without a user object
                            // nothing local changes, yet the toast still reports success.
                            JSONObject resp = RenvorioAuth.updateNickname(activity, nick);
                            JSONObject user = resp != null ? resp.optJSONObject("user") : null;
                            if (user != null) {
                                RenvorioAuth.saveSession(activity, RenvorioAuth.getSession(activity), user);
                            }
                            ui.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "已修改", Toast.LENGTH_SHORT).show();
                                    refreshHallBar(activity);
                                }
                            });
                        } catch (final Exception e) {
                            ui.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, RenvorioUiHelper.userMessage(e), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }, "renvorio-rename").start();
            }
        }).setNegativeButton("取消", null).show();
    }
}
