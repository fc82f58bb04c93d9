package com.renvorio.mrp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 选取 .mrp / .jar → 填写名称 → 提交审核。 */
public class RenvorioUploadActivity extends Activity {

    /**
     * Request code for the file picker; any other code arriving in onActivityResult closes the
     * activity.
     */
    private static final int REQ_PICK = 7101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uploads need a logged-in account, so the picker is never opened without one.
        if (!RenvorioAuth.isLoggedIn(this)) {
            toast("请先登录");
            finish();
            return;
        }
        boolean jar = RenvorioCatalogMode.isJar(this);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME filter below only narrows the picker's list; the file-name extension check
        // after picking is what actually decides.
        pick.setType("*/*");
        String[] mimes = jar
                ? new String[]{
                    "application/java-archive",
                    "application/octet-stream"
                }
                : new String[]{"application/octet-stream"};
        // If the extra cannot be set, the picker falls back to showing every type.
        try {
            pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        } catch (Throwable ignored) {
        }
        try {
            startActivityForResult(
                    Intent.createChooser(pick, jar ? "选择 JAR" : "选择 MRP"),
                    REQ_PICK);
        } catch (Throwable ignored) {
            toast("无法打开文件选择器");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK) {
            finish();
            return;
        }
        // Cancelled or empty picks end the activity quietly, with no message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        final Uri uri = data.getData();
        // queryName never returns null. Its fallback "game.bin" fails both extension checks, so a
        // URI without a display name is always rejected.
        final String fileName = queryName(uri);
        boolean jar = RenvorioCatalogMode.isJar(this);
        // Lower-casing lets "GAME.JAR" or "Game.Mrp" pass the extension check.
        String lower = fileName == null ? "" : fileName.toLowerCase();
        if (jar && !lower.endsWith(".jar")) {
            toast("请选择 .jar 文件");
            finish();
            return;
        }
        if (!jar && !lower.endsWith(".mrp")) {
            toast("请选择 .mrp 文件");
            finish();
            return;
        }
        final EditText nameEt = new EditText(this);
        nameEt.setHint("游戏名称");
        nameEt.setSingleLine(true);
        // The extension is stripped to suggest a name, e.g. "Tetris.mrp" becomes "Tetris". With
        // dot == 0 (".mrp") the whole name is kept.
        int dot = fileName.lastIndexOf('.');
        nameEt.setText(dot > 0 ? fileName.substring(0, dot) : fileName);
        nameEt.setSelection(nameEt.getText().length());
        int pad = RenvorioBubbleUi.dp(this, 16);
        nameEt.setPadding(pad, pad, pad, pad);

        new AlertDialog.Builder(this)
                .setTitle(jar ? "上传 JAR" : "上传 MRP")
                .setMessage("提交后需管理员审核")
                .setView(nameEt)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        finish();
                    }
                })
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // An empty or whitespace-only name ends the activity instead of reopening
                        // the dialog.
                        String name = nameEt.getText() != null ? nameEt.getText().toString().trim() : "";
                        if (name.length() == 0) {
                            toast("请填写游戏名称");
                            finish();
                            return;
                        }
                        toast("上传中…");
                        // Reading and uploading run off the main thread. Every outcome is posted
                        // back through the main-looper Handler, because toast and finish must run
                        // on the UI thread.
                        new Thread(new Runnable() {
                            public void run() {
                                final Handler h = new Handler(Looper.getMainLooper());
                                try {
                                    // The file is loaded into memory, reading stops just past the
                                    // larger (MRP) limit, then the size limits are checked.
                                    byte[] bytes = readAll(uri);
                                    if (bytes == null || bytes.length == 0) {
                                        throw new Exception("读取文件失败");
                                    }
                                    // 15 MB = 15,728,640 bytes for JAR; 20 MB = 20,971,520 bytes
                                    // for MRP.
                                    if (jar && bytes.length > 15 * 1024 * 1024) {
                                        throw new Exception("JAR 最大 15MB");
                                    }
                                    if (!jar && bytes.length > 20 * 1024 * 1024) {
                                        throw new Exception("MRP 最大 20MB");
                                    }
                                    RenvorioAuth.uploadGame(RenvorioUploadActivity.this, jar, name,
                                            fileName, bytes);
                                    h.post(new Runnable() {
                                        public void run() {
                                            toast("已提交，等待审核");
                                            finish();
                                        }
                                    });
                                } catch (final Exception e) {
                                    // The exception message is what the user sees, so messages
                                    // thrown above are user-facing text.
                                    h.post(new Runnable() {
                                        public void run() {
                                            toast(e.getMessage() != null ? e.getMessage() : "上传失败");
                                            finish();
                                        }
                                    });
                                }
                            }
                        }, "renvorio-upload").start();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or an outside tap also finishes, so every path out of the dialog closes
                    // the activity.
                    public void onCancel(DialogInterface d) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Returns the provider's DISPLAY_NAME, or "game.bin" when the query fails, has no rows, lacks
     * the column or gives an empty name.
     */
    private String queryName(Uri uri) {
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    if (n != null && n.length() > 0) {
                        return n;
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Close errors are ignored so they never replace a name already found.
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return "game.bin";
    }

    /**
     * Reads the stream to the end, or until it holds more than the 20 MB upload limit, into a byte
     * array. An empty file comes back as a zero-length array, which the caller rejects.
     */
    private byte[] readAll(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new Exception("无法打开文件");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) > 0 && bos.size() <= 20 * 1024 * 1024) {
                bos.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
