/*
 * Gates app start on runtime permissions, then hands off to RenvorioSplashActivity and finishes
 * itself. On API 23 and later, onCreate requests the four PERMS at once under code 1000. That
 * callback opens the next screen whether or not they were granted, showing a toast if any was
 * refused. A second path chains three groups by request codes 1, 2 and 3 (storage, then wake lock
 * and vibrate, then phone state), each moving on only when its group is granted. Below API 23 the
 * next screen opens at once.
 */
package com.renvorio.mrp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.widget.Toast;

import com.ralnorio.utils.PermissionUtils;

public class SplashActivity extends Activity {
    static final String[] PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
            .WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE};

    void requestGroup(String[] perms, int code) {
        PermissionUtils.requestPermissions(SplashActivity.this, perms, code);
    }


    void openRenvorioSplash() {
        Intent intent = new Intent(SplashActivity.this, RenvorioSplashActivity.class);
        startActivity(intent);
        // finish() removes this activity from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    void checkStoragePermissions() {
        final String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                .READ_EXTERNAL_STORAGE};
        // If either permission in the pair is missing, both are requested; code 1 routes the
        // answer to case 1 in onRequestPermissionsResult.
        if (!allGranted(perms)) {
            requestGroup(perms, 1);
        } else {
            checkWakeAndVibratePermissions();
        }
    }

    void checkWakeAndVibratePermissions() {
        final String[] perms = {Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE};
        if (!allGranted(perms)) {
            requestGroup(perms, 2);
        } else {
            checkPhonePermission();
        }
    }

    void checkPhonePermission() {
        final String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (!allGranted(perms)) {
            requestGroup(perms, 3);
        } else {
            openRenvorioSplash();
        }
    }

    /**
     * Stops at the first permission not granted; an empty array yields true.
     */
    boolean allGranted(String[] perms) {
        boolean granted = true;
        for (String perm : perms) {
            if (PermissionUtils.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    /**
     * An empty result array counts as all granted, so the chain advances in that case.
     */
    boolean allResultsGranted(int[] grantResults) {
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(0x7f030018);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMS, 1000);
        } else {
            openRenvorioSplash();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(@NonNull int requestCode, @NonNull String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A denial re-runs the same check, which asks again; the chain reaches the next
                // group only once this one is granted.
                if (allResultsGranted(grantResults)) {
                    checkWakeAndVibratePermissions();
                } else {
                    checkStoragePermissions();
                }
                break;

            case 2:
                if (allResultsGranted(grantResults)) {
                    checkPhonePermission();
                } else {
                    checkWakeAndVibratePermissions();
                }
                break;

            case 3:
                if (allResultsGranted(grantResults)) {
                    openRenvorioSplash();
                } else {
                    checkPhonePermission();
                }
                break;

            case 1000:
                // The break limits this to one toast; the next screen then opens regardless of the
                // results.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this,0x7f0a0044,Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                openRenvorioSplash();
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
