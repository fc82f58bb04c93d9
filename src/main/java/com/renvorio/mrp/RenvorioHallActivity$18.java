/*
 * Opens the forgot-password flow through RenvorioAuthUi, passing null as its second argument, on
 * every click.
 */
package com.renvorio.mrp;

import android.view.View;

class RenvorioHallActivity$18 implements View.OnClickListener {

    RenvorioHallActivity$18(RenvorioHallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        RenvorioAuthUi.showForgotPassword(activity, null);
    }

    final RenvorioHallActivity activity;
    /**
     * These fields are read by the login click handler that takes this object as its owner.
     */
    android.widget.EditText emailField;
    android.widget.EditText passField;
    android.app.AlertDialog dialog;
    Runnable afterLogin;
}
